/*
 * Gives the page native services: podcast playback through PodcastAudio and PlaybackService,
 * reading, sharing and saving files, printing HTML, styling the system bars, and a hidden WebView
 * session against the video site. Each command parses its Invoke arguments into a typed class and
 * answers with resolve or reject. Commands that build or change views move to the UI thread with
 * runOnUiThread, and the download runs on a thread of its own. Results that come later or unasked
 * reach the page as events through trigger. The companion's instance is set only in load, so URLs
 * pushed before then are just queued until takeIncomingUrls drains them.
 */
package ai.alrara.subcast.mobileplugin

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import kotlin.concurrent.thread
import org.json.JSONArray
import unnamed.BarStyle
import unnamed.BarStyleDefaults
import unnamed.EdgeToEdgeSetup
import unnamed.EdgeToEdgeSetup28
import unnamed.EdgeToEdgeSetup29
import unnamed.EdgeToEdgeSetup30
import unnamed.NowPlayingRefresher
import unnamed.PlaybackNotifier

@TauriPlugin
class MobilePlugin(activity: Activity) : Plugin(activity) {
  /**
   * PodcastAudio's state changes become "podcast-audio" events for the page, and its playing flag,
   * position and duration feed the notification and media session through PlaybackService.refresh.
   */
  internal val audio = PodcastAudio(activity).apply {
    notify = PlaybackNotifier { trigger("podcast-audio", it) }
    onNowPlayingRefresh = NowPlayingRefresher { playing, position, duration ->
      PlaybackService.refresh(playing, position, duration)
    }
  }

  override fun load(webView: WebView) {
    super.load(webView)
    // Publishing the plugin lets PlaybackService and pushIncomingUrl reach it; before load they
    // see null, so media controls are dropped and incoming URLs only wait in the queue.
    instance = this
  }

  /// Hands over the URLs shared or opened before the page listened, and forgets them.
  @Command
  fun takeIncomingUrls(invoke: Invoke) {
    // The copy and the clear happen under the same lock that pushIncomingUrl adds under, so a URL
    // pushed meanwhile lands either in this answer or stays queued for the next one.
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
    // With no checkpoint the page gets an empty object rather than null.
    invoke.resolve(audio.readCheckpoint() ?: JSObject())
  }

  @Command
  fun nowPlaying(invoke: Invoke) {
    // Stores the metadata and the playing flag, then refreshes the running service or starts it on
    // first use.
    PlaybackService.show(activity, invoke.parseArgs(NowPlayingArgs::class.java))
    invoke.resolve()
  }

  @Command
  fun clearNowPlaying(invoke: Invoke) {
    PlaybackService.clear()
    invoke.resolve()
  }

  /// A content:// or file:// URI, or a plain path, read as UTF-8.
  @Command
  fun readTextFile(invoke: Invoke) {
    val url = invoke.parseArgs(ReadTextFileArgs::class.java).url
    val uri = Uri.parse(url)
    // The scheme picks the opener: a content URI goes through the content resolver, a file URI
    // opens by its path part, and anything else is taken as a filesystem path, e.g.
    // "/sdcard/feeds.opml" has no scheme and is opened directly.
    val stream = when (uri.scheme) {
      "content" -> activity.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(url)
      "file" -> File(uri.path ?: url).inputStream()
      else -> File(url).inputStream()
    }
    // The whole content is read into memory and decoded as UTF-8, and use closes the stream
    // afterwards.
    invoke.resolve(JSObject().apply { put("text", stream.use { String(it.readBytes(), Charsets.UTF_8) }) })
  }

