/*
 * Runnable that closes the getting-track-info dialog, clears the activity's pending item and info
 * task, fills its track-info fields from the item's title and description with artist, album, year
 * and shoutcast blanked, resets scrolling and shows the track-info dialog.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600984BasicTrackInfo
  implements Runnable
{
  final Audio600984 audio;
  final AudioItem item;

  Audio600984BasicTrackInfo(Audio600984 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio600984.DIALOG_GETTING_TRACK_INFO);
    Audio600984.clearPendingItem(this.audio);
    Audio600984.clearInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio600984.resetTrackInfoScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio600984.DIALOG_TRACK_INFO);
  }
}
