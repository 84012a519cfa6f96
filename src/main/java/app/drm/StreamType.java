/*
 * Stream kinds a session can report, each with a short text label read through getLabel.
 */
package app.drm;

enum StreamType {
    DASH("dash"),
    HLSE("hlse"),
    H6("h6"),
    LIVE01("live-01"),
    OPEN_URL("url");

    private final String label;

    StreamType(String label) {
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
