/*
 * Subclasses override only the answers they care about; the rest stay empty, so an unhandled
 * button just closes the dialog.
 */
package dialogs;

import java.util.List;

/**
 * Answers of a dialog made by DialogUtils; each does nothing unless overridden. values holds the
 * typed texts of an input dialog.
 */
public class DialogCallback {
    public void onOK(List<String> values) {
    }

    public void onNeutral(List<String> values) {
    }

    public void onNO(List<String> values) {
    }

    public void onChoiceSelected(int index, List<String> values) {
    }
}
