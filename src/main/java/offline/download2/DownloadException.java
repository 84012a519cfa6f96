package offline.download2;

/**
 * Why a download's license could not be had: the SDK's error code and the HTTP status of the
 * answer, -1 when there was none.
 */
public class DownloadException extends Exception {
    public final int code;
    public final int httpStatus;

    /**
     * httpStatus is kept as given; -1 stands for no HTTP answer.
     */
    public DownloadException(int code, int httpStatus, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.httpStatus = httpStatus;
    }
}
