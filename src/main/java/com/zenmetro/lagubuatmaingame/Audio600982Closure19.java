package com.zenmetro.lagubuatmaingame;

import android.widget.Toast;

final class Audio600982Closure19
  implements Runnable
{
  final Audio600982 audio;

  Audio600982Closure19(Audio600982 paramAudio600982)
  {
    this.audio = paramAudio600982;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
