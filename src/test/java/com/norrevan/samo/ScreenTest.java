/*
 * Checks the main audio screen through Robolectric. Each test binds the player and cache services
 * with Services, builds Audio422659 to its resumed state, then delivers every service start the
 * screen made, so the views show the services' replies before anything is asserted. The first test
 * reads the idle screen. The second saves and recreates the screen while the playlist manager's
 * stored status reads EXPANDING.
 */
package com.norrevan.samo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Reads a TextView's current text as a plain String so assertEquals can compare it; an id that
	 * names another kind of view fails with a ClassCastException.
	 */
	private static String text(Audio422659 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTitleIdleControlsAndTheTrackList() {
		Services services = new Services().bindable();
		Audio422659 screen = Robolectric.buildActivity(Audio422659.class).setup().get();
		// Delivery comes after setup because the screen queues its service starts during creation,
		// and the labels checked below are final only once those services have answered.
		services.deliverAll();
		assertEquals("Audio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals("0:00", text(screen, R.id.time_total));
		assertEquals("No track", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		// Only presence is checked, so any color filter passes and its colour is never compared; a
		// null filter on any one of these six views fails the test.
		for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
			assertNotNull(((ImageView) screen.findViewById(id)).getColorFilter());
	}

	@Test
	public void recreationKeepsTheStatusTextAndTheRefreshSpinner() {
		Services services = new Services().bindable();
		ActivityController<Audio422659> controller = Robolectric.buildActivity(Audio422659.class).setup();
		services.deliverAll();
		// The manager is expanding when the screen is recreated.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.norrevan.samo.Audio422659.PlaylistManager", 0)
				.edit().putString("STATUS", "EXPANDING").commit();
		Bundle state = new Bundle();
		// The state is saved before recreate so the bundle itself can be inspected; at that point
		// the saved status text is still the idle "No track" label.
		controller.saveInstanceState(state);
		assertEquals("No track", state.getString("StatusText"));
		controller.recreate();
		MenuItem refresh = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh);
		// The refresh item on the recreated activity's options menu must have its action view
		// expanded, which the test reads as the spinner restored from the stored EXPANDING status.
		assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
	}
}
