package com.garnevia.laguiwanfalsoffline;

final class Audio481803$16 implements MetadataLoadTask.LoadCallback {

  final Audio481803 audio;
  final AudioItem audioItem;

  Audio481803$16(final Audio481803 audio, final AudioItem audioItem) {
    this.audio = audio;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoaded(final LoadedTrack loadedTrack) {
    audio.showTrackInfo(audioItem, loadedTrack);
  }

  /**
   * Only error types -3 and -1 keep the returned html in lastInvalidHtml. Other errors are dropped
   * here.
   */
  @Override public final void onError(final String html, final int errorType) {
    if ((errorType == -3)
            || (errorType == -1)) {
      audio.lastInvalidHtml = html;
    }
  }
}
