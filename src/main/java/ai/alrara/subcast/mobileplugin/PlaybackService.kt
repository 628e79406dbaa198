package ai.alrara.subcast.mobileplugin

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock

class PlaybackService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  companion object {
    /// Cancels the activity's pending background resume.
    var onCancelBackgroundResume: Runnable? = null

    /// Whether playback is on, in the page or natively.
    @Volatile
    var playing = false

    /// Until then a reported pause belongs to the move to the background, not to the user.
    @Volatile
    private var transitionUntil = 0L

    fun shouldKeepWebViewActive(): Boolean = playing

    fun beginBackgroundTransition(durationMs: Long) {
      transitionUntil = SystemClock.uptimeMillis() + durationMs
    }

    fun endBackgroundTransition() {
      transitionUntil = 0L
    }

    /// A pause outside the transition is final: the WebView need not stay active.
    fun reportPause() {
      playing = false
      if (SystemClock.uptimeMillis() >= transitionUntil) onCancelBackgroundResume?.run()
    }
  }
}
