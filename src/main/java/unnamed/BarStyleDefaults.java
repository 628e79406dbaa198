package unnamed;

import android.content.res.Configuration;

public final class BarStyleDefaults {
    /** Whether the bars sit on a dark background: night mode is on. */
    public static final ResourceFunction autoDetector = resources ->
        (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
}
