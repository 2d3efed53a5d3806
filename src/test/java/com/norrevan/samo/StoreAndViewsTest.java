/*
 * Covers the store-link opener Market273406, Glide's configuration, the root layout's capture of
 * texture limits and the track list's detach handling. openStore runs the opener and returns the
 * data of the activity it started. installAppFor and withStrings control which URIs the package
 * manager resolves and which store strings the resources return. MarketLinks.store is a static
 * shared by every test, so backToGooglePlay restores it after each one.
 */
package com.norrevan.samo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StoreAndViewsTest {
	private static final String PLAY_APP = "market://details?id=com.norrevan.samo";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void backToGooglePlay() {
		// Resets the static store choice so a test that switches stores does not leak its choice
		// into the next test.
		MarketLinks.store = MarketLinks.Store.GOOGLE_PLAY;
	}

	/** The link Market273406 opens, or null when it opens none. */
	private String openStore(Context context) {
		new Market273406().runIntent(context);
		// getNextStartedActivity removes the intent from the queue, so each openStore call sees
		// only the activity its own run started.
		Intent started = shadowOf(app).getNextStartedActivity();
		if (started == null) return null;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The new-task flag must be set because the opener may be given the application context
		// rather than an activity.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		return started.getDataString();
	}

	private void installAppFor(String uri) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "store.app";
		// Adds a resolver entry for exactly this VIEW intent; once checkActivities is on, only
		// URIs added here can be opened.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
	}

	/** A context whose app resources hold this sublink and other store URL. */
	private Context withStrings(final String subUrl, final String otherUrl) {
		Resources base = app.getResources();
		// Only the sublink and other-store ids are overridden; every other string lookup falls
		// through to the real resources.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.Market273406_sublink ? subUrl : id == R.string.other_market_url ? otherUrl : super.getString(id);
			}
		};
		return new ContextWrapper(app) {
			// Returning itself keeps the code under test on these overridden resources even if it
			// switches to the application context.
			@Override public Context getApplicationContext() { return this; }
			@Override public Resources getResources() { return resources; }
		};
	}

	@Test
	public void googlePlayOpensTheStoreAppOrElseItsWebPage() {
		// Makes startActivity fail for intents that no registered activity resolves, so the
		// fallback to the web page actually runs.
		shadowOf(app).checkActivities(true);
		installAppFor("http://play.google.com/store/apps/details?id=com.norrevan.samo");
		installAppFor(PLAY_APP);
		assertEquals(PLAY_APP, openStore(app));
		// With the store app's entry removed, only the http page stays resolvable, so the opener
		// must fall back to it.
		shadowOf(app.getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_APP)), "store.app");
		assertEquals("http://play.google.com/store/apps/details?id=com.norrevan.samo", openStore(app));
	}

	@Test
	public void amazonTakesTheAppIdAndShowsItsMessageWithoutOne() {
		MarketLinks.store = MarketLinks.Store.AMAZON;
		assertEquals("amzn://apps/android?p=com.norrevan.samo", openStore(app));
		// Traced: "details?hl=en&id=com.norrevan.samo" becomes "android?p=com.norrevan.samo", with
		// the other query parameter dropped, while an empty id gives "".
		assertEquals("android?p=com.norrevan.samo", MarketLinks.getAmazonPath("details?hl=en&id=com.norrevan.samo"));
		assertEquals("", MarketLinks.getAmazonPath("details?id="));
		// A sublink without an app id yields no path, so no activity starts and the unable-to-open
		// toast is shown instead.
		assertNull(openStore(withStrings("developer?id=Norrevan", "")));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anotherStoreOpensItsUrlAndNothingWithoutOne() {
		MarketLinks.store = MarketLinks.Store.OTHER;
		// With the app's own strings nothing opens, and unlike the Amazon case no toast appears.
		assertNull(openStore(app));
		assertNull(ShadowToast.getLatestToast());
		assertEquals("https://store.example/details?id=com.norrevan.samo",
				openStore(withStrings("details?id=com.norrevan.samo", "https://store.example/")));
	}

	@Test
	public void glideDecodesInArgb8888FromTheManifestModule() {
		// tearDown discards Glide's singleton, so Glide.get builds it again here and reads the
		// module declared in the manifest.
		ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
		assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(app), "decodeFormat"));
	}

	/** A canvas with a 4096 x 2048 bitmap limit. */
	private static Canvas canvas(final boolean hardwareAccelerated) {
		return new Canvas() {
			@Override public boolean isHardwareAccelerated() { return hardwareAccelerated; }
			@Override public int getMaximumBitmapWidth() { return 4096; }
			@Override public int getMaximumBitmapHeight() { return 2048; }
		};
	}

	@Test
	public void rootLayoutReadsTheTextureLimitsOnItsFirstHardwareDraw() {
		// Zeroes the static limits so the assertions below see only this test's draws.
		TextureLimits.maxBitmapWidth = TextureLimits.maxBitmapHeight = 0;
		// A software canvas must leave the limits untouched at 0.
		new MaxTextureSizeLinearLayout(app, null).draw(canvas(false));
		assertEquals(0, TextureLimits.maxBitmapWidth);
		MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
		assertFalse(layout.willNotDraw());
		// The first hardware draw copies the canvas maximums of 4096 x 2048 and sets willNotDraw,
		// so the layout skips later draws.
		layout.draw(canvas(true));
		assertEquals(4096, TextureLimits.maxBitmapWidth);
		assertEquals(2048, TextureLimits.maxBitmapHeight);
		assertTrue(layout.willNotDraw());
	}

	@Test
	public void trackListDropsItsAdapterWhenItLeavesTheWindow() {
		// With no active network, the screen is built offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new Services().bindable();
		RecyclerView list = Robolectric.buildActivity(Audio422659.class).setup().get().findViewById(R.id.recycler);
		assertNotNull(list.getAdapter());
		((ViewGroup) list.getParent()).removeView(list);
		assertNull(list.getAdapter());
	}
}
