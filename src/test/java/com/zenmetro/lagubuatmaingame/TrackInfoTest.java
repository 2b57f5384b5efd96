package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Long-press a track, Track info: the dialog shows what the metadata tasks read.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String FOLDER = "Audio600982/playlist_1039187_748712_600982";

	private Host host;

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// Each test gets a fresh local HTTP server, which tearDown closes.
		server = new LocalServer();
		// The manager's current playlist is static: no other test's playlist reaches the screen.
		Audio600982_PlaylistManager.setCurrentPlaylist(null);
		// An asset is known to the retriever stand-in by its offset in the app's package, not by its descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		server.close();
		// Undoes the transform set in setUp so it does not reach other tests.
		DataSource.reset();
	}

	/** A bundled track shows its title, tags and description, and hides the headings of the tags it lacks. */
	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		Audio600982 screen = host.open(Audio600982.class);
		// The key must be built from the same openFd offset the screen uses to open the asset, or
		// the metadata added below does not match.
		DataSource track = asset(screen, FOLDER + "/track_2.wav");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		Dialog dialog = trackInfo(screen, 1);
		assertText(dialog, R.id.title_text, "Game Song Two");
		assertText(dialog, R.id.artist_text, "The Players");
		assertText(dialog, R.id.year_text, "2019");
		assertText(dialog, R.id.description_text, "Second song to play along");
		// The album is missing, and a bundled track has no server status, so both headings and
		// their values are hidden.
		assertGone(dialog, R.id.album_heading, R.id.album_text, R.id.shoutcast_heading, R.id.shoutcast_text);
	}

	/** A track at a URL shows the tags that the retriever reads from the URL. */
	@Test
	public void urlTrackShowsItsTags() throws Exception {
		String url = server.url("/song.mp3");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Greatest Hits");
		// Tags for a URL are keyed by the URL string itself, so the album added above reaches this
		// track.
		Dialog dialog = trackInfo(open("FILE", url), 0);
		assertText(dialog, R.id.title_text, "Track");
		assertText(dialog, R.id.album_text, "Greatest Hits");
		assertText(dialog, R.id.description_text, "About the track");
		assertGone(dialog, R.id.artist_heading, R.id.artist_text, R.id.year_heading, R.id.year_text);
	}

	/** A live stream shows the song on the air and the server's status from its 7.html page. */
	@Test
	public void liveStreamShowsItsServerStatus() throws Exception {
		// Fields split at commas: listeners 12, peak 30, max 100, unique 8, bitrate 128; from the
		// seventh field on, commas included, the text is the song on the air.
		server.serve("/7.html", "text/html", "<html><body>12,1,30,100,8,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8));
		Dialog dialog = trackInfo(open("LIVE_STREAM", server.url("/stream")), 0);
		// The song on the air follows the track title after a blank line.
		assertText(dialog, R.id.title_text, "Track\n\nBand - Song, live");
		assertText(dialog, R.id.shoutcast_text, "Online\nListeners: 12 (8 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps");
		assertText(dialog, R.id.description_text, "About the track");
	}

	/** A stream whose server answers garbage shows the track and is not asked again; one whose server is down shows it too. */
	@Test
	public void failedStatusPageStillShowsTheTrack() throws Exception {
		AtomicInteger requests = new AtomicInteger();
		byte[] garbage = "<html><body>No Shoutcast here</body></html>".getBytes(StandardCharsets.UTF_8);
		// A handler is used instead of serve() so that the requests can be counted.
		server.handle("/7.html", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, garbage.length);
			exchange.getResponseBody().write(garbage);
			exchange.close();
		});
		Activity screen = open("LIVE_STREAM", server.url("/stream"));
		// Opens the dialog twice on the same screen; the failed page is remembered, so the second
		// opening must not fetch it again.
		for (int i = 0; i < 2; i++) {
			Dialog dialog = trackInfo(screen, 0);
			assertText(dialog, R.id.title_text, "Track");
			assertText(dialog, R.id.description_text, "About the track");
			assertGone(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
			((AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
			host.run();
		}
		// Exactly one fetch across both openings.
		assertEquals(1, requests.get());
		// Closed before any use, so its URL has nothing listening: the case of a server that is
		// down.
		LocalServer down = new LocalServer();
		down.close();
		Dialog dialog = trackInfo(open("LIVE_STREAM", down.url("/stream")), 0);
		assertText(dialog, R.id.title_text, "Track");
		assertGone(dialog, R.id.shoutcast_heading, R.id.shoutcast_text);
	}

	/** A bundled track that cannot be opened or read still shows its title and description. */
	@Test
	public void unreadableBundledTrackShowsTitleAndDescription() throws Exception {
		Audio600982 screen = host.open(Audio600982.class);
		// Reading the bundled file throws; the title and description still come from the playlist.
		ShadowMediaMetadataRetriever.addException(asset(screen, FOLDER + "/track_1.wav"), new IllegalArgumentException("bad file"));
		Dialog dialog = trackInfo(screen, 0);
		assertText(dialog, R.id.title_text, "Game Song One");
		assertText(dialog, R.id.description_text, "First song to play along");
		assertGone(dialog, R.id.artist_heading, R.id.album_heading, R.id.year_heading);
		dialog.dismiss();
		// An ASSET track whose file does not exist cannot be opened at all.
		dialog = trackInfo(open("ASSET", "missing.wav"), 0);
		assertText(dialog, R.id.title_text, "Track");
		assertText(dialog, R.id.description_text, "About the track");
	}

	/** On Audio600984 the track info dialog comes back with its fields when a rotation recreates the screen. */
	@Test
	public void dialogSurvivesRotation() throws Exception {
		ActivityController<Audio600984> controller = Robolectric.buildActivity(Audio600984.class).setup();
		host.run();
		String track = "Audio600984/playlist_1039187_748712_600984/track_3.wav";
		ShadowMediaMetadataRetriever.addMetadata(asset(controller.get(), track), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
		Dialog before = trackInfo(controller.get(), 2);
		// The dialog id is taken before recreate replaces the activity.
		int shown = shadowOf(controller.get()).getLastShownDialogId();
		controller.recreate();
		// Robolectric keeps the screen's managed dialogs out of its saved state: show the one that was showing, as the framework would.
		controller.get().showDialog(shown);
		host.run();
		Dialog after = ShadowDialog.getLatestDialog();
		// A different dialog object proves the dialog was rebuilt and filled again.
		assertTrue(after != before && after.isShowing());
		assertText(after, R.id.title_text, "Battle Song Three");
		assertText(after, R.id.artist_text, "The Players");
		assertText(after, R.id.description_text, "Third battle song");
	}

	/** Opens Audio600982 and hands it, as its playlist manager does, a playlist of one track. */
	private Activity open(final String type, final String uri) {
		Audio600982 screen = host.open(Audio600982.class);
		Playlist playlist = new Playlist.PlaylistExpander(Audio600982.class.getName(), "Test").addTracks(new String[] {uri},
				new String[] {"Track"}, new String[] {"About the track"}, new String[] {type}).build();
		// Gives ASSET tracks the same folder as the bundled playlist.
		playlist.audioFolder = FOLDER;
		Audio600982_PlaylistManager.setCurrentPlaylist(playlist);
		LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(Audio600982_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED"));
		host.run();
		return screen;
	}

	/** The retriever stand-in's key for a bundled file. */
	private static DataSource asset(final Activity screen, final String path) throws Exception {
		try (AssetFileDescriptor fd = screen.getAssets().openFd(path)) {
			// The start offset and length locate the file inside the package; with the transform
			// from setUp, the key is "asset@" plus the offset.
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Long-presses a row, picks Track info and waits for the track info dialog. */
	private Dialog trackInfo(final Activity screen, final int index) throws InterruptedException {
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getChildAt(index).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++) {
			// Found by its title, not by position; if several match, the last one is used.
			if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		host.run();
		// The dialog shows only after the metadata tasks finish, so this polls for up to 10
		// seconds and idles the main looper each round so the dialog can be posted.
		long end = System.currentTimeMillis() + 10000;
		// Only a showing AlertDialog counts, so a dialog that has been dismissed is not taken.
		while (!(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())) {
			assertTrue("no track info dialog", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return ShadowDialog.getLatestDialog();
	}

	private static void assertText(final Dialog dialog, final int id, final String text) {
		TextView view = (TextView)dialog.findViewById(id);
		// A view that is present but hidden fails here as well as one with the wrong text.
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(text, view.getText().toString());
	}

	private static void assertGone(final Dialog dialog, final int... ids) {
		for (int id : ids) {
			assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
		}
	}
}
