/*
 * Adds display cutout handling for API 28 and later: configureWindow lets content reach into
 * short-edge cutouts, while apply is inherited from the base setup unchanged.
 */
package unnamed;

import android.view.Window;
import android.view.WindowManager;

/** API 28: the content also extends into the display cutout. */
public class EdgeToEdgeSetup28 extends EdgeToEdgeSetup {
    @Override
    public void configureWindow(Window window) {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
    }
}
