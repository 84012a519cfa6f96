/*
 * Wraps a Media3 OfflineLicenseHelper that downloads a Widevine offline license through
 * LicenseRequestClient. With DRM request JSON (streaming), the constructor cuts the server URL at
 * "/wv" and builds a media source from the token. Without it, the server URL is used as given and
 * there is no media source. LicenseRequestClient reports key info to onKeyInfo, which stores the
 * annotation code and decoded metadata. The getters return null until that callback has stored
 * them. Callers run requestLicense, then the getters and getLicenseDurations, then release.
 */
package offline.download2;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import app.drm.LicenseRequestClient;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import analytics.AnalyticsHeaders;

import n6.DiagUtils;

import license.LicenseParams;

import y6.MediaSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.UUID;

public class LicenseSession {

    private OfflineLicenseHelper session;

    private String annotationCode;
    private String metaData;

    public LicenseSession(Context applicationContext, DefaultHttpDataSource.Factory dataSourceFactory,
                   String serverUrl, ArrayList<Integer> tracks, String drmRequestJson,
                   LicenseParams licenseRequest, boolean pairingIssued
    ) throws JSONException {

        final String loadUrl;
        final MediaSource mediaSource;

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
            // An OTP token selects the "videoId" key, any other token the "playbackInfo" key. A
            // missing key throws JSONException from getString.
            if (DiagUtils.isOtpToken(drmRequest.getString("token"))) {
                mediaSource = MediaSource.fromVideoId(
                        drmRequest.getString("token"), drmRequest.getString("videoId"));

            } else {
                mediaSource = MediaSource.fromPlaybackInfo(drmRequest.getString("token"), drmRequest.getString("playbackInfo"));
            }
        } else {
            loadUrl = serverUrl;
            mediaSource = null;
        }

        // Both values are computed once per session and handed to the client and its analytics
        // headers.
        final String clientId = DiagUtils.getDeviceId(applicationContext);
        final String encodedStatus = new AppAnalytics().getEncodedStatus(applicationContext);

        try {
            DefaultDrmSessionManager licenseDrmManager =
              new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, pairingIssued ? LicenseSession::createDrm : FrameworkMediaDrm.DEFAULT_PROVIDER)
                .setLoadErrorHandlingPolicy(new LicenseRequestClient.LicenseRetryPolicy())
                .setKeyRequestParameters(null)
                .build(
                  new LicenseRequestClient(
                    applicationContext.getResources(),
                    clientId,
                    false,
                    isStreaming,
                    (isStreaming && mediaSource != null) ? mediaSource.otp : null,
                    (isStreaming && mediaSource != null) ? mediaSource.playbackInfo : null,
                    null,
                    licenseRequest,
                    loadUrl,
                    tracks,
                    new HttpMediaDrmCallback(loadUrl, false, dataSourceFactory),
                    this::onKeyInfo,
                    new AnalyticsHeaders(encodedStatus)
                  )
                );
            DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
            session = new OfflineLicenseHelper(licenseDrmManager, eventDispatcher);
        } catch (Exception e) {
            Log.e(LicenseSession.class.getName(), Log.getStackTraceString(e));
            throw e;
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

    /**
     * Opens a framework Widevine MediaDrm set to security level "L3". On a device without Widevine
     * it returns DummyExoMediaDrm instead of failing.
     */
    private static ExoMediaDrm createDrm(UUID drmSchemeUuid) {
        try {
            final FrameworkMediaDrm mediaDrmCallback = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
            mediaDrmCallback.setPropertyString("securityLevel", "L3");
            return mediaDrmCallback;
        } catch (UnsupportedDrmException e) {
            // un-supported scheme
            return new DummyExoMediaDrm();
        }
    }

    /**
     * The keySetId text is parsed as JSON, and only "annotationCode" and "metaData" are read.
     * Invalid JSON is logged and rethrown as IllegalArgumentException.
     */
    private void onKeyInfo(boolean offlineLicense, String mediaId,
                           String licenseId, String keySetId, long expirationEpoch) {
        try {
            JSONObject info = new JSONObject(keySetId);
            if (info.has("annotationCode")) {
                annotationCode = info.getString("annotationCode");
            }
            if (info.has("metaData")) {
                metaData = DiagUtils.decodeMetaData(info.getString("metaData"));
            }
        } catch (JSONException e) {
            DiagUtils.logError("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns the remaining license and playback durations that OfflineLicenseHelper reports for
     * this key set id.
     */
    public Pair<Long, Long> getLicenseDurations(byte[] ksid) throws DrmSession.DrmSessionException {
        return session.getLicenseDurationRemainingSec(ksid);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    /**
     * Downloads the license for the format's DRM init data and returns its key set id, throwing
     * DrmSessionException on failure.
     */
    public byte[] requestLicense(Format variantFormat) throws DrmSession.DrmSessionException {
        return session.downloadLicense(variantFormat);
    }

    public String getMetaData() {
        return metaData;
    }

    public void release() {
        session.release();
    }
}
