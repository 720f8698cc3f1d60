package com.bratebex.applock.lock.core.bean;

import android.os.Parcel;

/**
 * A failed unlock that was recorded: when, on which app, and where its photo is.
 */
public class ViolationRecord {

    public long id;
    public long time;
    public String packageName;
    public String path;

    /** Writes id, time, package name and photo path, in that order. */
    public void writeTo(Parcel parcel) {
        parcel.writeLong(id);
        parcel.writeLong(time);
        parcel.writeString(packageName);
        parcel.writeString(path);
    }

    /** Reads a record written by writeTo. */
    public static ViolationRecord readFrom(Parcel parcel) {
        ViolationRecord record = new ViolationRecord();
        record.id = parcel.readLong();
        record.time = parcel.readLong();
        record.packageName = parcel.readString();
        record.path = parcel.readString();
        return record;
    }
}
