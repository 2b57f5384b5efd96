/*
 * Receives the outcome of a stream metadata fetch for one AudioItem and passes any metadata found
 * to Audio600982.showTrackInfo.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600982StreamMetadataCallback
  implements MetadataFetcher.Callback
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982StreamMetadataCallback(Audio600982 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio600982.showTrackInfo(this.audio, this.item, metadata);
  }

  @Override
  public final void onResponse(String uri, int code)
  {
    // Only UNREADABLE_PAGE and IO_ERROR leave the switch and record the uri in lastBad7Html; -2
    // and every other code return first.
    switch (code)
    {
    case -2:
    default:
      return;
    case StreamMetadataTask.UNREADABLE_PAGE:
    case StreamMetadataTask.IO_ERROR:
    }
    this.audio.lastBad7Html = uri;
  }
}
