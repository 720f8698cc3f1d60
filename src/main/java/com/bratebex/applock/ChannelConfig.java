package com.bratebex.applock;

public class ChannelConfig {

    /** The distribution channel this build reports to the update server. */
    public static final String CHANNEL = "official";
}
