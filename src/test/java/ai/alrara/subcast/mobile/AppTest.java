package ai.alrara.subcast.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does and talks to it as its page does: through the ipc interface. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Each test has its own data directory, but FileProvider keeps the roots it first found for the process.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    /** Posts a command of the "mobile" plug-in, with callback 1 and error callback 2. */
    protected void invoke(String command, String payload) throws Exception {
        JSONObject message = new JSONObject().put("cmd", "plugin:mobile|" + command).put("callback", 1)
            .put("error", 2).put("payload", new JSONObject(payload));
        ((Ipc) shadowOf(activity.webView).getJavascriptInterface("ipc")).postMessage(message.toString());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page listens to an event; its handler is the callback id given. */
    protected void listen(String event, int handler) throws Exception {
        invoke("registerListener", "{\"event\":\"" + event + "\",\"handler\":" + handler + "}");
    }

    /** What the core sent into the page, oldest first. */
    protected static List<String> page() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Rust.TAG)) {
            if (item.msg.startsWith("window[")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }

    /** The last value sent to the page's callback of that id, or null. */
    protected static Object answer(int id) throws Exception {
        String prefix = "window[\"_" + id + "\"](";
        Object value = null;
        for (String sent : page()) {
            if (sent.startsWith(prefix)) {
                value = new JSONTokener(sent.substring(prefix.length(), sent.length() - 1)).nextValue();
            }
        }
        return value;
    }
}
