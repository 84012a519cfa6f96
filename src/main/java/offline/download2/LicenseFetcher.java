/*
 * Obtains an offline Widevine license for one DASH download request. fetch runs downloadLicense on
 * the calling thread and passes either the result or the error to the callback. downloadLicense
 * wraps fetchLicense, which loads the manifest over HTTP or from a local file and reads the DRM
 * init data of the first period. It then asks a LicenseSession for a key set id, reads the
 * annotation code, metadata and remaining durations, and releases the session. Failures become
 * DownloadException codes: 1060 for DRM session or state failures with no further detail, 1050 for
 * HTTP and other errors, or the license server's own code. createRequest builds LicenseParams from
 * the token in the request's DRM JSON and the user id.
 */
package offline.download2;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import app.drm.LicenseRequestClient;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.dash.DashUtil;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.drm.DrmSession;

import n6.DiagUtils;

import license.LicenseParams;
import session.VdoSessionFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

public class LicenseFetcher {
    /** Hears once whether the license came. */
    public interface Callback {
        void onError(DownloadException error);

        void onSuccess(LicenseResult license);
    }

    private final Context context;
    private final DownloadRequest request;
    private final LicenseParams licenseRequest;
    private final Callback callback;

    public LicenseFetcher(Context context, DownloadRequest request, LicenseParams licenseRequest, Callback callback) {
        this.context = context;
        this.request = request;
        this.licenseRequest = licenseRequest;
        this.callback = callback;
    }

    /** Fetches the license on the calling thread and tells the callback. */
    public void fetch() {
        try {
            // downloadLicense turns every Exception into a DownloadException, so failures reach
            // onError instead of escaping to the caller.
            callback.onSuccess(downloadLicense(context, request, licenseRequest));
        } catch (DownloadException e) {
            callback.onError(e);
        }
    }

    public static LicenseResult fetchLicense(Context applicationContext, DownloadRequest request, LicenseParams licenseRequest)
            throws IOException, JSONException {
        DiagUtils.logInfo("OffLicDlStep", "get lic");

        // The factory gives this user agent to each data source it makes: the manifest load, the
        // init data load and, through LicenseSession, the license HTTP calls.
        final String userAgent = Util.getUserAgent(applicationContext, "OffLicDlStep");

        final DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent);

