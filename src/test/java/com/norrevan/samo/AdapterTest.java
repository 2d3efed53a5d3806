/*
 * A Robolectric test that runs the real screen offline, picks a track by tapping its row, and
 * takes a share choice from a row's context menu. Rows are read back through a forced measure and
 * layout, because the RecyclerView creates view holders only then.
 */
package com.norrevan.samo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdapterTest {

	private static View row(RecyclerView list, int position) {
		// Without a measure and layout the RecyclerView creates no holders, and
		// findViewHolderForAdapterPosition would return null; 480×800 leaves room for the first
		// rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * The title's typeface style: Typeface.BOLD for the current track, NORMAL otherwise.
	 */
	private static int titleStyle(RecyclerView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.track_item_title)).getTypefaceStyle();
	}

	@Test
	public void rowsSelectTracksAndTheirMenuChoicesReachTheScreen() {
		Context app = RuntimeEnvironment.getApplication();
		// Offline, the screen builds its list in onCreate.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new Services().bindable();
		Audio422659 screen = Robolectric.buildActivity(Audio422659.class).setup().get();

		// The only listed parent is the screen itself, so there is no up arrow.
		assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

		RecyclerView list = screen.findViewById(R.id.recycler);
		TrackListAdapter adapter = (TrackListAdapter) list.getAdapter();
		// The tap goes through the holder's onClick to the screen, which makes track 2 current.
		row(list, 2).performClick();
		assertEquals(2, adapter.playlist.getCurrentIndex());
		// The typeface is only set when a row is bound, so the rows are bound again before the
		// style is read.
		adapter.notifyDataSetChanged();
		assertEquals(Typeface.BOLD, titleStyle(list, 2));
		assertEquals(Typeface.NORMAL, titleStyle(list, 0));

		// A long press opens the row's menu as the screen fills it; the choice goes to the
		// screen's onContextItemSelected, which shares that row's track.
		row(list, 1).performLongClick();
		// Under Robolectric the context menu appears as an AlertDialog whose list holds the menu
		// titles.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int share = -1;
		for (int i = 0; i < items.getCount(); i++) {
			// Found by its label, so the check doesn't depend on where the screen puts the item.
			if ("Share".equals(items.getAdapter().getItem(i).toString())) share = i;
		}
		shadowOf(items).performItemClick(share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The shared text names the track of row 1 in the screen's offline list.
		assertEquals("Listening to Middle Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
