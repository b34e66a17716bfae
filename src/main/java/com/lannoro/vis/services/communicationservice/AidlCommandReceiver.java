/*
 * Binder interface with one call, receiveCommand(String), which carries a command string between
 * processes. Stub is the receiving side: onTransact checks the interface token, reads the string,
 * calls the implementation and writes a success marker. Proxy is the calling side: it writes the
 * token and the string into a parcel, blocks on transact and rethrows any exception recorded in
 * the reply. asInterface returns the binder's local interface when queryLocalInterface yields one
 * of this type, and otherwise wraps the binder in a Proxy.
 */
package com.lannoro.vis.services.communicationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface AidlCommandReceiver extends IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements com.lannoro.vis.services.communicationservice.AidlCommandReceiver {
        /**
         * Proxy writes this token first and onTransact checks it with enforceInterface. The two
         * sides must use the same string, or the call fails before the command is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.lannoro.vis.services.communicationservice.AidlCommandReceiver";

        /**
         * Cast an IBinder object into an AidlCommandReceiver interface,
         * generating a proxy if needed.
         */
        public static AidlCommandReceiver asInterface(android.os.IBinder obj) {
            // A null binder gives null rather than a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof AidlCommandReceiver))) {
                return ((AidlCommandReceiver) iin);
            }
            return new AidlCommandReceiver.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    // Answers the framework's descriptor query with DESCRIPTOR.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_receiveCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.receiveCommand(_arg0);
                    // Marks success, so the Proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements com.lannoro.vis.services.communicationservice.AidlCommandReceiver {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void receiveCommand(java.lang.String command) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(command);
                    // Flags of 0 make this a synchronous call: the calling thread waits until the
                    // receiver's receiveCommand has returned.
                    mRemote.transact(Stub.TRANSACTION_receiveCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The parcels come from a pool and go back to it in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Code of the only method; Stub's switch and Proxy's transact must both use this value.
         */
        static final int TRANSACTION_receiveCommand = (IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void receiveCommand(java.lang.String command) throws android.os.RemoteException;
}
