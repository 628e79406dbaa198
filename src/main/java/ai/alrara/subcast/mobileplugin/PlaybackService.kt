/*
 * Shows the now-playing notification and a MediaSession built from the companion's nowPlaying
 * metadata. The companion's show and refresh update that metadata, from the page or from
 * PodcastAudio, and then refresh the running service or start it, while onStartCommand refreshes
 * it once the system has started it. Session controls, notification buttons and headphone
 * unplugging all go through control. The companion's playing flag and its transition window decide
 * whether a pause cancels the activity's deferred background resume.
 */
package ai.alrara.subcast.mobileplugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import app.tauri.plugin.JSObject

/**
 * The foreground service behind the now-playing notification and media session. Its controls reach PodcastAudio
 * when that has a player; otherwise the page plays, and gets them as "media-control" events.
 */
class PlaybackService : Service() {
  lateinit var session: MediaSession
    private set

  /// The playback state last given to the session.
  var state: PlaybackState? = null
    private set

  /// The session's transport controls: media buttons, the lock screen, watches and cars.
  val controls = object : MediaSession.Callback() {
    override fun onPlay() = control("play", 0.0)
    override fun onPause() = control("pause", 0.0)
    // The session gives milliseconds and control takes seconds, e.g. 90500 ms becomes a seek to
    // 90.5.
    override fun onSeekTo(pos: Long) = control("seek", pos / 1000.0)
    // With no skip interval the value is 0.0, though refresh offers fast forward and rewind only
    // when an interval is set.
    override fun onFastForward() = control("skip", nowPlaying?.skipForward ?: 0.0)
    override fun onRewind() = control("skip", -(nowPlaying?.skipBackward ?: 0.0))
  }

  /// Headphones unplugged: an interruption.
  private val noisyReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = control("interruption", 0.0)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The session lives from here until onDestroy releases it, and the companion's service field,
    // set below, is how callers reach it.
    session = MediaSession(this, "SubCast").apply {
      setCallback(controls)
      isActive = true
    }
    registerReceiver(noisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    service = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A notification button starts the service again with a control extra, which is handled first;
    // a plain start carries none. Either way the notification is then redrawn from nowPlaying.
    intent?.getStringExtra(EXTRA_CONTROL)?.let { control(it, intent.getDoubleExtra(EXTRA_VALUE, 0.0)) }
    refresh()
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    unregisterReceiver(noisyReceiver)
    session.release()
    service = null
    super.onDestroy()
  }

  private fun control(action: String, value: Double) {
    // With no plugin loaded the control is dropped.
    val plugin = MobilePlugin.instance ?: return
    val audio = plugin.audio
    if (audio.hasActivePlayer) {
      when (action) {
        "play" -> audio.nativePlay()
        "pause" -> audio.nativePause()
        "toggle" -> audio.nativeToggle()
        "skip" -> audio.nativeSkip(value)
        "seek" -> audio.nativeSeek(value)
        "interruption" -> audio.nativeInterruption()
      }
    } else {
      plugin.trigger("media-control", JSObject().apply {
        // The page has no interruption action, so an unplugged headset reaches it as a pause.
        put("action", if (action == "interruption") "pause" else action)
        put("value", value)
      })
    }
  }

  /// Shows what nowPlaying holds in the session and the notification.
  fun refresh() {
    // Nothing is shown until show has stored metadata.
    val now = nowPlaying ?: return
    val back = now.skipBackward
    val forward = now.skipForward
    // Seconds become milliseconds, e.g. a duration of 1800.5 s gives 1800500; an unknown duration
    // is sent as 0.
    session.setMetadata(
      MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, now.title)
        .putString(MediaMetadata.METADATA_KEY_ARTIST, now.artist)
        .putString(MediaMetadata.METADATA_KEY_ART_URI, now.artwork)
        .putLong(MediaMetadata.METADATA_KEY_DURATION, ((now.duration ?: 0.0) * 1000).toLong())
        .build()
    )
    // Play, pause and seeking are always offered; rewind and fast forward only when the matching
    // skip interval is set.
    var actions = PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE or
      PlaybackState.ACTION_SEEK_TO
    if (back != null) actions = actions or PlaybackState.ACTION_REWIND
    if (forward != null) actions = actions or PlaybackState.ACTION_FAST_FORWARD
    // The position is in milliseconds too, and the rate defaults to 1.0; from these the system
    // moves the shown position forward while playing.
    val playbackState = PlaybackState.Builder()
      .setState(
        if (now.playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED,
        ((now.position ?: 0.0) * 1000).toLong(),
        (now.rate ?: 1.0).toFloat(),
      )
      .setActions(actions)
      .build()
    state = playbackState
    session.setPlaybackState(playbackState)

    // From API 26 a notification needs a channel; creating an existing channel again leaves it as
    // it was, so this can run on every refresh.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    // The label drops the fraction, e.g. a 15.0 s interval reads "Back 15s" and sends skip -15.0.
    back?.let { builder.addAction(action(1, android.R.drawable.ic_media_rew, "Back ${it.toInt()}s", "skip", -it)) }
    if (now.playing) {
      builder.addAction(action(2, android.R.drawable.ic_media_pause, "Pause", "toggle", 0.0))
    } else {
      builder.addAction(action(2, android.R.drawable.ic_media_play, "Play", "toggle", 0.0))
    }
    forward?.let { builder.addAction(action(3, android.R.drawable.ic_media_ff, "Forward ${it.toInt()}s", "skip", it)) }
    val notification = builder
      .setSmallIcon(R.drawable.ic_stat_subcast)
      .setContentTitle(now.title)
      .setContentText(now.artist)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
      .build()
    // With the same id each refresh updates the one foreground notification instead of adding
    // another.
    startForeground(NOTIFICATION_ID, notification)
  }

