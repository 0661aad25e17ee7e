package lib.player;

import org.json.JSONException;
import org.json.JSONObject;

public class Json extends JSONObject {

    public Json() {
    }

    public Json(String json) throws JSONException {
        super(json);
    }

    /**
     * The value of key as an int, or def when it is missing or no number.
     */
    public int TryGetInt(String key, int def) {
        return optInt(key, def);
    }
}
