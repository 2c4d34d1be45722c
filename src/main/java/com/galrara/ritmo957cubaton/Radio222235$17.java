/*
 * Shows the same track info display as the loaded-info callback, using only the item's data: it
 * removes dialog 3 and the progress dialog, empties the artist, album, year and shoutcast fields,
 * then refreshes the views and shows dialog 2.
 */
package com.galrara.ritmo957cubaton;

final class Radio222235$17 implements Runnable {
  final Radio222235 owner;
  final AudioItem item;

  Radio222235$17(Radio222235 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.dismissProgressDialog();
    // only the item's own title and description are known here
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDisplay();
    owner.showDialog(2);
  }
};
