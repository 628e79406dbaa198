package ai.alrara.subcast.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app under Robolectric, its host here (README: "Start"). -Dview=URI or -Dsend=TEXT starts it with a
 * VIEW or SEND intent instead of the launcher's; -Dipc='[MESSAGE, ...]' posts each message to the page's ipc
 * interface. Prints what the core sends into the page, and the notifications shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        // The device's decoder: ten minutes of audio from any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(
            context.getPackageManager().resolveActivity(intent, 0).activityInfo.name).asSubclass(Activity.class);
        if (System.getProperty("view") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("view")));
        } else if (System.getProperty("send") != null) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, System.getProperty("send"));
        }
        MainActivity activity = (MainActivity) Robolectric.buildActivity(main, intent).setup().get();
        JSONArray messages = new JSONArray(System.getProperty("ipc", "[]"));
        Ipc ipc = (Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc");
        for (int i = 0; i < messages.length(); i++) {
            ipc.postMessage(messages.get(i).toString());
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            // Android's part: start the services that the app asked for.
            for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
                Class<? extends Service> service = Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class);
                Robolectric.buildService(service, started).create().startCommand(0, i);
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Rust.TAG)) {
            System.out.println("core: " + item.msg);
        }
        for (Notification shown : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + shown.extras.getString(Notification.EXTRA_TITLE) + ", "
                + shown.actions.length + " actions");
        }
    }
}
