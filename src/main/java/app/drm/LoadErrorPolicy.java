/*
 * Load error policy for the player: decides whether and how long to wait before retrying a failed
 * load, which fallback to exclude and for how long, and the minimum retry count for each data
 * type.
 */
package app.drm;

import androidx.media3.exoplayer.upstream.Loader;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.datasource.DataSourceException;

import androidx.media3.common.ParserException;
import androidx.media3.datasource.HttpDataSource;

import java.io.FileNotFoundException;
import java.io.IOException;

public class LoadErrorPolicy implements LoadErrorHandlingPolicy {
  @Override
  public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
    IOException exception = loadErrorInfo.exception;
    // These errors are given up on at once: unparsable content, a missing file, blocked cleartext,
    // internal loader errors, or a read past the end of the resource.
    if (

      exception instanceof ParserException ||
      exception instanceof FileNotFoundException ||
      exception instanceof HttpDataSource.CleartextNotPermittedException ||
      exception instanceof Loader.UnexpectedLoaderException ||
      DataSourceException.isCausedByPositionOutOfRange(exception)

    ) {
      // Unset delay: the error is not retried.
      return -9223372036854775807L;
    }
    // Linear backoff capped at five seconds: the first error waits 0 ms, the second 1000 ms, the
    // fourth 3000 ms, and the sixth onward 5000 ms.
    return Math.min((loadErrorInfo.errorCount - 1) * 1000, 5000);
  }

  @Override
  public void onLoadTaskConcluded(long loadTaskId) {
    LoadErrorHandlingPolicy.super.onLoadTaskConcluded(loadTaskId);
  }

  @Override
  public LoadErrorHandlingPolicy.FallbackSelection getFallbackSelectionFor(LoadErrorHandlingPolicy.FallbackOptions fallbackOptions, LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo) {
    // Location fallback is preferred and excludes the failing location for 5 minutes. Track
    // fallback excludes the track for 1 minute. Returning null excludes nothing, so the error goes
    // to retry handling.
    if (fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION)) {
      return new LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_LOCATION, 300_000L);
    } else if (fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK)) {
      return new LoadErrorHandlingPolicy.FallbackSelection(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK, 60_000L);
    } else {
      return null;
    }
  }

  @Override
  public int getMinimumLoadableRetryCount(int dataType) {
    // Data type 7 gets at least six retries; every other type gets three.
    return dataType == 7 ? 6 : 3;
  }
}
