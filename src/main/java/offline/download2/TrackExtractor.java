/*
 * Lists the downloadable tracks of a media URL. startExtraction saves the callback, URL and
 * context in fields, then prepares a DownloadHelper with this object as its callback. onPrepared
 * or onPrepareError reads those fields, releases the helper and reports to the callback. Because
 * this state lives in fields, an instance handles one extraction at a time, and calling
 * startExtraction again before it finishes replaces the callback.
 */
package offline.download2;

import android.content.Context;

import app.vdo.util.PlayerUtils;

import n6.DiagUtils;

import androidx.media3.exoplayer.offline.DownloadHelper;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import v6.Track;

import offline.download.DownloadManagerHolder;

public class TrackExtractor implements DownloadHelper.Callback {

  private ExtractCallback callback;
  private String mediaUrl;
  private Context appContext;

  public interface ExtractCallback {
    void onTracks(String downloadPath, TrackList trackList);

    void onError(IOException e);
  }

  @Override
  public void onPrepareError(DownloadHelper helper, IOException e) {
    // The message is only logged; the callback gets the original IOException.
    final String msg = (e instanceof DownloadHelper.LiveContentUnsupportedException)
      ? "Downloading live content unsupported"
      : "Failed to start download";
    DiagUtils.logError("VdoTrackExtractor", msg);
    helper.release();
    callback.onError(e);
  }

  @Override
  public void onPrepared(DownloadHelper helper) {
    final List<Track> list = new ArrayList<>();
    // Only period 0 is read.
    final Iterator<Tracks.Group> iterator = helper.getTracks(0).getGroups().iterator();
    int j = 0;
    while (iterator.hasNext()) {
      final Tracks.Group group = iterator.next();
      final TrackGroup tg = group.getMediaTrackGroup();
      final int trackType = group.getType();
      final String groupId = tg.id;
      for (int i = 0; i < tg.length; i++) {
        final Format variantFormat = tg.getFormat(i);
        // Text variants with no label and video variants with bitrate 0 or less are skipped.
        if ((trackType == C.TRACK_TYPE_TEXT && variantFormat.label == null)
          || (trackType == C.TRACK_TYPE_VIDEO && variantFormat.bitrate <= 0)) {
          // skip unusable variants
          continue;
        }
        final Track track = DiagUtils.createTrack(j, groupId, i, trackType, variantFormat);
        // Tracks of any type other than video are always kept.
        if (trackType != C.TRACK_TYPE_VIDEO || PlayerUtils.INSTANCE.isFormatSupported(appContext, variantFormat)) {
          // type 2 tracks only when the format is supported
          list.add(track);
        }
      }
      // j counts every group, including those that add no track, so it matches the group's
      // position in the helper.
      j++;
    }
    final TrackList trackList = new TrackList(list.toArray(new Track[0]));
    helper.release();
    // The media URL is passed to onTracks as its downloadPath argument.
    callback.onTracks(mediaUrl, trackList);
  }

  public void startExtraction(Context applicationContext, String url, ExtractCallback c) {
    callback = c;
    mediaUrl = url;
    appContext = applicationContext;
    DownloadHelper.forMediaItem(
      applicationContext,
      new MediaItem.Builder().setUri(url).build(),
      DownloadManagerHolder.createRendererFactory(applicationContext),
      DownloadManagerHolder.createDataSourceFactory()
    ).prepare(this);
  }
}
