/*
 * Lets content draw under the system bars on API 30 and up: it stops the window fitting system
 * windows, calls transparentBars, and has the insets controller pick the bar icons.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/** API 30: the window's insets controller sets the icons. */
public class EdgeToEdgeSetup30 extends EdgeToEdgeSetup29 {
    @Override
    public void apply(BarStyle statusStyle, BarStyle navigationStyle, Window window, View view,
                      boolean statusIsDark, boolean navigationIsDark) {
        window.setDecorFitsSystemWindows(false);
        transparentBars(window);
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        int lightNavigation = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Both light flags are in the mask, so each one is cleared when its bar is dark; for
        // example, statusIsDark true with navigationIsDark false sets only the light-navigation
        // flag.
        window.getInsetsController().setSystemBarsAppearance(
            (statusIsDark ? 0 : light) | (navigationIsDark ? 0 : lightNavigation), light | lightNavigation);
    }
}
