/*
 * Stand-in for the device's Widevine MediaDrm, which Robolectric does not shadow: it opens
 * sessions, makes key requests that name the session, the init data, the security level and
 * the key type, and accepts a license that answers its own session. A Robolectric shadow,
 * compiled with the tests and the examples.
 */
package device;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.ResourceBusyException;
import android.os.PersistableBundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class WidevineDevice {
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static int sessions;
    private static final Map<String, JSONObject> offlineLicenses = new HashMap<>();

    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, JSONObject> licenses = new HashMap<>();

    @Resetter
    public static void reset() {
        sessions = 0;
        offlineLicenses.clear();
    }

    /**
     * Only the UUID is compared, so any mime type and any security level count as supported for
     * Widevine.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int securityLevel) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(uuid);
        return new UUID(buffer.getLong(), buffer.getLong()).equals(WIDEVINE);
    }

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String packageName) {
    }

    @Implementation
    protected byte[] openSessionNative(int level) throws ResourceBusyException {
        return ("session-" + ++sessions).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        licenses.remove(new String(sessionId, StandardCharsets.UTF_8));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                                                     HashMap<String, String> parameters) throws JSONException {
        JSONObject request = new JSONObject().put("session", new String(scope, StandardCharsets.UTF_8))
                .put("init", init == null ? "" : Base64.encodeToString(init, Base64.NO_WRAP))
                .put("level", getPropertyString("securityLevel"))
                .put("type", keyType == MediaDrm.KEY_TYPE_OFFLINE ? "offline" : "streaming");
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", request.toString().getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return keyRequest;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        String session = new String(scope, StandardCharsets.UTF_8);
        try {
            JSONObject license = new JSONObject(new String(response, StandardCharsets.UTF_8));
            if (!license.getString("session").equals(session)) throw new DeniedByServerException("license of another session");
            licenses.put(session, license);
            if (!license.getString("type").equals("offline")) return new byte[0];
            offlineLicenses.put("keys-" + session, license);
            return ("keys-" + session).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new DeniedByServerException("not a license");
        }
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        JSONObject license = offlineLicenses.get(new String(keySetId, StandardCharsets.UTF_8));
        if (license == null) throw new IllegalStateException("Failed to restore keys");
        licenses.put(new String(sessionId, StandardCharsets.UTF_8), license);
    }

    @Implementation
    protected void removeOfflineLicense(byte[] keySetId) {
        offlineLicenses.remove(new String(keySetId, StandardCharsets.UTF_8));
    }

    /**
     * Given a session id, as the platform call also allows, this leaves the session's license in
     * place, so queryKeyStatus still reports it. The platform clears that session's keys.
     */
    @Implementation
    protected void removeKeys(byte[] keySetId) {
        offlineLicenses.remove(new String(keySetId, StandardCharsets.UTF_8));
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        JSONObject license = licenses.get(new String(sessionId, StandardCharsets.UTF_8));
        if (license != null) {
            status.put("LicenseDurationRemaining", String.valueOf(license.optLong("licenseDurationSec")));
            status.put("PlaybackDurationRemaining", String.valueOf(license.optLong("playbackDurationSec")));
        }
        return status;
    }

    @Implementation
    protected String getPropertyString(String name) {
        return properties.getOrDefault(name, name.equals("securityLevel") ? "L1" : "");
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Every name gives an empty array here, where a device gives real values such as its unique
     * id.
     */
    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return new byte[0];
    }

    /**
     * This gives false for any mime type and level, so no secure decoder is ever asked for. A
     * device with hardware-level Widevine may ask for one.
     */
    @Implementation
    protected boolean requiresSecureDecoder(String mimeType, int level) {
        return false;
    }

    @Implementation
    protected PersistableBundle getMetricsNative() {
        return new PersistableBundle();
    }

    @Implementation
    protected void native_release() {
    }
}
