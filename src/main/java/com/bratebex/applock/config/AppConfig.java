package com.bratebex.applock.config;

import android.content.Context;

import com.umeng.onlineconfig.OnlineConfigAgent;

public class AppConfig {

    /** The online parameter named key; empty when there is none. */
    public static String getString(Context context, String key) {
        String value = OnlineConfigAgent.getInstance().getConfigParams(context, key);
        return value == null ? "" : value;
    }
}
