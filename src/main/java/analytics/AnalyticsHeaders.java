package analytics;

/**
 * The device status that goes with every license request, as AppAnalytics encodes it.
 */
public class AnalyticsHeaders {
    private final String encodedStatus;

    /**
     * The status is kept exactly as given and is never decoded here.
     */
    public AnalyticsHeaders(String encodedStatus) {
        this.encodedStatus = encodedStatus;
    }

    public String getEncodedStatus() {
        return encodedStatus;
    }
}
