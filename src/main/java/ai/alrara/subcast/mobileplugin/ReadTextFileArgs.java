/*
 * Holds one url string for a Tauri plugin command; it starts empty and setUrl throws
 * NullPointerException on null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class ReadTextFileArgs {

    private String url = "";

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String url) {
        Objects.requireNonNull(url);
        this.url = url;
    }
}
