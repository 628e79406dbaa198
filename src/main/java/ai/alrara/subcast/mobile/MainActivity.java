/*
 * Hosts the Rust WebView and adds app behaviour around it. Edge-to-edge window setup runs before
 * super.onCreate. Shared or opened URLs go to MobilePlugin.pushIncomingUrl, and the back press is
 * routed to a fullscreen exit or to the page. The page drives fullscreen and the text-selection
 * menu through the SubcastAndroid bridge. The pause, stop and resume hooks cooperate with
 * PlaybackService through pausedForBackground and one delayed task on a main-thread handler.
 */
package ai.alrara.subcast.mobile;

import ai.alrara.subcast.mobileplugin.MobilePlugin;
import ai.alrara.subcast.mobileplugin.PlaybackService;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import unnamed.ActivityRunnable;
import unnamed.Api33Helper;
import unnamed.BackCallback;
import unnamed.BackResultCallback;
import unnamed.BarController;
import unnamed.BarControllerImpl;
import unnamed.BarStyle;
import unnamed.BarStyleDefaults;
import unnamed.CustomViewRunnable;
import unnamed.EdgeToEdgeSetup;
import unnamed.EdgeToEdgeSetup28;
import unnamed.EdgeToEdgeSetup29;
import unnamed.EdgeToEdgeSetup30;
import unnamed.MainActivityCallback;

