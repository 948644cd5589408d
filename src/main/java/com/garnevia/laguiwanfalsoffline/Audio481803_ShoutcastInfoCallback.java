/*
 * Receives what a MetadataLoadTask returns for a track of the Audio481803 screen: a loaded track
 * is shown through showTrackInfo, and some errors keep the returned html on the screen.
 */
package com.garnevia.laguiwanfalsoffline;

final class Audio481803_ShoutcastInfoCallback implements MetadataLoadTask.LoadCallback {

  final Audio481803 audio;
  final AudioItem audioItem;

  Audio481803_ShoutcastInfoCallback(final Audio481803 audio, final AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(final LoadedTrack loadedTrack) {
    // The item fixed at construction goes along, so the info shown belongs to the track the load
    // was started for.
    audio.showTrackInfo(audioItem, loadedTrack);
  }

  /**
   * Only ERROR_NOT_A_LIST and ERROR_PAGE_MISSING keep the returned html in lastInvalidHtml. Other
   * errors are dropped here.
   */
  @Override public final void onError(final String html, final int errorType) {
    if ((errorType == MetadataLoadTask.ERROR_NOT_A_LIST)
            || (errorType == MetadataLoadTask.ERROR_PAGE_MISSING)) {
      audio.lastInvalidHtml = html;
    }
  }
}
