/*
 * Holds mime, path, text and title for a Tauri plugin command with no defaults and no null checks,
 * so any field may read null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ShareArgs {

    private String mime;

    private String path;

    private String text;

    private String title;

    public final String getMime() {
        return this.mime;
    }

    public final String getPath() {
        return this.path;
    }

    public final String getText() {
        return this.text;
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Stores any value, including null; no check ties mime to path or text.
     */
    public final void setMime(String mime) {
        this.mime = mime;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final void setTitle(String title) {
        this.title = title;
    }
}
