package app.drm;

import java.io.Serializable;

/**
 * Context for an error's code: its source (an exception's name or a tag), the HTTP or internal
 * code, an extra such as the URL or host, the stack trace or message, and whether it may recover.
 */
public final class ErrorDetail implements Serializable {
    public final String source;
    public final int code;
    public final String extra;
    /**
     * This holds the stack trace or, when there is none, the message.
     */
    public final String stackTrace;
    public final boolean recoverable;

    /**
     * Errors built this way are not recoverable.
     */
    public ErrorDetail(String source, int code, String extra, String stackTrace) {
        this(source, code, extra, stackTrace, false);
    }

    public ErrorDetail(String source, int code, String extra, String stackTrace, boolean recoverable) {
        this.source = source;
        this.code = code;
        this.extra = extra;
        this.stackTrace = stackTrace;
        this.recoverable = recoverable;
    }
}
