/*
 * Builds the general settings screen from pref_general and attaches click handlers to its entries.
 * These reset the working directory and reopen the permission activity, block history size edits
 * on the free version, open app rating, share the logs, and offer a battery optimization switch
 * only where that permission applies. Theme setup comes last. The Home menu item opens
 * SettingsActivity.
 */
package com.meltetro.speechit.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.meltetro.speechit.R;
import com.meltetro.speechit.ValidatePermissionsActivity;

import app.core.AppPreferences;
import core.AppRater;
import app.core.GuiUtils;
import app.core.Logger;
import app.core.MediaStoreUtils;

import dialogs.DialogUtils;

import app.permissions.PermissionHelper;

import app.tts.notification.TtsUiHelper;

/**
 * This class represents the general preference fragment that displays only the
 * general preferences.
 */
@TargetApi(11)
public class GeneralPreferenceFragment extends PreferenceFragment {

	/**
	 * The dialog has a message and a cancel button only, with no purchase action.
	 */
	public void showPaidDialog() {
		new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.buy_paid_message)).setNeutralButton(android.R.string.cancel, null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pref_general);
		this.setHasOptionsMenu(true);

		// Bind the history.size summary to its value
		Preference historySize = findPreference("history.size");
		// bindPreferenceSummary fills the summary from the saved value right away and then updates
		// it on every change.
		SettingsActivity.bindPreferenceSummary(historySize);
		
		// bind the working directory cell.
		final AppPreferences preferences = AppPreferences.getInstance();
		String currentDirectory = preferences.getWorkingDirectory();
		preferences.setWorkingDirectory(currentDirectory);
		Preference directoryCell = findPreference("working.directory");
		directoryCell.setSummary(MediaStoreUtils.getDisplayPath(currentDirectory));
		directoryCell.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears the stored directory before opening ValidatePermissionsActivity.
				// Returning false lets the preference's default click handling go on.
				preferences.setWorkingDirectory(null);
				GuiUtils.startActivityOfClass(getActivity(), ValidatePermissionsActivity.class, null);
				return false;
			}
		});

		// Link the history size "pro" only indicator
		historySize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// On the free version, the edit dialog is closed and the paid message shown in its
				// place. Pro users keep the normal dialog. Either way the click counts as handled.
				if (!TtsUiHelper.isProVersion()) {
					EditTextPreference pref = (EditTextPreference) preference;
					DialogUtils.dismiss(pref.getDialog());
					showPaidDialog();
				}
				return true;
			}
		});

		// Configure the rate app preference cell.
		Preference rateSpeechIt = findPreference("rate.speechit");
		rateSpeechIt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppRater.rateApp(getActivity());
				// returning false indicates that we did not handle the event
				return false;
			}
		});

		// Configure the send app logs preference cell.
		Preference sendLogs = findPreference("logs.send");
		sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Logger.info("GeneralPreference", "Sharing logs by user request.");
				GuiUtils.shareErrorLog(getActivity(), GeneralPreferenceFragment.this.getString(R.string.settings_send_logs_rationale), null);
				// returning false indicates that we did not handle the event
				return false;
			}
		});

		// Only show the battery optimization option when required.
		int[] codes = {PermissionHelper.BATTERY_OPTIMIZATION};
		final SwitchPreference batteryOptim = (SwitchPreference) findPreference("battery.optimization");
		// The null check covers a screen where this key is not defined.
		if(batteryOptim != null) {
			if(!PermissionHelper.isPermissionApplicable(getActivity(), codes[0])) {
				getPreferenceScreen().removePreference(batteryOptim);
			}
			else {
				// The switch is on while the permission is not granted, so its state is the
				// inverse of hasPermissions.
				batteryOptim.setChecked(!PermissionHelper.hasPermissions(getActivity(), codes));
				batteryOptim.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Each click requests the permission again, whatever the switch's new
						// state.
						PermissionHelper.requestPermission(getActivity(), codes[0], false);
						return false;
					}
				});
			}
		}
		
		GuiUtils.setupThemePreference(this, this.getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up navigation starts a new SettingsActivity instead of finishing this screen.
			startActivity(new Intent(getActivity(), SettingsActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
