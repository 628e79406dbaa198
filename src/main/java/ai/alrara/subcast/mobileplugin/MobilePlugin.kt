package ai.alrara.subcast.mobileplugin

import android.app.Activity
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray
import unnamed.NowPlayingRefresher
import unnamed.PlaybackNotifier

@TauriPlugin
class MobilePlugin(activity: Activity) : Plugin(activity) {
  internal val audio = PodcastAudio(activity).apply {
    notify = PlaybackNotifier { trigger("podcast-audio", it) }
    onNowPlayingRefresh = NowPlayingRefresher { playing, position, duration ->
      PlaybackService.refresh(playing, position, duration)
    }
  }

  override fun load(webView: WebView) {
    super.load(webView)
    instance = this
  }

  /// Hands over the URLs shared or opened before the page listened, and forgets them.
  @Command
  fun takeIncomingUrls(invoke: Invoke) {
    val urls = synchronized(incomingUrls) { incomingUrls.toList().also { incomingUrls.clear() } }
    invoke.resolve(JSObject().apply { put("urls", JSONArray(urls)) })
  }

  /// Native playback; its state arrives as "podcast-audio" events.
  @Command
  fun podcastAudio(invoke: Invoke) {
    val args = invoke.parseArgs(PodcastAudioArgs::class.java)
    audio.apply(args.action, args.session, args.episodeId, args.url, args.value, args.rate, args.revision)
    invoke.resolve()
  }

  @Command
  fun getPodcastCheckpoint(invoke: Invoke) {
    invoke.resolve(audio.readCheckpoint() ?: JSObject())
  }

  @Command
  fun nowPlaying(invoke: Invoke) {
    PlaybackService.show(activity, invoke.parseArgs(NowPlayingArgs::class.java))
    invoke.resolve()
  }

  @Command
  fun clearNowPlaying(invoke: Invoke) {
    PlaybackService.clear()
    invoke.resolve()
  }

  fun prepareWebViewBackgroundTransition() {
    trigger("lifecycle", JSObject().apply { put("state", "background") })
  }

  fun resumeWebViewAfterBackground() {
    trigger("lifecycle", JSObject().apply { put("state", "foreground") })
  }

  companion object {
    var instance: MobilePlugin? = null
      private set
    private val incomingUrls = mutableListOf<String>()

    fun pushIncomingUrl(url: String) {
      synchronized(incomingUrls) { incomingUrls.add(url) }
      instance?.trigger("incoming-url", JSObject().apply { put("url", url) })
    }
  }
}
