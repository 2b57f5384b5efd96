/*
 * Receives the outcome of a stream metadata fetch for one AudioItem and passes any metadata found
 * to Audio600984.showTrackInfoLater.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600984StreamMetadataCallback
  implements MetadataFetcher.Callback
{
  final Audio600984 audio;
  final AudioItem item;

  Audio600984StreamMetadataCallback(Audio600984 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio600984.showTrackInfoLater(this.audio, this.item, metadata);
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
