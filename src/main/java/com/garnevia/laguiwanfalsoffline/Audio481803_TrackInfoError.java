package com.garnevia.laguiwanfalsoffline;

import android.widget.Toast;

final class Audio481803_TrackInfoError implements Runnable {

  final Audio481803 audio;

  Audio481803_TrackInfoError(final Audio481803 audio) {
    this.audio = audio;
  }

  /**
   * Only closes the progress dialog and shows a long toast. No track info fields are changed.
   */
  @Override
  public final void run() {
    audio.removeDialog(Audio481803.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
  }
}
