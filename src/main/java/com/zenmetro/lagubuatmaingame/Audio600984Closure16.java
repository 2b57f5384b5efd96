package com.zenmetro.lagubuatmaingame;

final class Audio600984Closure16
  implements MetadataFetcher.Callback
{
  final Audio600984 audio;
  final AudioItem item;

  Audio600984Closure16(Audio600984 paramAudio600984, AudioItem paramAudioItem)
  {
    this.audio = paramAudio600984;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    Audio600984.access$3300(this.audio, this.item, paramStreamMetadata);
  }

  @Override
  public final void onResponse(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -1:
    case -3:
    }
    this.audio.lastHtml = paramString;
  }
}
