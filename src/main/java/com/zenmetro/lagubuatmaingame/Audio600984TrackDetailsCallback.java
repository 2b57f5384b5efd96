/*
 * Fills the Audio600984 screen's track info fields from an AudioItem and its read details,
 * replacing the getting-info dialog with the track info dialog.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600984TrackDetailsCallback
  implements TrackDetailsListener
{
  final Audio600984 audio;
  final AudioItem item;

  Audio600984TrackDetailsCallback(Audio600984 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.audio.removeDialog(Audio600984.DIALOG_GETTING_TRACK_INFO);
    Audio600984.clearPendingItem(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Null details mean reading failed; artist, album and year become empty strings rather than
    // keeping the previous track's values.
    if (details != null)
    {
      this.audio.trackInfoArtist = details.artist;
      this.audio.trackInfoAlbum = details.album;
      this.audio.trackInfoYear = details.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio600984.resetTrackInfoScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    Audio600984.clearInfoTask(this.audio);
    // Every field and the showingTrackInfo flag are set before this call, so the shown dialog
    // reflects this item.
    this.audio.showDialog(Audio600984.DIALOG_TRACK_INFO);
  }
}
