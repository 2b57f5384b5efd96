/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zenmetro.lagubuatmaingame;

import android.widget.Toast;

final class Audio600982TrackInfoFailure
  implements Runnable
{
  final Audio600982 audio;

  Audio600982TrackInfoFailure(Audio600982 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