  private fun action(code: Int, icon: Int, title: String, control: String, value: Double): Notification.Action {
    val intent = Intent(this, PlaybackService::class.java).putExtra(EXTRA_CONTROL, control).putExtra(EXTRA_VALUE, value)
    // Each button has its own request code (1 back, 2 play or pause, 3 forward), so their
    // PendingIntents stay distinct and FLAG_UPDATE_CURRENT replaces only the extras of the same
    // button.
    val pending = PendingIntent.getService(
      this, code, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    return Notification.Action.Builder(Icon.createWithResource(this, icon), title, pending).build()
  }

  companion object {
    private const val CHANNEL_ID = "playback"
    private const val NOTIFICATION_ID = 1
    private const val EXTRA_CONTROL = "control"
    private const val EXTRA_VALUE = "value"

    /// What the notification shows; null when nothing does.
    internal var nowPlaying: NowPlayingArgs? = null

    /// The running service, if any.
    var service: PlaybackService? = null
      private set

    /// Cancels the activity's pending background resume.
    var onCancelBackgroundResume: Runnable? = null

    /// Whether playback is on, in the page or natively.
    @Volatile
    var playing = false
      private set

    /// Until then a reported pause belongs to the move to the background, not to the user.
    @Volatile
    private var transitionUntil = 0L

    /**
     * Playing, in the page or natively, keeps the WebView active.
     */
    fun shouldKeepWebViewActive(): Boolean = playing

    fun beginBackgroundTransition(durationMs: Long) {
      // Counted in uptime milliseconds, e.g. a 500 ms transition begun at uptime 10000 lasts until
      // 10500, and pauses reported before then leave the resume pending.
      transitionUntil = SystemClock.uptimeMillis() + durationMs
    }

    fun endBackgroundTransition() {
      // Zero closes the window, so every later pause counts as final.
      transitionUntil = 0L
    }

    /// A pause outside the transition is final: the WebView need not stay active.
    private fun reportPause() {
      playing = false
      if (SystemClock.uptimeMillis() >= transitionUntil) onCancelBackgroundResume?.run()
    }

    private fun reportPlaying(playing: Boolean) {
      if (playing) this.playing = true else reportPause()
    }

    /// Shows or updates the notification and the session; starts the service the first time.
    internal fun show(context: Context, args: NowPlayingArgs) {
      nowPlaying = args
      // The flag changes before the service exists, so shouldKeepWebViewActive is right even while
      // the service is still starting.
      reportPlaying(args.playing)
      val running = service
      if (running != null) {
        running.refresh()
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(Intent(context, PlaybackService::class.java))
      } else {
        context.startService(Intent(context, PlaybackService::class.java))
      }
    }

    /// PodcastAudio's playing flag, position and duration, in seconds.
    internal fun refresh(playing: Boolean, position: Double, duration: Double) {
      // Without stored metadata only the playing flag changes.
      nowPlaying?.let {
        it.playing = playing
        it.position = position
        it.duration = duration
      }
      reportPlaying(playing)
      service?.refresh()
    }

    /// Removes the notification and the session, and stops the service.
    internal fun clear() {
      nowPlaying = null
      playing = false
      // Removing the foreground state takes the notification down; after stopSelf, onDestroy
      // releases the session and clears service.
      service?.run {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
      }
    }
  }
}
