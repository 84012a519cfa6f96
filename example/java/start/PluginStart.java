package start;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import ralronia.flutter.VdoFlutterPlugin;

/**
 * The start: does the Flutter engine's part for the plugin. It attaches the plugin to an engine
 * and an activity, then sends the calls of the file named on its command line as Dart would, one
 * a line: {@code <channel> <method> <JSON arguments>}, or {@code wait <seconds>}. It prints each
 * reply and each call that the plugin sends back to Dart.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {
    /** How long an app takes between two calls, in ms. */
    private static final long BETWEEN_CALLS_MS = 3000;

    public static void main(String[] args) {
        Host.run(PluginStart.class, args);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Host.start(app);
        // Calls the plugin sends to Dart arrive here. They are only printed and never answered.
        BinaryMessenger messenger = new BinaryMessenger((channel, call) ->
                System.out.println("  call back: " + channel + " " + call.method + " " + json(call.arguments)));
        VdoFlutterPlugin plugin = new VdoFlutterPlugin();
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, messenger));
        plugin.onAttachedToActivity(() -> activity);

        for (String line : Files.readAllLines(Paths.get(Host.args()[0]))) {
            // The line is split into at most three parts, so the JSON may contain spaces. For
            // example, "vdo load {"a": 1}" gives vdo, load and {"a": 1}.
            String[] parts = line.trim().split("\\s+", 3);
            // A blank line trims to an empty first part and is skipped, along with # lines.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) continue;
            if (parts[0].equals("wait")) {
                // A wait line with a missing or non-numeric count throws and ends the run.
                Host.runUntil(app, () -> false, Long.parseLong(parts[1]) * 1000);
                continue;
            }
            System.out.println("> " + line.trim());
            // A call with no JSON part is sent with null arguments.
            Object arguments = parts.length > 2 ? dart(new JSONTokener(parts[2]).nextValue()) : null;
            messenger.send(parts[0], new MethodCall(parts[1], arguments), new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    System.out.println("  reply: success " + json(result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    System.out.println("  reply: error " + errorCode + " " + errorMessage);
                }

                @Override
                public void notImplemented() {
                    System.out.println("  reply: not implemented");
                }
            });
            // Each call is followed by 3 s of running, so its reply and any calls back print
            // before the next line.
            Host.runUntil(app, () -> false, BETWEEN_CALLS_MS);
        }
    }

    /** A JSON value as Dart's standard codec hands it on: objects as maps, arrays as lists. */
    private static Object dart(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // A HashMap does not keep the JSON object's key order.
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(dart(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, as Dart's null arrives.
        return value == JSONObject.NULL ? null : value;
    }

    private static String json(Object value) {
        Object wrapped = JSONObject.wrap(value);
        // Strings are quoted in the output so they stand apart from numbers, booleans and null.
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }
}
