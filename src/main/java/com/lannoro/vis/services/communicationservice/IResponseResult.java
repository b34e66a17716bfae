/*
 * Carries one call, onResult(String), through which the communication service hands a phone's
 * answer back to the caller. Stub is the receiving side: a caller subclasses it, and onTransact
 * unpacks each incoming transaction and calls the subclass's onResult. Proxy is the sending side:
 * it wraps a remote IBinder and packs the string into a Parcel. asInterface picks between them, so
 * a caller in the same process skips marshalling.
 */
package com.lannoro.vis.services.communicationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * 请求结果回调：手机端返回的数据
 */
public interface IResponseResult extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements com.lannoro.vis.services.communicationservice.IResponseResult {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both ends must use the same string or the call throws.
         */
        private static final java.lang.String DESCRIPTOR = "com.lannoro.vis.services.communicationservice.IResponseResult";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under DESCRIPTOR lets asInterface find it through
            // queryLocalInterface and return it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IResponseResult interface,
         * generating a proxy if needed.
         */
        public static IResponseResult asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IResponseResult))) {
                return ((IResponseResult) iin);
            }
            // A binder from another process has no local interface, so its calls go through a
            // Proxy that marshals them.
            return new IResponseResult.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.onResult(_arg0);
                    // Writing no exception lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements com.lannoro.vis.services.communicationservice.IResponseResult {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(java.lang.String result) throws android.os.RemoteException {
                // Both parcels come from the pool and are returned in finally, even when transact
                // or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(result);
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows here an exception that the remote onResult reported.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The code for the only method: Proxy sends it and onTransact dispatches on it.
         */
        static final int TRANSACTION_onResult = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void onResult(java.lang.String result) throws android.os.RemoteException;
}
