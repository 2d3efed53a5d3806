/*
 * Sets up the screen the same way ScreenTest does, then prints the toolbar title, each laid-out
 * track row, the now-playing label, the current and total times, and which of play or pause is
 * visible. This lets the start state be read off the console. texts flattens each row's nested
 * views into one line.
 */
package com.norrevan.samo;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: builds Audio422659 through Robolectric and prints what the screen shows. Run it
 * with `mvn -q test -Dtest=ShowScreen`; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

	@Test
	public void show() {
		Services services = new Services().bindable();
		Audio422659 screen = Robolectric.buildActivity(Audio422659.class).setup().get();
		services.deliverAll();
		System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = screen.findViewById(R.id.recycler);
		// Only rows the RecyclerView has laid out as children are printed, not every adapter item.
		for (int i = 0; i < list.getChildCount(); i++) System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
		System.out.println("Now playing: " + texts(screen.findViewById(R.id.track_title)));
		System.out.println("Time: " + texts(screen.findViewById(R.id.time_current)) + " / " + texts(screen.findViewById(R.id.time_total)));
		// Both names are appended, so an empty value means neither button is visible and
		// "playpause" means both are.
		System.out.println("Shows: " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "")
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : ""));
	}

	/**
	 * Depth-first: a TextView yields its text, and a ViewGroup joins its children's non-empty
	 * texts with " | ", so a row with "A", an empty label and "1:00" gives "A | 1:00"; any other
	 * view yields "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String child = texts(((ViewGroup) view).getChildAt(i));
			if (child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
		}
		return text.toString();
	}
}
