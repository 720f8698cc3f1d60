/*
 * Defines the callbacks a download service uses to report a DownloadEntry's state changes,
 * progress and completion to a client, plus the Binder code that carries them between processes.
 * Stub is the receiving side: onTransact checks the interface token, unmarshals the optional entry
 * and any int, then calls the matching abstract method. Proxy is the sending side: each method
 * writes the token, a presence flag with the entry, and any int, then makes a blocking transact
 * call and rethrows any exception the remote side reported. asInterface chooses between a local
 * object and a Proxy. Both sides must write and read values in the same order under the same
 * transaction codes.
 */
package com.bratebex.applock.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadClient extends IInterface {

    void onStateChanged(DownloadEntry entry) throws RemoteException;

    void onProgress(DownloadEntry entry) throws RemoteException;

    void onFinished(DownloadEntry entry, int errorCode) throws RemoteException;
    
    public static abstract class Stub extends Binder implements DownloadClient {

        /**
         * Token written by every Proxy call and checked by enforceInterface on receipt, so both
         * ends must use the same string.
         */
        private static final String DESCRIPTOR = "com.bratebex.applock.service.IDownloadClient";

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION, and Proxy and onTransact
         * share them, so reordering or inserting a code changes what both ends expect.
         */
        static final int TRANSACTION_IDownloadClient_onStateChanged = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_IDownloadClient_onProgress = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_IDownloadClient_onFinished = IBinder.FIRST_CALL_TRANSACTION + 2;

        public static DownloadClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A non-null result means the binder lives in this process, so callers get direct
            // calls with no parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof DownloadClient) {
                return (DownloadClient) iin;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements DownloadClient  {
			private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onStateChanged(DownloadEntry entry)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A nullable entry is sent as a flag followed by the entry: 1 means an entry
                    // follows, 0 means null, and onTransact reads the flag before deciding whether
                    // to call CREATOR.
                    if (entry != null) {
                        _data.writeInt(1);
                        entry.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 make the call synchronous: this thread waits until the client's
                    // onTransact returns, then readException rethrows anything the client wrote
                    // into the reply.
                    mRemote.transact(TRANSACTION_IDownloadClient_onStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(DownloadEntry entry) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        _data.writeInt(1);
                        entry.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_IDownloadClient_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onFinished(DownloadEntry entry, int errorCode)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (entry != null) {
                        _data.writeInt(1);
                        entry.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // errorCode goes after the optional entry, matching onTransact, which reads
                    // _arg1 only once the entry has been read.
                    _data.writeInt(errorCode);
                    mRemote.transact(TRANSACTION_IDownloadClient_onFinished, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers a request for this binder's interface name with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_IDownloadClient_onStateChanged: {
                    // enforceInterface throws SecurityException if the token at the front of the
                    // parcel is not DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = DownloadEntry.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onStateChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_IDownloadClient_onProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = DownloadEntry.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    onProgress(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_IDownloadClient_onFinished: {
                    data.enforceInterface(DESCRIPTOR);
                    DownloadEntry _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = DownloadEntry.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    int _arg1 = data.readInt();
                    onFinished(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
