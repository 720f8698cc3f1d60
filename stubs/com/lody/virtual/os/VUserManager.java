/*
 * Stand-in for the app-virtualization engine's user manager (the engine can't be had here). It
 * keeps the users in a file of the app: user 0 always exists, a new user takes the first unused id.
 */
package com.lody.virtual.os;

import android.content.Context;

import com.bratebex.applock.InitApp;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class VUserManager {

    private static final VUserManager instance = new VUserManager();

    public static VUserManager get() {
        return instance;
    }

    private File file() {
        Context context = InitApp.getContext();
        return new File(context.getFilesDir(), "virtual_users.json");
    }

    private JSONObject read() {
        try (FileInputStream in = new FileInputStream(file())) {
            byte[] data = new byte[(int) file().length()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private void write(JSONObject users) throws Exception {
        File f = file();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(users.toString().getBytes("UTF-8"));
        }
    }

    public synchronized VUserInfo getUserInfo(int userId) {
        if (userId == 0) {
            return new VUserInfo(0, "owner", 0);
        }
        JSONObject user = read().optJSONObject(String.valueOf(userId));
        return user == null ? null : new VUserInfo(userId, user.optString("name"), user.optInt("flags"));
    }

    /** Creates a user with the first unused id; null when it can't be stored. */
    public synchronized VUserInfo createUser(String name, int flags) {
        try {
            JSONObject users = read();
            int id = 1;
            while (users.has(String.valueOf(id))) {
                id++;
            }
            users.put(String.valueOf(id), new JSONObject().put("name", name).put("flags", flags));
            write(users);
            return new VUserInfo(id, name, flags);
        } catch (Exception e) {
            return null;
        }
    }
}
