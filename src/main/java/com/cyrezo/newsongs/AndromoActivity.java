/*
 * Base activity that builds each screen in a fixed order: the status bar colour, then the
 * subclass's content view, then the optional toolbar as action bar, then the up button. Subclasses
 * supply their layout and flags through the abstract and overridable hooks. Once creation has
 * finished, they receive the theme's primary and accent colours through onToolbarSwatchReady.
 * ParentChecker is a separate helper that resolves a screen's declared parent names into activity
 * classes and caches each answer.
 */
package com.cyrezo.newsongs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: sets the content view, the toolbar and its up button, and hands the
 * toolbar's colours to the screen once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, from its list of parent class names, is a screen of this
	 * app other than itself. Results are kept per screen class and navigation style.
	 */
	public static class ParentChecker {
		/**
		 * Answers keyed by the screen's full class name, a colon and the style; false answers are
		 * cached as well as true ones, so each pair is resolved once per checker.
		 */
		private final Map<String, Boolean> results = new HashMap<>();

		public boolean check(Activity activity, String style) {
			String key = activity.getClass().getName() + ":" + style;
			Boolean reachable = results.get(key);
			if (reachable == null) {
				reachable = false;
				if (activity instanceof AndromoActivity) {
					// Parent names are joined to the package with a dot, so a name "List" is tried
					// as com.cyrezo.newsongs.List; the screen's own class is skipped, and the
					// first name that loads as an Activity subclass ends the search.
					for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
						String className = activity.getPackageName() + "." + name;
						if (!className.equals(activity.getClass().getName()) && isActivityClass(className)) {
							reachable = true;
							break;
						}
					}
				}
				results.put(key, reachable);
			}
			return reachable;
		}

		/**
		 * A class that cannot be found counts as no activity, so the check returns false instead
		 * of throwing.
		 */
		private static boolean isActivityClass(String className) {
			try {
				return Activity.class.isAssignableFrom(Class.forName(className));
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	/** Whether the window's status bar takes the theme's dark primary colour. */
	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Names relative to the package; the default empty array makes ParentChecker answer false.
	 */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return false;
	}

	/** Called when an ad that loads late is ready to show. */
	public void onDelayedAdLoad() {
	}

	/** Called once the screen's views exist, with the toolbar's primary and accent colours. */
	protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The status bar is coloured before any view exists.
		if (getHandleCustomWindowColor()) {
			getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimaryDark));
		}
		// The subclass's layout must be in place before the toolbar lookup below, or findViewById
		// finds nothing.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// This is either the toolbar just installed or an action bar from the theme; with neither,
		// no up button is set.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate and state restore, so subclasses can colour views that now exist.
		onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary),
				ThemeUtils.getAttributeColor(this, R.attr.colorAccent));
	}

	protected void setToolbarTitle(int titleResId) {
		// Sets the activity title and, when there is an action bar, that bar's title too.
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/** The screen has already inflated its menu into menu; this base reads no flag. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAlways) {
		return super.onCreateOptionsMenu(menu);
	}
}
