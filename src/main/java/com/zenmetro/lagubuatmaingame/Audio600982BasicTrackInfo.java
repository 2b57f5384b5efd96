/*
 * Runnable that closes dialog 3, clears the activity's pending track and task, fills its
 * track-info fields from the item's title and description with artist, album, year and shoutcast
 * blanked, resets scrolling and then shows dialog 2.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600982BasicTrackInfo
  implements Runnable
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982BasicTrackInfo(Audio600982 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio600982.clearPendingTrack(this.audio);
    Audio600982.clearPendingTask(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio600982.resetScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
