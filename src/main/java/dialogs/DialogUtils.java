/*
 * Builds platform dialogs in two ways. Static helpers make a progress bar, a number picker or a
 * single-field input dialog. A fluent builder fills public fields through its setters, and create
 * turns those fields into an AlertDialog. Every button and list tap that the builder wires calls
 * the DialogCallback passed to create, always with one shared list that stays empty. The show
 * helpers and dismissDialog accept null, so a caller may hold a dialog reference that was never
 * made.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog helpers, and a builder of dialogs whose buttons and choices answer a DialogCallback.
 */
public class DialogUtils {

    /**
     * Answers a number picker dialog. onPicked gets the value showing when OK is tapped. onCancel
     * runs only on the Cancel button, not when the dialog is closed another way.
     */
    public interface NumberPickerListener {
        void onPicked(int number);
        void onCancel();
    }

    public Context context;
    public CharSequence title, message, okText, noText, neutralText;
    public boolean cancelable = true;
    public List<String> options;
    /**
     * Starts as the empty base callback, so a dialog built without setCallback still works and its
     * buttons just close it.
     */
    public DialogCallback callback = new DialogCallback();

    public DialogUtils(Context context) {
        this.context = context;
    }

    /** Null-safe; a dialog whose window is gone is ignored. */
    public static void dismissDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception e) {
            // the window is already gone
        }
    }

    public static void dismiss(Dialog dialog) {
        dismissDialog(dialog);
    }

    public static void showDialog(Dialog dialog) {
        if (dialog != null) dialog.show();
    }

    public static void show(Dialog dialog) {
        showDialog(dialog);
    }

    /**
     * The horizontal style gives a progress bar, and title goes into the message, not the dialog's
     * title.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(title);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * The bounds are set before setValue, so current is checked against the new min..max range
     * rather than the picker's defaults.
     */
    public static AlertDialog createNumberPicker(Activity activity, String title, int min, int max, int current, NumberPickerListener listener) {
        NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(current);
        // The OK lambda reads the picker when tapped, so it reports whatever the user scrolled to,
        // not the starting current value.
        return new AlertDialog.Builder(activity).setTitle(title).setView(picker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onPicked(picker.getValue()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancel())
                .create();
    }

    /**
     * Wraps one EditText whose hint is label. OK passes its text as a one-element list and Cancel
     * passes an empty list, so values.get(0) is always present in onOK.
     */
    public static AlertDialog createInputDialog(Activity activity, DialogCallback callback, String title, String label, String okText) {
        EditText input = new EditText(activity);
        input.setHint(label);
        return new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setPositiveButton(okText, (dialog, which) -> callback.onOK(Collections.singletonList(input.getText().toString())))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onNO(new ArrayList<>()))
                .create();
    }

    /**
     * Shows a two-button message dialog at once through the builder; the returned dialog is
     * discarded, so the caller cannot dismiss it later.
     */
    public static void showConfirmDialog(Activity activity, DialogCallback callback, String title, String message, String okText, String noText) {
        new DialogUtils(activity).setTitle(title).setMessage(message).setOkText(okText).setNoText(noText)
                .setCallback(callback).show();
    }

    public DialogUtils setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public DialogUtils setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    /**
     * Resolves the id through context straight away, so context must be non-null, as the
     * constructor sets it.
     */
    public DialogUtils setOkButton(int textId) {
        return setOkText(context.getString(textId));
    }

    public DialogUtils setOkText(CharSequence text) {
        okText = text;
        return this;
    }

    public DialogUtils setNoButton(int textId) {
        return setNoText(context.getString(textId));
    }

    public DialogUtils setNoText(CharSequence text) {
        noText = text;
        return this;
    }

    /**
     * Same as setNeutralText; unlike setOkButton and setNoButton, it takes text, not a resource
     * id.
     */
    public DialogUtils setNeutralButton(CharSequence text) {
        return setNeutralText(text);
    }

    public DialogUtils setNeutralText(CharSequence text) {
        neutralText = text;
        return this;
    }

    public DialogUtils setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    /**
     * The list is stored as given and read only when create runs, so changes made to it before
     * then show up in the dialog.
     */
    public DialogUtils setOptions(List<String> options) {
        this.options = options;
        return this;
    }

    public DialogUtils setCallback(DialogCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Passes the callback field as it is at this call; a later setCallback does not reach the
     * dialog already shown.
     */
    public AlertDialog show() {
        AlertDialog dialog = create(callback);
        dialog.show();
        return dialog;
    }

    /** A list of options replaces the message, as AlertDialog shows one or the other. */
    public AlertDialog create(DialogCallback callback) {
        // Nothing ever adds to values here, so every builder-made answer gets the same empty list.
        List<String> values = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setCancelable(cancelable);
        if (options != null) {
            // which is the tapped item's position in options and becomes onChoiceSelected's index;
            // for options ["A", "B"], tapping B gives 1. An item tap also closes the dialog.
            builder.setItems(options.toArray(new String[0]), (dialog, which) -> callback.onChoiceSelected(which, values));
        } else {
            builder.setMessage(message);
        }
        // A button appears only when its text was set; with no texts set and cancelable false, a
        // message dialog gives the user no way to close it.
        if (okText != null) builder.setPositiveButton(okText, (dialog, which) -> callback.onOK(values));
        if (noText != null) builder.setNegativeButton(noText, (dialog, which) -> callback.onNO(values));
        if (neutralText != null) builder.setNeutralButton(neutralText, (dialog, which) -> callback.onNeutral(values));
        return builder.create();
    }
}
