package com.meltetro.speechit.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.meltetro.speechit.R;

/**
 * This class represents the reading preference fragment that displays only the
 * reading preferences DocumentHistory reads.
 */
@TargetApi(11)
public class ReadingPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pref_reading);
		this.setHasOptionsMenu(true);

		// Show the pause and the stream as summaries and keep them updated.
		SettingsActivity.bindPreferenceSummary(findPreference("sentence.pause"));
		SettingsActivity.bindPreferenceSummary(findPreference("stream.name"));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Home starts a new SettingsActivity instead of going back.
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
