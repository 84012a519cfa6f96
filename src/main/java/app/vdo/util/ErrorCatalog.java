package app.vdo.util;

import android.content.Context;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import d6.ErrorEntry;

/**
 * Messages for error codes that the video's metadata gives under "errorMessages", which replace
 * the built-in ones. One catalog serves the whole process.
 */
public final class ErrorCatalog {
    private static final ErrorCatalog INSTANCE = new ErrorCatalog();

    private final Map<Integer, ErrorEntry> messages = new ConcurrentHashMap<>();

    private ErrorCatalog() {
    }

    public static ErrorCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * The context is not used; both overloads return the same process-wide catalog.
     */
    public static ErrorCatalog getInstance(Context context) {
        return INSTANCE;
    }

    public Map<Integer, ErrorEntry> getMessages() {
        return messages;
    }

    /** Takes the messages of a metadata's "errorMessages" object, keyed by code. */
    public void update(JSONObject metadata) {
        JSONObject entries = metadata.optJSONObject("errorMessages");
        if (entries == null) return;
        for (Iterator<String> codes = entries.keys(); codes.hasNext(); ) {
            String code = codes.next();
            // Codes add up across metadata: a repeated code takes the newer message, and codes
            // missing from later metadata keep their earlier one. A code that is not a number
            // makes parseInt throw, keeping the codes stored before it.
            messages.put(Integer.parseInt(code), new ErrorEntry(entries.optString(code)));
        }
    }
}
