package unnamed;

import android.content.res.Resources;

public interface ResourceFunction {
    Object apply(Resources resources);
}
