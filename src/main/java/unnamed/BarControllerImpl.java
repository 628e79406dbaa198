/*
 * Hides or shows both system bars and sets how hidden bars come back, through the window's insets
 * controller when kind is 1 and through the decor view's visibility flags otherwise.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/** Kind 1: the window's insets controller (API 30); kind 0: system UI visibility flags on the decor view. */
public final class BarControllerImpl implements BarController {
    /**
     * Fullscreen hides the status bar and hide-navigation hides the navigation bar; both are ORed
     * into or cleared from the current flags, so the view's other flags are kept.
     */
    private static final int HIDDEN = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    public final Window window;
    public final View view;
    public final int kind;

    public BarControllerImpl(Window window, View view, int kind) {
        this.window = window;
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void hideBars() {
        if (kind == 1) {
            window.getInsetsController().hide(WindowInsets.Type.systemBars());
        } else {
            setFlags(view.getSystemUiVisibility() | HIDDEN);
        }
    }

    @Override
    public void showBars() {
        if (kind == 1) {
            window.getInsetsController().show(WindowInsets.Type.systemBars());
        } else {
            // Showing also clears immersive sticky, so a later hide is sticky only after
            // applyImmersiveBehavior runs again.
            setFlags(view.getSystemUiVisibility() & ~(HIDDEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
    }

    @Override
    public void applyImmersiveBehavior() {
        if (kind == 1) {
            // Hidden bars come back briefly on a swipe and then hide again, matching immersive
            // sticky on the flag path.
            window.getInsetsController().setSystemBarsBehavior(
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            setFlags(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private void setFlags(int flags) {
        view.setSystemUiVisibility(flags);
    }
}
