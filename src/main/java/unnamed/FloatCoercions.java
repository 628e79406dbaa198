package unnamed;

public final class FloatCoercions {
    /** A playback rate kept in 0.5..3.0; a non-finite rate is 1.0. */
    public static float coerce(float rate) {
        if (!Float.isFinite(rate)) {
            return 1f;
        }
        return Math.max(0.5f, Math.min(3f, rate));
    }
}
