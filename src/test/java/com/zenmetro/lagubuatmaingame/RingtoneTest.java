package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Set as ringtone, notification sound or alarm sound from a row's context menu, through SetRingtoneService.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String SET = "com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET";
	private static final String ERROR = "com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR";
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private Host host;
	private Audio600982 screen;
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() {
		// The service refuses when storage is not mounted (see
		// refusesLiveStreamAndMissingStorage).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cleared so that the screen starts from its resource playlist.
		Audio600982_PlaylistManager.setCurrentPlaylist(null);
		host = new Host();
		IntentFilter filter = new IntentFilter(SET);
		filter.addAction(ERROR);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);
		screen = host.open(Audio600982.class);
	}

	/** Each entry makes a bundled track the default sound of its type: a media store entry in its folder holding the track's bytes. */
	@Test
	public void setsBundledTrackAsEachSound() throws IOException {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Ringtone, notification and alarm go to media store folders in this order, through menu
		// entries 1 to 3.
		String[] folders = {"Ringtones/", "Notifications/", "Alarms/"};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		for (int i = 0; i < 3; i++) {
			ShareTest.contextItem(screen, 1, i + 1);
			host.run();
			assertEquals(SET, broadcasts.get(i));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
			try (Cursor entry = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
				entry.moveToFirst();
				assertEquals(folders[i], entry.getString(0));
			}
			// Row 1 is the screen's bundled track_2.wav, compared byte for byte with what the
			// media store holds.
			assertArrayEquals(bytes(host.app.getAssets().open("Audio600982/playlist_1039187_748712_600982/track_2.wav")), bytes(host.app.getContentResolver().openInputStream(sound)));
		}
	}

	/** Without the storage permission the screen asks for it, and sets the sound once it is granted. */
	@Test
	public void asksForStoragePermissionFirst() {
		ShareTest.contextItem(screen, 0, 1);
		assertEquals(STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		// Until the permission is granted, no service has been started.
		assertNull(shadowOf(host.app).peekNextStartedService());
		shadowOf(host.app).grantPermissions(STORAGE);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.run();
		assertEquals(SET, broadcasts.get(0));
		assertEquals(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).getAuthority(), MediaStore.AUTHORITY);
	}

	/** A live stream is refused, and so is any track when there is no external storage. */
	@Test
	public void refusesLiveStreamAndMissingStorage() {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Port 1 is never contacted; the live stream is refused before any request.
		ShareTest.load(host, Audio600982.class, new String[]{"LIVE_STREAM", "FILE"}, "http://127.0.0.1:1/live", "http://127.0.0.1:1/a.mp3");
		ShareTest.contextItem(screen, 0, 1);
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShareTest.contextItem(screen, 1, 3);
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt started the service.
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	/** A file at a URL is fetched and set; one the server does not have broadcasts ERROR and leaves the sound unset. */
	@Test
	public void setsFileAtUrlOrBroadcastsError() throws IOException {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Any few bytes will do; they are compared byte for byte.
		byte[] song = {'R', 'I', 'F', 'F', 1, 2, 3};
		try (LocalServer server = new LocalServer()) {
			ShareTest.load(host, Audio600982.class, new String[]{"FILE", "FILE"}, server.serve("/song.mp3", "audio/mpeg", song), server.url("/missing.mp3"));
			// Row 0, the served song, becomes the notification sound. Row 1, missing on the
			// server, is tried as the alarm.
			ShareTest.contextItem(screen, 0, 2);
			host.run();
			ShareTest.contextItem(screen, 1, 3);
			host.run();
		}
		assertEquals(SET, broadcasts.get(0));
		assertArrayEquals(song, bytes(host.app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION))));
		assertEquals(ERROR, broadcasts.get(1));
		// A failed fetch leaves the alarm sound unset.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** A server that takes the request for a file and never answers ends in ERROR instead of holding the service. */
	@Test
	public void silentServerBroadcastsError() throws Exception {
		shadowOf(host.app).grantPermissions(STORAGE);
		// Backlog of 1 and never accepted: the request is taken but never answered.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ShareTest.load(host, Audio600982.class, new String[]{"FILE"}, "http://127.0.0.1:" + silent.getLocalPort() + "/song.mp3");
			ShareTest.contextItem(screen, 0, 1);
			// The service works on its own thread, as on a device.
			Robolectric.buildService(SetRingtoneService.class).create().get().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
			// Polls for up to 2000 × 10 ms = 20 s, idling the main looper so that a broadcast
			// posted there is delivered.
			for (int i = 0; i < 2000 && broadcasts.isEmpty(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Exactly one ERROR and no RINGTONE_SET.
		assertEquals(Collections.singletonList(ERROR), broadcasts);
	}

	private static byte[] bytes(final InputStream in) throws IOException {
		// Closes the stream once it has been read, even on failure.
		try (InputStream stream = in) {
			return ByteStreams.toByteArray(stream);
		}
	}
}
