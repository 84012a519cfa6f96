/*
 * Holds the tracks found for one media item; EMPTY has none.
 */
package offline.download2;

import v6.Track;

public final class TrackList {

  public static final TrackList EMPTY = new TrackList(new Track[0]);

  public final Track[] tracks;

  TrackList(Track[] tracks) { this.tracks = tracks; }
}
