package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * The screen base's jobs: the toolbar's colour on the music controls, and Share from the toolbar and from a row.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Both screens extend AndromoActivity, so each check of the shared base runs once per class
	 * listed here.
	 */
	private static final List<Class<? extends AndromoActivity>> SCREENS = Arrays.<Class<? extends AndromoActivity>>asList(Audio600982.class, Audio600984.class);

	@Before
	public void setUp() {
		// Each playlist manager keeps its current playlist statically, so clearing both stops an
		// earlier test's playlist from reaching a new screen.
		Audio600982_PlaylistManager.setCurrentPlaylist(null);
		Audio600984_PlaylistManager.setCurrentPlaylist(null);
	}

	/** Each screen tints its music controls with the toolbar's colour (colorPrimary, #3F51B5). */
	@Test
	public void musicControlsTakeTheToolbarColour() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			View controls = new Host().open(cls).findViewById(R.id.music_controls);
			// 0xff3f51b5 is colorPrimary #3F51B5 with full alpha; the cast requires the background
			// to be a plain colour.
			assertEquals(0xff3f51b5, ((ColorDrawable)controls.getBackground()).getColor());
		}
	}

	/** Share in the toolbar of each screen sends "Listening to" the playing track. */
	@Test
	public void toolbarShareNamesThePlayingTrack() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			Host host = new Host();
			AndromoActivity screen = host.open(cls);
			// Clicking row 1 starts that track, so Share must name the title on row 1.
			row(screen, 1).performClick();
			host.run();
			assertEquals("Listening to " + title(screen, 1), toolbarShare(screen));
		}
	}

	/** When nothing plays, toolbar Share names the list's current track, and the app's title when the list has none. */
	@Test
	public void toolbarShareFallsBackToTheListThenTheAppTitle() {
		Host host = new Host();
		Audio600982 screen = host.open(Audio600982.class);
		row(screen, 1).performClick();
		host.run();
		// After Stop nothing plays, so Share falls back to the list's current track, which is
		// still row 1.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals("Listening to Game Song Two", toolbarShare(screen));
		// The new playlist replaces the list; with nothing playing and no current track in it,
		// Share falls back to the app's title.
		load(host, Audio600982.class, new String[]{"FILE"}, "http://127.0.0.1:1/a.mp3");
		assertEquals("Listening to Lagu Buat Main Game", toolbarShare(screen));
	}

	/** Share on a bundled track's row sends its title, without its asset name. */
	@Test
	public void rowShareSendsTheTrackTitle() {
		for (Class<? extends AndromoActivity> cls : SCREENS) {
			AndromoActivity screen = new Host().open(cls);
			// Group 4 holds the row's Share item; row 2 is a bundled track.
			Intent sent = contextItem(screen, 2, 4);
			assertEquals(Intent.ACTION_SEND, sent.getAction());
			assertEquals("text/plain", sent.getType());
			assertEquals("Listening to " + title(screen, 2), sent.getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	/** Share on a row of a file at a URL adds the artist, album and year it has, and the URL. */
	@Test
	public void rowShareAddsTagsAndTheUrl() {
		Host host = new Host();
		Audio600984 screen = host.open(Audio600984.class);
		AudioItem track = load(host, Audio600984.class, new String[]{"FILE"}, "http://127.0.0.1:1/a.mp3").getItem(0);
		// The tags are set on the loaded item before the long-press, so the share text is built
		// from the item as it is when Share is picked.
		track.artist = "Artist";
		track.album = "Album";
		track.year = "1999";
		// Format: "Listening to <title> (<artist>, <album>, <year>) <url>".
		assertEquals("Listening to Track 1 (Artist, Album, 1999) http://127.0.0.1:1/a.mp3", contextItem(screen, 0, 4).getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Hands a screen a playlist of the given tracks as its playlist manager does: its current playlist, then PLAYLIST_LOADED.
	 */
	static Playlist load(final Host host, final Class<?> screen, final String[] types, final String... urls) {
		String[] titles = new String[urls.length];
		for (int i = 0; i < urls.length; i++) {
			// Titles are "Track 1", "Track 2", and so on by position, and they are passed as the
			// descriptions too.
			titles[i] = "Track " + (i + 1);
		}
		Playlist playlist = new Playlist.PlaylistExpander("test", "Test").addTracks(urls, titles, titles, types).build();
		String prefix;
		// Any class other than Audio600982 goes to Audio600984's manager.
		if (screen == Audio600982.class) {
			Audio600982_PlaylistManager.setCurrentPlaylist(playlist);
			prefix = Audio600982_PlaylistManager.getActionPrefix();
		} else {
			Audio600984_PlaylistManager.setCurrentPlaylist(playlist);
			prefix = Audio600984_PlaylistManager.getActionPrefix();
		}
		// The playlist is set first and the broadcast sent second, in the manager's order; the
		// action is the manager's prefix plus "broadcast.PLAYLIST_LOADED".
		LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED"));
		host.run();
		return playlist;
	}

	/**
	 * Long-presses a row and picks the context menu item of a group as the screen filled it.
	 * @return the activity the screen started, or null.
	 */
	static Intent contextItem(final AndromoActivity screen, final int index, final int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		// Every item in the group is selected, but only the first activity started is returned; a
		// group with no items gives null.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				screen.onContextItemSelected(item);
			}
		}
		return shadowOf(screen).getNextStartedActivity();
	}

	private static View row(final AndromoActivity screen, final int index) {
		// getChildAt counts only laid-out rows and returns null past them, so the index must be of
		// a row on screen.
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	private static CharSequence title(final AndromoActivity screen, final int index) {
		return ((TextView)row(screen, index).findViewById(R.id.title_text)).getText();
	}

	private static String toolbarShare(final AndromoActivity screen) {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// This takes the next started activity, so each call needs a Share of its own; if nothing
		// was started, the intent is null and this fails.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
