package unnamed;

import android.content.res.Resources;

import kotlin.jvm.functions.Function1;

/** A system bar's style: whether it is dark follows the detector. */
public final class BarStyle {
    public final Function1<Resources, Boolean> detector;

    public BarStyle(Function1<Resources, Boolean> detector) {
        this.detector = detector;
    }
}
