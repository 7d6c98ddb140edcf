/*
 * Gives every section screen the same start-up and Up handling. onCreate calls the subclass's
 * setContentView, looks for a view with id toolbar and, if the subclass allows it, installs that
 * view as the support action bar with an Up arrow. The subclass's answers about being a detail
 * screen, having a reachable parent and its parent class list decide where Up leads. onStop passes
 * the screen to AppLifecycle after the framework's own stop work.
 */
package com.BrimeVik.LDSHymns;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;
import java.util.Locale;

/**
 * Base of the app's sections: it sets the section's layout, makes the layout's toolbar the
 * action bar and takes Up back to the home screen that lists the section.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before findViewById; otherwise the toolbar lookup finds nothing and the
		// action bar is never installed.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			// The Up arrow is shown for detail screens and for screens whose parent is reachable;
			// other screens get an action bar without it.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}

	/** Sets the section's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** The sections listed by the screen that Up returns to. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	/** Called when ads become available after the screen was built. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar colours taken from a header image; -1 means none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	protected void setToolbarTitle(int stringResId) {
		setTitle(stringResId);
	}

	/** Finishes a menu that the screen has inflated; podcast screens pass true, the others false. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean podcastScreen) {
		// Ignores the inflater and the podcast flag and returns whatever the framework's own menu
		// handling returns for this menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// A detail screen goes back to its list; a section goes to the home screen that lists it.
			if (!isDetailActivity() && isParentReachable()
					&& Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
				// CLEAR_TOP closes the screens above an existing home screen in the task instead
				// of stacking another one on top. The finish below then closes this screen in
				// every Up case.
				startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AppLifecycle receives the screen only after the framework has stopped it.
		AppLifecycle.onActivityStop(this);
	}

	/** Tells whether an activity's theme belongs to a theme family, such as "material". */
	static class ParentChecker {
		/**
		 * ActivityInfo.getThemeResource gives the activity's theme, or the application's theme
		 * when the activity names none, and 0 when neither does, which counts as no match. The
		 * entry name is lower-cased with Locale.US so the substring test does not depend on the
		 * device language; for example, an entry Theme_Material_Light contains material.
		 */
		boolean isReachable(Activity activity, String themeFamily) {
			try {
				int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				return theme != 0 && activity.getResources().getResourceEntryName(theme)
						.toLowerCase(Locale.US).contains(themeFamily);
			} catch (PackageManager.NameNotFoundException e) {
				// An activity that the package manager cannot find counts as not belonging to the
				// family.
				return false;
			}
		}
	}
}
