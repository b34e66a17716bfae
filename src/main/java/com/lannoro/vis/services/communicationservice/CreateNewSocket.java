/*
 * Listener thread that binds a server socket in its constructor, then accepts connections forever.
 * Each connection is wrapped in an EagvisClient and stored in EagvisGlobal.clients, keyed by
 * remote IP. A new connection from an IP already in the map replaces the old client, after the old
 * client's executor is shut down and it is marked closed.
 */
package com.lannoro.vis.services.communicationservice;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 创建一个连接线程（服务端端口）
 */
public class CreateNewSocket extends Thread {
    // 服务端的连接
    private ServerSocket serverSocket;
    // 暂时无用
    private IResponseResult responseResult = null;
    // 暂时无用
    private Handler handler = null;

    public CreateNewSocket() throws IOException {
        // 监听服务端口
        serverSocket = new ServerSocket(2017);
        Log.e("newClient", "初始化成功");
        Log.e("newClient", "车机端SOCKET服务IP:" + serverSocket.getInetAddress().getHostAddress() + "   端口:" + serverSocket.getLocalPort());
    }

    @Override
    public void run() {
        Log.e("newClient", "开始等待接入。。。");
        while (true) {
            try {
                // 此处会一直监听服务端口
                Socket socket = serverSocket.accept();
                Log.e("newClient", "开始生成socket:"+socket.toString());
                EagvisClient client = new EagvisClient(socket);

                // Only one client per remote IP is kept; a phone that reconnects from the same
                // address displaces its previous socket.
                EagvisClient existing = EagvisGlobal.clients.get(client.getRemoteIp());
                if (existing != null) {
                    Log.e("newClient","已经存在一个，开始销毁。。。。");
                    existing.executor.shutdown();
                    // 旧连接已被替换，它之后断开时不再做下线处理
                    existing.closed = true;
                    existing.connected = false;
                    EagvisGlobal.clients.remove(client.getRemoteIp());
                    Log.e("newClient","已经存在一个，销毁完成。。。。");
                }
                EagvisGlobal.clients.put(client.getRemoteIp(), client);
            } catch (IOException e) {
                // A failed accept is logged and the loop goes on waiting.
                e.printStackTrace();
            }
        }
    }
}
