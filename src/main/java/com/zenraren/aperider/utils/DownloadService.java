/*
 * Runs each requested APK download on its own background thread into a fixed file in app-specific
 * external storage. It then returns to the main thread to launch the system installer through a
 * FileProvider URI, or to show a failure toast. Each request stops the service with its own start
 * id once it finishes.
 */
package com.zenraren.aperider.utils;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.zenraren.aperider.BuildConfig;
import com.zenraren.aperider.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本的 apk（Intent 里的 apkUrl），下载完后交给系统安装器
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String AUTHORITY = "com.zenraren.aperider.fileprovider";

    /**
     * Main-looper handler that brings the result back from the worker thread, so Toast and
     * startActivity run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing extra means there is nothing to download, so this start id is
        // stopped at once. START_NOT_STICKY keeps the system from recreating the service after it
        // is killed.
        final String apkUrl = intent == null ? null : intent.getStringExtra("apkUrl");
        if (apkUrl == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The file name never changes, so each download overwrites the previous APK.
        final File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "aperider.apk");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = download(BuildConfig.server(apkUrl), apk);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            install(apk);
                        } else {
                            Toast.makeText(DownloadService.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                        }
                        // stopSelf with this start id stops the service only if no later start has
                        // arrived, so an earlier download that finishes does not end a newer one.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean download(String url, File file) {
        HttpURLConnection conn = null;
        try {
            // Creates the downloads directory if it is absent.
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Any status other than 200 counts as failure, and the target file is not opened.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "download " + url + " -> " + conn.getResponseCode());
                return false;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "download " + url, e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //交给系统安装器
    private void install(File apk) {
        // AUTHORITY must equal the provider authority declared in the manifest, otherwise
        // getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from a Service context, and the read grant lets
        // the installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
