/*
 * Decides when to show configurable polls loaded from a JSON model and shows them as dialogs,
 * storing per-poll state in AppPreferences under keys built from the poll id. Every public entry
 * point calls validateAndInitModel first, which creates the settings and loads the model on the
 * first successful call. shouldShowPoll combines the do-not-ask and selected flags, a per-poll
 * lapse in days and an optional package regex; validateAndShowPolls also enforces a two-hour gap
 * after the latest poll shown across all polls. Chosen options are dispatched by action string to
 * save state, open a URL, open the Play Store or show an email dialog.
 */
package com.meltetro.commons.polls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import app.core.AppPreferences;
import app.core.GuiUtils;
import app.core.Logger;
import app.core.AppEnvironment;

import app.json.JsonModel;

import dialogs.DialogCallback;
import dialogs.DialogUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PollsManager {
	private static final	String 			TAG 			= "PollsManager";

	/**
	 * Created in validateAndInitModel before the model is loaded, so it is non-null even when
	 * loading fails.
	 */
	private static 			PollsSettings 	settings 		= null;
	private static 			JsonModel 		jsonModelManager = null;
	private static 			AlertDialog 	emailDialog 	= null;
	private static 			Dialog 			currentRatingDialog = null;


	/**
	 * True once the user chose not to be asked again or picked one of the poll's list options.
	 */
	public static boolean doNotShowAnymore(Context context, String pollId) {
		validateAndInitModel(context);

		return settings.isDontAsk(pollId) || settings.isPollSelected(pollId);
	}

	/**
	 * Returns the latest last-asked time across all polls; polls never asked fall back to the
	 * reference time from getLastAsked.
	 */
	private static long getLastPollShownDate() {
		long seen = 0;

		for (Poll poll : getModel().getPolls()) {
			final long lastAsked = settings.getLastAsked(poll.getId());
			if (lastAsked > seen) {seen = lastAsked;}
		}

		return seen;
	}


	/**
	 * Without a manager (the polls could not be loaded) there are no polls.
	 */
	public static PollsModel getModel() {
		// A successful load is cast to PollsModel; a failed load yields an empty model, so the
		// loops over polls simply do nothing.
		return jsonModelManager == null ? new PollsModel() : (PollsModel) jsonModelManager.getData();
	}

	private static void openBrowser(Context context, PollOption pollOption) {
		Map<String, Translatable> params 	= pollOption.getActionParameters();
		// The lower-cased language code of the default locale selects which translation of the
		// parameter is used.
		String lang 						= Locale.getDefault().getLanguage().toLowerCase();
		String address 						= params.get("address").getText(lang);

		GuiUtils.openUrl(context, address);
	}

	private static void openInPlaystore(Context context, PollOption pollOption) {
		Map<String, Translatable> params 	= pollOption.getActionParameters();
		String lang 						= Locale.getDefault().getLanguage().toLowerCase();
		Translatable playPackage 			= params.get("playstore.package");
		// Without a playstore.package parameter, the store page for this app's own package is
		// opened.
		String appPackage 					=  (playPackage != null) ? playPackage.getText(lang)
				: context.getPackageName();

		GuiUtils.openPlayStore(context, appPackage);
	}

	private static void processChoosenOption(Activity context, String ratingModelId, PollOption pollOption) {
		// ask-later clears both flags and restarts the lapse from now; dont-ask-again also records
		// the time and sets its flag. The other actions store nothing here, and unknown actions do
		// nothing.
		if (pollOption.getAction().equals("ask-later")) {
			settings.setDontAsk(ratingModelId, false);
			settings.setPollSelected(ratingModelId, false);
			settings.setLastAsked(ratingModelId, System.currentTimeMillis());
		}
		else if (pollOption.getAction().equals("dont-ask-again")) {
			settings.setLastAsked(ratingModelId, System.currentTimeMillis());
			settings.setDontAsk(ratingModelId, true);
		}
		else if (pollOption.getAction().equals("open-url")) {
			openBrowser(context, pollOption);
		}
		else if (pollOption.getAction().equals("playstore")) {
			openInPlaystore(context, pollOption);
		}
		else if (pollOption.getAction().equals("email")) {
			showEmailDialog(context, pollOption);
		}
	}

	public static boolean shouldShowAnyPoll(Context context) {
		validateAndInitModel(context);

		for (Poll poll : getModel().getPolls()) {
			if (shouldShowPoll(context, poll.getId())) {return true;}
		}

		return false;
	}

	public static boolean shouldShowPoll(Context context, String ratingModelId) {
		validateAndInitModel(context);

		if (doNotShowAnymore(context, ratingModelId)) {return false;}

		Poll ratingModel	= getModel().getPoll(ratingModelId);
		long lastAsked 			= settings.getLastAsked(ratingModelId);
		// With a lapse of 3 days the timeout is 259,200,000 ms; a poll last asked 2 days ago
		// (172,800,000 ms) gives a difference below the timeout, so it is not shown.
		long days 				= ratingModel.getLapseInt();
		long timeout 			= TimeUnit.DAYS.toMillis(days);
		long lastPollShownDate 	= System.currentTimeMillis() - lastAsked;


		if (lastPollShownDate < timeout) {return false;}
		String appRegex = ratingModel.getAppsRegex();

		// A null regex allows any app; otherwise the whole package name must match, since
		// String.matches anchors at both ends.
		if (appRegex != null && !context.getPackageName().matches(appRegex)) {return false;}

		return true;
	}

	private static void showEmailDialog(Activity context, PollOption pollOption) {
		String lang 				= Locale.getDefault().getLanguage().toLowerCase();
		Map params 					= pollOption.getActionParameters();
		DialogUtils dialogBuilder 	= new DialogUtils(context);

		dialogBuilder.setTitle(((Translatable)params.get("mail.dialog.title")).getText(lang));
		dialogBuilder.setMessage(((Translatable)params.get("mail.dialog.message")).getText(lang));
		dialogBuilder.setOkText(((Translatable)params.get("mail.dialog.ok")).getText(lang));
		dialogBuilder.setNoText(((Translatable)params.get("mail.dialog.no")).getText(lang));

		// Dismisses any earlier email dialog so only one is kept in the static field.
		DialogUtils.dismiss(emailDialog);

		emailDialog = dialogBuilder.create(new DialogCallback() {
            @Override
            public void onOK(List<String> ids) {
                // mail.send.title is used as a format string, filled with the chosen option's text
                // and then the app name.
                GuiUtils.shareByEmail(
                        context,
                        ((Translatable)params.get("mail.send.to")).getText(lang),
                        String.format(
                                ((Translatable)params.get("mail.send.title")).getText(lang),
                                pollOption.getText(lang),
                                AppEnvironment.getInstance().getAppName()),
                        ((Translatable)params.get("mail.send.message")).getText(lang));
            }
		});

		DialogUtils.show(emailDialog);
	}


	public static void showPollDialog(Activity context, String pollId) {
		validateAndInitModel(context);

		// Dismisses the previous poll dialog before a new one replaces it in currentRatingDialog.
		DialogUtils.dismiss(currentRatingDialog);
		DialogUtils dialogbuilder	= new DialogUtils(context);
		String lang 				= Locale.getDefault().getLanguage().toLowerCase();
		Poll pollInfo 				= getModel().getPoll(pollId);
        Translatable header 		= pollInfo.getTitle();
        Translatable message 		= pollInfo.getDescription();
        List<String> option 		= pollInfo.getOptionsTitles(lang);
		PollOption ok 				= pollInfo.getOkOption();
		PollOption no 				= pollInfo.getNoOption();
		PollOption neutral 			= pollInfo.getNeutralOption();

		dialogbuilder.setCancelable(pollInfo.isCancelable());
        dialogbuilder.setTitle(header.getText(lang));

		if (message != null) {dialogbuilder.setMessage(message.getText(lang));}
		// List options and buttons are added only when the poll defines them, so a poll can be a
		// plain button dialog or a choice list.
		if (option.size() > 0) {dialogbuilder.setOptions(option);}
		if (ok != null) {dialogbuilder.setOkText(ok.getText(lang));}
		if (no != null) {dialogbuilder.setNoText(no.getText(lang));}
		if (neutral != null) {dialogbuilder.setNeutralText(neutral.getText(lang));}

		currentRatingDialog = dialogbuilder.create(new DialogCallback() {
            @Override
            public void onOK(List<String> selected) {
                processChoosenOption(context, pollId, ok);
            }

            @Override
            public void onNeutral(List<String> selected) {
                processChoosenOption(context, pollId, neutral);
            }

            @Override
            public void onNO(List<String> selected) {
                processChoosenOption(context, pollId, no);
            }

            @Override
            public void onChoiceSelected(int index, List<String> selected) {
                // The index is applied to getOptions, which relies on it following the same order
                // as the titles from getOptionsTitles.
                PollOption option = pollInfo.getOptions().get(index);

                processChoosenOption(context, pollId, option);
                // Only a list choice marks the poll as selected, which makes doNotShowAnymore
                // return true from then on; the three buttons do not.
                settings.setPollSelected(pollId, true);

                // Exceptions from dismissing are swallowed so a closing or closed dialog cannot
                // break the choice handling.
                try { currentRatingDialog.dismiss();} catch(Exception ex) {}
            }
        });

		DialogUtils.show(currentRatingDialog);
	}


	/**
	 * Synchronized so concurrent first calls load once; if loading throws, the model stays null,
	 * so the next call recreates the settings and tries again.
	 */
	private static synchronized void validateAndInitModel(Context context) {
		if (jsonModelManager != null) {return;}

		settings 			= new PollsSettings();

		try {
			jsonModelManager  	= new JsonModel("polls", "polls-5.json");
		}
		catch (Exception ex) {
			Logger.errorWithThrowable(TAG, "ERROR", ex);
		}
	}


	public static void validateAndShowPoll(Activity context, String pollId) {
		validateAndInitModel(context);

		if (shouldShowPoll(context, pollId)) {
			showPollDialog(context, pollId);
		}
	}

	public static boolean validateAndShowPolls(Activity context) {
		validateAndInitModel(context);
		final long lastPollDate = getLastPollShownDate();
		// Two hours is 7,200,000 ms; if the latest poll was asked one hour ago the difference is
		// 3,600,000 ms and nothing is shown.
		final long timeout		= TimeUnit.HOURS.toMillis(2);
		final long difference	= System.currentTimeMillis() - lastPollDate;
		if (difference < timeout) {return false;}

		// Only the first eligible poll in model order is shown per call.
		for (Poll poll : getModel().getPolls()) {
			if (shouldShowPoll(context, poll.getId())) {
				showPollDialog(context, poll.getId());
				return true;
			}
		}

		return false;
	}


	static public class PollsSettings {

		public long getLastAsked(String ratingId) {
			// An unstored date defaults to the reference time, so a new poll's lapse is counted
			// from that time rather than from zero.
			final long now = AppPreferences.getInstance().getReferenceTime();
			return AppPreferences.getInstance().getLong(ratingId + ".last.asked", now);
		}

		public boolean isDontAsk(String ratingId) {
			return AppPreferences.getInstance().getBoolean(ratingId + ".dont.ask", false);
		}

		public boolean isPollSelected(String ratingId) {
			// The selected flag is stored under the ".rated" suffix.
			return AppPreferences.getInstance().getBoolean(ratingId + ".rated", false);
		}


		public void setDontAsk(String ratingId, boolean value) {
			AppPreferences.getInstance().setBoolean(ratingId + ".dont.ask", value);
		}

		public void setLastAsked(String ratingId, long date) {
			AppPreferences.getInstance().setLong(ratingId + ".last.asked", date);
		}

		public void setPollSelected(String ratingId, boolean rated) {
			AppPreferences.getInstance().setBoolean(ratingId + ".rated", rated);
		}
	}

}
