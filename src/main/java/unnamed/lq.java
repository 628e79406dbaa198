package unnamed;

/** A lifecycle owner. */
public interface lq {
}
