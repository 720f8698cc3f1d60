/*
 * Stand-in for the online notice dialog: it fetches nothing and shows nothing.
 */
package mutil;

import android.app.Activity;

public class OnlineDialog {

    public static void show(Activity activity, String url) {
    }
}
