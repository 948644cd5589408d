package com.garnevia.laguiwanfalsoffline;

/**
 * Fallback that shows only the item's title and description. Every other field is emptied before
 * the progress dialog is swapped for the info dialog.
 */
final class Audio481803_AssetInfoFallback implements Runnable {

  final Audio481803 audio;
  final AudioItem audioItem;

  Audio481803_AssetInfoFallback(final Audio481803 audio, final AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Fall back to showing basic track info
    audio.removeDialog(Audio481803.DIALOG_GETTING_TRACK_INFO);
    audio.clearTrackInfo();
    audio.trackInfoTitle = audioItem.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = audioItem.description;
    audio.populateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.refreshTrackInfoPanel();
    audio.showDialog(Audio481803.DIALOG_TRACK_INFO);

    // Analytics
    Analytics.logEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
  }
}
