package com.zenmetro.lagubuatmaingame;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads themes and colours from the theme of a context.
 */
public final class ThemeHelper {
	/**
	 * Gets the resource a theme attribute points at, such as the theme of the toolbar.
	 * @param context the context whose theme is read.
	 * @param attr the attribute.
	 * @return the resource id, or 0 if the theme does not set the attribute.
	 */
	public static int getThemeResId(final Context context, final int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * Wraps a context in a theme.
	 * @param context the context.
	 * @param themeRes the theme, or 0.
	 * @return the themed context, or the context itself when themeRes is 0.
	 */
	public static Context wrapTheme(final Context context, final int themeRes) {
		return themeRes == 0 ? context : new ContextThemeWrapper(context, themeRes);
	}

	/**
	 * Gets the primary text colour of a context's theme.
	 * @param context the context.
	 * @return the colour, black if the theme has none.
	 */
	public static int getPrimaryTextColor(final Context context) {
		return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/**
	 * Gets the secondary text colour of a context's theme.
	 * @param context the context.
	 * @param fallback the colour returned if the theme has none.
	 * @return the colour.
	 */
	public static int getSecondaryTextColor(final Context context, final int fallback) {
		return getColor(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Gets the colour a theme attribute sets.
	 * @param context the context.
	 * @param attr the attribute, such as colorPrimary.
	 * @return the colour, 0 if the theme has none.
	 */
	public static int getAttrColor(final Context context, final int attr) {
		return getColor(context, attr, 0);
	}

	/**
	 * Gets the colour a theme attribute sets, following colour references and state lists.
	 * @param context the context.
	 * @param attr the attribute.
	 * @param fallback the colour returned if the theme has none.
	 * @return the colour.
	 */
	private static int getColor(final Context context, final int attr, final int fallback) {
		TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}
}
