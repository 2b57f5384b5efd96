package com.zenmetro.lagubuatmaingame;

import android.widget.Toast;

final class Audio600984Closure19
  implements Runnable
{
  final Audio600984 audio;

  Audio600984Closure19(Audio600984 paramAudio600984)
  {
    this.audio = paramAudio600984;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
