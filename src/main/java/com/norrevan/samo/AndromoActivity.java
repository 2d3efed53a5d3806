/*
 * Gives every screen one start-up order. onCreate has the subclass set its layout, then makes the
 * layout's R.id.toolbar the support action bar and shows the up arrow when isParentReachable says
 * so. onPostCreate then reports the toolbar colour and queues the delayed ad load behind the first
 * frame. Up navigation comes from the class names each subclass lists: getParentClassName picks
 * the target, getSupportParentActivityIntent turns it into an intent, and NavigationHelper asks
 * the same question from outside. Subclasses fill in the layout, the flags and the colour handling
 * through the abstract hooks.
 */
package com.norrevan.samo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets up the content and the toolbar, tells the screen which
 * colour the toolbar has once its own onCreate is done, and asks it to load its ads after the
 * first frame so they never hold up the screen's start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Answers whether a screen has a parent to go up to, from the class names the screen lists
	 * as its parents.
	 */
	public static class NavigationHelper {

		/**
		 * The style names the theme family the screen is drawn with; up navigation looks the same
		 * in each, so only the parent list decides.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			// Any activity that is not an AndromoActivity answers false. The nested class may call
			// the private getParentClassName of the outer class.
			return activity instanceof AndromoActivity
					&& ((AndromoActivity) activity).getParentClassName() != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// The toolbar is looked up only after setContentView has run, since the view comes from
		// the subclass's layout. A layout without R.id.toolbar simply gets no support action bar.
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Here rather than in onCreate: the screen's views the colour goes to (such as inflated
		// stubs) exist only once the screen's own onCreate has returned.
		onToolbarSwatchReady(getToolbarColor(), -1);
		// Runs once the window is attached and drawing, i.e. after the screen is up.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// Posted to the decor view, so this runs on the main thread.
				onDelayedAdLoad();
			}
		});
	}

	/**
	 * The toolbar's own background colour, else the theme's colorPrimary, else -1 for none.
	 */
	private int getToolbarColor() {
		// Uses the same isToolbarEnabled check and view id as onCreate, so a screen without a
		// toolbar falls through to the theme colour.
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		// Only a plain colour background yields a colour directly. A gradient, an image or no
		// background falls back to the theme.
		if (background instanceof ColorDrawable) return ((ColorDrawable) background).getColor();
		return ThemeUtils.resolveColor(this, R.attr.colorPrimary);
	}

	/**
	 * The first listed parent that is not this screen itself, or null.
	 */
	private String getParentClassName() {
		String[] classNames = getParentClassNamesArray();
		if (classNames != null) {
			for (String className : classNames) {
				// Null entries, empty entries and this screen's own class name are skipped.
				// Example: for {"", "com.norrevan.samo.A"} seen from screen A, the result is null,
				// so A shows no up arrow.
				if (className != null && className.length() > 0 && !className.equals(getClass().getName())) {
					return className;
				}
			}
		}
		return null;
	}

	/**
	 * The up arrow leads to the listed parent; the manifest names no parent activities.
	 */
	@Override
	public Intent getSupportParentActivityIntent() {
		String className = getParentClassName();
		// The listed class name is resolved inside this app's package.
		if (className != null) return new Intent().setClassName(this, className);
		// With no listed parent, the support library's own lookup decides.
		return super.getSupportParentActivityIntent();
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		// Also sets the support action bar's title, because it is the one on screen when a toolbar
		// was installed.
		if (actionBar != null) actionBar.setTitle(titleResId);
	}

	/**
	 * Finishes the options menu after the screen has inflated its items into it. The base adds no
	 * items; menuComplete true returns the menu as it is, false lets the activity's default
	 * handling have its turn.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean menuComplete) {
		// When menuComplete is true, the superclass is never consulted.
		return menuComplete || super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called once after the screen is up. The base has no ad views of its own, so screens with ads
	 * load them in their override.
	 */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Read by getParentClassName each time it is needed. The order of the array decides which
	 * parent wins.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Checked in onCreate and again in getToolbarColor, so it should give the same answer for the
	 * life of the screen.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * color is the toolbar's colour or -1 when there is none; theme is -1 when the screen should
	 * derive its control colours from the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int color, int theme);

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();
}
