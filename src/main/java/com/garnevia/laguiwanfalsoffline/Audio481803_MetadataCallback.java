/*
 * Refills the player's track info from a metadata result and shows the info dialog. onMetadata
 * closes the progress dialog, clears the old fields, takes title and description from the audio
 * item and artist, album and year from the result, then fills the views, marks the info as shown
 * and refreshes the panel before showing the dialog.
 */
package com.garnevia.laguiwanfalsoffline;

final class Audio481803_MetadataCallback implements MetadataCallback {

  final Audio481803 audio;
  final AudioItem audioItem;

  Audio481803_MetadataCallback(final Audio481803 audio, final AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override @SuppressWarnings("deprecation")
  public final void onMetadata(final TrackInfo trackInfo) {
    // The progress dialog is removed before the fields are refilled and the info dialog is shown.
    audio.removeDialog(Audio481803.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfo();
    audio.trackInfoTitle = audioItem.title;
    // A null result leaves artist, album and year as empty strings rather than null.
    if (trackInfo != null) {
      audio.trackInfoArtist = trackInfo.artist;
      audio.trackInfoAlbum = trackInfo.album;
      audio.trackInfoYear = trackInfo.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    // The shoutcast field is blank in both branches.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = audioItem.description;
    audio.populateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoPanel();
    audio.showDialog(Audio481803.DIALOG_TRACK_INFO);

    // Analytics
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
