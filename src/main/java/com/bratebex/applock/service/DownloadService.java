/*
 * Clients reach the service through ServiceBinder, which finds the task for each request by
 * matching the given DownloadEntry against queued and running tasks with isSameAs. Each
 * DownloadTask holds one entry, its DownloadThread, the registered DownloadClient callbacks and
 * notification settings. Its notify methods send every change to each callback and, when
 * notifications are enabled, post the task to MessageHandler so the status-bar notification is
 * updated on the main thread. Cancel and delete remove a queued task at once but only flag a
 * running one, which its thread sees through isCancelled and ends through onFinished. onFinished
 * moves one pending task into the running set and stops the service once nothing is running.
 */
package com.bratebex.applock.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that runs downloads for its clients, at most three at a time. It also acts as each
 * DownloadThread's listener, so the callbacks below run on download threads. Its task maps are
 * concurrent, and starting a task and starting the next pending one take the service's lock, so a
 * new task is queued or run against the current running count and a second request for the same
 * entry finds it.
 */
public class DownloadService extends Service implements DownloadThread.DownloadListener {
    private static final String TAG = "DownloadService";

    private Context appContext;
    private NotificationManager notificationManager;

    /**
     * Both maps are keyed by the thread's task id; a task is moved from pendingTasks to
     * runningTasks and is never in both at once.
     */
    private final Map<Integer, DownloadTask> pendingTasks = new ConcurrentHashMap<>();
    private final Map<Integer, DownloadTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * A Handler made with no Looper binds to the thread that constructs the service, which Android
     * does on the main thread, so notifications and toasts are shown there.
     */
    final MessageHandler handler = new MessageHandler();

    class MessageHandler extends Handler {
        
        public void handleMessage(Message msg) {
            // What 1 carries a DownloadTask posted by sendUpdate; what 3 shows a toast whose text
            // is the string resource id in arg1.
            switch (msg.what) {
                case 1:
                    final DownloadTask task = (DownloadTask) msg.obj;
                    switch (task.entry.status) {
                        case 0:
                        case 5:
                        case 6:
                            // Tag and id must match the ones used in notify to remove the
                            // notification; each task gets id 1000 plus its entry id, so entry 7
                            // uses 1007 under its title.
                            notificationManager.cancel(task.title, 1000 + task.entry.id);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 7:
                            // The bar is drawn against a maximum of 100 using getProgress, and the
                            // notification is rebuilt from the entry's current fields each time.
                            final NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                    appContext)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setContentTitle(task.title)
                                    .setContentText(task.entry.getStatusText(appContext))
                                    .setContentIntent(task.contentIntent)
                                    .setAutoCancel(true)
                                    .setProgress(100, task.entry.getProgress(), false)
                                    .setWhen(0).setContentInfo(task.entry.getProgressInfo());
                            notificationManager.notify(task.title, 1000 + task.entry.id,
                                    builder.build());
                            break;
                        default:
                    }
                    break;
                case 3:
                    Toast.makeText(appContext, msg.arg1, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    private class ServiceBinder extends IDownloadService.Stub {

        @Override
        public int startDownload(DownloadEntry entry, DownloadClient callback) throws RemoteException {
            synchronized (DownloadService.this) {
                // A second request for the same entry returns the existing id; the callback passed
                // with it is not added to that task.
                int taskId = findTaskId(entry);
                if (-1 != taskId) {
                    return taskId;
                }
                DownloadThread thread = new DownloadThread(
                        appContext,
                        entry,
                        DownloadService.this);
            
                // The entry's id is replaced with the thread's id so later findTaskId calls return
                // a value that is also the map key.
                taskId = thread.getTaskId();
                final DownloadTask task = new DownloadTask();
                task.cancelled = false;
                task.thread = thread;
                task.entry = entry;
                task.entry.id = taskId;
                task.entry.status = 1;
                task.addListener(callback);
                // Listeners see the new status before the thread can report onStart.
                task.notifyStateChanged();

                // At most three downloads run at once; the rest wait in the pending queue
                if (runningTasks.size() < 3) {
                    runningTasks.put(taskId, task);
                    // The task is put in runningTasks before the thread starts so its first
                    // callbacks find it; if the thread started first, isCancelled could find no
                    // task and return true.
                    thread.start();
                } else {
                    pendingTasks.put(taskId, task);
                }
                return taskId;
            }
        }

        @Override
        public int cancelDownload(DownloadEntry entry) throws RemoteException {
            // Runs without the service lock; the task may move between maps between the lookup and
            // the removal below.
            int taskId = findTaskId(entry);
            if (-1 == taskId) {
                return taskId;
            }
            final DownloadTask task = pendingTasks.remove(taskId);
            if (task != null) {
                // A queued task's thread never started, so it is finished here with 103, the same
                // code a running thread reports when it sees the cancel flag.
                task.entry.markFinished(103);
                task.notifyFinished(103);
            } else {
                final DownloadTask run = runningTasks.get(taskId);
                if (run != null) {
                	// A running task is only flagged; its thread checks isCancelled after each
                	// read and ends through onFinished.
                	run.cancelled = true;
                    run.entry.status = 5;
                    run.notifyStateChanged();
                } else {
                    // No task in either map: it finished after findTaskId ran.
                    return -1;
                }
            }
            return taskId;
        }

        @Override
        public int setCompletionIntent(DownloadEntry entry,
                PendingIntent completionIntent) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 != taskId) {
                DownloadTask task = findTask(taskId);
                // notifyFinished fires this intent when the task ends, whatever its result code.
                task.completionIntent = completionIntent;
            }
            return taskId;
        }

        @Override
        public int setNotification(DownloadEntry entry,
                boolean enabledNotification, String enabledNotificationTitle,
                PendingIntent enabledNotificationIntent) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 != taskId) {
                DownloadTask task = findTask(taskId);
                // notifyEnabled decides whether sendUpdate posts to the handler; title is also the
                // notification tag.
                task.notifyEnabled = enabledNotification;
                task.title = enabledNotificationTitle;
                task.contentIntent = enabledNotificationIntent;
            }
            return taskId;
        }

