package unnamed;

/** A lifecycle observer; f is called when the owner is created. */
public interface ld {
    void a(lq owner);

    void b(lq owner);

    void c(lq owner);

    void d(lq owner);

    void e(lq owner);

    void f(lq owner);
}
