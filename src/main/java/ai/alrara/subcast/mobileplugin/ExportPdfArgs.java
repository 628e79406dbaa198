/*
 * Holds HTML text and a title for a Tauri plugin command. Both start as empty strings and both
 * setters throw NullPointerException on null, so neither can be set to null through them.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class ExportPdfArgs {

    private String html = "";

    private String title = "";

    public final String getHtml() {
        return this.html;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setHtml(String html) {
        Objects.requireNonNull(html);
        this.html = html;
    }

    public final void setTitle(String title) {
        Objects.requireNonNull(title);
        this.title = title;
    }
}
