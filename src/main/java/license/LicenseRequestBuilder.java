package license;

/**
 * Builds a license request's body from its params.
 */
public class LicenseRequestBuilder {
    private final LicenseParams params;

    public LicenseRequestBuilder(LicenseParams params) {
        this.params = params;
    }

    public LicenseRequestBody build() {
        // The key list is read from the params again on each build.
        return new LicenseRequestBody(params.getKeyList());
    }
}
