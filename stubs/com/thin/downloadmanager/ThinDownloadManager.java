/*
 * Stand-in for ThinDownloadManager (not served by any registry): downloads each request's URI to
 * its destination file on a worker thread and reports progress, completion or failure on the
 * main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {

    public static final int ERROR_DOWNLOAD_FAILED = 1;

    private final AtomicInteger ids = new AtomicInteger();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Each request gets a new thread at once, with no queue, priority, retry or cancel;
     * ThinDownloadManager dispatches requests from a priority queue to a fixed pool of threads.
     */
    public int add(final DownloadRequest request) {
        final int id = ids.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(id, request);
            }
        }, "download-" + id).start();
        return id;
    }

    private void download(final int id, final DownloadRequest request) {
        final DownloadStatusListener listener = request.listener;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            final long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.destinationURI.getPath())) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long downloaded = done;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(id, total, downloaded, total > 0 ? (int) (downloaded * 100 / total) : 0);
                        }
                    });
                }
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(id);
                }
            });
        } catch (final Exception e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(id, ERROR_DOWNLOAD_FAILED, String.valueOf(e.getMessage()));
                }
            });
        }
    }
}
