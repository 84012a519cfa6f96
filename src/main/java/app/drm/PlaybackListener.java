/*
 * Defines the playback contract layered over VdoPlayer. A caller builds a MediaSpec holding
 * everything one playback needs, hands it to prepare, and receives events through callbacks
 * registered as weak references. The nested interfaces carry track samples, progress figures and
 * playback data events.
 */
package app.drm;

import java.lang.ref.WeakReference;

import v6.PlaybackData;
import v6.Track;
import p6.Sample;
import y6.MediaSource;
import b6.DownloadOptions;
import androidx.media3.exoplayer.offline.Download;

import B6.CaptionStyle;

public interface PlaybackListener extends com.ralronia.aegis.player.VdoPlayer {
	void prepare(MediaSpec mediaSpec);
	void onReady();
	/**
	 * Listeners are passed as WeakReference, so the caller must keep its own strong reference to
	 * the InfoCallback, or it can be garbage-collected and stop receiving events.
	 */
	void addEventListener(WeakReference<InfoCallback> infoListener);
	void removeEventListener(WeakReference<InfoCallback> infoListener);
	void setErrorListener(WeakReference errorListener);
	/** Annotations go to a TracksCallback, cues to a media3 TextOutput. */
	void setMetadataListener(WeakReference tracksCallback);
	void setCueListener(WeakReference cueListener);
	boolean isSeekable();
	boolean supportsQualitySwitch();
	void setCaptionStyle(CaptionStyle style);
	/** Frees the player's handlers and thread; call after stop(). */
	void dispose();

	interface TracksCallback {
		void onTracks(Sample[] samples);
	}

	interface ProgressCallback {
		void onProgress(int positionMs, int bufferedMs, float speedMbps);
	}

	interface InfoCallback {
		void onEvent(PlaybackData playbackData);
	}

	/**
	 * Groups the inputs for one prepare call; every field is final and set only in the
	 * constructor, but the tracks array is stored as given, so whoever holds it can still change
	 * its elements.
	 */
	class MediaSpec {
		public final MediaSource mediaSource;
		public final String mediaId;
		public final int startIndex;
		public final String title;
		public final Track[] tracks;
		public final DownloadOptions options;
		public final String url;
		public final boolean offline;
		public final String token;
		public final Download dataSource;
		public final Renderer renderer;
		public final float speed;
		public final boolean looping;
		public final String licenseUrl;
		public final String subtitle;
		public final boolean muted;

		/**
		 * Parameter order differs from field order: offline is passed after looping, not after
		 * url, so positional calls must follow this signature.
		 */
		public MediaSpec(MediaSource mediaSource, String mediaId, int startIndex, String title, Track[] tracks,
						 DownloadOptions options, String url, String token, Download dataSource, Renderer renderer,
						 float speed, boolean looping, boolean offline, String licenseUrl, String subtitle, boolean muted) {
			this.mediaSource = mediaSource;
			this.mediaId = mediaId;
			this.startIndex = startIndex;
			this.title = title;
			this.tracks = tracks;
			this.options = options;
			this.url = url;
			this.offline = offline;
			this.token = token;
			this.dataSource = dataSource;
			this.renderer = renderer;
			this.speed = speed;
			this.looping = looping;
			this.licenseUrl = licenseUrl;
			this.subtitle = subtitle;
			this.muted = muted;
		}
	}
}
