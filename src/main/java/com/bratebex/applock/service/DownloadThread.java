/*
 * Downloads one DownloadEntry's URL into a temporary file on its own background thread and reports
 * each stage to a DownloadListener. It calls onStart, onConnected once the connection is made,
 * onProgress during the copy, and onFinished with a result code on every path after onStart. A
 * partial temp file is resumed with an HTTP Range request when the last-modified value saved
 * beside it matches the one fetched now. The copy polls isCancelled after each read; only a run
 * ending with code 200 renames the temp file to entry.path and deletes the side files.
 */
package com.bratebex.applock.service;

import android.content.Context;
import android.os.Process;

import com.bratebex.applock.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadThread extends Thread {
    /**
     * Shared by all instances: ids start at 1 and rise with each construction, and DownloadService
     * uses them as entry ids and map keys.
     */
    private static int nextId = 1;

    private final int id = nextId++;

    private final Context context;

    private final DownloadListener listener;
    private final DownloadEntry entry;

    public interface DownloadListener {
        boolean isCancelled(int id);

        void onProgress(int id, long doneSize, long totalSize);

        void onFinished(int id, int errorCode);

        void onStart(int id);

        void onConnected(int id);
    }

    public DownloadThread(Context context,
            DownloadEntry entry, DownloadListener listener) {
        this.context = context;
        this.entry = entry;
        this.listener = listener;
    }

    public int getTaskId() {
        return id;
    }

    @Override
    public void run() {
        super.run();

        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        if (null == listener) {
            return;
        }

        // Every callback uses entry.id, which DownloadService sets to this thread's id before the
        // thread starts.
        listener.onStart(entry.id);

        final File completeFile = new File(entry.path);
        File file = completeFile.getParentFile();
        if (!file.exists() && !file.mkdirs()) {
            listener.onFinished(entry.id,
                    104);
            return;
        }
        
        URL url = null;
        try {
			url = new URL(entry.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			listener.onFinished(entry.id,
                    1001);
			return;
		}
        
        HttpURLConnection conn = null;
        try {
			conn = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			e.printStackTrace();
			listener.onFinished(entry.id,
                    1002);
			return;
		}
        
        // Compared with the value saved by an earlier run to decide whether the temp file can be
        // resumed.
        long lastModified = CommonUtils.fetchLastModified(context, entry.url);

        // Resume from the temp file only if the remote file is unchanged
        long offset = 0;
        final String tmpFileName = entry.getTempPath();
        file = new File(tmpFileName);
        if (file.exists()) {
            Long storedLastModified = (Long) CommonUtils.readObject(entry.getLastModifiedPath());
            // Missing, -1 or different saved values discard the temp file; if the saved and
            // fetched values are both 500 and the temp file holds 2048 bytes, offset becomes 2048
            // and the request asks for "bytes=2048-".
            if (null == storedLastModified || -1 == storedLastModified || storedLastModified != lastModified) {
                file.delete();
            } else {
                offset = file.length();
            }
        }

        // Saved before connecting, so a later run can resume even if this one fails partway.
        CommonUtils.writeObject(entry.getLastModifiedPath(), lastModified);
        CommonUtils.writeObject(entry.getMetadataPath(), entry.metadata);

        if (offset > 0) {
            conn.setRequestProperty("User-Agent", "NetFox");
            conn.setRequestProperty("RANGE", "bytes=" + offset + "-");
        }
        conn.setRequestProperty("Keep-Alive", "300");
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);

        try {
            conn.connect();
        } catch (Exception e) {
            listener.onFinished(entry.id,
                    102);
            return;
        }

        listener.onConnected(entry.id);

        InputStream is = null;
        RandomAccessFile saveFile = null;
        int response = HttpURLConnection.HTTP_OK;
        try {
            is = conn.getInputStream();
            // A server that ignores the Range header answers 200 with the whole file, which is
            // then written from byte 0.
            if (offset > 0 && conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                offset = 0;
            }
            saveFile = new RandomAccessFile(file, "rw");
            saveFile.seek(offset);

            // Without a content length, total defaults to 1 MiB; otherwise it is the bytes left
            // plus the offset, so 3000 left after 2048 gives 5048. After a 200 reply the offset is
            // already 0, so total is the full length.
            long total = 1024 * 1024;
            int contentLength = conn.getContentLength();
            if (contentLength > 0) {
                total = contentLength + offset;
            }

            byte[] temp = new byte[1024 * 4];
            int length = 0;
            long lastTime = System.currentTimeMillis();
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(temp)) > 0) {
                saveFile.write(temp, 0, length);
                offset += length;
                long curTime = System.currentTimeMillis();

                // Progress goes out at most about once a second, with one final report after the
                // loop.
                if (curTime - lastTime > 1000) {
                    lastTime = curTime;
                    listener.onProgress(entry.id, offset, total);
                }
                if (listener.isCancelled(entry.id)) {
                    // Bytes already written stay in the temp file and the saved last-modified
                    // value is kept, so a later run may resume from them.
                    response = 103;
                    break;
                }
            }
            listener.onProgress(entry.id, offset, total);
        } catch (IOException e) {
            e.printStackTrace();
            // Read and write errors end with 104, also the code used when the parent directory
            // cannot be created.
            response = 104;
        }

        if (null != is) {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (null != saveFile) {
            try {
                saveFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (null != conn) {
            conn.disconnect();
        }
        CommonUtils.syncFile(tmpFileName);

        // Only code 200 gets here with a complete file; on any other code the temp file and side
        // files are kept.
        if (HttpURLConnection.HTTP_OK == response) {
            file.renameTo(completeFile);
            final File metadataFile = new File(entry.getMetadataPath());
            metadataFile.delete();
            final File lastModifiedFile = new File(entry.getLastModifiedPath());
            lastModifiedFile.delete();
        }
        // 200 on success, otherwise the cancel or error code set above.
        listener.onFinished(entry.id, response);
    }
}
