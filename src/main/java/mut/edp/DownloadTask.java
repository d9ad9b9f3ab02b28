/*
 * Downloads one URL to a local file on a background thread while a progress dialog is showing,
 * then opens the file in an external viewer. doInBackground returns null on success or an error
 * text on failure; onPostExecute uses that value to choose between opening the file and showing a
 * toast. The dialog is shown in onPreExecute, updated through publishProgress and dismissed in
 * onPostExecute.
 */
package mut.edp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private Context _context;
    private ProgressDialog _dialog;
    private String _saveFilePath;

    /**
     * The context is used for toasts, the FileProvider lookup and starting the viewer. The dialog
     * must be non-null because each UI callback calls it.
     */
    public DownloadTask(Context context, String saveFilePath, ProgressDialog Dialog) {
        this._context = context;
        this._saveFilePath = saveFilePath;
        this._dialog = Dialog;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // These are declared outside the try so that finally can close whatever was opened,
        // including after an early return.
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first argument is read, so execute must be given at least one URL.
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Returning text here makes onPostExecute report a failure instead of opening the
                // file.
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            output = new FileOutputStream(this._saveFilePath);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            // Reads up to 4096 bytes per pass until read returns -1 at end of stream.
            while ((count = input.read(data)) != -1) {
                // stop if the task was cancelled
                if (isCancelled()) {
                    input.close();
                    // After cancellation AsyncTask calls onCancelled rather than onPostExecute.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or a write error, becomes the error text.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this._dialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // if we get here, length is known, now set indeterminate to false
        _dialog.setIndeterminate(false);
        _dialog.setMax(100);
        _dialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        _dialog.dismiss();
        // A null result means the whole stream was written; any string is shown after the failure
        // prefix.
        if (result != null) {
            Toast.makeText(this._context, "加载失败：" + result, Toast.LENGTH_LONG).show();
        } else {
            showFile(_saveFilePath);
        }
    }

    /**
     * Opens the file through a content URI with a MIME type from Method.getMIMEType; the
     * read-permission flag lets the receiving app read that URI. A missing file gives a toast
     * instead.
     */
    void showFile(String file) {
        File localFile = new File(file);
        if (localFile.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String type = Method.getMIMEType(localFile);
            // The authority must match a FileProvider declared for the app, and the file must lie
            // under one of its configured paths, or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this._context, "com.mut.edp.fileprovider", localFile);
            intent.setDataAndType(contentUri, type);
            this._context.startActivity(intent);
        } else {
            Toast.makeText(this._context, "不存在该文件！", Toast.LENGTH_SHORT).show();
        }
    }
}