  /// The share sheet, for a file (through SubcastFileProvider) or a text.
  @Command
  fun share(invoke: Invoke) {
    val args = invoke.parseArgs(ShareArgs::class.java)
    val path = args.path
    val text = args.text
    val intent = Intent(Intent.ACTION_SEND)
    // A path wins over a text when both are given; with neither, the call is rejected before any
    // activity starts.
    if (path != null) {
      val file = File(path)
      if (!file.isFile) throw FileNotFoundException("No such file: $path")
      // The authority has to match the FileProvider declared for packageName + ".fileprovider";
      // getUriForFile throws for a file outside that provider's configured paths.
      val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
      // Without an explicit mime the type comes from the provider for this URI, and the read grant
      // lets the chosen app open it.
      intent.putExtra(Intent.EXTRA_STREAM, uri)
        .setType(args.mime ?: activity.contentResolver.getType(uri))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else if (text != null) {
      intent.putExtra(Intent.EXTRA_TEXT, text).setType(args.mime ?: "text/plain")
    } else {
      invoke.reject("Nothing to share: give a path or a text")
      return
    }
    activity.startActivity(Intent.createChooser(intent, args.title))
    invoke.resolve()
  }

  /// Copies an image into the shared Pictures collection.
  @Command
  fun savePhoto(invoke: Invoke) {
    val args = invoke.parseArgs(SavePhotoArgs::class.java)
    val file = File(args.path)
    val name = args.title ?: file.name
    // The source is opened before the media store entry is inserted, so a missing file throws
    // before any entry is created.
    file.inputStream().use { input ->
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, name)
        // The type is guessed from the name's extension, e.g. "cover.png" gives image/png; a name
        // with no known extension falls back to image/jpeg.
        put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(name) ?: "image/jpeg")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // RELATIVE_PATH exists only from API 29; older versions insert without it.
          put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
      }
      val resolver = activity.contentResolver
      val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("The media store refused $name")
      (resolver.openOutputStream(uri) ?: throw IOException("Cannot write $uri")).use { input.copyTo(it) }
      invoke.resolve(JSObject().apply { put("uri", uri.toString()) })
    }
  }

  /// The off-screen WebView that lays out the HTML being printed; kept until it is handed to the print service.
  var printWebView: WebView? = null
    private set

  /// Prints the HTML with the system print service, where the user saves it as PDF.
  @Command
  fun exportPdf(invoke: Invoke) {
    val args = invoke.parseArgs(ExportPdfArgs::class.java)
    activity.runOnUiThread {
      val webView = WebView(activity)
      // The property keeps a reference to the off-screen WebView until onPageFinished has handed
      // it to the print service.
      printWebView = webView
      webView.webViewClient = object : WebViewClient() {
        // Printing starts only once the HTML has loaded, so the adapter works on the laid-out
        // page; the call resolves as soon as printing is requested, not when the user saves the
        // PDF.
        override fun onPageFinished(view: WebView, url: String?) {
          val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
          printManager.print(args.title, view.createPrintDocumentAdapter(args.title), PrintAttributes.Builder().build())
          printWebView = null
          invoke.resolve()
        }
      }
      webView.loadDataWithBaseURL(null, args.html, "text/html", "UTF-8", null)
    }
  }

  /// System bar icons for the page's theme: dark on a "light" page, light on a "dark" one, or from night mode.
  @Command
  fun setAppearance(invoke: Invoke) {
    val mode = invoke.parseArgs(AppearanceArgs::class.java).mode
    // The mode is checked before the thread switch, so an unknown one is rejected at once.
    if (mode !in listOf("light", "dark", "auto")) {
      invoke.reject("Unknown appearance mode $mode")
      return
    }
    activity.runOnUiThread {
      val window = activity.window
      val view = window.decorView
      // "auto" follows the current night mode setting through the detector, while "dark" and
      // "light" fix the answer regardless of it.
      val dark = if (mode == "auto") BarStyleDefaults.autoDetector(view.resources) else mode == "dark"
      val style = BarStyle(BarStyleDefaults.autoDetector)
      // The newest setup the running API level supports is chosen, e.g. API 29 gets
      // EdgeToEdgeSetup29, which also sets the navigation bar icons; below API 28 the base setup
      // puts a scrim behind the navigation bar.
      val setup = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> EdgeToEdgeSetup30()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> EdgeToEdgeSetup29()
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> EdgeToEdgeSetup28()
        else -> EdgeToEdgeSetup()
      }
      // Both bars get the same style and the same darkness.
      setup.apply(style, style, window, view, dark, dark)
      invoke.resolve()
    }
  }

  /// The hidden WebView of the video site's session: created once, never shown.
  var sessionWebView: WebView? = null
    private set

  /// A hidden session against the video site, with the user's cookies and an optional proxy (host:port).
  @Command
  fun youTubeSession(invoke: Invoke) {
    val args = invoke.parseArgs(YouTubeSessionArgs::class.java)
    val page = args.url ?: args.videoId?.let { "https://www.youtube.com/watch?v=$it" }
    when (args.action) {
      "open" -> {
        // Checked before the thread switch, so the exception is thrown on the calling thread.
        if (page == null) throw IllegalArgumentException("open needs a url or a videoId")
        activity.runOnUiThread {
          openSession(args, page)
          invoke.resolve()
        }
      }
      "download" -> {
        val url = args.url ?: throw IllegalArgumentException("download needs a url")
        val destination = args.destination ?: throw IllegalArgumentException("download needs a destination")
        // The new thread resolves or rejects the invoke itself once the download finishes or
        // fails.
        thread { download(invoke, url, destination, args) }
      }
      "close" -> activity.runOnUiThread {
        // The next open builds a fresh WebView, since openSession creates one whenever
        // sessionWebView is null.
        sessionWebView?.destroy()
        sessionWebView = null
        if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
          // The empty callback means resolve does not wait for the override to be cleared.
          ProxyController.getInstance().clearProxyOverride(Runnable::run) {}
        }
        invoke.resolve()
      }
      else -> invoke.reject("Unknown youTubeSession action ${args.action}")
    }
  }

  private fun openSession(args: YouTubeSessionArgs, page: String) {
    // An existing session view is reused, so repeated opens load into one WebView with the same
    // cookies and storage.
    val webView = sessionWebView ?: WebView(activity).also {
      it.settings.javaScriptEnabled = true
      it.settings.domStorageEnabled = true
      sessionWebView = it
    }
    val origin = Uri.parse(page).let { "${it.scheme}://${it.host}" }
    val cookies = CookieManager.getInstance()
    // The header is split into name=value pairs, e.g. "a=1; b=2;" sets "a=1" and "b=2"; empty
    // pieces are dropped.
    args.cookieHeader.split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { cookies.setCookie(origin, it) }
    // The override applies to every WebView in the process, and it is skipped when the feature is
    // missing or no proxy was given.
    if (args.proxy.isNotEmpty() && WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
      ProxyController.getInstance()
        .setProxyOverride(ProxyConfig.Builder().addProxyRule(args.proxy).build(), Runnable::run) {}
    }
    // Each open replaces the client, so only the latest script runs, whenever a page finishes
    // loading in this view; its result goes out with the requestId so the page can match it to its
    // request.
    webView.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String?) {
        view.evaluateJavascript(args.script) { result ->
          trigger("youtube-session", JSObject().apply {
            put("requestId", args.requestId)
            put("result", result)
          })
        }
      }
    }
    webView.loadUrl(page)
  }

  private fun download(invoke: Invoke, url: String, destination: String, args: YouTubeSessionArgs) {
    try {
      val proxy = if (args.proxy.isEmpty()) Proxy.NO_PROXY else {
        val hostPort = args.proxy.split(':')
        Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(hostPort[0], hostPort[1].toInt()))
      }
      val connection = URL(url).openConnection(proxy) as HttpURLConnection
      if (args.cookieHeader.isNotEmpty()) connection.setRequestProperty("Cookie", args.cookieHeader)
      connection.setRequestProperty("User-Agent", PodcastAudio.USER_AGENT)
      try {
        // Reading responseCode sends the request; any status outside 2xx becomes an IOException,
        // which the outer catch turns into a rejection.
        if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} for $url")
        // copyTo returns the number of bytes copied, which is reported next to the path.
        val bytes = connection.inputStream.use { input -> File(destination).outputStream().use { input.copyTo(it) } }
        invoke.resolve(JSObject().apply {
          put("path", destination)
          put("bytes", bytes)
        })
      } finally {
        // The connection is released on success and on failure alike.
        connection.disconnect()
      }
    } catch (e: Exception) {
      // Any failure, including a malformed URL or proxy, rejects the call with the exception's
      // message.
      invoke.reject(e.message ?: e.toString())
    }
  }

  fun prepareWebViewBackgroundTransition() {
    // Tells the page through a "lifecycle" event that it is going to the background.
    trigger("lifecycle", JSObject().apply { put("state", "background") })
  }

  fun resumeWebViewAfterBackground() {
    trigger("lifecycle", JSObject().apply { put("state", "foreground") })
  }

  companion object {
    var instance: MobilePlugin? = null
      private set
    /**
     * The queue lives in the companion, so URLs pushed while no plugin is loaded are kept until
     * the page takes them.
     */
    private val incomingUrls = mutableListOf<String>()

    fun pushIncomingUrl(url: String) {
      synchronized(incomingUrls) { incomingUrls.add(url) }
      // The event fires only while a plugin is loaded; either way the URL stays queued until
      // takeIncomingUrls hands it over.
      instance?.trigger("incoming-url", JSObject().apply { put("url", url) })
    }
  }
}
