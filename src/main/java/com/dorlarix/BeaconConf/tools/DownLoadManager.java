package com.dorlarix.BeaconConf.tools;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the update package over HTTP into the app's files folder, moving the progress dialog
 * (its maximum is the package's length) as the bytes arrive.
 */
public class DownLoadManager {

    public static File getFileFromServer(String url, ProgressDialog pd) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        File file = new File(pd.getContext().getFilesDir(), "update.apk");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            pd.setMax(conn.getContentLength());
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int len; (len = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, len);
                total += len;
                pd.setProgress(total);
            }
        } finally {
            conn.disconnect();
        }
        return file;
    }
}
