/*
 * Builds a settings page from the reading preferences resource and makes two of its entries show
 * their current values as summaries.
 */
package com.meltetro.speechit.settings;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.meltetro.speechit.R;

/**
 * This class represents the reading preference fragment that displays only the
 * reading preferences DocumentHistory reads.
 */
@TargetApi(11)
public class ReadingPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base onCreate must run first, because addPreferencesFromResource needs the
		// preference manager that it sets up.
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pref_reading);

		// Show the pause and the stream as summaries and keep them updated.
		SettingsActivity.bindPreferenceSummary(findPreference("sentence.pause"));
		SettingsActivity.bindPreferenceSummary(findPreference("stream.name"));
	}

}
