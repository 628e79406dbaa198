package unnamed;

import android.graphics.Color;
import android.view.View;
import android.view.Window;

/** Lays the content out behind transparent system bars, with dark icons on a light page and light on a dark one. */
public class EdgeToEdgeSetup {
    public void apply(BarStyle statusStyle, BarStyle navigationStyle, Window window, View view,
                      boolean statusIsDark, boolean navigationIsDark) {
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(EdgeToEdgeDefaults.scrim);
        view.setSystemUiVisibility(layoutFlags() | (statusIsDark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    public void configureWindow(Window window) {
    }

    protected static int layoutFlags() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
    }
}
