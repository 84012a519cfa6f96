package offline.download2;

import android.content.Context;

import app.vdo.util.PlayerUtils;

import common.Utils;

import D0.m_2;

import h0.A_2;
import h0.a0_2;
import h0.h0_2;
import h0.u_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.Track;

import offline.download.DownloadComponents;

/**
 * Reads the track groups of period 0 and reports them through ExtractCallback. Only one extraction
 * per instance can be in flight, since the fields are overwritten.
 */
public class TrackExtractor implements m_2.a_2 {

  private ExtractCallback callback;
  private String mediaUrl;
  private Context appContext;

  interface ExtractCallback {
    void onTracks(String downloadPath, TrackList trackList);

    void onError(IOException e);
  }

  @Override
  public void a(m_2 helper, IOException e) {
    // An m_2.d_2 error means live content, which cannot be downloaded.
    final String msg = (e instanceof m_2.d_2)
      ? "Downloading live content unsupported"
      : "Failed to start download";
    Utils.logError("VdoTrackExtractor", msg);
    callback.onError(e);
  }

  @Override
  public void b(m_2 helper) {
    final List<Track> list = new ArrayList<>();
    final Iterator iterator = helper.s(0).b().m_3();
    // j counts every group, including groups that end up contributing no tracks, so group indices
    // stay stable.
    int j = 0;
    while (iterator.hasNext()) {
      final h0_2.a_2 group = (h0_2.a_2) iterator.next();
      final a0_2 tg = group.c();
      final int trackType = group.e();
      final String groupId = tg.b;
      for (int i = 0; i < tg.a; i++) {
        final u_2 variantFormat = tg.c(i);
        // Type 3 variants need a non-null b and type 2 variants need a positive i; the rest are
        // dropped.
        if ((trackType == 3 && variantFormat.b == null)
          || (trackType == 2 && variantFormat.i <= 0)) {
          // skip unusable variants
          continue;
        }
        final Track track = Utils.createTrack(j, groupId, i, trackType, variantFormat);
        if (trackType != 2 || PlayerUtils.instance.isFormatSupported(appContext, variantFormat)) {
          // type 2 tracks only when the format is supported
          list.add(track);
        }
      }
      j++;
    }
    final TrackList trackList = new TrackList(list.toArray(new Track[0]));
    // mediaUrl is passed through as the download path.
    callback.onTracks(mediaUrl, trackList);
  }

  public void startExtraction(Context applicationContext, String url, ExtractCallback c) {
    callback = c;
    mediaUrl = url;
    appContext = applicationContext;
    m_2.m(
      applicationContext,
      new A_2.c_2().n(url).a(),
      DownloadComponents.createRendererFactory(applicationContext),
      DownloadComponents.createDataSourceFactory()
    ).B(this);
  }
}
