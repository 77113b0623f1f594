package com.valtelin.jp.gum.common.Utils;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the maker's shared library class AsyncFileLoader: execute() downloads the URL
 * into the file on a background thread and reports postExecute(success) on the main looper. A
 * failed download leaves no file behind.
 */
public class AsyncFileLoader {

    public interface AsyncTaskCallback {
        void preExecute();
        void postExecute(boolean result);
        void cancel();
    }

    private final String mUrl;
    private final File mOutput;
    private final AsyncTaskCallback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncFileLoader(String url, File output, AsyncTaskCallback callback) {
        mUrl = url;
        mOutput = output;
        mCallback = callback;
    }

    public void execute() {
        mCallback.preExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean result = download();
                if (!result) {
                    mOutput.delete();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.postExecute(result);
                    }
                });
            }
        }).start();
    }

    private boolean download() {
        InputStream in = null;
        OutputStream out = null;
        try {
            URLConnection connection = new URL(mUrl).openConnection();
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = connection.getInputStream();
            out = new FileOutputStream(mOutput);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            L.w("AsyncFileLoader: " + mUrl + ": " + e.getMessage());
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }
}
