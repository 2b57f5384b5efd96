/*
 * Exercises AudioCacheService under Robolectric, with Host delivering started intents and running
 * the main looper, and a LocalServer answering the HTTP requests. setUp clears the static map
 * registry, the cache folder and the saved cache file, so that no test sees another's items. It
 * also registers one receiver that records each cache broadcast in heard. Tests then check that
 * record, the files in the cache folder and the service's items. The two tests that need a
 * download still running start a FileDownloader themselves and feed it the started intents one by
 * one, instead of leaving them to Host.run.
 */
package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service downloads, deletes, saves and reloads its items through its helper services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix joined to every action and extra name below, as in P + "extra.STATUS".
	 */
	private static final String P = "com.zenmetro.lagubuatmaingame.";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final byte[] AUDIO = "ID3 placeholder audio bytes".getBytes();
	/**
	 * The test expects the cache folder here: one test checks that a download's parent is this
	 * folder, and others count its files to show nothing was left.
	 */
	private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "audio_cache");

	/**
	 * Each entry is the action's last segment, plus " " and the status when there is one, e.g.
	 * "STATUS_CHANGE CANCELLED".
	 */
	private final List<String> heard = new ArrayList<>();
	private Host host;
	private AudioCacheService cache;
	private LocalServer server;

	@Before
	public void setUp() throws IOException {
		// The registry of maps is static.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// listFiles gives null while the folder does not exist, hence the null check in the loop
		// condition.
		File[] files = DIR.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
		host = new Host();
		// Deleting the saved cache file keeps a cache saved by an earlier test from being loaded
		// into this one.
		host.app.deleteFile(CACHE_FILE);
		cache = host.service(AudioCacheService.class);
		server = new LocalServer();
		IntentFilter filter = new IntentFilter();
		// A filter must hold every category an intent carries, so the default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String event : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + event);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				String status = intent.getStringExtra(P + "extra.STATUS");
				// For an action ending in ".broadcast.DOWNLOADED" with no status extra, this adds
				// "DOWNLOADED".
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** DOWNLOAD fetches the server's bytes with the Accept header into the cache folder, marks the item, autoplays; a second one finds it cached. */
	@Test
	public void downloadCachesTheFileAndAutoplays() throws IOException {
		// Opening the screen gives the playback service a playlist, so the autoplay intent's track
		// index 1 has a track to play.
		host.open(Audio600982.class);
		List<String> accepted = Collections.synchronizedList(new ArrayList<>());
		String url = server.handle("/song.mp3", exchange -> {
			accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 1);
		// The PendingIntent wraps PLAY for track 1, and the check on the current title shows it
		// was fired after the download.
		send(download(url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, 0)));
		File file = new File(cache.getFilePath(url));
		assertEquals(DIR, file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
		assertTrue(heard.contains("DOWNLOADED"));
		assertEquals("Game Song Two", host.service(AudioService.class).getCurrentItem().title);
		heard.clear();
		send(download(url));
		assertTrue(heard.contains("ALREADY_IN_CACHE"));
		assertFalse(heard.contains("DOWNLOADED"));
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertEquals(Collections.singletonList("audio/*"), accepted);
	}

	/** DELETE removes the downloaded file and broadcasts DELETED. */
	@Test
	public void deleteRemovesTheFile() throws Exception {
		String url = server.serve("/song.mp3", "audio/mpeg", AUDIO);
		send(download(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		// DELETE names the item by the same FROM_URI extra as DOWNLOAD.
		send(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url));
		await("DELETED");
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
	}

	/** After SAVE_CACHE, a new service that selects the same cache file has the items back. */
	@Test
	public void savedCacheComesBackInANewService() {
		// The cache file is selected before any download so that SAVE_CACHE and the new service
		// use the same file.
		cache.selectFile(CACHE_FILE);
		host.run();
		String url = server.serve("/song.mp3", "audio/mpeg", AUDIO);
		send(download(url));
		String path = cache.getFilePath(url);
		send(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class).putExtra(P + "extra.FILENAME", CACHE_FILE));
		assertTrue(heard.contains("SAVED"));
		// A new process: the old service is gone, and so is the registry of maps.
		cache.onDestroy();
		shadowOf(host.app).clearStartedServices();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		Host next = new Host();
		AudioCacheService fresh = next.service(AudioCacheService.class);
		fresh.selectFile(CACHE_FILE);
		next.run();
		assertTrue(fresh.isCached(url));
		assertEquals(path, fresh.getFilePath(url));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem(url).status);
	}

	/** A URL that answers text/html is refused: the item ends in ERROR and no file is left. */
	@Test
	public void htmlAnswerIsRefused() {
		// The status is 200, so only the Content-Type leads to the refusal.
		String url = server.serve("/song.mp3", "text/html; charset=utf-8", "<html>Not found</html>".getBytes());
		send(download(url));
		assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
		assertFalse(cache.isCached(url));
		assertTrue(heard.contains("ERROR"));
		assertEquals(0, DIR.listFiles().length);
	}

	/** cancelDownload while the file is still coming stops the download: CANCELLED, and no file. */
	@Test
	public void cancelStopsARunningDownload() throws Exception {
		// The latch opens after the first 1 KB is flushed, so the cancel comes mid-transfer; the
		// whole body takes about 100 × 20 ms = 2 s.
		CountDownLatch started = new CountDownLatch(1);
		String url = server.handle("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 100 * 1024);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(new byte[1024]);
					out.flush();
					started.countDown();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				// The client went away.
			}
		});
		// The intent this starts for FileDownloader is taken below with getNextStartedService.
		cache.download(url);
		// The downloader runs the request on its own worker thread, as on a device, and takes the CANCEL meanwhile.
		ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
		FileDownloader downloader = controller.get();
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		cache.cancelDownload(url);
		// The second started intent, carrying the cancel, goes to the same downloader with start
		// id 2.
		downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
		await("STATUS_CHANGE CANCELLED");
		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(url).status);
		assertFalse(cache.isCached(url));
		assertEquals(0, DIR.listFiles().length);
		controller.destroy();
	}

	/** A server that takes the request and never answers ends the download in ERROR instead of holding the downloader. */
	@Test
	public void silentServerEndsInError() throws Exception {
		// The socket is never accepted, so a connection can wait in the backlog of 1 but gets no
		// answer; the download has to end within await's limit.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			String url = "http://127.0.0.1:" + silent.getLocalPort() + "/song.mp3";
			cache.download(url);
			ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
			controller.get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
			await("STATUS_CHANGE ERROR");
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(url).status);
			controller.destroy();
		}
	}

	private Intent download(final String url) {
		return new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", url);
	}

	/**
	 * host.run delivers the started intent and drains the main looper, so work Host runs directly
	 * is done when this returns.
	 */
	private void send(final Intent intent) {
		host.app.startService(intent);
		host.run();
	}

	/**
	 * The loop sleeps 10 ms and idles the main looper up to 2000 times, about 20 s. Idling lets
	 * broadcasts sent from other threads reach the receiver. On failure, the message lists what
	 * was heard.
	 */
	private void await(final String event) throws InterruptedException {
		for (int i = 0; i < 2000 && !heard.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(heard + " lacks " + event, heard.contains(event));
	}
}
