/*
 * Immutable error value that holds a numeric code, its message and an ErrorDetail; the players
 * build it and send it to the main handler in message 1.
 */
package app.drm;

import androidx.annotation.NonNull;

import java.io.Serializable;

public final class PlayerError implements Serializable {
    public final int code;
    public final String message;
    public final ErrorDetail detail;

    public PlayerError(int code, @NonNull String message, @NonNull ErrorDetail detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
