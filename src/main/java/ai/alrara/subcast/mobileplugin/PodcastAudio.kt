/*
 * Drives one Android MediaPlayer for podcast episodes on the main thread. It takes string actions
 * from the plugin bridge and calls from native remote controls, and reports state back as a
 * notifier payload. The "prepare" action tears down any previous player, opens an http, https or
 * file source and prepares it asynchronously. The listeners registered there update readiness,
 * buffering, seek and completion state, and each ignores callbacks from a player that is no longer
 * current. Play intent (`wantsPlay`) is kept apart from the player's real state, so play requested
 * before preparation or during delayed focus starts later, while positions are saved to shared
 * preferences as a checkpoint.
 */
package ai.alrara.subcast.mobileplugin

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import app.tauri.plugin.JSObject
import java.io.File
import org.json.JSONObject
import unnamed.FloatCoercions
import unnamed.NowPlayingRefresher
import unnamed.PlaybackNotifier

/**
 * Apart from the synchronous getters, `readCheckpoint` and `saveCheckpoint`, public entry points
 * reach the mutable state below only through `runOnMain`.
 */
internal class PodcastAudio(context: Context) {
  private val appContext = context.applicationContext
  private val mainHandler = Handler(Looper.getMainLooper())
  private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
  /**
   * Shared by the player and the focus request, so both use the same usage and content type.
   */
  private val speechAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_MEDIA)
    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
    .build()

  /**
   * Null between episodes. Listeners compare their callback player to this by identity, so
   * callbacks from a replaced or released player are dropped.
   */
  private var player: MediaPlayer? = null
  private var focusRequest: AudioFocusRequest? = null
  /**
   * Set by "prepare". Other actions that carry a different session are ignored, and "reset" clears
   * it to empty.
   */
  var session = ""
    private set
  var currentEpisodeId: String? = null
    private set
  /**
   * True only after onPrepared fires for the current player. Live position and duration are read
   * from the player only while it holds.
   */
  private var ready = false
  private var buffering = false
  private var seeking = false
  /**
   * Requested intent, which can be true while the player is not yet running, for example before
   * preparation or during a seek.
   */
  private var wantsPlay = false
  /**
   * Resume marker consumed on the next AUDIOFOCUS_GAIN. It is also set when a focus request comes
   * back delayed.
   */
  private var wasPlayingBeforeFocusLoss = false
  private var focusGranted = false
  private var muted = false
  private var ducked = false
  private var rate = 1f
  /**
   * Last speed pushed to the player, so `applySpeed` can skip playbackParams while both values are
   * 1.
   */
  private var appliedSpeed = 1f
  private var durationSec = 0.0
  private var bufferSec = 0.0
  /**
   * Last known position in seconds, used whenever the player cannot be read.
   */
  private var position = 0.0
  /**
   * Echoed in every payload. It is taken from any action that passes the session and player
   * guards, and reset to 0 by `stop`.
   */
  private var revision = 0
  private var tickerRunning = false
  /**
   * Throttles unforced checkpoint saves to one per 5000 ms.
   */
  private var lastCheckpointAtMs = 0L
  private var prepareTimeoutRunnable: Runnable? = null

  /// Receives the playback state payload on every publish.
  var notify: PlaybackNotifier? = null

  /// Notified with the playing flag, position and duration when playback
  /// starts, pauses, seeks or ends.
  var onNowPlayingRefresh: NowPlayingRefresher? = null

  /**
   * Repeats every 500 ms while playing, saving a throttled checkpoint and publishing the position.
   */
  private val tickerRunnable = object : Runnable {
    override fun run() {
      if (!tickerRunning || player == null) return
      // When play is neither wanted nor happening, the loop ends by clearing the flag instead of
      // reposting, so `startTicker` can start it again.
      if (!wantsPlay && !isActuallyPlaying()) {
        tickerRunning = false
        return
      }
      saveCheckpoint(force = false)
      publish()
      mainHandler.postDelayed(this, 500)
    }
  }

  /**
   * Registered with `mainHandler` in `requestFocus`. Changes that arrive with no player are
   * ignored.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    runOnMain {
      val mediaPlayer = player ?: return@runOnMain
      when (change) {
        AudioManager.AUDIOFOCUS_LOSS -> {
          // A permanent loss clears the resume marker and abandons the request, so no later gain
          // restarts playback.
          wasPlayingBeforeFocusLoss = false
          wantsPlay = false
          ducked = false
          pauseInternal()
          abandonFocus()
          saveCheckpoint(force = true)
          // A permanent loss is a real pause: no automatic resume on a later
          // gain. Keep platform surfaces from showing a stale playing state.
          onNowPlayingRefresh?.refresh(false, currentPosition(), currentDuration())
          publish("interrupted")
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
          // Remembers whether playback was wanted or running so AUDIOFOCUS_GAIN can resume it.
          // Clearing `focusGranted` makes the next start request focus again.
          wasPlayingBeforeFocusLoss = wantsPlay || isActuallyPlaying()
          wantsPlay = false
          focusGranted = false
          ducked = false
          pauseInternal()
          saveCheckpoint(force = true)
          onNowPlayingRefresh?.refresh(false, currentPosition(), currentDuration())
          publish("interrupted")
        }
        AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
          // Ducking lowers the volume to 0.25 instead of pausing, matching
          // setWillPauseWhenDucked(false).
          ducked = true
          applyVolume()
        }
        AudioManager.AUDIOFOCUS_GAIN -> {
          focusGranted = true
          ducked = false
          applyVolume()
          if (wasPlayingBeforeFocusLoss) {
            wasPlayingBeforeFocusLoss = false
            wantsPlay = true
            // If the player is not prepared, `wantsPlay` stays true and onPrepared starts playback
            // instead.
            if (ready && this.player === mediaPlayer) startInternal()
            onNowPlayingRefresh?.refresh(true, currentPosition(), currentDuration())
            publish("resumed")
          }
        }
      }
    }
  }

  /**
   * "reset", "status" and "prepare" run without the session check. Every other action needs a
   * matching session and a live player. "mute", "dispose" and unknown actions return without
   * publishing.
   */
  fun apply(
    action: String,
    session: String,
    episodeId: String?,
    url: String?,
    time: Double?,
    rate: Double?,
    revision: Int?,
  ) {
    runOnMain {
      if (action == "reset") {
        stop()
        this.session = ""
        return@runOnMain
      }

      if (action == "status") {
        publish()
        return@runOnMain
      }

      if (action == "prepare") {
        // A null url or a url without a scheme yields an empty scheme, which fails the allow-list,
        // and the prepare is dropped without touching the current player.
        val scheme = url?.let { Uri.parse(it).scheme?.lowercase().orEmpty() }.orEmpty()
        if (url == null || scheme !in listOf("http", "https", "file")) return@runOnMain

        // Runs before the session and episode are overwritten, so the outgoing episode's
        // checkpoint is saved under its own id.
        stop()
        this.session = session
        currentEpisodeId = episodeId
        // A missing or negative start time becomes 0, so -3 gives 0.
        position = maxOf(0.0, time ?: 0.0)
        this.rate = FloatCoercions.coerce((rate ?: 1.0).toFloat())
        // A fresh player plays at speed 1, so `applySpeed` later pushes `rate` only when it
        // differs.
        appliedSpeed = 1f
        muted = false
        ducked = false
        buffering = false
        seeking = false

        // Assigned before the listeners are attached, so their identity checks treat this player
        // as current.
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        mediaPlayer.setAudioAttributes(speechAttributes)
        // A partial wake lock keeps the CPU running while audio plays with the screen off.
        mediaPlayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)

        val opened = try {
          if (scheme == "file") {
            val file = resolveLocalFile(url)
            if (file != null && file.exists() && file.isFile) {
              // The stream is closed by `use` once setDataSource has taken the descriptor.
              file.inputStream().use { mediaPlayer.setDataSource(it.fd) }
              true
            } else {
              false
            }
          } else {
            // Remote sources are opened with a User-Agent header.
            mediaPlayer.setDataSource(
              appContext,
              Uri.parse(url),
              mapOf("User-Agent" to USER_AGENT),
            )
            true
          }
        } catch (_: Exception) {
          false
        }

        // `player` is still this instance here, so the failure path publishes "failed" and
        // releases it.
        if (!opened) {
          stopOnPrepareFailure(mediaPlayer)
          return@runOnMain
        }

        mediaPlayer.setOnPreparedListener { preparedPlayer ->
          if (player !== preparedPlayer) return@setOnPreparedListener
          cancelPrepareTimeout()
          ready = true
          // Duration comes in milliseconds. A non-finite or non-positive value is stored as 0,
          // meaning unknown.
          durationSec = preparedPlayer.duration.toDouble().div(1000.0).let { if (it.isFinite() && it > 0) it else 0.0 }
          // Local files are fully available, so the buffer equals the duration.
          if (scheme == "file") bufferSec = durationSec
          // A resume point within the last second restarts the episode. With duration 600, a
          // position of 599.5 becomes 0.
          if (durationSec > 0 && position >= durationSec - 1) position = 0.0
          applyVolume()
          // Seeks to the saved point before any start, so playback does not begin at 0 first.
          if (position > 0) seekInternal(position)
          if (wantsPlay) startInternal()
          publish()
        }

        mediaPlayer.setOnBufferingUpdateListener { bufferingPlayer, percent ->
          if (player !== bufferingPlayer) return@setOnBufferingUpdateListener
          if (durationSec <= 0 || percent !in 0..100) return@setOnBufferingUpdateListener
          // Converts percent to seconds. With duration 600, 25% gives 150 buffered seconds, and a
          // publish happens only when the value changes.
          val next = durationSec * (percent / 100.0)
          if (next != bufferSec) {
            bufferSec = next
            publish()
          }
        }

        mediaPlayer.setOnInfoListener { infoPlayer, what, _ ->
          if (player !== infoPlayer) return@setOnInfoListener false
          // Buffering start and end toggle the flag that feeds the payload's "waiting" value.
          when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
              buffering = true
              publish()
            }
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
              buffering = false
              publish()
            }
          }
          false
        }

        mediaPlayer.setOnSeekCompleteListener { seekPlayer ->
          if (player !== seekPlayer) return@setOnSeekCompleteListener
          // Clearing `seeking` lets `currentPosition` read the player again.
          seeking = false
          if (ready) {
            val current = seekPlayer.currentPosition.toDouble().div(1000.0)
            if (current.isFinite() && current >= 0) position = current
          }
          // Passes afterSeek so the near-end replay rule in `startInternal` is skipped.
          if (wantsPlay && ready && !isActuallyPlaying()) startInternal(afterSeek = true)
          publish()
        }

        mediaPlayer.setOnCompletionListener { completedPlayer ->
          if (player !== completedPlayer) return@setOnCompletionListener
          wasPlayingBeforeFocusLoss = false
          wantsPlay = false
          buffering = false
          seeking = false
          stopTicker()
          abandonFocus()
          // Pins the position to the end so the checkpoint and the refresh both report a finished
          // episode.
          if (durationSec > 0) position = durationSec
          saveCheckpoint(force = true)
          onNowPlayingRefresh?.refresh(false, currentPosition(), durationSec)
          publish("ended")
        }

        mediaPlayer.setOnErrorListener { failedPlayer, _, _ ->
          if (player === failedPlayer) stopOnPrepareFailure(failedPlayer)
          // Returning true marks the error as handled, so MediaPlayer does not also call the
          // completion listener.
          true
        }
        // Scheduled before prepareAsync. onPrepared cancels it once the player is ready.
        schedulePrepareTimeout(mediaPlayer)

        try {
          mediaPlayer.prepareAsync()
        } catch (_: Exception) {
          stopOnPrepareFailure(mediaPlayer)
        }
        return@runOnMain
      }

      if (session != this.session) return@runOnMain
      if (player == null) return@runOnMain
      // Only updated after both guards pass, so a stale session cannot change the revision.
      revision?.let { this.revision = it }

      when (action) {
        "play" -> {
          wasPlayingBeforeFocusLoss = false
          wantsPlay = true
          // If the player is not ready, the intent is kept and onPrepared starts playback.
          if (ready) startInternal()
          onNowPlayingRefresh?.refresh(true, currentPosition(), currentDuration())
        }
        "pause" -> {
          wasPlayingBeforeFocusLoss = false
          wantsPlay = false
          pauseInternal()
          abandonFocus()
          saveCheckpoint(force = true)
          onNowPlayingRefresh?.refresh(false, currentPosition(), currentDuration())
        }
        "toggle" -> {
          if (wantsPlay || isActuallyPlaying()) {
            wasPlayingBeforeFocusLoss = false
            wantsPlay = false
            pauseInternal()
            abandonFocus()
            saveCheckpoint(force = true)
            onNowPlayingRefresh?.refresh(false, currentPosition(), currentDuration())
          } else {
            wasPlayingBeforeFocusLoss = false
            wantsPlay = true
            if (ready) startInternal()
            onNowPlayingRefresh?.refresh(true, currentPosition(), currentDuration())
          }
        }
        "seek" -> {
          val max = currentDuration()
          // Clamps to [0, duration]. With duration 600, a target of 700 becomes 600. An unknown
          // duration of 0 leaves the target unclamped.
          val clamped = maxOf(0.0, time ?: 0.0).let { if (max > 0) minOf(it, max) else it }
          position = clamped
          // A seek from the bridge always leaves playback wanted.
          wantsPlay = true
          if (ready) {
            seekInternal(clamped)
            startInternal(afterSeek = true)
          }
          saveCheckpoint(force = true)
          onNowPlayingRefresh?.refresh(true, clamped, max)
        }
        "rate" -> {
          // The new rate arrives in `time`. It is pushed at once only while playing. Otherwise
          // `startInternal` applies it on the next start.
          this.rate = FloatCoercions.coerce((time ?: 1.0).toFloat())
          if (ready && isActuallyPlaying()) applySpeed()
        }
        "mute" -> {
          // Any nonzero `time` mutes, and zero or missing unmutes.
          muted = !((time ?: 0.0) == 0.0)
          applyVolume()
          return@runOnMain
        }
        "dispose" -> {
          stop()
          return@runOnMain
        }
        else -> return@runOnMain
      }
      // Reached by play, pause, toggle, seek and rate, publishing with an empty event.
      publish()
    }
  }

  /// Read synchronously, without deferring onto `mainHandler`.
  val isPlayingOrWantsPlay: Boolean
    get() = wantsPlay || isActuallyPlaying()

  /**
   * Behaves like the "play" action but without a session check. It saves a forced checkpoint and
   * publishes with event "remote".
   */
  fun nativePlay() {
    runOnMain {
      if (player == null) return@runOnMain
      wasPlayingBeforeFocusLoss = false
      wantsPlay = true
      if (ready) startInternal()
      val playbackPosition = currentPosition()
      saveCheckpoint(force = true)
      onNowPlayingRefresh?.refresh(true, playbackPosition, currentDuration())
      publish("remote")
    }
  }

  fun nativePause() {
    runOnMain {
      if (player == null) return@runOnMain
      wasPlayingBeforeFocusLoss = false
      wantsPlay = false
      pauseInternal()
      abandonFocus()
      val playbackPosition = currentPosition()
      saveCheckpoint(force = true)
      onNowPlayingRefresh?.refresh(false, playbackPosition, currentDuration())
      publish("remote")
    }
  }

  fun nativeToggle() {
    runOnMain {
      if (player == null) return@runOnMain
      // On the main thread the inner `runOnMain` calls run inline, so the toggle finishes before
      // this returns.
      if (wantsPlay || isActuallyPlaying()) nativePause() else nativePlay()
    }
  }

  fun nativeSkip(delta: Double) {
    runOnMain {
      if (player == null) return@runOnMain
      // The delta may be negative. Clamping in `nativeSeek` turns 10 + (-30) into 0.
      nativeSeek(currentPosition() + delta)
    }
  }

  fun nativeSeek(targetSec: Double) {
    runOnMain {
      val mediaPlayer = player ?: return@runOnMain
      val max = currentDuration()
      val clamped = maxOf(0.0, targetSec).let { if (max > 0) minOf(it, max) else it }
      position = clamped
      // Captured before the seek so the refresh reports the play state from before the seek.
      // Unlike the "seek" action, this does not force playback on.
      val wasPlaying = wantsPlay || isActuallyPlaying()
      if (ready) {
        seekInternal(clamped)
        // Restart playback if it is wanted but the player is not running
        // after the seek.
        if (wantsPlay && player === mediaPlayer && !isActuallyPlaying()) startInternal(afterSeek = true)
      }
      saveCheckpoint(force = true)
      onNowPlayingRefresh?.refresh(wasPlaying, clamped, max)
      publish("remote")
    }
  }

  /**
   * Same steps as `nativePause`, but publishes with event "interrupted".
   */
  fun nativeInterruption() {
    runOnMain {
      if (player == null) return@runOnMain
      wasPlayingBeforeFocusLoss = false
      wantsPlay = false
      pauseInternal()
      abandonFocus()
      val playbackPosition = currentPosition()
      saveCheckpoint(force = true)
      onNowPlayingRefresh?.refresh(false, playbackPosition, currentDuration())
      publish("interrupted")
    }
  }

  /**
   * Returns null when nothing is stored, the JSON does not parse, the episode id is missing or
   * empty, or the time is not finite. A negative time is raised to 0, and a missing updatedAt
   * becomes 0.
   */
  fun readCheckpoint(): JSObject? {
    val raw = prefs.getString(CHECKPOINT_KEY, null) ?: return null
    return try {
      val json = JSONObject(raw)
      val episodeId = json.optString("episodeId", "")
      val time = json.optDouble("time", Double.NaN)
      val updatedAt = json.optDouble("updatedAt", 0.0)
      if (episodeId.isEmpty() || !time.isFinite()) return null
      JSObject().apply {
        put("episodeId", episodeId)
        put("time", maxOf(0.0, time))
        put("updatedAt", updatedAt)
      }
    } catch (_: Exception) {
      null
    }
  }

  fun getCurrentTimeSeconds(): Double = currentPosition()

  fun getDurationSeconds(): Double = currentDuration()

  val hasActivePlayer: Boolean
    get() = player != null

  /**
   * Needs a non-empty episode id and a player. Unforced calls skip the save within 5000 ms of the
   * last one, so a save at 10000 ms blocks one at 13000, and they also skip a position of 0.
   * Forced calls bypass both checks.
   */
  fun saveCheckpoint(force: Boolean = false) {
    val episodeId = currentEpisodeId ?: return
    if (episodeId.isEmpty()) return
    if (player == null) return
    val now = System.currentTimeMillis()
    if (!force && now - lastCheckpointAtMs < 5000L) return
    val time = currentPosition()
    if (!force && time <= 0) return
    lastCheckpointAtMs = now
    val raw = JSONObject().apply {
      put("episodeId", episodeId)
      put("time", time)
      put("updatedAt", now.toDouble())
    }
    prefs.edit().putString(CHECKPOINT_KEY, raw.toString()).apply()
  }

  private fun startInternal(afterSeek: Boolean = false) {
    val mediaPlayer = player ?: return
    if (!ready) return
    // A failed request drops the play intent. A delayed request sets the resume marker so the
    // later AUDIOFOCUS_GAIN starts playback.
    val result = requestFocus()
    if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
      wantsPlay = false
      onNowPlayingRefresh?.refresh(false, currentPosition(), currentDuration())
      return
    }
    if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
      wasPlayingBeforeFocusLoss = true
      return
    }
    // Pressing play within 0.1 s of the end replays from the start; a seek there plays on to the end.
    if (!afterSeek && durationSec > 0 && currentPosition() >= durationSec - 0.1) {
      position = 0.0
      seekInternal(0.0)
    }
    applyVolume()
    applySpeed()
    try {
      // Any exception on start tears down the player through the failure path.
      if (!mediaPlayer.isPlaying) mediaPlayer.start()
      startTicker()
    } catch (_: Exception) {
      stopOnPrepareFailure(mediaPlayer)
    }
  }

  private fun pauseInternal() {
    val mediaPlayer = player ?: return
    // Snapshots the position before pausing, so the cached fallback stays accurate while the
    // player is idle.
    position = currentPosition()
    try {
      if (mediaPlayer.isPlaying) mediaPlayer.pause()
    } catch (_: Exception) {
    }
    stopTicker()
  }

  private fun requestFocus(): Int {
    if (focusGranted) return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    // Built once and reused, so `abandonFocus` releases the same request that was granted.
    val request = focusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(speechAttributes)
      .setAcceptsDelayedFocusGain(true)
      .setWillPauseWhenDucked(false)
      .setOnAudioFocusChangeListener(focusListener, mainHandler)
      .build()
    focusRequest = request
    val result = audioManager.requestAudioFocus(request)
    focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    return result
  }

  private fun abandonFocus() {
    focusGranted = false
    focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
  }

  private fun startTicker() {
    // The flag prevents two loops. removeCallbacks drops any stale post before scheduling a new
    // one.
    if (tickerRunning) return
    tickerRunning = true
    mainHandler.removeCallbacks(tickerRunnable)
    mainHandler.postDelayed(tickerRunnable, 500)
  }

  private fun stopTicker() {
    tickerRunning = false
    mainHandler.removeCallbacks(tickerRunnable)
  }

  private fun applyVolume() {
    val mediaPlayer = player ?: return
    // Mute takes priority over ducking: muted gives 0, ducked gives 0.25, and otherwise 1.
    val volume = if (muted) 0f else if (ducked) 0.25f else 1f
    try {
      mediaPlayer.setVolume(volume, volume)
    } catch (_: Exception) {
    }
  }

  private fun applySpeed() {
    val mediaPlayer = player ?: return
    // Once a non-1 speed has been applied, a later rate of 1 is still pushed, so normal speed is
    // restored.
    if (rate == 1f && appliedSpeed == 1f) return
    try {
      mediaPlayer.playbackParams = mediaPlayer.playbackParams.setSpeed(rate)
      appliedSpeed = rate
    } catch (_: Exception) {
    }
  }

  private fun seekInternal(seconds: Double) {
    val mediaPlayer = player ?: return
    seeking = true
    // Truncates to whole milliseconds with a floor of 0, so 12.3456 s becomes 12345 ms.
    val millis = (seconds * 1000.0).toLong().coerceAtLeast(0L)
    try {
      // SEEK_CLOSEST lands on the exact requested position instead of a
      // preceding sync sample.
      mediaPlayer.seekTo(millis, MediaPlayer.SEEK_CLOSEST)
    } catch (_: Exception) {
      // Clears the flag on failure so `currentPosition` does not stay stuck on the cached value.
      seeking = false
    }
  }

  private fun stop() {
    // Saves first, while the player and episode id are still set. Otherwise `saveCheckpoint` would
    // return early.
    saveCheckpoint(force = true)
    cancelPrepareTimeout()
    stopTicker()
    abandonFocus()
    val mediaPlayer = player
    player = null
    mediaPlayer?.let { current ->
      current.setOnPreparedListener(null)
      current.setOnBufferingUpdateListener(null)
      current.setOnInfoListener(null)
      current.setOnCompletionListener(null)
      current.setOnErrorListener(null)
      current.setOnSeekCompleteListener(null)
      try {
        if (current.isPlaying) current.stop()
      } catch (_: Exception) {
      }
      try {
        current.release()
      } catch (_: Exception) {
      }
    }
    // The session and rate are left as they are. Every other piece of playback state returns to
    // its idle value.
    currentEpisodeId = null
    ready = false
    wantsPlay = false
    wasPlayingBeforeFocusLoss = false
    buffering = false
    seeking = false
    muted = false
    ducked = false
    appliedSpeed = 1f
    durationSec = 0.0
    bufferSec = 0.0
    position = 0.0
    revision = 0
  }

  /**
   * Shared by open, prepare, runtime, start and timeout failures. The player is released and
   * cleared only when it is still the current one.
   */
  private fun stopOnPrepareFailure(mediaPlayer: MediaPlayer) {
    cancelPrepareTimeout()
    stopTicker()
    ready = false
    wantsPlay = false
    buffering = false
    seeking = false
    abandonFocus()
    if (player === mediaPlayer) {
      // Published before `player` is cleared, because `publish` sends nothing once it is null.
      publish("failed")
      try {
        mediaPlayer.release()
      } catch (_: Exception) {
      }
      player = null
      currentEpisodeId = null
    }
  }

  private fun publish(event: String = "") {
    if (player == null) return
    val time = currentPosition()
    val dur = currentDuration()
    val actuallyPlaying = isActuallyPlaying()
    // Waiting means play is wanted but the player is unprepared, buffering, seeking or not
    // running.
    val waiting = wantsPlay && (!ready || buffering || seeking || !actuallyPlaying)
    // When playback outruns the reported buffer, the buffer is raised to the current time. At time
    // 120 with buffer 100 while playing, the buffer becomes 120.
    val buffer = if (ready && bufferSec < time && actuallyPlaying) time else bufferSec

    val payload = JSObject()
    payload.put("session", session)
    payload.put("event", event)
    payload.put("time", if (time.isFinite()) time else 0.0)
    payload.put("duration", if (dur.isFinite()) dur else 0.0)
    payload.put("buffer", if (buffer.isFinite()) buffer else 0.0)
    payload.put("playing", actuallyPlaying)
    payload.put("waiting", waiting)
    payload.put("revision", revision)

    notify?.update(payload)
  }

  private fun currentPosition(): Double {
    val mediaPlayer = player ?: return maxOf(0.0, position)
    // During a seek, the player may still report the old position, so the requested target is
    // returned instead.
    if (!ready || seeking) return maxOf(0.0, position)
    return try {
      val seconds = mediaPlayer.currentPosition.toDouble() / 1000.0
      if (seconds.isFinite() && seconds >= 0) seconds else maxOf(0.0, position)
    } catch (_: Exception) {
      maxOf(0.0, position)
    }
  }

  private fun currentDuration(): Double {
    // The value cached at prepare wins. The player is queried only when that value is unknown.
    if (durationSec.isFinite() && durationSec > 0) return durationSec
    val mediaPlayer = player ?: return 0.0
    if (!ready) return 0.0
    return try {
      val seconds = mediaPlayer.duration.toDouble() / 1000.0
      if (seconds.isFinite() && seconds > 0) seconds else 0.0
    } catch (_: Exception) {
      0.0
    }
  }

  private fun isActuallyPlaying(): Boolean {
    val mediaPlayer = player ?: return false
    return try {
      // isPlaying can throw when the player is in an invalid state, and that case counts as not
      // playing.
      ready && mediaPlayer.isPlaying
    } catch (_: Exception) {
      false
    }
  }

  /// Fails the load if the player has not prepared within 25 seconds.
  private fun schedulePrepareTimeout(mediaPlayer: MediaPlayer) {
    // Replaces any earlier timeout. The runnable fails the load only if this player is still
    // current and unprepared.
    cancelPrepareTimeout()
    val runnable = Runnable {
      if (player === mediaPlayer && !ready) stopOnPrepareFailure(mediaPlayer)
    }
    prepareTimeoutRunnable = runnable
    mainHandler.postDelayed(runnable, 25_000L)
  }

  private fun cancelPrepareTimeout() {
    prepareTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
    prepareTimeoutRunnable = null
  }

  private fun resolveLocalFile(uri: String): File? {
    val plain = if (uri.startsWith("file://")) uri.substring("file://".length) else uri
    val parsed = Uri.parse(uri)
    val candidates = listOf(parsed.path, Uri.decode(plain), plain)
    for (path in candidates) {
      val file = File(path ?: continue)
      if (file.exists()) return file
    }
    return null
  }

  private fun runOnMain(action: () -> Unit) {
    // Runs inline when already on the main thread, so a caller there sees the effects before the
    // call returns. Otherwise the action is posted to the main handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      action()
    } else {
      mainHandler.post { action() }
    }
  }

  companion object {
    /**
     * Name of the preferences file and the key under which the checkpoint JSON is stored.
     */
    private const val PREFS_NAME = "subcast_playback"
    private const val CHECKPOINT_KEY = "last_playback"
    const val USER_AGENT = "SubCast/1.0 (Android)"
  }
}
