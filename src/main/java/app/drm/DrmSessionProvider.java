/*
 * Supplies the player with a DRM session manager per media item and passes the license server's
 * session response on to the rest of the app. get() reads the item's DRM configuration and returns
 * an unsupported manager when there is none. Otherwise, under a lock, it builds a new Widevine
 * DefaultDrmSessionManager only when the configuration differs from the last one.
 * createSessionManager turns the license request headers into flags and a LicenseRequestClient,
 * and picks either the stock media DRM provider or one that may force L3. When the client reports
 * a license response, sessionCallback hands it to broadcastSessionInfo, which updates the reporter
 * and event sender and sends local broadcasts.
 */
package app.drm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaItem.DrmConfiguration;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DummyExoMediaDrm;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;

import analytics.AnalyticsHeaders;

import com.ralronia.aegis.analytics.internal.AppAnalytics;

import app.vdo.util.PlayerUtils;

import license.LicenseParams;

import offline.download2.VdoReporter;

import b6.DownloadOptions;
import session.VdoSessionFactory;

import n6.DiagUtils;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DrmSessionProvider implements DrmSessionManagerProvider {
    /**
     * Guards lastRequest and cachedSessionManager so that concurrent get() calls always read and
     * replace the pair together.
     */
    private final Object lock;
    private final Context context;
    /**
     * Configuration that produced cachedSessionManager; null until the first item with DRM is
     * seen.
     */
    private DrmConfiguration lastRequest;
    private DrmSessionManager cachedSessionManager;
    /**
     * Encoded analytics status, computed in the constructor and passed to every
     * LicenseRequestClient as AnalyticsHeaders.
     */
    private String analyticsId;

    /**
     * Handed to each LicenseRequestClient, which calls it with the license response body, the
     * session and view ids, and the time the request was sent.
     */
    private final LicenseRequestClient.LicenseListener sessionCallback = (offline, vdoSessionId, playerViewId, sessionJson, reqTime) -> {
        broadcastSessionInfo(offline, vdoSessionId, playerViewId, sessionJson, reqTime);
    };

    public DrmSessionProvider(Context context) {
        this.context = context;
        this.lock = new Object();

        if (this.analyticsId == null) {
            this.analyticsId = new AppAnalytics().getEncodedStatus(this.context);
        }
    }

    /**
     * Returns the download options the session factory holds for this session id and offline flag;
     * broadcastSessionInfo passes them to EventSender for tags and the timestamp.
     */
    private DownloadOptions lookupSession(String vdoSessionId, boolean offline) {
        VdoSessionFactory sessionFactory = VdoSessionFactory.getInstance();
        return sessionFactory.getOptions(vdoSessionId, offline);
    }

    // parse server resume time information for this video
    private PlaybackRange parseResumeTime(@NonNull String sessionStr) {
        // Default range that is returned if the JSON cannot be parsed; the exception is reported
        // and not rethrown.
        PlaybackRange resumeTime = new PlaybackRange();
        try {
            JSONObject sessionJson = new JSONObject(sessionStr);
            // Both values stay 0 when lastResumeTime or either inner key is absent, so a body of
            // {} yields a range of (0, 0).
            long serverTime = 0;
            long delta = 0;
            if (sessionJson.has("lastResumeTime")) {
                JSONObject lastResumeData = sessionJson.getJSONObject("lastResumeTime");
                if (lastResumeData.has("syncDelta")) {
                    delta = lastResumeData.getLong("syncDelta");
                }
                if (lastResumeData.has("resumeTime")) {
                    // The server value is in seconds and is scaled to milliseconds, so 42 becomes
                    // 42000.
                    serverTime = lastResumeData.getLong("resumeTime") * 1000;
                }
            }
            resumeTime = new PlaybackRange(serverTime, delta);
        } catch (JSONException e) {
            VdoReporter.getInstance(this.context).reportException(e, null, true);
        }
        return resumeTime;
    }

    /**
     * Probes the device with the given offline key set id: it tries L1 first, falls back to L3
     * when L1 throws a DrmSessionException, and returns NOT_SET when both throw.
     */
    private PlayerUtils.SecurityLevel resolveSecurityLevel(@Nullable byte[] offlineLicenseKeySetId) {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("VdoDrmSessionManagerProvider");
        PlayerUtils.SecurityLevel securityLevel = PlayerUtils.SecurityLevel.L1;
        try {
            DiagUtils.checkSecurityLevel(dataSourceFactory, offlineLicenseKeySetId, PlayerUtils.SecurityLevel.L1);
        } catch (DrmSession.DrmSessionException e) {
            securityLevel = PlayerUtils.SecurityLevel.L3;
            try {
                DiagUtils.checkSecurityLevel(dataSourceFactory, offlineLicenseKeySetId, PlayerUtils.SecurityLevel.L3);
            } catch (DrmSession.DrmSessionException e1) {
                securityLevel = PlayerUtils.SecurityLevel.NOT_SET;
            }
        }
        return securityLevel;
    }

    // Build DrmSessionManager instance using MediaItem.DrmConfiguration instance.
    private DrmSessionManager createSessionManager(@NonNull DrmConfiguration drmConfig) {
        // Every value is read from the license request headers; a missing key gives null, except
        // l3EnforcementValue, which defaults to "false".
        String packageName = drmConfig.licenseRequestHeaders.getOrDefault("packageName", null);

        String failOnKeyRequestWithExpiryStr = drmConfig.licenseRequestHeaders.getOrDefault("failOnKeyRequestWithExpiry", null);
        String wrappedStr = drmConfig.licenseRequestHeaders.getOrDefault("wrapped", null);
        String otp = drmConfig.licenseRequestHeaders.getOrDefault("otp", null);
        String playbackInfo = drmConfig.licenseRequestHeaders.getOrDefault("playbackInfo", null);
        String id = drmConfig.licenseRequestHeaders.getOrDefault("videoId", null);
        String licenseServerUrl = (drmConfig.licenseUri != null) ? drmConfig.licenseUri.toString() : null;
        String cloudId = drmConfig.licenseRequestHeaders.getOrDefault("integrityCloudId", null);
        String fallBackUrlArray = drmConfig.licenseRequestHeaders.getOrDefault("fallbackLicenseServerArray", null);
        String drmProxyAddr = drmConfig.licenseRequestHeaders.getOrDefault("href", null);
        String userAgent = drmConfig.licenseRequestHeaders.getOrDefault("userAgent", null);
        String offlinePlayback = drmConfig.licenseRequestHeaders.getOrDefault("offlinePlayback", null);
        String playerViewId = drmConfig.licenseRequestHeaders.getOrDefault("playerViewId", null);
        String l3enableStr = drmConfig.licenseRequestHeaders.getOrDefault("l3EnforcementValue", "false");
        // Only the exact string "true" enables the L3 provider; any other value, such as "TRUE",
        // keeps the stock provider.
        boolean isL3enabled = (l3enableStr != null && l3enableStr.equals("true"));

        LicenseParams drmParams = new LicenseParams(this.context, otp, cloudId);

        // Each of these flags is set only when its header equals an exact literal, e.g. wrapped
        // requires the value "wrapped".
        final boolean wrapped = (wrappedStr != null && wrappedStr.equals("wrapped"));
        final boolean isOfflinePlayback = (offlinePlayback != null && offlinePlayback.equals("offlinePlayback"));

        final boolean forceDefaultLicenseUri = (failOnKeyRequestWithExpiryStr != null && failOnKeyRequestWithExpiryStr.equals("failOnKeyRequestWithExpiry"));
        byte[] offlineLicenseKeySetId = drmConfig.getKeySetId();

        // Stays empty when the header is missing or fails to parse; a parse error is only logged.
        ArrayList fallBackUrls = new ArrayList<>();
        if (fallBackUrlArray != null) {
            try {
                fallBackUrls = DiagUtils.parseFallbackUrls(fallBackUrlArray);
            } catch (JSONException e) {
                DiagUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
            }
        }
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        // the license server url is always used, even where the key request carries its own url
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseServerUrl, true, dataSourceFactory);

        Resources callbackResources = this.context.getResources();

        // instantiate license request client
        final LicenseRequestClient client = new LicenseRequestClient(
            callbackResources, packageName, forceDefaultLicenseUri, wrapped, otp, playbackInfo, id, drmParams,
            licenseServerUrl, fallBackUrls, callback, sessionCallback, drmProxyAddr, playerViewId,
            new AnalyticsHeaders(analyticsId)
        );
        // Adds this header to every key request sent through this callback.
        callback.setKeyRequestProperty("vdo-sdk", "Aegis/1.28.6");

        final UUID uuid = C.WIDEVINE_UUID;
        ExoMediaDrm.Provider mediaDrmProvider;
        // Without L3 enforcement, the stock framework provider is used unchanged.
        if (!isL3enabled) {
            mediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;
        } else {
            // Runs when the session manager needs a media DRM instance. With no offline key set id
            // it always forces L3; with one, it probes the device and forces L3 unless L1 is
            // confirmed for that key set.
            mediaDrmProvider = drmUuid -> {
                boolean forceL3;
                try {
                    forceL3 = true;
                    if (offlineLicenseKeySetId != null) {
                        PlayerUtils.SecurityLevel securityLevel = resolveSecurityLevel(offlineLicenseKeySetId);
                        forceL3 = (securityLevel != PlayerUtils.SecurityLevel.L1);
                    }

                    ExoMediaDrm exoMediaDrm = FrameworkMediaDrm.newInstance(C.WIDEVINE_UUID);
                    if (forceL3) {
                        exoMediaDrm.setPropertyString("securityLevel", "L3");
                    }
                    return exoMediaDrm;
                } catch (UnsupportedDrmException e) {
                    // If Widevine is unsupported, a dummy media DRM is returned so that creating
                    // the instance does not fail.
                    return new DummyExoMediaDrm();
                }
            };
        }

        final DefaultDrmSessionManager.Builder dsBuilder = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid, mediaDrmProvider);
        // The retry policy applies only to streaming; offline playback keeps the builder's default
        // load error handling.
        if (!isOfflinePlayback) {
            dsBuilder.setLoadErrorHandlingPolicy(new LicenseRequestClient.LicenseRetryPolicy());
        }
        // The client carries out the license requests for every session this manager opens.
        final DefaultDrmSessionManager drmSessionManager = dsBuilder.build(client);
        // A key set id refers to a stored offline license, so the manager is put in playback mode
        // to restore those keys rather than request new ones.
        if (drmConfig.getKeySetId() != null) {
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, drmConfig.getKeySetId());
        }
        return drmSessionManager;
    }

    // broadcast share media/drm session information to shared session data manager
    private void broadcastSessionInfo(boolean offline, String vdoSessionId, String playerViewId, String responseData,
                                      long licenseRequestSentTime) {
        // Looked up first so that steps 2 and 5 can attach the tags and the timestamp to this
        // session's options.
        final DownloadOptions dOptions = lookupSession(vdoSessionId, offline);

        String annotationCode;
        // A response that is not JSON leaves the annotation null; the steps that follow still run.
        try {
            annotationCode = parseAnnotationCode(responseData);
        } catch (Exception e) {
            DiagUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
            annotationCode = null;
        }
        // Parsed from the same body; a parse error is reported inside the method and gives a
        // default range.
        PlaybackRange resumeTime = parseResumeTime(responseData);

        // share the media/drm session information to any other listeners
        // 1. session id and annotation code to reporter
        VdoReporter reporter = VdoReporter.getInstance(this.context);
        reporter.setSessionAnnotation(vdoSessionId, annotationCode);

        // 2. save the tags from 'responseData' and report any enforcement block
        try {
            // Any failure in this block, including in decoding the metadata, is only logged and
            // does not stop steps 3 to 5.
            JSONObject respJson = new JSONObject(responseData);
            if (respJson.has("tags")) {
                String vdoTagsJsonStr = respJson.getString("tags");
                EventSender.setTags(dOptions, vdoTagsJsonStr);
            }
            // broadcast if the meta data reports an enforcement block
            if (respJson.has("metaData")) {
                String enfData = respJson.getString("metaData");
                enfData = DiagUtils.decodeMetaData(enfData);
                // Tests the two characters at index 8 of the decoded metadata; a string shorter
                // than 10 characters gives false, and nothing is sent.
                if (enfData.startsWith("01", 8)) {
                    Intent intent = new Intent("enf_blocked_action");
                    intent.putExtra("enf_blocked", true);
                    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            DiagUtils.logError("VdoDrmSessionManagerProvider", Log.getStackTraceString(e));
        }

        // 3. notify annotation to player view
        if (playerViewId != null && !playerViewId.isEmpty()) {
            Intent intent = new Intent("vdo_player_annotation_filter");
            intent.putExtra("vdo_player_view_id", playerViewId);
            intent.putExtra("vdo_player_annotation", annotationCode == null ? "" : annotationCode);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
        }

        // 4. send server resume time information
        Intent intent2 = new Intent("server_resume_setting_action");
        // Always sent, even when parsing failed and the range holds its defaults.
        intent2.putExtra("server_resume_setting", resumeTime);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent2);

        // 5. save license request sent timestamp
        EventSender.setTimestamp(dOptions, licenseRequestSentTime);
    }

    // parse player annotation code if present for this video.
    @Nullable
    private String parseAnnotationCode(@NonNull String sessionStr) throws JSONException {
        // Stays null when the key is absent; a body that is not JSON throws instead, and
        // broadcastSessionInfo catches that.
        String annotationCode = null;

        JSONObject sessionJson = new JSONObject(sessionStr);
        if (sessionJson.has("annotationCode")) {
            annotationCode = sessionJson.getString("annotationCode");
        }
        return annotationCode;
    }

    @NonNull
    @Override
    public DrmSessionManager get(@NonNull MediaItem mediaItem) {
        // An item without a local configuration fails here instead of silently getting no DRM.
        Assertions.checkNotNull(mediaItem.localConfiguration);
        DrmConfiguration drmConfig = mediaItem.localConfiguration.drmConfiguration;
        if ((drmConfig == null)) {
            return DrmSessionManager.DRM_UNSUPPORTED;
        }

        DrmSessionManager sessionManager;
        // if the drm configuration is the same as the previous request, then do not
        //  create a new instance
        synchronized (this.lock) {
            // drmConfig is non-null at this point and lastRequest starts as null, so the first
            // call always builds a manager. Two items with equal DRM configurations share one
            // manager; an item with a different license uri replaces it.
            if (!Util.areEqual(drmConfig, lastRequest)) {
                lastRequest = drmConfig; // save last requested drm configuration
                cachedSessionManager = createSessionManager(drmConfig);
            }
            // Non-null here, because the branch above has run at least once for a DRM item.
            sessionManager = Assertions.checkNotNull(cachedSessionManager);
        }

        return sessionManager;
    }
}
