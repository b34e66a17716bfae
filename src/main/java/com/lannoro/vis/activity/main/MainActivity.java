/*
 * Test screen for the client side of the socket service. onCreate builds a response listener that
 * only logs replies, and a ServiceClient whose connection listener logs when the service starts.
 * The two button handlers then use that client: one logs the online client list, and the other
 * sends a JSON request to the address held in resources. Both handlers depend on onCreate having
 * assigned connector first.
 */
package com.lannoro.vis.activity.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.lannoro.vis.services.communicationservice.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConnectionListener;
import unnamed.ResponseListener;
import unnamed.ServiceClient;
import unnamed.Sink;


public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.e("newClient","执行了 onCreate！");

        // 新建一个接收服务端数据的类
        receiver = new ResponseListener() {
            @Override
            public String onResponse(String response) {
                Log.e("newClient","获取手机端的数据："+response);
                // The listener only logs the reply and hands back null as its result.
                return null;
            }
        };
        // 新建一个连接客户端SOCKET的类
        connector = new ServiceClient(new ConnectionListener() {
            @Override
            public void onStarted() {
                Log.e("newClient", "服务已启动");
            }

            @Override
            public void onStopped() {
            }

        });
    }

    // 一个接收信息的类
    ResponseListener receiver = null;
    Sink sink = null;
    // 一个连接客户端SOCKET的类
    ServiceClient connector = null;

    /**
     * 一个测试按钮事件方法
     * @param view
     */
    public void OnClick_SetInfo(View view) {
        String clients = connector.getOnlineClients().toString();
        Log.e("newClient", "在线信息集合: " + clients);
    }

    /**
     * 另一个测试按钮事件方法
     * @param view
     */
    public void OnClick_GETALL(View view) {
        JSONObject data = new JSONObject();
        try {
            // The request body is a one-key object, {"EAGVIS":"GET ALL"}, sent as text with
            // receiver as the callback for the reply.
            data.put("EAGVIS", "GET ALL");
            connector.sendRequest(getString(R.string.phone_address), data.toString(), receiver);
            Log.e("newClient", "获取音乐列表: " + data.toString());
        } catch (JSONException e) {
            // Only put can throw JSONException here, and it runs first, so on failure nothing is
            // sent.
            e.printStackTrace();
        }
    }
}
