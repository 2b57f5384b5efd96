package com.zenmetro.lagubuatmaingame;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's screens: sets their layout, makes the layout's toolbar the action bar and hands them its colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Sets the layout through the setContentView() hook and, when the screen uses a toolbar, makes the layout's toolbar the action bar.
	 * @param savedInstanceState the saved state, or null.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findToolbar(findViewById(android.R.id.content));
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
	}

	/**
	 * Hands the toolbar's colours to the screen once its onCreate has finished (its music controls exist only then).
	 * @param savedInstanceState the saved state, or null.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled() && getSupportActionBar() != null) {
			int textColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.wrapTheme(this, ThemeHelper.getThemeResId(this, R.attr.toolbar_theme)));
			onToolbarSwatchReady(ThemeHelper.getAttrColor(this, R.attr.colorPrimary), textColor);
		}
	}

	/**
	 * Finds the first toolbar in a view tree.
	 * @param view the root of the tree.
	 * @return the toolbar, or null if there is none.
	 */
	private static Toolbar findToolbar(final View view) {
		if (view instanceof Toolbar) {
			return (Toolbar)view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				Toolbar toolbar = findToolbar(group.getChildAt(i));
				if (toolbar != null) {
					return toolbar;
				}
			}
		}
		return null;
	}

	/**
	 * Sets the title shown in the toolbar.
	 * @param titleResId the string resource of the title.
	 */
	protected void setToolbarTitle(final int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Finishes creating the options menu the screen has filled.
	 * @param inflater the menu inflater the screen used.
	 * @param menu the options menu.
	 * @param addAppItems the screens pass false: they fill the whole menu, and this app has no items of its own to add.
	 * @return true to show the menu.
	 */
	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addAppItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Called when the ad service has loaded an ad after a delay; the ad service is not rebuilt (see AdHelper), so nothing calls it yet.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Sets the screen's layout; called by onCreate before anything looks up a view.
	 */
	protected abstract void setContentView();

	/**
	 * Gets whether the screen has a toolbar to use as its action bar.
	 * @return true if the screen is toolbar based.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar's colours once the screen is created.
	 * @param color the toolbar's background colour.
	 * @param textColor the toolbar's text colour.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/**
	 * Gets the screen title that is sent to analytics.
	 * @return the title.
	 */
	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Gets the screen type that is sent to analytics.
	 * @return the type.
	 */
	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Gets whether a parent screen of this one can be reached.
	 * @return true if a parent screen is reachable.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Gets whether the screen shows the details of an item of another screen.
	 * @return true for a detail screen.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * Gets the class names of the screen's parent screens.
	 * @return the class names.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Gets whether the screen colours the window itself.
	 * @return true if the screen handles the custom window colour.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Checks whether a screen's parent screen is part of this app.
	 */
	public static class ParentChecker {
		/**
		 * Gets whether one of the parent screens named by the screen's getParentClassNamesArray() is declared in this app.
		 * @param activity the screen, an AndromoActivity.
		 * @param navigationStyle the screen's navigation style ("material"); every style reaches its parent the same way.
		 * @return true if a parent screen is declared in the app.
		 */
		public boolean isReachable(final Activity activity, final String navigationStyle) {
			ActivityInfo[] activities;
			try {
				activities = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			if (activities == null) {
				return false;
			}
			for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
				for (ActivityInfo info : activities) {
					if (info.name.equals(name)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
