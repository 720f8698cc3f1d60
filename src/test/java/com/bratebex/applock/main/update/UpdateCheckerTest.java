/*
 * Runs the app's UpdateChecker against a local UpdateServer, and checks VersionInfo's JSON
 * parsing, version-name formatting and download path. The server answers from a key=value release
 * file and serves an apk, both kept in a temporary folder. The checker finds the server through
 * the "boss_url" preference. Its callback stores the result, mode and version info in fields that
 * the test checks after each run.
 */
package com.bratebex.applock.main.update;

import android.app.Application;
import android.os.Environment;

import com.bratebex.applock.main.update.check.UpdateChecker;
import com.bratebex.applock.main.update.model.UpdateResult;
import com.bratebex.applock.main.update.model.VersionInfo;
import com.bratebex.applock.preference.PreferenceHelper;
import com.bratebex.applock.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import updateserver.UpdateServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These fields hold the values from the last callback and carry over from one check to the
     * next.
     */
    private int mode;
    private UpdateResult result;
    private VersionInfo info;

    /** Runs the app's check (it posts the app's version_code 1 and channel) on this thread. */
    private void check(File release, String text) throws Exception {
        // The release file is rewritten before each run, so every check sees only the new text.
        Files.write(release.toPath(), text.getBytes());
        new UpdateChecker(app, new UpdateChecker.UpdateCallback() {
            public void onStart() {
            }

            public void onResult(UpdateResult r, int m, VersionInfo i) {
                result = r;
                mode = m;
                info = i;
            }
        }).run();
    }

    @Test
    public void serverAnswersFromPostedVersionAndChannel() throws Exception {
        File release = tmp.newFile("release");
        File apk = tmp.newFile("app.apk");
        Files.write(apk.toPath(), new byte[1234]);
        UpdateServer server = new UpdateServer(release, apk);
        // Port 0 lets the system choose a free port, which start returns for building the base
        // URL.
        int port = server.start(0);
        PreferenceHelper.putString(app, "boss_url", "http://127.0.0.1:" + port);
        // The finally block stops the server even when an assertion fails.
        try {
            // A release with the same version code as the app gives status 200 and mode 0.
            check(release, "version_code=1\nchannel=official\n");
            assertEquals(200, result.status);
            assertEquals(0, mode);
            // A higher code on a channel other than the app's still gives mode 0.
            check(release, "version_code=2001\nchannel=beta\n");
            assertEquals(0, mode);
            // A higher code on the matching channel gives mode 1. The size is the served apk's
            // 1234 bytes, and the URL points under /apk/ on the same server.
            check(release, "version_code=2001\nchannel=official\ndescription=Fixes\n");
            assertEquals(1, mode);
            assertEquals(2001, info.versionCode);
            assertEquals(1234, info.size);
            assertEquals("official", info.channel);
            assertEquals("Fixes", info.description);
            assertEquals("http://127.0.0.1:" + port + "/apk/app.apk", info.cdnUrl);
        } finally {
            server.stop();
        }
    }

    @Test
    public void versionNameJsonAndDownloadPath() throws Exception {
        VersionInfo v = new VersionInfo();
        v.parseJson(new JSONObject("{\"version_code\":1002003,\"size\":5,\"update_timestamp\":7,"
                + "\"channel\":\"c\",\"cdn_url\":\"http://h/a.apk\",\"description\":\"d\"}"));
        // The code reads as major*1000000 + minor*1000 + patch: 1002003 gives 1.2.3, and 2010
        // gives 0.2.10.
        assertEquals("1.2.3", v.getVersionName());
        assertEquals(7, v.updateTime);
        v.versionCode = 2010;
        assertEquals("0.2.10", v.getVersionName());
        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/lock/cache/"
                + CommonUtils.md5Hex("http://h/a.apk5") + ".apk", v.toDownloadEntry().path);
        // JSON that lacks the other fields makes parseJson throw JSONException.
        try {
            v.parseJson(new JSONObject("{\"version_code\":1}"));
            fail();
        } catch (JSONException expected) {
        }
    }
}
