package com.zenmetro.lagubuatmaingame;

import android.content.Context;

/**
 * The app's title, its application label: the text shared as "Listening to ..." when no track can be described.
 */
public final class AppTitle {
	/**
	 * Gets the string resource of the app's title.
	 * @param context a context of the app.
	 * @return the resource id, or 0 if the label is not a resource.
	 */
	public static int getTitleResId(final Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Gets the app's title.
	 * @param context a context of the app.
	 * @param titleResId the resource from getTitleResId.
	 * @return the title.
	 */
	public static String getTitle(final Context context, final int titleResId) {
		if (titleResId == 0) {
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
		return context.getString(titleResId);
	}
}
