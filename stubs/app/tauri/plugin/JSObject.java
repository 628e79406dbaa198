// Stand-in for Tauri's Android library (not served by any registry): the JSON object that commands and events carry.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
