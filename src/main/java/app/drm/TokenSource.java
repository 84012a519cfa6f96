package app.drm;

enum TokenSource {
    SDK("SDK"),
    SERVER("SERVER"),
    CLIENT("CLIENT"),
    NONE("NONE");

    private final String label;

    TokenSource(String label) {
        // Each label equals its constant's name.
        this.label = label;
    }

    String getLabel() {
        return label;
    }
}
