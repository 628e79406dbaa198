/*
 * Holds a path and an optional title for a Tauri plugin command. path starts empty and rejects
 * null, while title starts null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class SavePhotoArgs {

    private String path = "";

    private String title;

    public final String getPath() {
        return this.path;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setPath(String path) {
        Objects.requireNonNull(path);
        this.path = path;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
