package v6;

import androidx.annotation.NonNull;

/**
 * An error as the player's listeners see it: its code, its message and the HTTP status or other
 * detail code behind it (-1 when there is none).
 */
public class VdoErrorInfo {
    public final int errorCode;
    public final String errorMsg;
    public final int httpStatusCode;

    public VdoErrorInfo(int errorCode, String errorMsg, int httpStatusCode) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.httpStatusCode = httpStatusCode;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the code, the message and then the detail in brackets: 6101, "Timeout" and -1
        // print as "6101: Timeout (-1)".
        return errorCode + ": " + errorMsg + " (" + httpStatusCode + ")";
    }
}
