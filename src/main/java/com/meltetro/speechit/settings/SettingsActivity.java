package com.meltetro.speechit.settings;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.meltetro.speechit.R;

import app.core.GuiUtils;
import app.ui.DelegatePreferenceActivity;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings.
 */
public class SettingsActivity extends DelegatePreferenceActivity {
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 * 
	 * @see ListPreference
	 * @see EditTextPreference
	 */
	public static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value must be non-null.
			String stringValue = value.toString();

			// If this is a list (spinner) preference we want the display
			// (visual) value and not the saved (value)
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// A value missing from the list's values clears the summary.
				preference.setSummary((index >= 0) ? listPreference.getEntries()[index] : null);
			} else {
				preference.setSummary(stringValue);
			}

			return true;
		}
	};

	/**
	 * Binds a preference's summary to its value.
	 * 
	 * More specifically, when the preference's value is changed, its summary
	 * (line of text below the preference title) is updated to reflect the
	 * value. The summary is also immediately updated upon calling this method.
	 * The exact display format is dependent on the type of preference.
	 * 
	 * @see #summaryChangeListener
	 */
	public static void bindPreferenceSummary(Preference preference) {
		// Set the listener to watch for value changes.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		preference.setOnPreferenceChangeListener(summaryChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		summaryChangeListener.onPreferenceChange(preference, sharedPreferences.getString(preference.getKey(), ""));
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	public static boolean isLargeScreen(Context context) {
		// Masks out the size class; XLARGE and any larger class count as large.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Set up the action bar, if there is one.
	 */
	public final void setupActionBar() {
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Show the Up button in the action bar.
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * @see android.preference.PreferenceActivity#isValidFragment(String)
	 */
	@Override
	public boolean isValidFragment(String fragmentName) {
		// Only these fragment classes may be loaded by name; a new settings fragment must be added
		// here.
		return PreferenceFragment.class.getName().equals(fragmentName) 
				|| GeneralPreferenceFragment.class.getName().equals(fragmentName) 
				|| ReadingPreferenceFragment.class.getName().equals(fragmentName);
	}

	/** {@inheritDoc} */
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(11)
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created there.
		GuiUtils.setTheme(this, true);
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, when the support action bar can exist.
		setupActionBar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onIsMultiPane() {
		// The two-pane headers layout is used only on extra-large screens.
		return isLargeScreen(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up behaves like Back here.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
