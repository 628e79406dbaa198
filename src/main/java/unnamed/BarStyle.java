package unnamed;

/** A system bar's style: whether it is dark follows the detector. */
public final class BarStyle {
    public final ResourceFunction detector;

    public BarStyle(ResourceFunction detector) {
        this.detector = detector;
    }
}
