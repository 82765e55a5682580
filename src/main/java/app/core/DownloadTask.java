/*
 * Downloads one URL in the background while showing a percentage progress dialog, then hands the
 * bytes to a callback. onPreExecute creates and shows the dialog. doInBackground asks HttpUtils
 * for the content length and then downloads, and HttpUtils reports the running byte count through
 * onProgressUpdate. onPostExecute dismisses the dialog and delivers the result.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.net.URL;

import dialogs.DialogUtils;
import app.res.StringIds;

public class DownloadTask extends AsyncTask<String, Integer, byte[]> {

    /**
     * Set by fetchContentLength before the download starts; a value of 0 or below leaves the
     * dialog unchanged.
     */
    public int contentLength;
    public ProgressDialog progressDialog;
    public DownloadCallback callback;
    public Context context;
    public int timeout;

    public DownloadTask(Context context, int timeout, DownloadCallback callback) {
        this.context = context;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public byte[] doInBackground(String... params) {
        byte[] result = null;
        try {
            URL url = new URL(params[0]);
            contentLength = HttpUtils.fetchContentLength(url, timeout);
            result = HttpUtils.downloadWithProgress(url, timeout, this);
        }
        catch (Exception e) {
            Logger.info("DownloadTask", "Error downloading file.");
        }
        return result;
    }

    @Override
    public void onPostExecute(byte[] result) {
        DialogUtils.dismissDialog(progressDialog);
        if (callback!=null) callback.onComplete(result);
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        if (contentLength > 0) {
            progressDialog.setMax(100);
            // Progress is a cumulative byte count; the long multiply keeps large counts from
            // overflowing int. For example, 512 of 2048 bytes gives 25.
            progressDialog.setProgress((int) (progress[0] * 100L / contentLength));
        }
    }

    @Override
    public void onPreExecute() {
        progressDialog = DialogUtils.createProgressDialog(context, context.getString(StringIds.downloadProgressMessage), false);
        progressDialog.setIndeterminate(false);
        DialogUtils.showDialog(progressDialog);
    }


    public interface DownloadCallback {
        void onComplete(byte[] result);
    }
}
