/*
 * Forwards loaded stream info for the captured item to owner.showTrackInfo; on error it stores the
 * HTML in owner.lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.galrara.ritmo957cubaton;

/** Shows track info once stream info has been loaded. */
final class Radio222235$15 implements StreamInfoTask.Listener {
  final Radio222235 owner;
  final AudioItem item;

  Radio222235$15(Radio222235 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStreamInfoLoaded(StreamInfo streamInfo) {
    owner.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onStreamInfoError(String html, int errorCode) {
    if (errorCode == -3 ||
        errorCode == -1) {
      owner.lastBadHtml = html;
    }
  }
};
