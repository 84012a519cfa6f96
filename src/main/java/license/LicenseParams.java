package license;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * What a license request is for: the video's otp and, when the app attests the device, its
 * integrity cloud project, which is the one key the request asks to have checked.
 */
public class LicenseParams {
    private final String otp;
    private final String cloudId;

    public LicenseParams(Context context, String otp, String cloudId) {
        this.otp = otp;
        this.cloudId = cloudId;
    }

    public String getOtp() {
        return otp;
    }

    /** The keys the license request carries: the integrity cloud id, when there is one. */
    public List<String> getKeyList() {
        // With no cloud id the list is empty, and the request body then carries an empty "keys"
        // array.
        return cloudId == null ? Collections.emptyList() : Collections.singletonList(cloudId);
    }
}
