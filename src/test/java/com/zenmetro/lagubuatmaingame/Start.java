package com.zenmetro.lagubuatmaingame;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the screen named on the command line, hosted by Robolectric, and prints what it shows.
 * mvn -q test -Dtest=Start -Dscreen=Audio600982   (or -Dscreen=Audio600984)
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Defaults to Audio600982 when -Dscreen is not given; the value is a bare class name
		// within the app's package.
		String name = System.getProperty("screen", "Audio600982");
		// An unknown name throws ClassNotFoundException, and a class that is not an
		// AppCompatActivity throws ClassCastException.
		Class<? extends AppCompatActivity> cls = Class.forName("com.zenmetro.lagubuatmaingame." + name).asSubclass(AppCompatActivity.class);
		AppCompatActivity screen = new Host().open(cls);

		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Track " + (i + 1) + ": " + ((TextView)list.getChildAt(i).findViewById(R.id.title_text)).getText());
		}
		System.out.println("Now playing: " + ((TextView)screen.findViewById(R.id.track_title)).getText());
	}
}
