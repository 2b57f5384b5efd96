package com.zenmetro.lagubuatmaingame;

final class Audio600982Closure16
  implements MetadataFetcher.Callback
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982Closure16(Audio600982 paramAudio600982, AudioItem paramAudioItem)
  {
    this.audio = paramAudio600982;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata paramStreamMetadata)
  {
    Audio600982.access$3300(this.audio, this.item, paramStreamMetadata);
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
