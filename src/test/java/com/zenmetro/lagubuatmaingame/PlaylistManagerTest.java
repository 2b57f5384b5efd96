package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist managers of both screens (LOAD, EXPAND, SAVE as the screens send them) and the feed expander.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Each screen number has its own manager class, action prefix, playlist file and preferences,
	 * and every test covers both.
	 */
	private static final String[] SCREENS = {"600982", "600984"};
	/**
	 * Extras share one prefix for both managers, while actions carry the screen number (see
	 * prefix).
	 */
	private static final String EXTRA = "com.zenmetro.lagubuatmaingame.PlaylistManager.extra.";
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Placeholders, in order: the title, the enclosure's file name on the loopback host, and its
	 * MIME type.
	 */
	private static final String ITEM = "<item><title>%s</title><enclosure url=\"http://127.0.0.1/%s\" type=\"%s\"/></item>";

	private Host host;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The current playlist is held statically on each manager class, so it is reset here along
		// with the file and preferences.
		for (String n : SCREENS) {
			setCurrent(n, null);
			host.app.deleteFile(file(n));
			host.app.getSharedPreferences("com.zenmetro.lagubuatmaingame.Audio" + n + ".PlaylistManager", 0).edit().clear().commit();
		}
		host.app.getSharedPreferences("com.zenmetro.lagubuatmaingame.AudioActivity", 0).edit().clear().commit();
		IntentFilter filter = new IntentFilter();
		for (String n : SCREENS) {
			for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix(n) + "broadcast." + action);
			}
		}
		// A broadcast carrying CATEGORY_DEFAULT only matches a filter that lists that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				// Broadcasts are kept in arrival order until assertBroadcasts reads and clears
				// them.
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Sent LOAD for a file it has not got, each screen's manager broadcasts PLAYLIST_NOT_LOADED (NOT_FOUND). */
	@Test
	public void loadOfAMissingFileIsNotLoaded() {
		for (String n : SCREENS) {
			load(n, DAY);
			assertBroadcasts(n, "PLAYLIST_NOT_LOADED NOT_FOUND");
		}
	}

	/** Refresh on Audio600982 expands its playlist and saves it; LOAD then gives the same tracks, from the same folder, which the screen saves again. */
	@Test
	public void audio600982RefreshExpandsAndSavesWhatLoadGivesBack() throws Exception {
		assertRefreshAndLoad(host.open(Audio600982.class), "600982");
	}

	/** Refresh on Audio600984 expands its playlist and saves it; LOAD then gives the same tracks, from the same folder, which the screen saves again. */
	@Test
	public void audio600984RefreshExpandsAndSavesWhatLoadGivesBack() throws Exception {
		assertRefreshAndLoad(host.open(Audio600984.class), "600984");
	}

	/** A LOAD whose maximum age is shorter than the file's age answers PLAYLIST_NOT_LOADED (STALE). */
	@Test
	public void loadOfAnOldFileIsStale() throws Exception {
		for (String n : SCREENS) {
			// Dated two days ago, the file is older than the one-day maximum age used next.
			save(n, -2 * DAY);
			load(n, DAY);
			assertBroadcasts(n, "PLAYLIST_NOT_LOADED STALE");
		}
	}

	/** A file dated in the future is stale too, a maximum age of 0 takes a file of any age, and an unreadable file is an error. */
	@Test
	public void loadRulesForFutureOldAndUnreadableFiles() throws Exception {
		for (String n : SCREENS) {
			// Dated one day ahead, so the file's age is negative. That still counts as stale.
			save(n, DAY);
			load(n, DAY);
			assertBroadcasts(n, "PLAYLIST_NOT_LOADED STALE");
			// A year-old file, loaded with a maximum age of 0, passes the age check.
			save(n, -365 * DAY);
			load(n, 0L);
			assertBroadcasts(n, "PLAYLIST_LOADED null");
			// Truncated JSON that cannot be parsed.
			Files.write(host.app.getFileStreamPath(file(n)).toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
			load(n, DAY);
			assertBroadcasts(n, "PLAYLIST_NOT_LOADED ERROR_LOADING");
		}
	}

	/** The expander puts the audio tracks of a feed entry in its place, at most maxParasiteTracks of them. */
	@Test
	public void expanderPutsTheFeedTracksInPlaceOfTheFeed() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// Four items, one of them video. The video is skipped, and a cap of 2 keeps One and
			// Two but drops Three.
			String url = feed(server, "One", "Video", "Two", "Three");
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
			expander.maxParasiteTracks = 2;
			// The descriptions array is all null, so describe adds nothing after the URI.
			Playlist playlist = expander.addTracks(new String[] {"a.wav", url, "b.wav"}, new String[] {"A", "Feed", "B"},
					new String[3], new String[] {"ASSET", "PODCAST", "ASSET"}).build();
			// The feed's tracks take the feed's place between A and B, as FILE tracks.
			assertEquals("[A ASSET a.wav, One FILE http://127.0.0.1/One.mp3, Two FILE http://127.0.0.1/Two.mp3, B ASSET b.wav]", describe(playlist));
		}
	}

	/** EXPAND of a playlist holding a bundled track and a feed, on either manager, keeps its folder: the bundled track of the result still opens, and the player has the result. */
	@Test
	public void expansionOfABundledTrackAndAFeedKeepsTheFolder() throws Exception {
		try (LocalServer server = new LocalServer()) {
			// Arrays for resource ids 1 to 4, in the order files, titles, descriptions, types.
			// getStringArray maps id to index id - 1.
			String[][] arrays = {{"track_2.wav", feed(server, "One")}, {"Bundled", "Feed"}, new String[2], {"ASSET", "PODCAST"}};
			// Built on the app's assets, so the bundled track still opens.
			Resources resources = new Resources(host.app.getAssets(), null, null) {
				@Override
				public String[] getStringArray(final int id) {
					return arrays[id - 1];
				}
			};
			// An anonymous subclass, so that this manager reads the fake arrays.
			assertExpansionKeepsTheFolder("600982", new Audio600982_PlaylistManager() {
				@Override
				public Resources getResources() {
					return resources;
				}
			});
			assertExpansionKeepsTheFolder("600984", new Audio600984_PlaylistManager() {
				@Override
				public Resources getResources() {
					return resources;
				}
			});
		}
	}

	/** Without a maximum every audio track of the feed comes; a feed with fewer tracks than the minimum, or none at all, fails, and so does a server that never answers. */
	@Test
	public void expansionBoundsAndFeedErrors() throws Exception {
		try (LocalServer server = new LocalServer()) {
			String url = feed(server, "One", "Two", "Three");
			// Minimum 0 takes all 3 tracks. Minimum 4 against 3 tracks fails, and so does a path
			// the server does not serve.
			assertEquals(3, expand(url, 0).size());
			assertNull(expand(url, 4));
			assertNull(expand(server.url("/missing"), 0));
		}
		// Backlog of 1 and never accepted: the connection is made but nothing is ever answered.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Run on its own thread so that a hang fails the assertion instead of blocking the
			// test.
			Thread expansion = new Thread(() -> expand("http://127.0.0.1:" + silent.getLocalPort() + "/feed", 0));
			expansion.start();
			expansion.join(20000);
			assertFalse(expansion.isAlive());
		}
	}

	/** EXPAND or SAVE with no playlist handed over, or LOAD with no file name, answer ERROR with their status. */
	@Test
	public void requestsWithoutPlaylistOrFileAreErrors() {
		for (String n : SCREENS) {
			// setUp left no current playlist, and no resource ids are given.
			send(n, "EXPAND", file(n), DAY);
			send(n, "SAVE", file(n), DAY);
			// An empty file name.
			load(n, "", DAY);
			assertBroadcasts(n, "ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_LOADING");
		}
	}

	private void assertRefreshAndLoad(final Activity screen, final String n) throws Exception {
		broadcasts.clear();
		// Refresh sends EXPAND, and the screen saves once the expansion is broadcast.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.run();
		assertBroadcasts(n, "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null");
		// Cleared so that what follows comes from the saved file alone.
		setCurrent(n, null);
		load(n, DAY);
		// Once loaded, the screen saves the playlist again.
		assertBroadcasts(n, "PLAYLIST_LOADED null", "PLAYLIST_SAVED null");
		Playlist loaded = getCurrent(n);
		assertEquals("com.zenmetro.lagubuatmaingame.Audio" + n, loaded.id);
		assertEquals(describe(resourcePlaylist(n)), describe(loaded));
		// openFd throws if no asset exists at audioFolder plus the URI, so this checks the folder
		// survived the save and load.
		host.app.getAssets().openFd(loaded.audioFolder + "/" + loaded.getUri(0)).close();
	}

	/** Expands, through the given manager, a playlist in the screen's folder from the arrays of ids 1 to 4, and opens the bundled track of the result. */
	private void assertExpansionKeepsTheFolder(final String n, final IntentService manager) throws Exception {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = "com.zenmetro.lagubuatmaingame.Audio" + n;
		builder.path = "Audio" + n + "/playlist_1039187_748712_" + n;
		setCurrent(n, builder.build());
		// The player starts with the unexpanded playlist, so the last assertion shows it was
		// handed the result.
		host.service(AudioService.class).setPlaylist(getCurrent(n));
		Intent intent = new Intent(prefix(n) + "action.EXPAND", null, host.app, manager.getClass());
		String[] arrays = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
		for (int i = 0; i < arrays.length; i++) {
			// Ids 1 to 4 match the fake getStringArray above.
			intent.putExtra(EXTRA + arrays[i] + "_RES_ID", i + 1);
		}
		// Drives this very instance, so that its getResources override is the one used.
		IntentServiceController.of(manager, intent).create().handleIntent().destroy();
		host.run();
		assertBroadcasts(n, "PLAYLIST_EXPANDED null");
		Playlist expanded = getCurrent(n);
		assertEquals("[Bundled ASSET track_2.wav, One FILE http://127.0.0.1/One.mp3]", describe(expanded));
		host.app.getAssets().openFd(expanded.audioFolder + "/" + expanded.getUri(0)).close();
		assertSame(expanded, host.service(AudioService.class).getPlaylist());
	}

	/** Saves the screen's resource playlist through the manager, then dates the file the given time from now. */
	private void save(final String n, final long fromNow) throws Exception {
		setCurrent(n, resourcePlaylist(n));
		send(n, "SAVE", file(n), 0L);
		assertBroadcasts(n, "PLAYLIST_SAVED null");
		File saved = host.app.getFileStreamPath(file(n));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// A positive fromNow dates the file in the future, a negative one in the past.
		json.put("timestamp", System.currentTimeMillis() + fromNow);
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void load(final String n, final long maxAge) {
		load(n, file(n), maxAge);
	}

	private void load(final String n, final String fileName, final long maxAge) {
		send(n, "LOAD", fileName, maxAge);
	}

	/** Sends a request as the screens do and lets the host deliver it. */
	private void send(final String n, final String action, final String fileName, final long maxAge) {
		Intent intent = new Intent(prefix(n) + "action." + action, null, host.app, n.equals("600982") ? Audio600982_PlaylistManager.class : Audio600984_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		host.app.startService(intent);
		host.run();
	}

	/** Checks the broadcasts since the last check: each is "ACTION STATUS", all from the screen's manager. */
	private void assertBroadcasts(final String n, final String... expected) {
		List<String> actual = new ArrayList<>();
		for (Intent intent : broadcasts) {
			assertTrue(intent.getAction(), intent.getAction().startsWith(prefix(n) + "broadcast."));
			// 10 is the length of "broadcast.". For example, prefix + "broadcast.PLAYLIST_SAVED"
			// gives "PLAYLIST_SAVED null" when there is no status.
			actual.add(intent.getAction().substring(prefix(n).length() + 10) + " " + intent.getStringExtra(EXTRA + "STATUS"));
		}
		// Cleared so that each check sees only broadcasts sent after the previous one.
		broadcasts.clear();
		assertEquals(Arrays.asList(expected), actual);
	}

	private Playlist resourcePlaylist(final String n) {
		Playlist.Builder builder = new Playlist.Builder(host.app);
		builder.id = "com.zenmetro.lagubuatmaingame.Audio" + n;
		// Reads the arrays named Audio<n>_track_files, _titles, _descriptions and _types.
		return builder.addTracks(host.app, array(n, "files"), array(n, "titles"), array(n, "descriptions"), array(n, "types")).build();
	}

	private int array(final String n, final String name) {
		return host.app.getResources().getIdentifier("Audio" + n + "_track_" + name, "array", host.app.getPackageName());
	}

	private static Playlist expand(final String url, final int minTracks) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		expander.minParasiteTracks = minTracks;
		// One feed entry with an empty description; any minimum of 0 or less is left as set.
		return expander.addTracks(new String[] {url}, new String[] {"Feed"}, new String[] {""}, new String[] {"PODCAST"}).build();
	}

	/** Serves a feed whose items have an audio enclosure, or a video one for titles starting with "Video". */
	private static String feed(final LocalServer server, final String... titles) {
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>");
		for (String title : titles) {
			boolean video = title.startsWith("Video");
			// Video items get an .mp4 file and video/mp4. All others get .mp3 and audio/mpeg.
			rss.append(String.format(ITEM, title, title + (video ? ".mp4" : ".mp3"), video ? "video/mp4" : "audio/mpeg"));
		}
		return server.serve("/feed", "application/rss+xml", rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String describe(final Playlist playlist) {
		List<String> tracks = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			AudioItem item = playlist.getItem(i);
			tracks.add(item.title + " " + item.type + " " + item.uri + (item.description == null ? "" : " " + item.description));
		}
		return tracks.toString();
	}

	private static String prefix(final String n) {
		return "com.zenmetro.lagubuatmaingame.Audio" + n + ".PlaylistManager.";
	}

	private static String file(final String n) {
		return "Audio" + n + "_playlist.json";
	}

	private static void setCurrent(final String n, final Playlist playlist) {
		if (n.equals("600982")) {
			Audio600982_PlaylistManager.setCurrentPlaylist(playlist);
		} else {
			Audio600984_PlaylistManager.setCurrentPlaylist(playlist);
		}
	}

	private static Playlist getCurrent(final String n) {
		return n.equals("600982") ? Audio600982_PlaylistManager.getCurrentPlaylist() : Audio600984_PlaylistManager.getCurrentPlaylist();
	}
}
