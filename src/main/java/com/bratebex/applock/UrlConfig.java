package com.bratebex.applock;

public class UrlConfig {

    /** Default update server; the "boss_url" preference points the app at another one. */
    public static final String BOSS_URL = "https://boss.bratebex.com";
}
