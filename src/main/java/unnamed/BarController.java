package unnamed;

/** Hides and shows the system bars. */
public interface BarController {
    void hideBars();

    void showBars();

    void applyImmersiveBehavior();
}
