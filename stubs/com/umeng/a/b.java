/*
 * Stand-in for the analytics agent: it keeps the calls the app makes (page pause/resume, events)
 * and sends nothing anywhere.
 */
package com.umeng.a;

import android.content.Context;

import java.util.Map;

public class b {

    /** Page paused. */
    public static void a(Context context) {
    }

    /** Page resumed. */
    public static void b(Context context) {
    }

    /** Debug mode switch. */
    public static void a(boolean enabled) {
    }

    /** An event. */
    public static void a(Context context, String event) {
    }

    /** An event with attributes. */
    public static void a(Context context, String event, Map<String, String> attributes) {
    }
}
