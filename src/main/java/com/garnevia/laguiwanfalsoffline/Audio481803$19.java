package com.garnevia.laguiwanfalsoffline;

import android.widget.Toast;

final class Audio481803$19 implements Runnable {

  final Audio481803 audio;

  Audio481803$19(final Audio481803 audio) {
    this.audio = audio;
  }

  /**
   * Only closes dialog 3 and shows a long toast. No track info fields are changed.
   */
  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
  }
}
