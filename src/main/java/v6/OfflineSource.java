package v6;

/**
 * A caption file of a video: where it is, its language, label, kind and position in the list.
 */
public class OfflineSource {
    private final String url;
    private final String language;
    private final String label;
    private final String kind;
    private final int position;

    public OfflineSource(String url, String language, String label, String kind, int position) {
        this.url = url;
        this.language = language;
        this.label = label;
        this.kind = kind;
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public String getLanguage() {
        return language;
    }

    public String getLabel() {
        return label;
    }

    public String getKind() {
        return kind;
    }

    public int getPosition() {
        return position;
    }
}
