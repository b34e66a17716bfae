/*
 * Foreground service that starts the socket listener and exposes ICommunicationService to bound
 * clients. onCreate empties the "onlineClients" preferences, then starts a CreateNewSocket thread,
 * which fills the shared map EagvisGlobal.clients. The binder methods read that map to send
 * requests and list clients, and hand command dispatch and receiver registration to EagvisGlobal.
 */
package com.lannoro.vis.services.communicationservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lannoro.vis.services.foregroundservice.ForegroundService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此服务为SOCKET服务，启动后开始监听客户端的连接消息
 */
public class CommunicationService extends ForegroundService {

    static Map<String,AidlCommandReceiver> receivers = new HashMap<String,AidlCommandReceiver>();

    private CreateNewSocket socketThread = null;

    @Nullable
    @Override
    public void onCreate() {
        // 清空共享数据
        SharedPreferences onlineClients = getSharedPreferences("onlineClients", Context.MODE_PRIVATE);
        SharedPreferences.Editor onlineClientsEdit = onlineClients.edit();
        onlineClientsEdit.clear();
        // commit writes synchronously, so the preferences are already empty before the listener
        // thread starts.
        onlineClientsEdit.commit();
        Log.e("newClient","在线客户端共享数据清空！");


        super.onCreate();
        Log.e("newClient","CommunicationService onCreate()");
        try {
            socketThread = new CreateNewSocket();
            socketThread.start();
        } catch (IOException e) {
            // If the port cannot be bound, the error is printed and socketThread stays null; the
            // service still runs and still binds.
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same binder instance.
        return binder;
    }

    private ICommunicationService.Stub binder = new ICommunicationService.Stub() {

        @Override
        public synchronized String sendRequest(String to, String data, IResponseResult responseResult) {
            Log.e("newClient","客户端IP: "+to);
            EagvisClient client = EagvisGlobal.clients.get(to);
            if (client == null) {
                return "";
            }
            return client.sendRequest(data, EagvisEnum.StreamBodyFlag.JSON, responseResult);
        }

        @Override
        public void executeCommand(int targetType, String packageName, String targetName, String data) {
            Log.e("newClient", "服务中" + getClass() + "执行命令");
            EagvisGlobal.dispatchCommand(getApplicationContext(),targetType,packageName,targetName,data);
        }


        @Override
        public void registerReceiver(String targetName,AidlCommandReceiver receiver) {
            EagvisGlobal.registerReceiver(targetName,receiver);
        }

        @Override
        public String getOnlineClients() {
            // The result maps each remote IP to that client's info serialized as a string, in the
            // form {"ip":"{\"Nick\":..,\"Mac\":..,\"Port\":..}"}, so callers must parse each value
            // a second time. With no clients the result is "{}".
            JSONObject clients = new JSONObject();
            for (EagvisClient eagvisClient : EagvisGlobal.clients.values()) {
                JSONObject clientInfo = new JSONObject();
                try {
                    clientInfo.put("Nick",eagvisClient.getNick());
                    clientInfo.put("Mac",eagvisClient.getMac());
                    clientInfo.put("Port",eagvisClient.getPort());
                    clients.put(eagvisClient.getRemoteIp(),clientInfo.toString());
                } catch (JSONException e) {
                    // If building one entry fails, that client is left out of the result and the
                    // rest are still listed.
                    e.printStackTrace();
                }
            }
            return clients.toString();
        }
    };
}
