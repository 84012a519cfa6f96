package offline.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import app.drm.LicenseRequestClient;

import app.util.HttpClient;

import common.Utils;

import h0.i_2;
import h0.u_2;

import license.LicenseRequest;

import media.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

import telemetry.Telemetry;

import w0.C_2;
import w0.F_2;
import w0.N_2;
import w0.O_2;
import w0.Y_2;
import w0.Z_2;
import w0.h_2;
import w0.n_2;
import w0.v_2;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Wraps one key session used to fetch an offline license. onKeyInfo fills annotationCode and
 * metaData while the license request runs.
 */
public class LicenseSession {

    private Y_2 session;

    private String annotationCode;
    private String metaData;

    public LicenseSession(Context applicationContext, HttpClient.Builder dataSourceFactory,
                   String serverUrl, ArrayList<Integer> tracks, String drmRequestJson,
                   LicenseRequest licenseRequest, boolean pairingIssued
    ) throws JSONException {

        final String loadUrl;
        final MediaSource mediaSource;

        // A non-null drmRequestJson marks the streaming path. That path needs a "/wv" in serverUrl
        // and a "token" field in the JSON.
        final boolean isStreaming = (drmRequestJson != null);
        if (isStreaming) {
            // remove wv from server url
            try {
                loadUrl = stripWvSuffix(serverUrl);
            } catch (Exception e) {
                String errMessage = e.getMessage();
                throw new IllegalArgumentException(errMessage);
            }
            // construct media source
            JSONObject drmRequest = new JSONObject(drmRequestJson);
            // OTP tokens need "videoId"; other tokens need "playbackInfo".
            if (Utils.isOtpToken(drmRequest.getString("token"))) {
                mediaSource = MediaSource.fromVideoId(
                        drmRequest.getString("token"), drmRequest.getString("videoId"));

            } else {
                mediaSource = MediaSource.fromPlaybackInfo(drmRequest.getString("token"), drmRequest.getString("playbackInfo"));
            }
        } else {
            loadUrl = serverUrl;
            mediaSource = null;
        }

        final String clientId = Utils.getDeviceId(applicationContext);
        final String encodedStatus = new AppAnalytics().getEncodedStatus(applicationContext);

        try {
            h_2 licenseDrmManager =
              new h_2.b_2()
                .g(i_2.d, pairingIssued ? LicenseSession::createDrm : N_2.d)
                .c(new LicenseRequestClient.LicenseRetryPolicy())
                .b(null)
                .a(
                  new LicenseRequestClient(
                    applicationContext.getResources(),
                    clientId,
                    false,
                    isStreaming,
                    (isStreaming && mediaSource != null) ? mediaSource.sessionToken : null,
                    (isStreaming && mediaSource != null) ? mediaSource.requestNonce : null,
                    null,
                    licenseRequest,
                    loadUrl,
                    tracks,
                    new O_2(loadUrl, false, dataSourceFactory),
                    this::onKeyInfo,
                    new Telemetry(encodedStatus)
                  )
                );
            v_2.a_2 sessionOptionsBuilder = new v_2.a_2();
            session = new Y_2(licenseDrmManager, sessionOptionsBuilder);
        } catch (Exception e) {
            Log.e(LicenseSession.class.getName(), Log.getStackTraceString(e));
        }
    }

    private static String stripWvSuffix(String serverUrl) {
        final String wvSuffix = "/wv";
        int idx = serverUrl.indexOf(wvSuffix);
        if (idx < 0) {
            throw new IllegalArgumentException();
        } else {
            return serverUrl.substring(0, idx);
        }
    }

    private static F_2 createDrm(UUID drmSchemeUuid) {
        try {
            final N_2 mediaDrmCallback = N_2.D(i_2.d);
            mediaDrmCallback.E("securityLevel", "L3");
            return mediaDrmCallback;
        } catch (Z_2 e) {
            // un-supported scheme
            return new C_2();
        }
    }

    /**
     * The keySetId argument is parsed as JSON here. Bad JSON is rethrown as
     * IllegalArgumentException, which stops the license request.
     */
    private void onKeyInfo(boolean offlineLicense, String mediaId,
                           String licenseId, String keySetId, long expirationEpoch) {
        try {
            JSONObject info = new JSONObject(keySetId);
            if (info.has("annotationCode")) {
                annotationCode = info.getString("annotationCode");
            }
            if (info.has("metaData")) {
                metaData = Utils.decodeMetaData(info.getString("metaData"));
            }
        } catch (JSONException e) {
            Utils.logError("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the pair of durations in ms that LicenseFetcher reads as play and offline time.
     */
    public Pair<Long, Long> getLicenseDurations(byte[] ksid) throws n_2.a_2 {
        return session.j(ksid);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    public byte[] requestLicense(u_2 variantFormat) throws n_2.a_2 {
        return session.i(variantFormat);
    }

    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.s();
    }
}
