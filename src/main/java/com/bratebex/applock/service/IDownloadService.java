package com.bratebex.applock.service;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What a client asks DownloadService through its binder. Clients run in the service's process, so
 * the Stub hands out the service's own object and no calls are parceled.
 */
public interface IDownloadService extends IInterface {

    int startDownload(DownloadEntry entry, DownloadClient callback) throws RemoteException;

    int cancelDownload(DownloadEntry entry) throws RemoteException;

    int setCompletionIntent(DownloadEntry entry, PendingIntent completionIntent) throws RemoteException;

    int setNotification(DownloadEntry entry, boolean enabledNotification,
            String enabledNotificationTitle, PendingIntent enabledNotificationIntent) throws RemoteException;

    int deleteDownload(DownloadEntry entry) throws RemoteException;

    DownloadEntry registerClient(DownloadEntry entry, DownloadClient callback) throws RemoteException;

    int unregisterClient(DownloadEntry entry, DownloadClient callback) throws RemoteException;

    DownloadEntry getDownload(DownloadEntry entry) throws RemoteException;

    public static abstract class Stub extends Binder implements IDownloadService {

        private static final String DESCRIPTOR = "com.bratebex.applock.service.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object behind obj, or null when obj is not this process's service.
         */
        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IDownloadService) {
                return (IDownloadService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
