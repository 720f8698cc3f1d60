/*
 * Models one download for the download service and its clients. The mark/update methods move
 * status through its numbered states, and getProgress, getProgressInfo and getStatusText turn it
 * into display values. Sidecar files next to the target path hold the partial data and resume
 * information, and markDeleted removes them. The Parcel constructor and writeToParcel keep one
 * field order, so the entry crosses process or component boundaries intact.
 */
package com.bratebex.applock.service;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.bratebex.applock.R;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * One download: where from, where to, and how far it got. status: 0 new, 1 pending, 2 started,
 * 3 connected, 4 receiving, 5 stopped (cancelled), 6 deleted, 7 finished (errorCode 200 is success).
 */
public class DownloadEntry implements Parcelable {

    /**
     * The constructor doesn't set id; it stays 0 until assigned.
     */
    public int id;
    public int status;
    public String url;
    public String path;
    public long doneSize;
    public long totalSize;
    public int errorCode;
    /**
     * From the public constructor, this is a HashMap with the keys "version_name" and
     * "target_name"; it is parceled as a Serializable.
     */
    public Serializable metadata;

    public DownloadEntry(String url, String path, long size, String versionName, String targetName) {
        this.url = url;
        this.path = path;
        this.totalSize = size;
        HashMap<String, String> data = new HashMap<>();
        data.put("version_name", versionName);
        data.put("target_name", targetName);
        this.metadata = data;
    }

    /**
     * Fields are read in the same order that writeToParcel writes them.
     */
    private DownloadEntry(Parcel in) {
        id = in.readInt();
        status = in.readInt();
        url = in.readString();
        path = in.readString();
        doneSize = in.readLong();
        totalSize = in.readLong();
        errorCode = in.readInt();
        metadata = in.readSerializable();
    }

    /**
     * For a path "a.apk" the partial data lives in "a.apk.tmp".
     */
    public String getTempPath() {
        return path + ".tmp";
    }

    public String getLastModifiedPath() {
        return path + ".lastmodified";
    }

    public String getMetadataPath() {
        return path + ".meta";
    }

    /**
     * Two entries match by url and path alone; id and status are ignored, and null strings compare
     * equal to each other.
     */
    public boolean isSameAs(DownloadEntry entry) {
        return entry != null && TextUtils.equals(url, entry.url) && TextUtils.equals(path, entry.path);
    }

    public void markStarted() {
        status = 2;
    }

    public void markConnected() {
        status = 3;
    }

    /**
     * totalSize is replaced too, so a size reported by the server overrides the one given at
     * construction.
     */
    public void updateProgress(long done, long total) {
        status = 4;
        doneSize = done;
        totalSize = total;
    }

    public void markFinished(int code) {
        errorCode = code;
        // Code 103 gives status 5 (stopped). Any other code gives status 7, for example 200 (done)
        // or 404 (shown as failed).
        status = code == 103 ? 5 : 7;
    }

    /** The download is dropped with its partial file and resume data. */
    public void markDeleted() {
        // Only the sidecar files are removed; the file at path itself is left alone, and failed
        // deletions are ignored.
        status = 6;
        new File(getTempPath()).delete();
        new File(getLastModifiedPath()).delete();
        new File(getMetadataPath()).delete();
    }

    /** Percent done. */
    public int getProgress() {
        // A successful finish reports 100 even if the byte counts don't match.
        if (status == 7 && errorCode == 200) {
            return 100;
        }
        // The math is done in long before the cast: 512 of 2048 gives 51200 / 2048 = 25. An
        // unknown total of 0 gives 0 instead of dividing by zero.
        return totalSize > 0 ? (int) (doneSize * 100 / totalSize) : 0;
    }

    public String getProgressInfo() {
        // 1048576 bytes make one MB, so 1572864 of 3145728 prints "1.5/3.0 MB". The decimal mark
        // follows the default locale.
        return String.format("%.1f/%.1f MB", doneSize / 1048576f, totalSize / 1048576f);
    }

    public String getStatusText(Context context) {
        // Statuses 0 and 6, and any unknown value, give an empty string.
        switch (status) {
            case 1:
                return context.getString(R.string.download_status_pending);
            case 2:
            case 3:
                return context.getString(R.string.download_status_connecting);
            case 4:
                return context.getString(R.string.download_status_downloading);
            case 5:
                return context.getString(R.string.download_status_stopped);
            case 7:
                return context.getString(errorCode == 200
                        ? R.string.download_status_done : R.string.download_status_failed);
            default:
                return "";
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeString(url);
        dest.writeString(path);
        dest.writeLong(doneSize);
        dest.writeLong(totalSize);
        dest.writeInt(errorCode);
        dest.writeSerializable(metadata);
    }

    public static final Creator<DownloadEntry> CREATOR = new Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel source) {
            return new DownloadEntry(source);
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
