/*
 * Runnable that closes the activity's getting-track-info dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.zenmetro.lagubuatmaingame;

import android.widget.Toast;

final class Audio600984TrackInfoFailure
  implements Runnable
{
  final Audio600984 audio;

  Audio600984TrackInfoFailure(Audio600984 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio600984.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
