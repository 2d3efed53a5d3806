/*
 * Static helpers with no state that look attributes up in a context's theme, following references
 * to the final value. The colour helpers build on resolveColor, and getSecondaryTextColor derives
 * a fallback from a primary colour the caller already holds.
 */
package com.norrevan.samo;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme. -1 stands for "no colour", as in the screens
 * that use these values.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/**
	 * The colour the attribute resolves to, whether it is set as a colour or as a colour (state
	 * list) resource; -1 when the theme doesn't set it.
	 */
	static int resolveColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so an attribute pointing at another attribute resolves
		// to the final value.
		if (!context.getTheme().resolveAttribute(attr, value, true)) return -1;
		// Colour literals carry the ARGB value directly in data.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// A colour or colour state list resource; for a state list this is its default colour.
		if (value.resourceId != 0) return ContextCompat.getColor(context, value.resourceId);
		return -1;
	}

	/**
	 * The resource (e.g. a style) the attribute points at, 0 when the theme doesn't set it.
	 */
	static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
		// Set when the value came from a resource.
		if (value.resourceId != 0) return value.resourceId;
		// A style can't be resolved to a plain value, so it stays a reference.
		return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/**
	 * The context's theme with the given style applied over it.
	 */
	static Context wrapTheme(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	static int getTextColor(Context context) {
		return resolveColor(context, android.R.attr.textColorPrimary);
	}

	/**
	 * The theme's secondary text colour, or the primary one at 60% alpha when the theme has none.
	 */
	static int getSecondaryTextColor(Context context, int primary) {
		int color = resolveColor(context, android.R.attr.textColorSecondary);
		// Keeps the RGB and sets alpha to 0x99 (153 of 255, about 60%), e.g. 0xFF202020 becomes
		// 0x99202020.
		if (color == -1) color = (primary & 0x00ffffff) | 0x99000000;
		return color;
	}
}
