/*
 * Downloads a file on a background thread from the URL passed as the first execute argument,
 * saving it as driver.apk in the public Downloads directory. As bytes arrive, it sets the supplied
 * ProgressDialog's percentage. After a complete copy, DownCAECP_Ok passes the file to
 * AppUtils.installApk on a separate thread. If any exception occurs, doInBackground returns it,
 * and onPostExecute dismisses the dialog and shows the error in a toast. A successful run leaves
 * the dialog as it is.
 */
package com.gartavel.silu.driver.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.gartavel.silu.driver.Logger;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CAECP_DownloadFile extends AsyncTask {
    private static String TAG = "downloadfile";
    ProgressDialog m_pDialog = null;
    String path = "/sdcard/caecp/caecp.apk";
    Context context;
    static String usertemp = "/sdcard/caecp/user.caecp";
    static String chattemp = "/sdcard/caecp/chat.caecp";
    public CAECP_DownloadFile(ProgressDialog pDialog, Context context)
    {
        m_pDialog = pDialog;
        this.context = context;
        // Replaces the field's initial path, so every download is written to the Downloads
        // directory.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/driver.apk";
        Logger.d(TAG,path);
    }

    public void DownCAECP_Ok()
    {
        // The install runs on its own thread, so doInBackground returns without waiting; install
        // failures are only logged and never reach onPostExecute.
        new Thread() {
            @Override
            public void run() {
                try {
                    AppUtils.installApk(context,path);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d(TAG,e.getMessage());
                }
            }
        }.start();
    }

    @Override
    protected Object doInBackground(Object[] aObject) {
        // Only the first execute argument is used, and concatenating it with "" converts it to a
        // string.
        String url = "" + aObject[0];

        try {

            URL urlx = new URL(url);
            URLConnection connection = urlx.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();
            InputStream input = new BufferedInputStream(urlx.openStream());
            OutputStream output = new FileOutputStream(path);
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Progress is set only when the server reports a length, since getContentLength
                // gives -1 when it is unknown. total is a long, so total*100 cannot overflow for
                // large files. For example, 512000 of 1024000 bytes gives 50.
                if (fileLength > 0)
                    m_pDialog.setProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // Installation starts only after the output is flushed and closed, so the installer
            // reads the complete file.
            DownCAECP_Ok();
        } catch (Exception e) {
            // Returning the exception passes it to onPostExecute on the UI thread, where the
            // dialog and toast can be used.
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object error) {
        // A null result means the download succeeded.
        if (error != null) {
            m_pDialog.dismiss();
            Toast.makeText(context, "下载失败：" + error, Toast.LENGTH_LONG).show();
        }
    }
}
