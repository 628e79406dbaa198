/*
 * Edge-to-edge setup for API 29 and later: both bars become transparent and each bar's icon colour
 * follows its own darkness, with the cutout handling inherited from the API 28 setup.
 */
package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** API 29: a transparent navigation bar whose contrast the system keeps. */
public class EdgeToEdgeSetup29 extends EdgeToEdgeSetup28 {
    @Override
    public void apply(BarStyle statusStyle, BarStyle navigationStyle, Window window, View view,
                      boolean statusIsDark, boolean navigationIsDark) {
        transparentBars(window);
        // A light bar gets dark icons, e.g. statusIsDark false with navigationIsDark true sets
        // only the light status bar flag.
        view.setSystemUiVisibility(layoutFlags() | (statusIsDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            | (navigationIsDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR));
    }

    protected static void transparentBars(Window window) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        // The status bar draws no scrim, while the navigation bar keeps the contrast the system
        // enforces, in place of the base setup's fixed scrim.
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(true);
    }
}
