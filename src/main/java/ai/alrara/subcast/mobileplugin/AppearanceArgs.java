/*
 * Holds a single mode string for a Tauri plugin command, defaulting to "auto"; setMode throws
 * NullPointerException on null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class AppearanceArgs {

    private String mode = "auto";

    public final String getMode() {
        return this.mode;
    }

    public final void setMode(String mode) {
        Objects.requireNonNull(mode);
        this.mode = mode;
    }
}
