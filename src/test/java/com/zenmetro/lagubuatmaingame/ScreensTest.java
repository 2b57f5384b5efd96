/*
 * Opens each of the two screens in a fresh Host and checks the action bar title and every row
 * against expected values. Row titles are given as literals, while descriptions are read from the
 * screen's own string-array resource.
 */
package com.zenmetro.lagubuatmaingame;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen opens with its own title and lists its own tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void audio600982ShowsItsTitleAndTracks() {
		assertScreen(new Host().open(Audio600982.class), "Lagu Buat Main Game 1", "Game Song One", "Game Song Two", "Game Song Three");
	}

	@Test
	public void audio600984ShowsItsTitleAndTracks() {
		assertScreen(new Host().open(Audio600984.class), "Lagu Buat Main Game 2", "Battle Song One", "Battle Song Two", "Battle Song Three");
	}

	private static void assertScreen(final AppCompatActivity screen, final String title, final String... tracks) {
		assertEquals(title, screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		// RecyclerView counts only the rows it has laid out, so every track row must fit on screen
		// for this count to match.
		assertEquals(tracks.length, list.getChildCount());
		for (int i = 0; i < tracks.length; i++) {
			View row = list.getChildAt(i);
			assertEquals(tracks[i], ((TextView)row.findViewById(R.id.title_text)).getText().toString());
			// Any screen other than Audio600982 is checked against the Audio600984 array, and row
			// i must line up with array entry i.
			assertEquals(screen.getResources().getStringArray(screen instanceof Audio600982 ? R.array.Audio600982_track_descriptions : R.array.Audio600984_track_descriptions)[i],
					((TextView)row.findViewById(R.id.description_text)).getText().toString());
		}
	}
}
