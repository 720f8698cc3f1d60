/*
 * Carries a picked app between components as a Parcelable. The parcel constructor and
 * writeToParcel handle the four fields in the same order, and CREATOR rebuilds instances from that
 * layout.
 */
package com.bratebex.applock.multiapp.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app chosen in the picker, handed back to the grid: its package, its apk and its label.
 */
public class AppInfoLite implements Parcelable {

    public String packageName;
    public String sourceDir;
    /**
     * The constructor doesn't set the label, so it stays null until assigned, and a null label
     * survives the parcel round trip.
     */
    public String label;
    public boolean is64Bit;

    public AppInfoLite(String packageName, String sourceDir, boolean is64Bit) {
        this.packageName = packageName;
        this.sourceDir = sourceDir;
        this.is64Bit = is64Bit;
    }

    /**
     * The read order must match writeToParcel exactly; a swapped line would shift every later
     * field.
     */
    protected AppInfoLite(Parcel in) {
        packageName = in.readString();
        sourceDir = in.readString();
        label = in.readString();
        // The boolean travels as one byte: 1 means true and 0 means false.
        is64Bit = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(sourceDir);
        dest.writeString(label);
        dest.writeByte((byte) (is64Bit ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfoLite> CREATOR = new Creator<AppInfoLite>() {
        @Override
        public AppInfoLite createFromParcel(Parcel in) {
            return new AppInfoLite(in);
        }

        @Override
        public AppInfoLite[] newArray(int size) {
            return new AppInfoLite[size];
        }
    };
}
