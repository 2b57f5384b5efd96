/*
 * Fills the Audio600982 screen's track info fields from an AudioItem and its read details, then
 * swaps dialog 3 for dialog 2.
 */
package com.zenmetro.lagubuatmaingame;

final class Audio600982TrackDetailsCallback
  implements TrackDetailsListener
{
  final Audio600982 audio;
  final AudioItem item;

  Audio600982TrackDetailsCallback(Audio600982 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    this.audio.removeDialog(3);
    Audio600982.clearPendingTrack(this.audio);
    this.audio.trackTitle = this.item.title;
    // Null details mean reading failed; artist, album and year are blanked so the previous track's
    // values do not show.
    if (details != null)
    {
      this.audio.trackArtist = details.artist;
      this.audio.trackAlbum = details.album;
      this.audio.trackYear = details.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio600982.resetScrollY(this.audio);
    this.audio.showingTrackInfo = true;
    Audio600982.clearPendingTask(this.audio);
    // Every field and the showingTrackInfo flag are set before showDialog, so the shown dialog
    // reflects this item.
    this.audio.showDialog(2);
  }
}
