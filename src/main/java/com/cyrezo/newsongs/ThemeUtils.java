/*
 * Resolves a theme attribute to a resource, reads the disabled alpha and accent colour of a theme
 * in one TypedArray, and combines them into a dimmed accent.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme.
 */
final class ThemeUtils {
	// Sorted by id, as obtainStyledAttributes needs.
	private static final int[] THEME_ATTRS = { android.R.attr.disabledAlpha, R.attr.colorAccent };

	private ThemeUtils() { }

	/** The theme that attr names in the context's theme, or 0. */
	static int getThemeResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// Passing true follows references, so resourceId is the final theme resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static TypedArray obtainThemeAttributes(Context context, int themeResId) {
		return context.obtainStyledAttributes(themeResId, THEME_ATTRS);
	}

	static int getAccentColor(TypedArray attributes) {
		// Index 1 is colorAccent, its place in THEME_ATTRS; white when the theme lacks it.
		return attributes.getColor(1, Color.WHITE);
	}

	/** The accent colour at the theme's disabled alpha. */
	static int getDimmedColor(TypedArray attributes, int accentColor) {
		// Index 0 is disabledAlpha, which scales the colour's own alpha; e.g. 0.5 on an opaque
		// colour gives 0.5 × 255 = 127.5, rounded to 128.
		float alpha = attributes.getFloat(0, 0.5f);
		return (accentColor & 0x00FFFFFF) | (Math.round(alpha * Color.alpha(accentColor)) << 24);
	}

	static int getAttributeColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// data holds the resolved colour value; black when the theme does not define the
		// attribute.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
	}
}
