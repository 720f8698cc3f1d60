/*
 * Runs the update check end to end under Robolectric. A local UpdateServer serves a release file
 * and a 300000-byte random apk, the "boss_url" preference points the app at it, and bindService is
 * wired to an in-process DownloadService. One test starts MainActivity and follows the offer
 * dialog, the download into external cache, the completion notification and the install intent.
 * The other checks that a quiet check stays silent when nothing is newer or the server is down,
 * while a non-quiet check shows a toast.
 */
package com.bratebex.applock.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.bratebex.applock.R;
import com.bratebex.applock.main.ui.activity.MainActivity;
import com.bratebex.applock.main.update.check.UpdateChecker;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Supplier;

import updateserver.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private UpdateServer server;
    private File release;
    private byte[] apk = new byte[300000];
    private int port;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        new Random(6).nextBytes(apk);
        File apkFile = tmp.newFile("app.apk");
        Files.write(apkFile.toPath(), apk);
        release = tmp.newFile("release.properties");
        writeRelease(1002003);
        server = new UpdateServer(release, apkFile);
        port = server.start(0);
        // Points the update check at the local server's port.
        PreferenceHelper.putString(app, "boss_url", "http://127.0.0.1:" + port);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Makes binding to DownloadService connect to this in-process instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        // Plain activity used as the context for the non-quiet LockManager in check().
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void writeRelease(int versionCode) throws Exception {
        // The description line becomes the offer dialog's message.
        Files.write(release.toPath(), ("version_code=" + versionCode
                + "\nchannel=official\ndescription=Faster locks\n").getBytes());
    }

    /**
     * Idles the main looper before each poll so that posted callbacks run, and gives up after 500
     * rounds of 20 ms, about 10 s.
     */
    private static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newVersionIsOfferedDownloadedAndInstallOffered() throws Exception {
        // MainActivity creates its LockManager quiet, loads it and refreshes it at start.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first dialog to appear is the update offer.
        AlertDialog offer = (AlertDialog) waitFor(ShadowDialog::getLatestDialog);
        assertEquals("New version 1.2.3", text(offer, R.id.alertTitle));
        assertEquals("Faster locks", text(offer, android.R.id.message));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits for a dialog other than the offer, which is the install prompt shown after the
        // download.
        AlertDialog install = (AlertDialog) waitFor(
                () -> ShadowDialog.getLatestDialog() != offer ? ShadowDialog.getLatestDialog() : null);
        // The cache file is named by the md5 of the download URL followed by the apk length, here
        // the URL plus "300000".
        String name = CommonUtils.md5Hex("http://127.0.0.1:" + port + "/apk/app.apk" + apk.length);
        File file = new File(Environment.getExternalStorageDirectory(), "lock/cache/" + name + ".apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks for the notification whose progress extra has reached 100.
        Notification note = waitFor(() -> shadowOf(nm).getAllNotifications().stream()
                .filter(n -> n.extras.getInt(Notification.EXTRA_PROGRESS) == 100).findFirst().orElse(null));
        assertEquals("App Lock 1.2.3", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download complete", note.extras.getString(Notification.EXTRA_TEXT));

        install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the click's activity start is processed before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(file), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    private void check(boolean quiet) throws Exception {
        if (quiet) {
            Robolectric.buildActivity(MainActivity.class).setup();
        } else {
            new LockManager(activity, false).refresh();
        }
        // Joins each live UpdateChecker thread so that its result is posted before the looper is
        // idled.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof UpdateChecker) {
                t.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void quietWhenNothingNewerOrServerDownElseToast() throws Exception {
        // Version code 1 is not newer, so the quiet check must show nothing.
        writeRelease(1);
        check(true);
        // A second quiet check with the server stopped must also stay silent.
        server.stop();
        check(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        // not quiet: no answer is UpdateChecker's 102, shown as a connection error
        check(false);
        assertEquals("Could not reach the update server", ShadowToast.getTextOfLatestToast());
        server.start(0);
    }
}
