package unnamed;

import android.graphics.Color;

public final class EdgeToEdgeDefaults {
    /** The navigation bar's scrim before API 29, which cannot keep its contrast by itself. */
    public static final int scrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b);
}