        final DashManifest manifest;
        if (request.url.startsWith("http")) {
            manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(request.url));
        } else { // assuming file
            String manifestPath = request.url.replace("file://", "");
            manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.fromFile(new File(manifestPath)));
        }

        // Only period 0 is used, and its format carries the DRM init data that the license request
        // is built from.
        final Format defaultPeriodFormat = DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(), manifest.getPeriod(0));

        // A null or invalid pairing token gives false. True makes LicenseSession open the DRM at
        // security level L3.
        boolean pairingIssued = (request.pairingToken != null && DiagUtils.isValidToken(request.pairingToken));

        final LicenseSession licenseSession;
        final byte[] ksid;
        try {
            licenseSession = new LicenseSession(applicationContext, dataSourceFactory, request.serverUrl,
              request.requestedTracks, request.drmRequestJson, licenseRequest, pairingIssued);
            ksid = licenseSession.requestLicense(defaultPeriodFormat);
        } catch (Exception e) {
            Log.e("OffLicDlStep", Log.getStackTraceString(e));
            throw e;
        }

        // A missing key set id is raised as IllegalStateException, which downloadLicense maps to
        // 1060.
        if (ksid == null) throw new IllegalStateException("null ks");

        try {
            DiagUtils.logInfo("OffLicDlStep", "ksid " + ksid.length + " bytes");
            final String metaData = licenseSession.getMetaData();
            DiagUtils.logInfo("OffLicDlStep", "sl " + metaData);
            final String annotationCode = licenseSession.getAnnotationCode();
            DiagUtils.logInfo("OffLicDlStep", "ac " + annotationCode);
            Pair<Long, Long> durations = licenseSession.getLicenseDurations(ksid);
            final long totalPlayTimeMs = durations.first;
            final long totalOfflineTimeMs = durations.second;
            DiagUtils.logInfo("OffLicDlStep", "duration license " + durations.first + ", playback " + durations.second);
            // The session is released only after its stored metadata, annotation code and
            // durations have all been read.
            licenseSession.release();
            return new LicenseResult(ksid, annotationCode, metaData, totalPlayTimeMs, totalOfflineTimeMs);
        } catch (Exception e) {
            Log.e("OffLicDlStep", Log.getStackTraceString(e));
            throw e;
        }
    }

    /**
     * Walks the cause chain at any depth and returns the first LicenseException, or null when the
     * chain has none.
     */
    public static LicenseRequestClient.LicenseException findKeyError(DrmSession.DrmSessionException e) {
        Throwable cause = e.getCause();
        while (cause != null) {
            if (cause instanceof LicenseRequestClient.LicenseException) {
                return (LicenseRequestClient.LicenseException) cause;
            }
            cause = cause.getCause();
        }
        return null;
    }

    /**
     * The token stays null when drmRequestJson is null or has no "token" key. Malformed JSON
     * becomes DownloadException 1050 with subcode -1.
     */
    public static LicenseParams createRequest(Context applicationContext, DownloadRequest request) throws DownloadException {
        String token = null;
        try {
            if (request.drmRequestJson != null) {
                JSONObject drmRequest = new JSONObject(request.drmRequestJson);
                token = drmRequest.has("token") ? drmRequest.getString("token") : null;
            }
        } catch (JSONException e) {
            final String errMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DownloadException(1050, -1, errMessage, e);
        }
        return new LicenseParams(applicationContext, token, request.userId);
    }

    public static LicenseResult downloadLicense(Context applicationContext, DownloadRequest request, LicenseParams licenseRequest)
            throws DownloadException {
        try {
            return fetchLicense(applicationContext, request, licenseRequest);
        } catch (DrmSession.DrmSessionException e) { // for wv
            // 1060 and -1 remain only when neither a LicenseException nor a direct HTTP cause is
            // found.
            int errorCode = 1060; // based on license result
            int subCode = -1;
            String errMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            LicenseRequestClient.LicenseException keyError = findKeyError(e);
            if (keyError != null) {
                // Only codes 2036 and 2039 clear the cached sessions. The other codes in 2029–2039
                // fall through to the mapping below.
                if (keyError.errorCode >= 2029 && keyError.errorCode <= 2039) {
                    if (keyError.errorCode == 2036 || keyError.errorCode == 2039) {
                        VdoSessionFactory.getInstance().clearSessions();
                    }
                }
                // A TLS handshake failure gets 1052 with the key error's HTTP status. Otherwise
                // the server's code, status and message are passed through, using the exception's
                // class name when the message is null.
                if (keyError.getCause() instanceof SSLHandshakeException) {
                    errMessage = "Unable to establish a secure connection";
                    errorCode = 1052;
                    subCode = keyError.httpStatus;
                } else {
                    errorCode = keyError.errorCode;
                    subCode = keyError.httpStatus;
                    errMessage = keyError.errorMessage != null ? keyError.errorMessage : keyError.getClass().getSimpleName();
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                errorCode = 1050;
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    subCode = ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode;
                    errMessage = "License denied: " + subCode;
                }
            }
            // The LicenseException is kept as the cause when found, so the server detail stays
            // with the error.
            throw new DownloadException(errorCode, subCode, errMessage, (keyError != null) ? keyError : e);
        } catch (IllegalStateException e) {
            String errMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DownloadException(
                    1060, -1, errMessage, e
            );
        } catch (Exception e) {
            String errMessage = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new DownloadException(
                    1050, -1, errMessage, e);
        }
    }
}
