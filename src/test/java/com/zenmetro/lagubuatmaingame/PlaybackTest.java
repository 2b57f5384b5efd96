package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the screens: a row tap, the music controls, the seek bar, track ends, shuffle / repeat and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Each test runs the same steps on both screens.
	 */
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio600982.class, Audio600984.class);

	/** Time that takes a track from its start past its end. */
	private static final int END = Host.TRACK_MILLIS + 100;

	private Host host;
	private Activity screen;
	private String[] titles;

	/** Tapping the second row plays it: state Playing, its title on the now-playing line, pause and total time shown. */
	@Test
	public void tappingSecondRowPlaysIt() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			tapRow(1);
			assertPlaying(1);
			assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
			assertEquals(View.GONE, view(R.id.play).getVisibility());
			// 3000 ms shows as "0:03".
			assertEquals("0:03", text(R.id.time_total));
		}
	}

	/** Opening a screen while a track of either playlist plays leaves that track playing. */
	@Test
	public void openingAScreenKeepsThePlayingTrack() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			tapRow(1);
			for (Class<? extends Activity> opened : SCREENS) {
				host.open(opened);
				assertEquals(AudioService.PlaybackState.Playing, service().getState());
				assertEquals(titles[1], service().getCurrentItem().title);
			}
		}
	}

	/** Pause shows play and blinks the current time; play resumes where it paused and stops the blink. */
	@Test
	public void pauseBlinksCurrentTimeAndShowsPlay() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			// 1200 ms in, the position is past zero before the pause.
			idle(1200);
			click(R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service().getState());
			assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
			assertEquals(View.GONE, view(R.id.pause).getVisibility());
			int position = service().getPosition();
			// The current time toggles every 500 ms: hidden right after the pause, shown at 500
			// ms, hidden again at 1000 ms.
			assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
			idle(500);
			assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
			idle(500);
			assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
			click(R.id.play);
			assertPlaying(0);
			assertTrue(service().getPosition() >= position);
			assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
		}
	}

	/** The stop button and the Stop menu stop playback and return to the "no track" line. */
	@Test
	public void stopReturnsToNoTrack() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			click(R.id.stop);
			assertStopped();
			tapRow(1);
			// The menu path is checked apart from the button. host.run delivers the stop intent it
			// starts.
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
			host.run();
			assertStopped();
			assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		}
	}

	/** Next and previous change the playing track. */
	@Test
	public void nextAndPreviousChangeTheTrack() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			tapRow(1);
			click(R.id.next);
			assertPlaying(2);
			click(R.id.prev);
			assertPlaying(1);
		}
	}

	/** Dragging the seek bar moves the position of the playing track. */
	@Test
	public void draggingSeekBarMovesPosition() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			SeekBar bar = (SeekBar)view(R.id.seekbar);
			SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
			listener.onStartTrackingTouch(bar);
			listener.onProgressChanged(bar, 2000, true);
			listener.onStopTrackingTouch(bar);
			host.run();
			assertEquals(2000, service().getPosition());
			assertEquals("0:02", text(R.id.time_current));
		}
	}

	/** At the last track's end repeat off stops, repeat-one replays it and repeat-all wraps to the first. */
	@Test
	public void lastTrackEndFollowsRepeatMode() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			tapRow(2);
			// Row 2 is the last track; in repeatModeRules, previous from the first row wraps to
			// it.
			idle(END);
			assertStopped();
			// Repeat cycles off, one track, all tracks, then off again.
			click(R.id.indicator_repeat);
			tapRow(2);
			idle(END);
			assertPlaying(2);
			// Repeat-one restarts the track from its start.
			assertTrue(service().getPosition() < 1000);
			click(R.id.indicator_repeat);
			idle(END);
			assertPlaying(0);
		}
	}

	/** Off and repeat-one move on after a middle track; previous wraps from the first track only in repeat-all. */
	@Test
	public void repeatModeRules() {
		open(Audio600982.class);
		tapRow(1);
		idle(END);
		assertPlaying(2);
		tapRow(0);
		// With repeat off, previous on the first track stays on it.
		click(R.id.prev);
		assertPlaying(0);
		click(R.id.indicator_repeat);
		click(R.id.next);
		assertPlaying(1);
		click(R.id.indicator_repeat);
		tapRow(0);
		click(R.id.prev);
		assertPlaying(2);
	}

	/** The shuffle and repeat buttons toast their mode, change their icon and keep it over a restart of the screen. */
	@Test
	public void shuffleAndRepeatButtonsKeepTheirMode() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			ColorFilter sequential = ((ImageView)view(R.id.indicator_shuffle)).getColorFilter();
			click(R.id.indicator_shuffle);
			assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			assertNotEquals(sequential, ((ImageView)view(R.id.indicator_shuffle)).getColorFilter());
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
			assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());

			// The same host keeps the service and the stored settings, so the modes must survive
			// the new screen.
			screen = host.open(cls);
			assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
			assertNotEquals(sequential, ((ImageView)view(R.id.indicator_shuffle)).getColorFilter());
			click(R.id.indicator_shuffle);
			assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
			click(R.id.indicator_repeat);
			assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
		}
	}

	/** A track that cannot be opened, or fails while it plays, stops playback and the screen shows the error. */
	@Test
	public void unplayableTrackShowsError() {
		for (Class<? extends Activity> cls : SCREENS) {
			open(cls);
			// The playlist item is changed in place to a file that does not exist.
			service().getPlaylist().getItem(1).uri = "missing.wav";
			tapRow(1);
			assertEquals(AudioService.PlaybackState.Stopped, service().getState());
			assertEquals(screen.getString(R.string.unable_to_play_track, titles[1]), text(R.id.track_title));
		}
		// The Host constructor sets the media-info provider. The failing one must therefore be set
		// after it, or it would be overwritten.
		Host failing = new Host();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
			// The error comes 1000 ms in, and the idle of 1100 ms passes it.
			info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		open(Audio600982.class, failing);
		idle(1100);
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals(screen.getString(R.string.unable_to_play_track, titles[0]), text(R.id.track_title));
	}

	/** Opens a screen on a new host, with the player settings cleared; it plays its first track. */
	private void open(final Class<? extends Activity> cls) {
		open(cls, new Host());
	}

	/** Opens a screen on the given host, after the service of the previous host ends, so that it broadcasts no more. */
	private void open(final Class<? extends Activity> cls, final Host newHost) {
		if (host != null) {
			// The old service is ended so it broadcasts nothing into the new host.
			service().onDestroy();
		}
		host = newHost;
		// Clearing the settings stops shuffle and repeat modes carrying over from an earlier test.
		host.app.getSharedPreferences("com.zenmetro.lagubuatmaingame.AudioActivity", 0).edit().clear().commit();
		screen = host.open(cls);
		titles = screen.getResources().getStringArray(cls == Audio600982.class ? R.array.Audio600982_track_titles : R.array.Audio600984_track_titles);
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private View view(final int id) {
		return screen.findViewById(id);
	}

	private String text(final int id) {
		return ((TextView)view(id)).getText().toString();
	}

	private int icon(final int id) {
		return shadowOf(((ImageView)view(id)).getDrawable()).getCreatedFromResId();
	}

	private void click(final int id) {
		view(id).performClick();
		host.run();
	}

	private void tapRow(final int index) {
		((RecyclerView)view(R.id.recycler)).getChildAt(index).performClick();
		host.run();
	}

	private void idle(final long millis) {
		// Moves the main looper's clock forward, then delivers the intents that started meanwhile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	private void assertPlaying(final int index) {
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(titles[index], service().getCurrentItem().title);
		assertEquals(titles[index], text(R.id.track_title));
	}

	private void assertStopped() {
		assertEquals(AudioService.PlaybackState.Stopped, service().getState());
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}
}
