package offline.download2;

import license.LicenseParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the license request of a download from its spec: the token that its license request JSON
 * carries.
 */
public class LicenseRequestBuilder {
    private final DownloadRequest spec;

    public LicenseRequestBuilder(DownloadRequest spec, String mediaId) {
        this.spec = spec;
    }

    public LicenseParams build() throws JSONException {
        // Throws JSONException when the spec's request JSON does not parse or has no "token".
        return new LicenseParams(null, new JSONObject(spec.drmRequestJson).getString("token"), spec.userId);
    }
}
