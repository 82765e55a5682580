/*
 * Shows a credit count next to an icon, keeping the count itself in the shared ChatHelper
 * singleton rather than in the view. Tapping the icon, or any caller using the static method,
 * opens a dialog saying the credits are used up. The static dialog field is shared by all
 * instances, so at most one such dialog is kept and shown at a time.
 */
package com.meltetro.commons.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.core.Logger;

import com.meltetro.speechit.R;

import dialogs.DialogCallback;
import dialogs.DialogUtils;

import com.meltetro.commons.res.ThemeAttrs;
import com.meltetro.commons.res.Layouts;
import com.meltetro.commons.res.ViewIds;

public class CreditComponent extends RelativeLayout {
	public static 	String 			TAG 			= CreditComponent.class.getSimpleName();

	public static 	AlertDialog 	creditsDialog 	= null;
	public         	ImageView 		creditIcon;
	public         	TextView 		creditText;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CreditComponent(Context context, AttributeSet attrs) {
		// The two-argument constructor, which layout inflation from XML uses, chains down to the
		// four-argument one with ThemeAttrs.creditComponentStyle as default style attribute and 0
		// as default style resource.
		this(context, attrs, ThemeAttrs.creditComponentStyle);
	}

	public CreditComponent(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public CreditComponent(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}


	public final void initViews() {
		inflate(getContext(), Layouts.creditComponent, this);

		creditIcon = findViewById(ViewIds.creditIcon);
		creditText = findViewById(ViewIds.creditText);

		creditIcon.setOnClickListener(v -> onIconClicked(v));
		// Starting at 0 also writes 0 into ChatHelper, so creating a component resets the shared
		// credit count.
		setCredit(0);
	}

	private void onIconClicked(View v) {
		handleCreditsExhausted(getActivity(), null);
	}


	public static void handleCreditsExhausted(Activity activity, Runnable onSuccess) {
		Logger.info(TAG, "Cannot query chat, credits exhausted");
		// The previous dialog is dismissed first, so repeated calls leave one dialog; the stored
		// success callback is replaced each time, with null when the icon was tapped.
		DialogUtils.dismiss(creditsDialog);

		ChatHelper.getInstance().onCreditsAdded = onSuccess;
		creditsDialog = new DialogUtils(activity)
				.setTitle(activity.getString(R.string.credits_exhausted_title))
				.setMessage(activity.getString(R.string.credits_exhausted_message))
				.setOkButton(android.R.string.ok)
				.create(new DialogCallback());
		DialogUtils.show(creditsDialog);
	}


	private Activity getActivity() {
		// Works only when the view was inflated with an Activity context; otherwise the cast
		// throws ClassCastException.
		return (Activity)getContext();
	}

	public void setCredit(int credit) {
		ChatHelper.getInstance().setCredits(credit);
		// The displayed text and the stored count are set from the same value, so they match after
		// each call.
		creditText.setText(String.valueOf(credit));
	}

	public int getCredit() {
		return ChatHelper.getInstance().getCredits();
	}
}
