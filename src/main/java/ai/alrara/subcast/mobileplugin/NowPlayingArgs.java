/*
 * Holds now-playing details for a Tauri plugin command as getter and setter pairs, with no logic
 * linking the fields. Only title starts non-null and only setTitle rejects null; every other
 * setter stores whatever it receives.
 */
package ai.alrara.subcast.mobileplugin;

import app.tauri.annotation.InvokeArg;

import java.util.Objects;

@InvokeArg
public final class NowPlayingArgs {

    /**
     * artist, artwork and episodeId start null and stay nullable.
     */
    private String artist;

    private String artwork;

    /**
     * A boxed Double, like position, rate, skipBackward and skipForward, so an unset value reads
     * null rather than 0.0 and callers must check before unboxing.
     */
    private Double duration;

    private String episodeId;
    /**
     * A primitive boolean: it cannot be null and reads false until set.
     */
    private boolean playing;

    private Double position;

    private Double rate;

    private Double skipBackward;

    private Double skipForward;

    /**
     * Starts empty, so getTitle never returns null while the value is changed only through
     * setTitle.
     */
    private String title = "";

    public final String getArtist() {
        return this.artist;
    }

    public final String getArtwork() {
        return this.artwork;
    }

    public final Double getDuration() {
        return this.duration;
    }

    public final String getEpisodeId() {
        return this.episodeId;
    }

    public final boolean getPlaying() {
        return this.playing;
    }

    public final Double getPosition() {
        return this.position;
    }

    public final Double getRate() {
        return this.rate;
    }

    public final Double getSkipBackward() {
        return this.skipBackward;
    }

    public final Double getSkipForward() {
        return this.skipForward;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setArtist(String artist) {
        this.artist = artist;
    }

    public final void setArtwork(String artwork) {
        this.artwork = artwork;
    }

    public final void setDuration(Double duration) {
        this.duration = duration;
    }

    public final void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    public final void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public final void setPosition(Double position) {
        this.position = position;
    }

    public final void setRate(Double rate) {
        this.rate = rate;
    }

    public final void setSkipBackward(Double skipBackward) {
        this.skipBackward = skipBackward;
    }

    public final void setSkipForward(Double skipForward) {
        this.skipForward = skipForward;
    }

    public final void setTitle(String title) {
        Objects.requireNonNull(title);
        this.title = title;
    }
}
