package d6;

/**
 * An error catalog entry: the message shown for one error code in place of the built-in one.
 */
public class ErrorEntry {
    private final String message;

    /**
     * message is empty when the metadata gave no text for the code.
     */
    public ErrorEntry(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
