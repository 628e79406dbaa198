package unnamed;

/** Told when playback starts, pauses, seeks or ends. */
public interface NowPlayingRefresher {
    void refresh(boolean playing, double position, double duration);
}
