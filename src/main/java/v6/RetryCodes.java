package v6;

/**
 * Error codes that the player retries once by itself: network, manifest and segment failures.
 */
public final class RetryCodes {
    /**
     * Boxed Integer rather than int, so Arrays.asList on it gives a list of codes rather than a
     * list holding one array.
     */
    public static final Integer[] RETRY_ERROR_CODES = {
            5110, 5112, 5113, 5114, 5130, 5132, 5133, 6101, 6120, 6122, 6130};

    private RetryCodes() {
    }
}
