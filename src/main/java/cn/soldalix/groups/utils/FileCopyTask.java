/*
 * Copies one file to another path on a background thread, optionally behind a progress dialog,
 * then asks the media scanner to index the copy and shows a toast. setMessage and setShowDialog
 * must be called before copyFile, because onPreExecute reads both when the task starts. The three
 * strings passed to copyFile travel as the task parameters. On success doInBackground hands the
 * same array back, so onPostExecute can read the destination and the message.
 */
package cn.soldalix.groups.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class FileCopyTask extends AsyncTask<String, Void, String[]> {

    private Context context;

    private String message;

    private ProgressDialog progressDialog;

    private boolean showDialog;

    public FileCopyTask(Context ctx) {
        this.context = ctx;
    }

    public void setMessage(String m) {
        this.message = m;
    }

    public void copyFile(String src, String dest, String msg) {
        TaskRunner.execute(this, src, dest, msg);
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Parameters must be exactly [source, destination, toast message]. Any other count, or an
        // empty source or destination, yields null, which onPostExecute treats as failure.
        if (params == null || params.length != 3) {
            return null;
        }

        String src = params[0];
        String dest = params[1];
        if (StringUtil.isEmpty(src) || StringUtil.isEmpty(dest)) {
            return null;
        }

        File srcDownload = new File(src);
        File destDownload = new File(dest);
        return IoUtil.copyFile(srcDownload, destDownload) ? params : null;
    }

    @Override
    protected void onPostExecute(String[] params) {
        // The dialog is dismissed before the null check, so a failed copy still closes it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (params == null) {
            return;
        }

        File f = new File(params[1]);
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f));
        context.sendBroadcast(intent);

        String toastMsg = params[2];
        // Passing null as the message to copyFile suppresses the toast, but the scan broadcast
        // above still goes out.
        if (toastMsg != null) {
            UIAction.makeToastText(context, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCancelled() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {
        // 显示弹窗
        if (showDialog) {
            progressDialog = UIAction.createProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }
}
