package com.garnevia.laguiwanfalsoffline;

/**
 * Fallback that shows only the item's title and description. Every other field is emptied before
 * dialog 3 is swapped for dialog 2.
 */
final class Audio481803$18 implements Runnable {

  final Audio481803 audio;
  final AudioItem audioItem;

  Audio481803$18(final Audio481803 audio, final AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void run() {
    // Fall back to showing basic track info
    audio.removeDialog(3);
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
    audio.showDialog(2);

    // Analytics
    Analytics.logEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
  }
}
