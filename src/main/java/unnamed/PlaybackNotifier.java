package unnamed;

import app.tauri.plugin.JSObject;

/** Receives PodcastAudio's state payload. */
public interface PlaybackNotifier {
    void update(JSObject payload);
}
