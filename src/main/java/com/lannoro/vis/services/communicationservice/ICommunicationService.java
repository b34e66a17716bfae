/*
 * Binder contract of the communication service, with four calls: send a request to a connected
 * client, execute a command, register a command receiver and list online clients. Proxy is used by
 * other processes: it writes the interface token and the arguments in a fixed order into a parcel,
 * calls transact with the method's code, then reads back an exception marker and any string
 * result. Stub reads the same order in onTransact and calls the implementation, which in this code
 * is CommunicationService's binder. Callback arguments travel as strong binders and are wrapped
 * again on the receiving side through their own Stub.asInterface.
 */
package com.lannoro.vis.services.communicationservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * 通信服务
 */
public interface ICommunicationService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements com.lannoro.vis.services.communicationservice.ICommunicationService {
        /**
         * Every Proxy call writes this first, and onTransact checks it with enforceInterface; a
         * mismatch fails the call before any argument is read.
         */
        private static final java.lang.String DESCRIPTOR = "com.lannoro.vis.services.communicationservice.ICommunicationService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object as the local interface for DESCRIPTOR, so queryLocalInterface
            // in asInterface finds it when the caller and the service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICommunicationService interface,
         * generating a proxy if needed.
         */
        public static com.lannoro.vis.services.communicationservice.ICommunicationService asInterface(android.os.IBinder obj) {
            // A null binder gives null instead of a proxy.
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub itself is returned and calls run directly without
            // parcels; otherwise a Proxy is built around the binder.
            if (((iin != null) && (iin instanceof com.lannoro.vis.services.communicationservice.ICommunicationService))) {
                return ((com.lannoro.vis.services.communicationservice.ICommunicationService) iin);
            }
            return new com.lannoro.vis.services.communicationservice.ICommunicationService.Stub.Proxy(obj);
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
                case TRANSACTION_sendRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    // Reads to, then data, then the callback binder, the same order
                    // Proxy.sendRequest writes them. The binder is wrapped through
                    // IResponseResult.Stub.asInterface, so the implementation can call back into
                    // the sender's process.
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    com.lannoro.vis.services.communicationservice.IResponseResult _arg2;
                    _arg2 = com.lannoro.vis.services.communicationservice.IResponseResult.Stub.asInterface(data.readStrongBinder());
                    java.lang.String _result = this.sendRequest(_arg0, _arg1, _arg2);
                    // The success marker must come before the result string, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_executeCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // Reads int, string, string, string in exactly the order the Proxy writes
                    // them; any other order would mix up package, target and data.
                    _arg0 = data.readInt();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    java.lang.String _arg2;
                    _arg2 = data.readString();
                    java.lang.String _arg3;
                    _arg3 = data.readString();
                    this.executeCommand(_arg0, _arg1, _arg2, _arg3);
                    // There is no return value, so the reply carries only the success marker.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerReceiver: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    com.lannoro.vis.services.communicationservice.AidlCommandReceiver _arg1;
                    // The receiver binder is wrapped as an AidlCommandReceiver, so EagvisGlobal
                    // can later call receiveCommand on it across processes.
                    _arg1 = com.lannoro.vis.services.communicationservice.AidlCommandReceiver.Stub.asInterface(data.readStrongBinder());
                    this.registerReceiver(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getOnlineClients: {
                    data.enforceInterface(DESCRIPTOR);
                    // Takes no arguments beyond the token.
                    java.lang.String _result = this.getOnlineClients();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes other than these four go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements com.lannoro.vis.services.communicationservice.ICommunicationService {
            /**
             * Binder of the remote service that every call is sent through.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * processResult 此参数可以用于
             * 提供一个处理结果的接收器，当不需要
             * 处理请求的返回值时该参数为null
             */
            @Override
            public java.lang.String sendRequest(java.lang.String to, java.lang.String data, com.lannoro.vis.services.communicationservice.IResponseResult processResult) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(to);
                    _data.writeString(data);
                    // Only the callback's binder is parceled, not the object itself, so the
                    // service reaches the callback in the caller's process.
                    _data.writeStrongBinder((((processResult != null)) ? (processResult.asBinder()) : (null)));
                    // Flags of 0 make this synchronous: the caller waits until the service's
                    // sendRequest returns, and that method is itself synchronized on the service
                    // side.
                    mRemote.transact(Stub.TRANSACTION_sendRequest, _data, _reply, 0);
                    // Rethrows any exception recorded by the service, and only then reads the
                    // result string.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Recycled in finally, even when transact throws RemoteException, as it does
                    // when the service process has died.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void executeCommand(int targetType, java.lang.String pkgName, java.lang.String targetName, java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here is what onTransact's read order for
                    // TRANSACTION_executeCommand relies on.
                    _data.writeInt(targetType);
                    _data.writeString(pkgName);
                    _data.writeString(targetName);
                    _data.writeString(data);
                    mRemote.transact(Stub.TRANSACTION_executeCommand, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public void registerReceiver(java.lang.String targetName, com.lannoro.vis.services.communicationservice.AidlCommandReceiver receiver) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(targetName);
                    // A null receiver is sent as a null binder.
                    _data.writeStrongBinder((((receiver != null)) ? (receiver.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerReceiver, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.lang.String getOnlineClients() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The request parcel holds only the interface token.
                    mRemote.transact(Stub.TRANSACTION_getOnlineClients, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order and are shared by
         * Stub and Proxy, so reordering or inserting a method changes the codes that both sides
         * must agree on.
         */
        static final int TRANSACTION_sendRequest = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_executeCommand = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerReceiver = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getOnlineClients = (IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * In this service, an IP with no connected client returns "", otherwise the client's own
     * result; data is sent to the client flagged as JSON.
     */
    public java.lang.String sendRequest(java.lang.String to, java.lang.String data, com.lannoro.vis.services.communicationservice.IResponseResult processResult) throws android.os.RemoteException;

    public void executeCommand(int targetType, java.lang.String pkgName, java.lang.String targetName, java.lang.String data) throws android.os.RemoteException;

    /**
     * Registering also delivers any commands already queued for targetName.
     */
    public void registerReceiver(java.lang.String targetName, com.lannoro.vis.services.communicationservice.AidlCommandReceiver receiver) throws android.os.RemoteException;

    /**
     * Returns JSON object text keyed by remote IP, where each value is itself a JSON string
     * holding Nick, Mac and Port.
     */
    public java.lang.String getOnlineClients() throws android.os.RemoteException;
}
