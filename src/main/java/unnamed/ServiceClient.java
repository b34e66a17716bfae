/*
 * Binds to CommunicationService when it is constructed and reports the binding through the
 * ConnectionListener. Once bound, it forwards online-client queries and phone requests over the
 * ICommunicationService binder. Each caller's ResponseListener is wrapped in an IResponseResult
 * stub, which the service calls when the answer arrives.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lannoro.vis.global.classes.EagvisApplication;
import com.lannoro.vis.services.communicationservice.CommunicationService;
import com.lannoro.vis.services.communicationservice.ICommunicationService;
import com.lannoro.vis.services.communicationservice.IResponseResult;

/**
 * 通信服务的客户端：绑定 CommunicationService，查询在线手机、向手机端发请求
 */
public class ServiceClient {

    private final ConnectionListener listener;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; getOnlineClients and
     * sendRequest need it set, so call them only between onStarted and onStopped.
     */
    private ICommunicationService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICommunicationService.Stub.asInterface(binder);
            listener.onStarted();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            listener.onStopped();
        }
    };

    public ServiceClient(ConnectionListener listener) {
        this.listener = listener;
        Context context = EagvisApplication.getInstance();
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive after this constructor returns, not during it.
        context.bindService(new Intent(context, CommunicationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public String getOnlineClients() {
        try {
            return service.getOnlineClients();
        } catch (RemoteException e) {
            // Binder failures are rethrown unchecked, so callers need no RemoteException handling.
            throw new RuntimeException(e);
        }
    }

    public String sendRequest(String to, String data, final ResponseListener responseListener) {
        try {
            return service.sendRequest(to, data, new IResponseResult.Stub() {
                @Override
                public void onResult(String result) {
                    responseListener.onResponse(result);
                }
            });
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
}
