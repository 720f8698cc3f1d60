/*
 * Describes an available app version that is parsed from JSON. It can be written to and read back
 * from a Parcel, and it converts to a DownloadEntry for fetching the APK. writeToParcel and
 * readFromParcel must keep the same field order, because the values are read back by position.
 */
package com.bratebex.applock.main.update.model;

import android.os.Environment;
import android.os.Parcel;

import com.bratebex.applock.service.DownloadEntry;
import com.bratebex.applock.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionInfo {

    public int versionCode;
    public long size;
    public long updateTime;
    public String channel;
    public String cdnUrl;
    public String description;

    /**
     * Splits the packed code into three parts: 1002003 gives "1.2.3" and 45 gives "0.0.45".
     */
    public String getVersionName() {
        return versionCode / 1000000 + "." +
                versionCode % 1000000 / 1000 + "." +
                versionCode % 1000
                ;
    }

    public void readFromParcel(Parcel source) {
        versionCode = source.readInt();
        size = source.readLong();
        updateTime = source.readLong();
        channel = source.readString();
        cdnUrl = source.readString();
        description = source.readString();
    }

    /**
     * Stops at the first missing or mistyped key, leaving that field and all later fields at their
     * previous values.
     */
    public void parseJson(JSONObject root) throws JSONException {
        versionCode = root.getInt("version_code");
        size = root.getLong("size");
        updateTime = root.getLong("update_timestamp");
        channel = root.getString("channel");
        cdnUrl = root.getString("cdn_url");
        description = root.getString("description");
    }

    public DownloadEntry toDownloadEntry() {
        // The cache file name comes from CommonUtils.md5Hex applied to cdnUrl with the size
        // appended (a size of 1024 appends "1024"). The same name is used for the ".apk" file
        // under /lock/cache on external storage and is passed as the entry's last argument.
        String targetName =
                CommonUtils.md5Hex(cdnUrl + size)
                ;
        return new DownloadEntry(
                cdnUrl,
                Environment.getExternalStorageDirectory().getPath() +
                        "/lock/cache/" + targetName + ".apk",
                size,
                getVersionName(),
                targetName
        );
    }

    public void writeToParcel(Parcel dest) {
        dest.writeInt(versionCode);
        dest.writeLong(size);
        dest.writeLong(updateTime);
        dest.writeString(channel);
        dest.writeString(cdnUrl);
        dest.writeString(description);
    }
}
