/*
 * Holds a YouTube session request for a Tauri plugin command as plain fields with getters and
 * setters, with no logic between them. action, cookieHeader, proxy and script start empty, and
 * their setters throw NullPointerException on null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class YouTubeSessionArgs {

    private String action = "";

    /**
     * destination starts null and setDestination accepts null, as do the setters for requestId,
     * url and videoId.
     */
    private String destination;

    /**
     * An unset cookie header reads as an empty string until set.
     */
    private String cookieHeader = "";

    private String proxy = "";

    private String script = "";

    private String requestId;

    private String url;

    private String videoId;

    public final String getAction() {
        return this.action;
    }

    public final String getCookieHeader() {
        return this.cookieHeader;
    }

    public final String getDestination() {
        return this.destination;
    }

    public final String getProxy() {
        return this.proxy;
    }

    public final String getRequestId() {
        return this.requestId;
    }

    public final String getScript() {
        return this.script;
    }

    public final String getUrl() {
        return this.url;
    }

    public final String getVideoId() {
        return this.videoId;
    }

    /**
     * Rejects null before assigning, so a failed call leaves the previous action in place.
     */
    public final void setAction(String action) {
        Objects.requireNonNull(action);
        this.action = action;
    }

    public final void setCookieHeader(String cookieHeader) {
        Objects.requireNonNull(cookieHeader);
        this.cookieHeader = cookieHeader;
    }

    public final void setDestination(String destination) {
        this.destination = destination;
    }

    public final void setProxy(String proxy) {
        Objects.requireNonNull(proxy);
        this.proxy = proxy;
    }

    public final void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public final void setScript(String script) {
        Objects.requireNonNull(script);
        this.script = script;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setVideoId(String videoId) {
        this.videoId = videoId;
    }
}
