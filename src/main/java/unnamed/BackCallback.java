/*
 * A back handler that BackDispatcher calls only while enabled is true.
 */
package unnamed;

public abstract class BackCallback {
    public boolean enabled;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleBack();
}
