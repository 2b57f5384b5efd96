package com.zenmetro.lagubuatmaingame;

final class Audio600982Closure17
  implements TrackDetailsListener
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982Closure17(Audio600982 paramAudio600982, AudioItem paramAudioItem)
  {
    this.audio = paramAudio600982;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackDetails(TrackDetails paramTrackDetails)
  {
    this.audio.removeDialog(3);
    Audio600982.access$5300(this.audio);
    this.audio.trackTitle = this.item.title;
    if (paramTrackDetails != null)
    {
      this.audio.trackArtist = paramTrackDetails.artist;
      this.audio.trackAlbum = paramTrackDetails.album;
      this.audio.trackYear = paramTrackDetails.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackStreamTitle = "";
    this.audio.trackQuery = this.item.description;
    Audio600982.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio600982.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
