package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The screens' track lists and the playlist's navigation: the current track, next and previous, shuffle and repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Each test starts with no stored screen preferences.
		host.app.getSharedPreferences("com.zenmetro.lagubuatmaingame.AudioActivity", 0).edit().clear().commit();
	}

	/** Audio600982 lists its tracks in resource order, marks the tapped one as current and opens a long-pressed row's menu. */
	@Test
	public void audio600982ListsItsTracksAndMarksTheCurrentOne() {
		assertList(host.open(Audio600982.class), R.array.Audio600982_track_titles);
	}

	/** Audio600984 lists its tracks in resource order, marks the tapped one as current and opens a long-pressed row's menu. */
	@Test
	public void audio600984ListsItsTracksAndMarksTheCurrentOne() {
		assertList(host.open(Audio600984.class), R.array.Audio600984_track_titles);
	}

	/** With shuffle on, next and previous follow a shuffled order of the tracks, new at each shuffle. */
	@Test
	public void nextAndPreviousFollowTheShuffledOrder() {
		Audio600982 screen = host.open(Audio600982.class);
		Set<String> orders = new HashSet<>();
		// The current track, row 0, stays first, so rows 1 and 2 follow in either order. Up to 30
		// shuffles are tried until both orders have been seen.
		for (int i = 0; i < 30 && orders.size() < 2; i++) {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
			click(screen, R.id.next);
			int second = current(screen);
			click(screen, R.id.next);
			// The leading "" makes this string concatenation, so indices 1 and 2 give "12".
			String order = "" + second + current(screen);
			assertTrue(order, order.equals("12") || order.equals("21"));
			orders.add(order);
			click(screen, R.id.prev);
			assertEquals(second, current(screen));
			// Tapping row 0 makes the first track current again before the next shuffle.
			row(screen, 0).performClick();
			host.run();
		}
		assertEquals(2, orders.size());
	}

	/** Shuffling plays the same tracks once each, the current one first, in another order; the list keeps its order. */
	@Test
	public void shufflePlaysTheSameTracksInAnotherOrder() {
		Playlist playlist = playlist(20);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current track is set before shuffling, so it heads the shuffled order.
		playlist.setCurrentIndex(5);
		playlist.shuffle();
		List<Integer> order = new ArrayList<>();
		// Records the starting track, then follows next until it returns null at the end, since
		// repeat is off.
		do {
			order.add(playlist.getCurrentIndex());
		} while (playlist.next(Playlist.AdvanceReason.MANUAL) != null);
		assertEquals(20, order.size());
		assertEquals(20, new HashSet<>(order).size());
		assertEquals(5, (int)order.get(0));
		List<Integer> listOrder = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			// List order from 5, wrapping: 5, 6, ..., 19, 0, ..., 4.
			listOrder.add((5 + i) % 20);
		}
		assertNotEquals(listOrder, order);
		// Shuffling leaves the items themselves in place.
		for (int i = 0; i < 20; i++) {
			assertEquals("track_" + i, playlist.getUri(i));
		}
	}

	/** At the ends, repeat OFF stops, ALL_TRACKS wraps around, ONE_TRACK replays a track that ended but lets the user move on. */
	@Test
	public void navigationAtTheEndsFollowsTheRepeatMode() {
		Playlist playlist = playlist(3);
		// With nothing played yet, next gives the first track, and previous from the first track
		// gives null.
		assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.MANUAL));
		assertNull(playlist.previous());
		playlist.setCurrentIndex(2);
		// Under repeat OFF, a track ending at the last index gives null and the index stays at 2.
		assertNull(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		// Under ALL_TRACKS, previous from the first track wraps to the last.
		assertSame(playlist.getItem(2), playlist.previous());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the track that ended, but a manual next moves on, wrapping to 0.
		assertSame(playlist.getItem(2), playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertSame(playlist.getItem(0), playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	private void assertList(final Activity screen, final int titlesId) {
		String[] titles = screen.getResources().getStringArray(titlesId);
		// getChildCount counts laid-out rows, so every title must fit on screen.
		assertEquals(titles.length, ((RecyclerView)screen.findViewById(R.id.recycler)).getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView)row(screen, i).findViewById(R.id.title_text)).getText().toString());
		}
		row(screen, 1).performClick();
		host.run();
		assertEquals(1, current(screen));
		row(screen, 2).performLongClick();
		MenuItem item = (MenuItem)((AlertDialog)ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0);
		// The first menu entry's id is 2, the index of the long-pressed row.
		assertEquals(2, item.getItemId());
	}

	private void click(final Activity screen, final int id) {
		screen.findViewById(id).performClick();
		host.run();
	}

	private static View row(final Activity screen, final int index) {
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** Returns the index of the one row whose title is bold, or -1. */
	private static int current(final Activity screen) {
		int found = -1;
		for (int i = 0; i < ((RecyclerView)screen.findViewById(R.id.recycler)).getChildCount(); i++) {
			// Exactly one row may be bold.
			if (((TextView)row(screen, i).findViewById(R.id.title_text)).getTypeface().getStyle() == Typeface.BOLD) {
				assertEquals(-1, found);
				found = i;
			}
		}
		return found;
	}

	/** A playlist of asset tracks track_0 .. track_(size-1), built as the manager builds one (no feed, no network). */
	static Playlist playlist(final int size) {
		String[] files = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "track_" + i;
			types[i] = "ASSET";
		}
		// The file names double as titles and descriptions.
		return new Playlist.PlaylistExpander("id", "title").addTracks(files, files, files, types).build();
	}
}
