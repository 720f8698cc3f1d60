/*
 * Exercises DownloadService through its IDownloadService binder against a local UpdateServer that
 * serves a 200000-byte random apk. Each Client queues the error codes from onFinished for next()
 * to read. Its onConnect hook runs on the download thread when an entry reaches status 3, so a
 * test can hold a transfer there or cancel it midway. The first test takes one entry through a
 * duplicate start, cancel, Range resume, a server that ignores Range, a restart after
 * Last-Modified changes, and delete. The second checks the three-download limit, queuing, and
 * notification removal on cancel.
 */
package com.bratebex.applock.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import updateserver.UpdateServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UpdateServer server;
    private File apkFile;
    private String url;
    private IDownloadService service;

    /** Runs onConnect (if set) on the download thread when a download connects. */
    private class Client extends DownloadClient.Stub {
        /**
         * Error codes from onFinished in arrival order; the test thread reads them through next().
         */
        final BlockingQueue<Integer> finished = new LinkedBlockingQueue<>();
        /**
         * Volatile because the test thread swaps the hook while download threads read it.
         */
        volatile RemoteCall onConnect;

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onStateChanged(DownloadEntry entry) throws RemoteException {
            // Read once into a local so that a concurrent reset to null between the check and the
            // call cannot throw.
            RemoteCall call = onConnect;
            if (entry.status == 3 && call != null) {
                call.run(entry);
            }
        }

        @Override
        public void onProgress(DownloadEntry entry) {
        }

        @Override
        public void onFinished(DownloadEntry entry, int errorCode) {
            finished.add(errorCode);
        }

        int next() throws InterruptedException {
            // Waits at most ten seconds, so a download that never finishes fails the test instead
            // of hanging it.
            Integer code = finished.poll(10, TimeUnit.SECONDS);
            assertNotNull(code);
            return code;
        }
    }

    interface RemoteCall {
        void run(DownloadEntry entry) throws RemoteException;
    }

    /**
     * An interruption ends the wait early and the hook carries on.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
        }
    }

    @Before
    public void setUp() throws Exception {
        apkFile = tmp.newFile("app.apk");
        // Seed 1 and age 0 give the served apk fixed contents and a Last-Modified of now.
        writeApk(1, 0);
        server = new UpdateServer(tmp.newFile("release"), apkFile);
        // Port 0 lets start pick a free port, which it returns for building the download URL.
        url = "http://127.0.0.1:" + server.start(0) + "/apk/app.apk";
        DownloadService s = Robolectric.buildService(DownloadService.class).create().get();
        // The service runs in-process; wrapping its binder makes calls go through the same
        // interface that clients use.
        service = IDownloadService.Stub.asInterface(s.onBind(null));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private byte[] writeApk(int seed, long age) throws Exception {
        byte[] bytes = new byte[200000];
        new Random(seed).nextBytes(bytes);
        Files.write(apkFile.toPath(), bytes);
        // Age moves the modification time back, so a nonzero age changes the Last-Modified header
        // the server reports.
        apkFile.setLastModified(System.currentTimeMillis() - age);
        return bytes;
    }

    private DownloadEntry entry(String name) {
        // Equal names give equal URL and path, so every "a.apk" entry is treated as the same
        // download.
        return new DownloadEntry(url, new File(tmp.getRoot(), name).getPath(), 200000, "1.0.1", name);
    }

    @Test
    public void sameIdCancelResumeRestartAndDelete() throws Exception {
        Client client = new Client();
        DownloadEntry entry = entry("a.apk");
        File temp = new File(entry.getTempPath());
        // The gate holds the first download at connect, so the second start of the same entry
        // happens while it is still running.
        CountDownLatch gate = new CountDownLatch(1);
        client.onConnect = e -> {
            await(gate);
            service.cancelDownload(e);
        };
        int id = service.startDownload(entry, client);
        // A fresh entry with the same URL and path gets the running download's id instead of
        // starting a second transfer.
        assertEquals(id, service.startDownload(entry("a.apk"), client));
        gate.countDown();
        assertEquals(103, client.next());
        assertEquals(5, entry.status);
        // The cancel lands after connecting, so the temp file holds a partial prefix strictly
        // between 0 and 200000 bytes.
        long part = temp.length();
        assertTrue(part > 0 && part < 200000);
        client.onConnect = null;

        // unchanged Last-Modified: resumes with a Range request
        service.startDownload(entry("a.apk"), client);
        assertEquals(200, client.next());
        // The resume asks for the bytes after the partial length; a 65536-byte temp file would
        // send "bytes=65536-".
        assertEquals("bytes=" + part + "-", server.lastRange);
        assertArrayEquals(Files.readAllBytes(apkFile.toPath()), Files.readAllBytes(new File(entry.path).toPath()));

        // a server that ignores Range sends the whole file with 200: it is written from the start
        client.onConnect = service::cancelDownload;
        service.startDownload(entry("a.apk"), client);
        assertEquals(103, client.next());
        client.onConnect = null;
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String served = url;
        whole.createContext("/", x -> {
            // This server copies Last-Modified from the real one, so the download counts as
            // unchanged and still sends Range, yet it always replies 200 with the whole file.
            x.getResponseHeaders().set("Last-Modified", new URL(served).openConnection().getHeaderField("Last-Modified"));
            byte[] body = x.getRequestMethod().equals("GET") ? Files.readAllBytes(apkFile.toPath()) : new byte[0];
            // The value -1 tells HttpServer that no body follows; 0 would mean a chunked body.
            x.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
            x.getResponseBody().write(body);
            x.close();
        });
        whole.start();
        // Entries built from here on use this server, because entry() reads the url field.
        url = "http://127.0.0.1:" + whole.getAddress().getPort() + "/";
        service.startDownload(entry("a.apk"), client);
        assertEquals(200, client.next());
        whole.stop(0);
        // Restored so that later entries target UpdateServer again.
        url = served;
        assertArrayEquals(Files.readAllBytes(apkFile.toPath()), Files.readAllBytes(new File(entry.path).toPath()));

        // changed Last-Modified: starts over
        client.onConnect = service::cancelDownload;
        service.startDownload(entry("a.apk"), client);
        assertEquals(103, client.next());
        client.onConnect = null;
        // New contents with a modification time one minute earlier, so Last-Modified no longer
        // matches the partial file's.
        byte[] changed = writeApk(2, 60000);
        service.startDownload(entry("a.apk"), client);
        assertEquals(200, client.next());
        // No Range is sent: the partial file is dropped and the transfer starts from byte 0.
        assertNull(server.lastRange);
        assertArrayEquals(changed, Files.readAllBytes(new File(entry.path).toPath()));

        DownloadEntry again = entry("a.apk");
        // Deleting at connect also reports 103, but it leaves status 6, removes the temp file and
        // makes the service forget the entry.
        client.onConnect = service::deleteDownload;
        service.startDownload(again, client);
        assertEquals(103, client.next());
        assertEquals(6, again.status);
        assertFalse(temp.exists());
        assertNull(service.getDownload(again));
    }

    @Test
    public void atMostThreeRunAndThePendingOneStartsWhenOneEnds() throws Exception {
        Client client = new Client();
        Client later = new Client();
        // Counts the downloads that reached connect; the gate keeps each of them there.
        AtomicInteger connected = new AtomicInteger();
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch shown = new CountDownLatch(1);
        client.onConnect = e -> {
            connected.incrementAndGet();
            await(gate);
        };
        // The last two downloads wait for the notification check and then cancel themselves.
        later.onConnect = e -> {
            await(shown);
            service.cancelDownload(e);
        };
        DownloadEntry[] entries = new DownloadEntry[5];
        for (int i = 0; i < 5; i++) {
            entries[i] = entry("f" + i + ".apk");
            // The first three entries report to client; the fourth and fifth report to later.
            service.startDownload(entries[i], i < 3 ? client : later);
        }
        // Polls for up to 10 s for three connects. The extra 200 ms sleep lets a wrongly started
        // fourth download also be counted.
        for (int i = 0; i < 500 && connected.get() < 3; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(3, connected.get());
        // The fourth entry waits behind the three running ones and reports status 1.
        assertEquals(1, service.getDownload(entries[3]).status);
        // Cancelling a queued download finishes it with 103 and status 5 without it ever
        // connecting.
        service.cancelDownload(entries[4]);
        assertEquals(103, later.next());
        assertEquals(5, entries[4].status);

        // the notification shown while it runs goes when it is cancelled
        service.setNotification(entries[3], true, "Update", null);
        // Releasing the three lets them finish with 200. That frees a slot for entries[3], whose
        // hook then blocks on shown.
        gate.countDown();
        for (int i = 0; i < 3; i++) {
            assertEquals(200, client.next());
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting the notification goes through the main looper, so the loop idles it until one
        // notification appears or about 5 s pass.
        for (int i = 0; i < 500 && shadowOf(nm).size() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, shadowOf(nm).size());
        shown.countDown();
        assertEquals(103, later.next());
        // Idles again so that the cancellation's removal of the notification runs.
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(nm).size());
    }
}
