package com.zenmetro.lagubuatmaingame;

final class Audio600984Closure18
  implements Runnable
{
  final Audio600984 audio;
  final AudioItem item;

  Audio600984Closure18(Audio600984 paramAudio600984, AudioItem paramAudioItem)
  {
    this.audio = paramAudio600984;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio600984.access$5300(this.audio);
    Audio600984.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio600984.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