        @Override
        public int deleteDownload(DownloadEntry entry) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 == taskId) {
                return taskId;
            }
            // Same paths as cancelDownload, except that the entry is marked deleted, and a running
            // task also sets deleteFile so onFinished calls markDeleted instead of markFinished.
            final DownloadTask task = pendingTasks.remove(taskId);
            if (task != null) {
                task.entry.markDeleted();
                task.notifyFinished(103);
            } else {
                final DownloadTask run = runningTasks.get(taskId);
                if (run != null) {
                	run.cancelled = true;
                    run.deleteFile = true;
                    run.entry.status = 5;
                    run.notifyStateChanged();
                } else {
                    return -1;
                }
            }
            return taskId;
        }

        @Override
        public DownloadEntry registerClient(DownloadEntry entry,
                DownloadClient callback) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 == taskId) {
                return null;
            }
            final DownloadTask task = findTask(taskId);
            if (task != null) {
                // addListener skips a callback whose binder is already registered, so registering
                // twice is harmless; the live entry is returned so the caller sees current state.
                task.addListener(callback);
                return task.entry;
            }
            return null;
        }

        @Override
        public int unregisterClient(DownloadEntry entry,
                DownloadClient callback) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 == taskId) {
                return taskId;
            }
            final DownloadTask pendingTask = pendingTasks.get(taskId);
            if (pendingTask != null) {
                pendingTask.removeListener(callback);
            } else {
                final DownloadTask runningTask = runningTasks.get(taskId);
                if (runningTask != null) {
                    runningTask.removeListener(callback);
                }
            }
            return taskId;
        }

        @Override
        public DownloadEntry getDownload(DownloadEntry entry) throws RemoteException {
            int taskId = findTaskId(entry);
            if (-1 != taskId) {
                final DownloadTask task = findTask(taskId);
                if (task != null) {
                    return task.entry;
                }
            }
            return null;
        }
    }

    /**
     * Scans pending tasks first, then running ones, comparing with isSameAs, and returns the
     * stored entry's id, not the caller's; -1 if nothing matches. Cost grows with the number of
     * tasks.
     */
    private int findTaskId(DownloadEntry newFile) {
        synchronized (pendingTasks) {
            for (Map.Entry<Integer, DownloadTask> entry : pendingTasks.entrySet()) {
                final DownloadTask task = entry.getValue();
                if (task.entry.isSameAs(newFile)) {
                    return task.entry.id;
                }
            }
        }
        synchronized (runningTasks) {
            for (Map.Entry<Integer, DownloadTask> entry : runningTasks.entrySet()) {
                final DownloadTask task = entry.getValue();
                if (task.entry.isSameAs(newFile)) {
                    return task.entry.id;
                }
            }
        }
        return -1;
    }

    /**
     * Starting before binding keeps the service running after clients unbind, until it stops
     * itself.
     */
    public static void startAndBind(Context context, ServiceConnection conn) {
        final Context appContext = context.getApplicationContext();
        appContext.startService(new Intent(context, DownloadService.class));
        appContext.bindService(
                new Intent(context, DownloadService.class), conn, BIND_AUTO_CREATE);
    }

    public static void unbindAndStop(Context context, ServiceConnection conn) {
        final Context appContext = context.getApplicationContext();
        // unbindService throws IllegalArgumentException when conn is not bound; it is caught so
        // the stop request below is still sent.
        try {
            appContext.unbindService(conn);
        } catch (Exception ex) {
            // ignore
        }
        Intent intent = new Intent(context, DownloadService.class);
        // Stop is requested through onStartCommand, which only acts if no download is running.
        intent.putExtra("extra_action", 1);
        appContext.startService(intent);
    }

    private DownloadTask findTask(int taskId) {
        DownloadTask task = pendingTasks.get(taskId);
        if (null != task) {
            return task;
        }
        task = runningTasks.get(taskId);
        if (null != task) {
            return task;
        }
        return null;
    }

    public IBinder onBind(Intent intent) {
        // Each bind gets its own binder object, but all of them share this service's task maps.
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // extra_action == 1 代表客户端停止服务
        if (intent != null && intent.getIntExtra("extra_action", 0) == 1
                && runningTasks.isEmpty()) {
            // While downloads run, the request is ignored; onFinished stops the service after the
            // last one ends.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    class DownloadTask {
        /**
         * Guarded by its own lock because binder threads add and remove callbacks while download
         * threads notify them.
         */
        ArrayList<DownloadClient> listeners = new ArrayList<DownloadClient>();
        DownloadEntry entry;
        DownloadThread thread;
        boolean cancelled;
        boolean deleteFile = false;
        public PendingIntent completionIntent;

        boolean notifyEnabled = false;
        public String title;
        public PendingIntent contentIntent;

        private void addListener(DownloadClient cb) {
            if (cb == null) {
                return;
            }
            synchronized (listeners) {
                for (DownloadClient client : listeners) {
                    // Callbacks are compared by binder identity, since each incoming call can
                    // arrive as a different Proxy object for the same remote binder.
                    if (client.asBinder() == cb.asBinder()) {
                        return;
                    }
                }
                listeners.add(cb);
            }
        }

        private void removeListener(DownloadClient cb) {
            if (cb == null) {
                return;
            }
            synchronized (listeners) {
                for (DownloadClient client : listeners) {
                    if (client.asBinder() == cb.asBinder()) {
                        // Removing during the loop is allowed only because the method returns
                        // right after.
                        listeners.remove(client);
                        return;
                    }
                }
            }
        }

        private void notifyStateChanged() {
            synchronized (listeners) {
                for (DownloadClient listener : listeners) {
                    try {
                        // A RemoteException, such as from a client that has died, is swallowed so
                        // the other listeners still get the update; the failing callback stays in
                        // the list.
                        listener.onStateChanged(entry);
                    } catch (RemoteException e) {
                    }
                }
            }
            sendUpdate();
        }

        private void notifyProgress() {
            synchronized (listeners) {
                for (DownloadClient listener : listeners) {
                    try {
                        listener.onProgress(entry);
                    } catch (RemoteException e) {
                        // ignore
                    }
                }
            }
            sendUpdate();
        }

        private void notifyFinished(int code) {
            synchronized (listeners) {
                for (DownloadClient listener : listeners) {
                    try {
                        listener.onFinished(entry, code);
                    } catch (RemoteException e) {
                        // ignore
                    }
                }
            }
            sendUpdate();
            // The completion intent is sent after callbacks and the notification update, for every
            // result code including cancel and delete.
            if (completionIntent != null) {
                try {
                    completionIntent.send();
                } catch (Exception e) {
                    Log.e(TAG, "notifyDone failed", e);
                }
            }
        }

        private void sendUpdate() {
            if (notifyEnabled) {
                // The handler reads the task's entry when it runs, so the notification shows the
                // state at that moment, not when it was posted.
                handler.sendMessage(handler.obtainMessage(1, this));
            }
        }
    }

    public void onFinished(int taskId, int errorCode) {
        // Removing first means later isCancelled calls for this id return true and progress calls
        // are ignored.
        final DownloadTask task = runningTasks.remove(taskId);
        if (task != null) {
            if (task.deleteFile) {
                task.entry.markDeleted();
            } else {
                task.entry.markFinished(errorCode);
            }
            task.notifyFinished(errorCode);
        }

        synchronized (this) {
            // Start the next waiting download, if any
            if (!pendingTasks.isEmpty()) {
                // Starts one pending task, whichever key the map yields first, which need not be
                // the first submitted. The running count stays at most three.
                for (Integer id : pendingTasks.keySet()) {
                    final DownloadTask one = pendingTasks.remove(id);
                    if (one != null) {
                        runningTasks.put(id, one);
                        one.thread.start();
                    }
                    break;
                }
            }
            if (runningTasks.isEmpty()) {
                // Stops the service once the last running download has finished and nothing was
                // waiting.
                stopSelf();
            }
        }
    }

    public void onProgress(int taskId, long size, long total) {
        final DownloadTask task = runningTasks.get(taskId);
        if (task != null) {
            task.entry.updateProgress(size, total);
            task.notifyProgress();
        }
    }

    public boolean isCancelled(int taskId) {
        final DownloadTask task = runningTasks.get(taskId);
        // A missing task counts as cancelled, so a thread whose task has been removed stops at its
        // next check.
        return task != null ? task.cancelled : true;
    }

    public void onStart(int taskId) {
        final DownloadTask task = runningTasks.get(taskId);
        if (null != task) {
            task.entry.markStarted();
            task.notifyStateChanged();
        }
    }

    public void onConnected(int taskId) {
        final DownloadTask task = runningTasks.get(taskId);
        if (null != task) {
            task.entry.markConnected();
            task.notifyStateChanged();
        }
    }
}
