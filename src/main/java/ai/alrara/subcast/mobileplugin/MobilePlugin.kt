package ai.alrara.subcast.mobileplugin

import android.app.Activity
import android.webkit.WebView
import app.tauri.annotation.Command
import app.tauri.annotation.TauriPlugin
import app.tauri.plugin.Invoke
import app.tauri.plugin.JSObject
import app.tauri.plugin.Plugin
import org.json.JSONArray

@TauriPlugin
class MobilePlugin(activity: Activity) : Plugin(activity) {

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