public final class MainActivity extends TauriActivity {
  /**
   * Set in onWebViewCreate and null before that, so the back, fullscreen and resume paths check it
   * first.
   */
  public RustWebView webView;
  /**
   * Current fullscreen state; applyFullscreen compares against it, and the back handler uses it to
   * leave fullscreen before anything else.
   */
  public boolean fullscreen = false;
  /**
   * Written from JavaScript bridge calls, which do not run on the UI thread, and read by the
   * action-mode wrappers on the UI thread, hence volatile.
   */
  public volatile boolean editing = false;
  /**
   * Delayed background tasks are posted to and removed from this same main-looper handler, so
   * removeCallbacks finds them.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * At most one deferred task is kept here; each repost removes the previous one first.
   */
  public ActivityRunnable pendingBackgroundTask;
  /**
   * Set in onPause only when playback wants the WebView kept active, and cleared by
   * cancelPendingBackground.
   */
  public boolean pausedForBackground = false;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Draw the window edge-to-edge on every API level.
    Function1<Resources, Boolean> detector = BarStyleDefaults.autoDetector;
    // Both bar styles share the one auto detector, which is then evaluated separately for the
    // status bar and the navigation bar against the decor view's resources.
    BarStyle statusBarStyle = new BarStyle(detector);
    BarStyle navigationBarStyle = new BarStyle(detector);
    View decorView = getWindow().getDecorView();
    boolean statusDetected = detector.invoke(decorView.getResources());
    boolean navigationDetected = detector.invoke(decorView.getResources());
    // Picks the setup variant by API level: R and up, Q, P, and a base class for anything older.
    EdgeToEdgeSetup setup;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      setup = new EdgeToEdgeSetup30();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      setup = new EdgeToEdgeSetup29();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      setup = new EdgeToEdgeSetup28();
    } else {
      setup = new EdgeToEdgeSetup();
    }
    setup.apply(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusDetected, navigationDetected);
    setup.configureWindow(getWindow());
    super.onCreate(savedInstanceState);
    // Registered for the playback service; cleared again in onDestroy.
    PlaybackService.Companion.setOnCancelBackgroundResume(new MainActivityCallback(this, 0));
    // Handle the intent that launched the activity.
    handleIntent(getIntent());
    // The callback is created enabled; its handleBack checks, in order, fullscreen, a missing
    // WebView, and then the page.
    backDispatcherHolder.getValue().register(this, new BackCallback(true) {
      @Override
      public final void handleBack() {
        // Leave fullscreen first; otherwise let the page decide what back does.
        if (fullscreen) {
          applyFullscreen(false);
          if (webView != null) {
            // The && guard skips the call when the page never defined __subcastTheater.
            webView.evaluateJavascript("window.__subcastTheater && window.__subcastTheater(false)", null);
          }
          return;
        }
        if (webView == null) {
          // With no page to ask, back sends the task to the background instead of finishing the
          // activity.
          moveTaskToBack(true);
          return;
        }
        // When the page defines no __subcastBack, the script evaluates to false;
        // BackResultCallback receives the script's result.
        webView.evaluateJavascript("window.__subcastBack ? window.__subcastBack() : false",
            new BackResultCallback(0, MainActivity.this));
      }
    });
  }

  /**
   * Static and stateless, so onCreate and onNewIntent can share it; a null intent is ignored.
   */
  public static void handleIntent(Intent intent) {
    if (intent == null) return;
    // A null action is mapped to "" before the switch, because switching on a null String throws;
    // "" falls to the default case.
    switch (intent.getAction() != null ? intent.getAction() : "") {
      // Only shared and opened URLs are forwarded; any other intent is ignored.
      case Intent.ACTION_SEND: {
        Uri stream = null;
        // EXTRA_STREAM is read through Api33Helper on API 33 and up, and through the older
        // getParcelableExtra overload below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          stream = Api33Helper.getStreamExtra(intent);
        } else {
          stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        // A shared stream URI wins, and the text extra is only examined when there is none.
        if (stream != null) {
          MobilePlugin.Companion.pushIncomingUrl(stream.toString());
          break;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null) break;
        String candidate = StringsKt.trim(text).toString();
        // Prefer the first feed-like URL inside the shared text; otherwise keep the text itself.
        Pattern pattern = Pattern.compile("(https?|feed|feeds|itpc|pcast|podcast|podcasts|subcast)://\\S+",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        // If nothing matches, the whole trimmed text stays the candidate and is still pushed
        // below.
        Matcher matcher = pattern.matcher(candidate);
        if (matcher.find(0)) {
          candidate = matcher.group();
        }
        // Drop trailing punctuation (ASCII and full-width) picked up from the surrounding text.
        char[] trailing = {'\u3002', '\uff0c', '\u3001', '\uff1b', '\uff1a', '\uff01', '\uff1f', '\uff09',
            '\u3011', '\u300b', '\u300d', '\u300f', ')', ']', '}', ',', '.', ';', '"', '\''};
        // Walks back from the end while the last character is in the trailing set. For example,
        // shared text ending in a URL followed by ")." matches with both characters included,
        // because \S+ swallows them, and the loop drops the "." and then the ")".
        int end = candidate.length();
        while (end > 0) {
          char last = candidate.charAt(end - 1);
          boolean strip = false;
          for (char c : trailing) {
            if (last == c) {
              strip = true;
              break;
            }
          }
          if (!strip) break;
          end--;
        }
        String extracted = candidate.substring(0, end);
        // Text made only of trailing punctuation shrinks to empty and is not pushed.
        if (extracted.length() > 0) {
          MobilePlugin.Companion.pushIncomingUrl(extracted);
        }
        break;
      }
      case Intent.ACTION_VIEW: {
        // A viewed URI is forwarded as its full string, with no pattern matching or trimming.
        Uri data = intent.getData();
        if (data != null) {
          String url = data.toString();
          if (url == null) break;
          MobilePlugin.Companion.pushIncomingUrl(url);
        }
        break;
      }
      default:
        break;
    }
  }

  @Override
  public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
    // Both overloads wrap the callback so the selection menu can be cleared while nothing editable
    // has focus.
    return super.onWindowStartingActionMode(wrapActionCallback(callback));
  }

  @Override
  public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
    return super.onWindowStartingActionMode(wrapActionCallback(callback), type);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls see this one, and it is handled
    // immediately like the launch intent.
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  public final void onStop() {
    super.onStop();
    // Re-arm the deferred background task with a shorter delay once stopped.
    if (pausedForBackground) {
      // onStop follows onPause, so this replaces the 450 ms task posted there: the task now runs
      // 250 ms after stopping.
      if (pendingBackgroundTask != null) handler.removeCallbacks(pendingBackgroundTask);
      pendingBackgroundTask = new ActivityRunnable(4, this);
      handler.postDelayed(pendingBackgroundTask, 250L);
    }
  }

  @Override
  public final void onDestroy() {
    // The pending task is removed before the playback callback registered in onCreate is cleared,
    // so neither outlives the activity.
    cancelPendingBackground();
    PlaybackService.Companion.setOnCancelBackgroundResume(null);
    super.onDestroy();
  }

  @Override
  public final void onPause() {
    // While playback asks for it, keep the WebView active during the move to the background.
    if (PlaybackService.Companion.shouldKeepWebViewActive()) {
      pausedForBackground = true;
      PlaybackService.Companion.beginBackgroundTransition(3500L);
      MobilePlugin p = MobilePlugin.Companion.getInstance();
      if (p != null) p.prepareWebViewBackgroundTransition();
    } else {
      // When playback does not need the WebView, leftover background state from an earlier pause
      // is discarded.
      cancelPendingBackground();
    }
    super.onPause();
    // Run the deferred background task only after a short grace period.
    if (pausedForBackground) {
      // Removing the old task first keeps only one deferred task on the handler.
      if (pendingBackgroundTask != null) handler.removeCallbacks(pendingBackgroundTask);
      pendingBackgroundTask = new ActivityRunnable(4, this);
      handler.postDelayed(pendingBackgroundTask, 450L);
    }
  }

  @Override
  public final void onResume() {
    // Read before cancelPendingBackground resets the flag; otherwise resumeWebViewAfterBackground
    // would never run.
    boolean resumeBackground = pausedForBackground;
    cancelPendingBackground();
    // Any background transition started in onPause is ended, whether or not the deferred task
    // already ran.
    PlaybackService.Companion.endBackgroundTransition();
    super.onResume();
    // Timers may have been paused while the activity was in the background.
    if (webView != null) {
      webView.resumeTimers();
    }
    if (resumeBackground) {
      MobilePlugin p = MobilePlugin.Companion.getInstance();
      if (p != null) p.resumeWebViewAfterBackground();
    }
  }

  /**
   * Resets the flag and removes and forgets the deferred task; it also works when nothing is
   * pending.
   */
  public final void cancelPendingBackground() {
    pausedForBackground = false;
    if (pendingBackgroundTask != null) handler.removeCallbacks(pendingBackgroundTask);
    pendingBackgroundTask = null;
  }

  // Fullscreen keeps the screen on, forces landscape and hides the system bars.
  public final void applyFullscreen(boolean enable) {
    // Repeated calls with the current state return at once, so flags and orientation are only
    // touched on a real change.
    if (fullscreen == enable) return;
    fullscreen = enable;
    Window window = getWindow();
    View decorView = getWindow().getDecorView();
    BarController controller;
    // BarControllerImpl receives 1 on API 30 and up and 0 below; its code decides what each value
    // does.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      controller = new BarControllerImpl(window, decorView, 1);
    } else {
      controller = new BarControllerImpl(window, decorView, 0);
    }
    if (enable) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      controller.hideBars();
      controller.applyImmersiveBehavior();
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      // Leaving fullscreen hands orientation back to the system instead of keeping landscape.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      controller.showBars();
    }
  }

  @Override
  public final void onWebViewCreate(final RustWebView webView) {
    this.webView = webView;
    // A transparent background lets the edge-to-edge window show through behind the page.
    webView.setBackgroundColor(Color.TRANSPARENT);

    // Disable overscroll glow.
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

    // Lets the page toggle fullscreen and report whether an editable element has focus.
    webView.addJavascriptInterface(new AndroidBridge(), "SubcastAndroid");

    // Wrap the existing chrome client: custom-view enter/exit is handled here,
    // every other callback is forwarded to the wrapped client.
    final android.webkit.WebChromeClient vendor = webView.getWebChromeClient();
    webView.setWebChromeClient(new android.webkit.WebChromeClient() {
      @Override
      public void onShowCustomView(View view, android.webkit.WebChromeClient.CustomViewCallback callback) {
        // The WebView's own custom view is released at once through onCustomViewHidden, and
        // CustomViewRunnable with 1 runs on the UI thread instead.
        if (callback != null) callback.onCustomViewHidden();
        runOnUiThread(new CustomViewRunnable(MainActivity.this, webView, 1));
      }

      @Override
      public void onHideCustomView() {
        // Exit runs CustomViewRunnable with 0 on the UI thread, the counterpart of the 1 used on
        // entry.
        runOnUiThread(new CustomViewRunnable(MainActivity.this, webView, 0));
      }

      // ── Pass through every other callback to the vendor client ──
      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
        if (vendor != null) vendor.onGeolocationPermissionsShowPrompt(origin, callback);
        else super.onGeolocationPermissionsShowPrompt(origin, callback);
      }
      @Override
      public void onPermissionRequest(android.webkit.PermissionRequest request) {
        if (vendor != null) vendor.onPermissionRequest(request);
        else super.onPermissionRequest(request);
      }
      @Override public Bitmap getDefaultVideoPoster() {
        if (vendor != null) {
          Bitmap poster = vendor.getDefaultVideoPoster();
          // A null poster from the wrapped client also falls back to the default poster.
          if (poster != null) return poster;
        }
        return super.getDefaultVideoPoster();
      }
      // Each of these one-line overrides returns the wrapped client's answer when one is present
      // and the default implementation's answer otherwise.
      @Override public boolean onJsAlert(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) { return vendor != null ? vendor.onJsAlert(view, url, message, result) : super.onJsAlert(view, url, message, result); }
      @Override public boolean onJsConfirm(android.webkit.WebView view, String url, String message, android.webkit.JsResult result) { return vendor != null ? vendor.onJsConfirm(view, url, message, result) : super.onJsConfirm(view, url, message, result); }
      @Override public boolean onJsPrompt(android.webkit.WebView view, String url, String message, String defaultValue, android.webkit.JsPromptResult result) { return vendor != null ? vendor.onJsPrompt(view, url, message, defaultValue, result) : super.onJsPrompt(view, url, message, defaultValue, result); }
      @Override public void onReceivedTitle(android.webkit.WebView view, String title) { if (vendor != null) vendor.onReceivedTitle(view, title); else super.onReceivedTitle(view, title); }
      @Override public boolean onShowFileChooser(android.webkit.WebView webView, android.webkit.ValueCallback<android.net.Uri[]> filePathCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) { return vendor != null ? vendor.onShowFileChooser(webView, filePathCallback, fileChooserParams) : super.onShowFileChooser(webView, filePathCallback, fileChooserParams); }
      @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) { return vendor != null ? vendor.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage); }
    });
  }

  /** JS-callable bridge for things that must happen on the UI thread. */
  public final class AndroidBridge {
    @JavascriptInterface
    public final void setFullscreen(boolean enable) {
      // Bridge calls arrive off the UI thread, so the window changes are posted to it.
      runOnUiThread(() -> applyFullscreen(enable));
    }

    /** JS reports whether an editable element has focus. While it is false,
     *  the text-selection action mode gets its menu cleared. */
    @JavascriptInterface
    public final void setEditing(boolean editing) {
      // Only the flag is stored; existing action-mode wrappers read it on every create and
      // prepare.
      MainActivity.this.editing = editing;
    }
  }

  ActionMode.Callback wrapActionCallback(final ActionMode.Callback callback) {
    // Wrap only while nothing editable has focus; the wrapper clears the menu
    // unless editing has started in the meantime.
    if (callback == null || editing) return callback;
    // Callback2 callers get a Callback2 wrapper, so onGetContentRect still reaches the original
    // for positioning.
    if (callback instanceof ActionMode.Callback2) {
      return new ActionMode.Callback2() {
        @Override public boolean onCreateActionMode(ActionMode am, Menu menu) {
          boolean ok = ((ActionMode.Callback2) callback).onCreateActionMode(am, menu);
          // The original callback fills the menu first and its return value is kept; only the
          // items are removed afterwards.
          if (!editing) menu.clear();
          return ok;
        }
        @Override public boolean onActionItemClicked(ActionMode am, MenuItem it) {
          return ((ActionMode.Callback2) callback).onActionItemClicked(am, it);
        }
        @Override public boolean onPrepareActionMode(ActionMode am, Menu menu) {
          boolean ok = ((ActionMode.Callback2) callback).onPrepareActionMode(am, menu);
          if (!editing) menu.clear();
          return ok;
        }
        @Override public void onDestroyActionMode(ActionMode am) {
          ((ActionMode.Callback2) callback).onDestroyActionMode(am);
        }
        @Override public void onGetContentRect(ActionMode am, View v, android.graphics.Rect r) {
          ((ActionMode.Callback2) callback).onGetContentRect(am, v, r);
        }
      };
    }
    // Plain callbacks get a plain wrapper with the same create/prepare clearing and pass-through
    // for clicks and destroy.
    return new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode am, Menu menu) {
          boolean ok = callback.onCreateActionMode(am, menu);
          if (!editing) menu.clear();
          return ok;
        }
        @Override public boolean onActionItemClicked(ActionMode am, MenuItem it) {
          return callback.onActionItemClicked(am, it);
        }
        @Override public boolean onPrepareActionMode(ActionMode am, Menu menu) {
          boolean ok = callback.onPrepareActionMode(am, menu);
          if (!editing) menu.clear();
          return ok;
        }
        @Override public void onDestroyActionMode(ActionMode am) {
          callback.onDestroyActionMode(am);
        }
      };
  }
}
