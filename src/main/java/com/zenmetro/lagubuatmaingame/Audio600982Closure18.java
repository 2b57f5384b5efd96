package com.zenmetro.lagubuatmaingame;

final class Audio600982Closure18
  implements Runnable
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982Closure18(Audio600982 paramAudio600982, AudioItem paramAudioItem)
  {
    this.audio = paramAudio600982;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio600982.access$5300(this.audio);
    Audio600982.access$5500(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackStreamTitle = "";
    this.audio.trackQuery = this.item.description;
    Audio600982.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
