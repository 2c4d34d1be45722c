/*
 * Completes a track info request: it removes dialog 3 and the progress dialog, then fills the
 * owner's track info fields from the item and the loaded trackInfo. Artist, album and year become
 * empty strings when trackInfo is null, and the shoutcast field is always cleared. It then
 * refreshes the views and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

/** Shows the track info dialog for the loaded track info. */
final class Radio222235$16 implements TrackInfoCallback {
  final Radio222235 owner;
  final AudioItem item;

  Radio222235$16(Radio222235 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    owner.removeDialog(3);
    owner.dismissProgressDialog();

    owner.trackInfoTitle = item.title;
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDisplay();
    owner.showDialog(2);
  }
};
