package license;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The extra part of a license request: the keys it asks to have checked.
 */
public class LicenseRequestBody {
    private final List<String> keys;

    LicenseRequestBody(List<String> keys) {
        this.keys = keys;
    }

    public JSONObject toJson() throws JSONException {
        // The list keeps its order, and an empty list gives "keys": [].
        return new JSONObject().put("keys", new JSONArray(keys));
    }
}
