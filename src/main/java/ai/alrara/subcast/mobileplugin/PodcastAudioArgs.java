/*
 * Holds one podcast audio request for a Tauri plugin command: a session and an action, plus an
 * optional url, episodeId, value, rate, video flag and revision. Only session and action start
 * non-null, and only their setters reject null.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class PodcastAudioArgs {

    private String session = "";

    private String action = "";

    /**
     * url, episodeId and the boxed numeric fields start null, so an absent value can be told apart
     * from zero.
     */
    private String url;

    private String episodeId;

    private Double value;

    private Double rate;

    /**
     * A boxed Boolean has three states: null when unset, true or false.
     */
    private Boolean video;

    /**
     * A boxed Integer that is null when unset; unboxing it then throws NullPointerException.
     */
    private Integer revision;

    public final String getAction() {
        return this.action;
    }

    public final String getEpisodeId() {
        return this.episodeId;
    }

    public final Double getRate() {
        return this.rate;
    }

    public final Integer getRevision() {
        return this.revision;
    }

    public final String getSession() {
        return this.session;
    }

    public final String getUrl() {
        return this.url;
    }

    public final Double getValue() {
        return this.value;
    }

    public final Boolean getVideo() {
        return this.video;
    }

    public final void setAction(String action) {
        Objects.requireNonNull(action);
        this.action = action;
    }

    public final void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public final void setRate(Double rate) {
        this.rate = rate;
    }

    public final void setRevision(Integer revision) {
        this.revision = revision;
    }

    public final void setSession(String session) {
        Objects.requireNonNull(session);
        this.session = session;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setValue(Double value) {
        this.value = value;
    }

    public final void setVideo(Boolean video) {
        this.video = video;
    }
}
