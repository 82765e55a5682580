package app.res;

import com.meltetro.speechit.R;

/**
 * String resource ids used by the shared helpers of app.core.
 */
public class StringIds {
    public static final int downloadProgressMessage = R.string.download_progress_message;
    public static final int errorLogRecipient = R.string.error_log_recipient;
    public static final int errorLogSubject = R.string.error_log_subject;
    public static final int errorLogChooserTitle = R.string.error_log_chooser_title;
    public static final int emailChooserTitle = R.string.email_chooser_title;
}
