package app.drm;

import app.sdk.loader.Loader;
import app.sdk.loader.RetryDefaults;
import app.sdk.loader.RetryPolicy;

import app.sdk.media.MediaParseException;
import app.sdk.http.HttpUtils;
import app.sdk.http.TransportError;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LoadErrorPolicy implements RetryPolicy {
  @Override
  public long getRetryDelayMs(RetryPolicy.LoadErrorInfo loadErrorInfo) {
    IOException exception = loadErrorInfo.exception;
    if (

      exception instanceof MediaParseException ||
      exception instanceof FileNotFoundException ||
      exception instanceof TransportError ||
      exception instanceof Loader.UnrecoverableLoadException ||
      HttpUtils.isCancellation(exception)

    ) {
      // Unset delay: the error is not retried.
      return -9223372036854775807L;
    }
    // The delay grows by one second per error after the first, capped at five seconds: 0 ms, 1000
    // ms, 2000 ms, up to 5000 ms from the sixth error on.
    return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
  }

  @Override
  public void setTimeoutMs(long timeout) {
    RetryDefaults.setTimeout(this, timeout);
  }

  @Override
  public RetryPolicy.RetryAction getFallbackSelection(RetryPolicy.RetryState fallbackOptions, RetryPolicy.LoadErrorInfo loadErrorInfo) {
    // Option 1 is tried first and excluded for five minutes; if only option 2 is allowed, it is
    // excluded for one minute.
    if (fallbackOptions.isAllowed(1)) {
      return new RetryPolicy.RetryAction(1, 300_000L);
    } else if (fallbackOptions.isAllowed(2)) {
      return new RetryPolicy.RetryAction(2, 60_000L);
    } else {
      return null;
    }
  }

  @Override
  public int getMinRetryCount(int dataType) {
    // Data type 7 gets six attempts at least; every other type gets three.
    return dataType == 7 ? 6 : 3;
  }
}
