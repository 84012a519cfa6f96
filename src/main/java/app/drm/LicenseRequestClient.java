/*
 * Gets DRM licenses for the player and adds error typing to provisioning. A key request either
 * goes to a delegate callback or, when wrapped keys are on, becomes a JSON body with one token.
 * That token is built from the client identifiers, the session token, an optional body derived
 * from the key list, the DRM request bytes and the provision info. The body is POSTed over HTTPS
 * to the wrapped-key URL and then to each fallback URL until one answers 200, and the response's
 * base64 "license" field becomes the key response. Failures travel as LicenseException inside
 * MediaDrmCallbackException, and LicenseRetryPolicy reads its retryable flag to decide whether the
 * player retries.
 */
package app.drm;

import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.KeysExpiredException;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import app.sdk.R;

import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;

import analytics.AnalyticsHeaders;

import license.LicenseParams;
import license.LicenseRequestBody;
import license.LicenseRequestBuilder;

import n6.DiagUtils;
import d6.ErrorEntry;
import app.vdo.util.ErrorCatalog;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRequestClient implements MediaDrmCallback {
  /**
   * When true, every key request fails at once with an expired-keys error, before the delegate or
   * the network is touched.
   */
  private final boolean wrapEnabled;
  private final Resources resources;
  private final String appId;
  /**
   * Selects the path in executeKeyRequest: false hands key requests straight to the delegate, true
   * posts to wrappedKey and needs it to be non-blank, which both constructors check.
   */
  private final boolean wrapKeys;
  private final String clientId;
  private final String baseUrl;
  private final String deviceId;
  private final LicenseParams drmConfig;
  private final MediaDrmCallback delegate;
  /**
   * Base URL for license POSTs: attempt 0 uses it as is, and later attempts join it with one
   * fallback entry each.
   */
  private final String wrappedKey;
  /**
   * Raw list read as String entries; its size sets how many extra attempts postWithRetries makes
   * after the first.
   */
  private final ArrayList fallbackUrls;
  private final LicenseListener listener;
  /**
   * Fed into the request token; it stays null unless the second constructor sets it from its
   * requestNonce argument.
   */
  private String sessionToken = null;
  /**
   * Passed back to the listener with each result; the second constructor fills it from
   * requestHash.
   */
  private String requestNonce;
  private AnalyticsHeaders provisionInfo;

  public LicenseRequestClient(Resources res, String appId, boolean wrapEnabled, boolean wrapKeys, String clientId,
                              String baseUrl, String deviceId, LicenseParams drmConfig, String wrappedKey,
                              ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseListener listener,
                              AnalyticsHeaders provisionInfo) {
    // Rejects a wrapped configuration with no usable base URL before any field is assigned.
    if (wrapKeys && DiagUtils.isBlank(wrappedKey)) throw new IllegalArgumentException("invalid wrapped params");
    this.resources = res;
    this.appId = appId;
    this.wrapEnabled = wrapEnabled;
    this.wrappedKey = wrappedKey;
    this.fallbackUrls = fallbackUrls;
    this.wrapKeys = wrapKeys;
    this.clientId = clientId;
    this.baseUrl = baseUrl;
    this.deviceId = deviceId;
    this.drmConfig = drmConfig;
    this.delegate = delegate;
    this.listener = listener;
    this.requestNonce = null;
    this.provisionInfo = provisionInfo;
  }

  /**
   * Same checks and fields as the first constructor, but it also seeds sessionToken from
   * requestNonce and this.requestNonce from requestHash.
   */
  public LicenseRequestClient(Resources res, String appId, boolean wrapEnabled, boolean wrapKeys, String clientId,
                              String baseUrl, String deviceId, LicenseParams drmConfig, String wrappedKey,
                              ArrayList fallbackUrls, MediaDrmCallback delegate, LicenseListener listener,
                              String requestNonce, String requestHash, AnalyticsHeaders provisionInfo) {
    if (wrapKeys && DiagUtils.isBlank(wrappedKey)) throw new IllegalArgumentException("invalid wrapped params");
    this.resources = res;
    this.appId = appId;
    this.wrapEnabled = wrapEnabled;
    this.wrappedKey = wrappedKey;
    this.fallbackUrls = fallbackUrls;
    this.wrapKeys = wrapKeys;
    this.clientId = clientId;
    this.baseUrl = baseUrl;
    this.deviceId = deviceId;
    this.drmConfig = drmConfig;
    this.delegate = delegate;
    this.listener = listener;
    this.sessionToken = requestNonce;
    this.requestNonce = requestHash;
    this.provisionInfo = provisionInfo;
  }

  /**
   * Reads the whole body as one string, taking the input stream for 2xx statuses and the error
   * stream otherwise, so failure bodies such as the 403 JSON can still be parsed. Each readLine
   * result is appended with no separator, so line breaks are dropped.
   */
  private static String readResponse(HttpURLConnection connection) throws IOException {
    StringBuilder sb = new StringBuilder();
    InputStream in;
    // Compares the first digit of the status as text, so every code from 200 to 299 reads the
    // normal input stream.
    if (String.valueOf(connection.getResponseCode()).startsWith("2")) {
      in = new BufferedInputStream(connection.getInputStream());
    } else {
      in = new BufferedInputStream(connection.getErrorStream());
    }
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }
    in.close();
    return sb.toString();
  }

  /**
   * Output and headers must be configured before getOutputStream opens the request, which is why
   * setDoOutput, the method, the headers and the socket factory all come first. The body is
   * written as UTF-8 JSON.
   */
  private static HttpsURLConnection openPostConnection(String url, String body, SSLContext sslContext) throws IOException {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    connection.setDoOutput(true);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("vdo-sdk", "Aegis/1.28.6");
    connection.setSSLSocketFactory(sslContext.getSocketFactory());

    OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
    writer.write(body);
    writer.flush();
    writer.close();

    connection.connect();
    return connection;
  }

  // Wraps a failure in a CallbackException with an empty request spec.
  private static MediaDrmCallbackException wrapError(Throwable cause) {
    // The real error rides as the cause; the empty URIs, empty header map and zero byte count mark
    // that no load data applies.
    return new MediaDrmCallbackException(
        new DataSpec.Builder().setUri(Uri.EMPTY).build(),
        Uri.EMPTY,
        new HashMap<>(),
        0L,
        cause);
  }

  /**
   * Returns raw license bytes to the DRM framework, or throws MediaDrmCallbackException whose
   * cause tells the error type.
   */
  @Override
  public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
    // Checked outside the try, so the expired-keys error is thrown as is and is not rewrapped as a
    // LicenseException.
    if (wrapEnabled) {
      throw wrapError(new KeysExpiredException());
    }
    try {
      // MediaDrmCallbackException is an IOException, so a delegate failure here also lands in the
      // catch below and is rewrapped as a KEY error.
      if (!wrapKeys) return delegate.executeKeyRequest(uuid, request);
      JSONObject data = new JSONObject();
      LicenseRequestBody body = null;
      // The request body is built only when the config lists at least one key; otherwise null goes
      // into the token.
      if (drmConfig.getKeyList() != null && !drmConfig.getKeyList().isEmpty()) {
        LicenseRequestBuilder reqBuilder = new LicenseRequestBuilder(drmConfig);
        body = reqBuilder.build();
      }
      String token = DiagUtils.buildToken(appId, clientId, baseUrl, deviceId, sessionToken, body, request.getData(), provisionInfo);
      data.put("token", token);
      String payload = data.toString();
      // Derived from baseUrl and only reported to the listener, whose parameter calls it
      // licenseUrl.
      String mediaId = DiagUtils.decodeKey(baseUrl);
      // Times the whole POST loop, failovers included, for the listener's timeMs.
      long start = System.currentTimeMillis();
      String response = postWithRetries(payload);
      long duration = System.currentTimeMillis() - start;
      // Reported before the license is decoded, so a response without a license field still
      // reaches the listener before the JSON error.
      if (listener != null)
        listener.onLicenseResult(false, mediaId, requestNonce, response, duration);
      // The response must be JSON with a base64 license field; a missing field or bad JSON throws
      // JSONException, caught below as a KEY error.
      return Base64.decode(new JSONObject(response).getString("license"), Base64.NO_WRAP);
    } catch (LicenseException e) {
      throw wrapError(e);
    } catch (IOException | JSONException | CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
      // Example: a TLS handshake failure gives retryable false, so LicenseRetryPolicy returns the
      // unset delay; a read timeout gets code -1 and stays retryable.
      throw wrapError(e instanceof SSLHandshakeException ? new LicenseException(ErrorType.KEY, e, false) : new LicenseException(ErrorType.KEY, e));
    }
  }

  /**
   * Provisioning always goes through the delegate; only the error typing is added here.
   */
  @Override
  public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
    try {
      return delegate.executeProvisionRequest(uuid, request);
    } catch (MediaDrmCallbackException e) {
      // Keeps the delegate's data spec, redirect URI, headers and byte count, and swaps the cause
      // for a PROVISION LicenseException.
      LicenseException wrapped = new LicenseException(ErrorType.PROVISION, e);
      throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded, wrapped);
    } catch (Exception e) {
      // Any other exception from the delegate gets the empty request spec instead.
      throw wrapError(new LicenseException(ErrorType.PROVISION, e));
    }
  }

  /**
   * Tries wrappedKey, then wrappedKey joined with each fallback entry in list order, and returns
   * the first 200 body. Example: with two fallbacks there are three attempts, at indices 0, 1 and
   * 2, and a failure on index 2 is thrown to the caller.
   */
  protected String postWithRetries(String jsonPayload) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    int failovers = fallbackUrls.size();
    for (int attempt = 0; attempt < failovers + 1; attempt++) {
      try {
        String url = attempt == 0 ? wrappedKey : DiagUtils.joinUrl(wrappedKey, (String) fallbackUrls.get(attempt - 1));
        return postOnce(url, jsonPayload);
      } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
        // A LicenseException with a server code, read from a 403 JSON body, is rethrown unchanged
        // and ends failover. Transport errors and code -1 errors move on to the next URL.
        if (e instanceof LicenseException && ((LicenseException) e).errorCode != -1) throw e;
        if (attempt < failovers) continue;
        throw e;
      }
    }
    throw wrapError(new Exception());
  }

  /**
   * Builds a fresh TLS context from the bundled raw keystore on each call, then posts once. Only
   * status 200 returns the body; any other status, including other 2xx codes, throws a KEY
   * LicenseException carrying that HTTP status.
   */
  protected String postOnce(String wrappedUrl, String jsonPayload) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    int[] keystore = {R.raw.trusted_keystore};
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    InputStream caInput = resources.openRawResource(keystore[0]);
    keyStore.load(caInput, "KEYSTORE_PASSWORD".toCharArray());
    TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmFactory.init(keyStore);
    // Create an SSLContext that trusts the bundled keystore
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, tmFactory.getTrustManagers(), new SecureRandom());

    HttpsURLConnection connection = openPostConnection(wrappedUrl, jsonPayload, sslContext);
    // The status is read before the body; readResponse asks for it again to pick the stream.
    int responseCode = connection.getResponseCode();
    String responseBody = readResponse(connection);
    if (responseCode == 200) return responseBody;
    String errorMessage = null;
    // -1 means no server code, so LicenseException treats the error as retryable and
    // postWithRetries fails over.
    int errorCode = -1;
    Exception cause = null;
    // Only a 403 body is parsed for a code and message; every other failing status keeps code -1
    // and a null message.
    if (responseCode == 403) {
      try {
        JSONObject json = new JSONObject(responseBody);
        if (json.has("code")) {
          errorCode = json.getInt("code");
        }
        if (json.has("message")) {
          errorMessage = json.getString("message");
        }
        // A catalog entry for the numeric code overrides the server's message. The lookup boxes
        // errorCode to Integer, so catalog keys must be Integers to match. With no catalog the map
        // stays empty and the server text is kept.
        ErrorCatalog catalog = ErrorCatalog.getInstance();
        Map map = new HashMap<>();
        if (catalog != null) {
          map.putAll(catalog.getMessages());
        }
        if (map.containsKey(errorCode)) {
          ErrorEntry detail = (ErrorEntry) map.get(errorCode);
          errorMessage = detail.getMessage();
        }
      } catch (JSONException | NullPointerException p) {
        cause = p;
      }
    }
    throw new LicenseException(ErrorType.KEY, errorCode, errorMessage, responseCode, cause);
  }

  /**
   * Extends IOException so it passes through the I/O-typed signatures of postOnce and
   * postWithRetries. Unless retryable is given, it is derived from errorCode: zero or below (the
   * -1 default) is retryable, and a positive server code is not.
   */
  public static class LicenseException extends IOException {
    public final ErrorType type;
    public final int errorCode;
    public final String errorMessage;
    public final int httpStatus;
    public final boolean retryable;

    LicenseException(ErrorType type, int errorCode, String errorMessage,
                     int httpStatus, Throwable cause) {
      super(cause);
      this.type = type;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.httpStatus = httpStatus;
      // Example: a 403 body with code 42 gives retryable false; a bare 500 keeps -1 and gives
      // true.
      this.retryable = errorCode <= 0;
    }

    LicenseException(ErrorType type, int errorCode, String errorMessage,
                     int httpStatus, Throwable cause, Boolean retryable) {
      super(cause);
      this.type = type;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.httpStatus = httpStatus;
      this.retryable = retryable;
    }

    /**
     * For failures with no server response: code and HTTP status are both -1, so retryable is
     * true.
     */
    LicenseException(ErrorType type, Throwable e) {
      this(type, -1, null, -1, e);
    }

    /**
     * Same as above but with an explicit retryable flag, as used for TLS handshake failures.
     */
    LicenseException(ErrorType type, Throwable e, boolean retryable) {
      this(type, -1, null, -1, e, retryable);
    }

  }

  public interface LicenseListener {
    /**
     * @param response The response to the request.
     * @param timeMs The duration of the license request in milliseconds.
     */
    void onLicenseResult(boolean success, String licenseUrl, String requestNonce, String response, long timeMs);
  }

  enum ErrorType {
    PROVISION,
    KEY,
  }

  /**
   * Stops player retries only when the load exception itself is a non-retryable LicenseException;
   * the cause chain is not searched, and every other error gets the default delay.
   */
  public static final class LicenseRetryPolicy extends DefaultLoadErrorHandlingPolicy {
    @Override
    public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
      IOException exception = loadErrorInfo.exception;
      if (
          exception instanceof LicenseException &&
              !((LicenseException) exception).retryable
      ) {
        // Unset delay: the error is not retried.
        return -9223372036854775807L;
      }
      return super.getRetryDelayMsFor(loadErrorInfo);
    }
  }
}
