/*
 * Process-wide static state and command routing. clients maps a remote IP to its connection and is
 * filled by the socket thread; receivers maps a target name to a remote AidlCommandReceiver.
 * dispatchCommand delivers a command to a registered receiver, or else queues it and launches the
 * target activity or service. That target is expected to call registerReceiver, which then flushes
 * any queued commands for its name. A receiver whose call fails with RemoteException is dropped
 * and its command is requeued the same way.
 */
package com.lannoro.vis.services.communicationservice;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 全局的辅助类
 */
public class EagvisGlobal {

    /**
     * Set only by the constructor, so it stays 0 until an instance has been created.
     */
    public static int port;
    // 客户端集合(使用IP作为主键)
    public static Map<String,EagvisClient> clients = new HashMap<String,EagvisClient>();

    static int headerLength = 512;
    static int receiveBufferSize = 1024 * 100;


    public EagvisGlobal() {
        // 对应远程端的端口
        port = 2017;
    }


    /**
     * Re-registering under the same name replaces the entry; a receiver that has died stays here
     * until a dispatch to it fails.
     */
    public static Map<String,AidlCommandReceiver> receivers = new HashMap<String,AidlCommandReceiver>();
    /**
     * Commands are kept in arrival order and delivered in that order when their target registers.
     */
    private static List<PendingCommand> pendingCommands = new ArrayList<PendingCommand>();
    /**
     * 注册一个命令接收器
     * @param targetName 唯一标志
     * @param receiver 接收器
     */
    public static void registerReceiver(String targetName,AidlCommandReceiver receiver){
        // The receiver is stored before the flush, and a command is removed only after delivery
        // succeeds. With a queue of [A for x, B for y, C for x], registering x delivers A and C
        // and leaves B; a command that fails stays queued for the next registration of x.
        receivers.put(targetName,receiver);
        Log.e("newClient","Global 收到一个接收器："+receiver+",注册成功,待执行执行命令数："+pendingCommands.size());
        Iterator<PendingCommand> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            PendingCommand pendingCommand = iterator.next();
            if(pendingCommand.getTarget().equals(targetName)){
                try {
                    receiver.receiveCommand(pendingCommand.getCommand());
                } catch (RemoteException e) {
                    e.printStackTrace();
                    Log.e("newClient","====================发送指令时异常了====================");
                    continue;
                }
                iterator.remove();
                Log.e("newClient","清除命令:"+targetName);
            }
        }
    }

    /**
     * 分发命令
     * @param targetType 目标类型（ACTIVITY or SERVICE)
     * @param packageName 用于唤醒服务
     * @param targetName activity或者service名字，或者唤醒activity的actionName
     * @param data 命令具体内容（一般是json）
     */
    public static void dispatchCommand(Context context, int targetType, String packageName, String targetName, String data){
        // If no receivers are registered at all, the background processes of packageName are
        // killed before routing, whatever targetName is; any error from this is only logged.
        if(receivers.size() <= 0){
            try{
                Log.e("newClient","命令接收器集合为空,准备kill"+packageName);
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.killBackgroundProcesses(packageName);
                Log.e("newClient","已经kill"+packageName);
            }catch (Exception e) {
                Log.e("newClient","kill"+packageName+"出现异常："+e);
            }
        }

        // Other exceptions from receiveCommand are only logged; that command is neither retried
        // nor queued.
        AidlCommandReceiver receiver = receivers.get(targetName);

        if (receiver != null) {
            Log.e("newClient","Global 找到了 接收器 执行指定接收器命令："+receiver);
            try {
                receiver.receiveCommand(data);
                Log.e("newClient","在 Global 执行 recieveCommand 命令："+receiver);
            }catch (RemoteException e) {
                Log.e("newClient","Global 找到了 接收器 但是出现了异常:" + e + "!可能是注册命令接收器的应用死掉了,重启它");
                receivers.remove(targetName);
                queueCommand(context, targetType, packageName, targetName, data);
                e.printStackTrace();
            }catch (Exception e){
                Log.e("newClient","执行 r.recieveCommand(command);时出现了异常:"+e);
            }
        } else {
            queueCommand(context, targetType, packageName, targetName, data);
        }
    }

    /**
     * 将命令加入队列准备执行
     * @param context 上下文
     * @param targetType 命令作用的目标类型
     * @param packageName Android系统的包名
     * @param targetName Android系统中设置的action名字
     * @param data 由socket发送的、需要执行的具体命令内容
     */
    private static void queueCommand(Context context, int targetType, String packageName, String targetName, String data) {
        // The command is queued before the launch, so it is kept even if starting the component
        // fails.
        PendingCommand cmd = new PendingCommand(targetName, data);
        pendingCommands.add(cmd);
        Log.e("newClient","在 Global 里把待执行命令，加入集合，集合数："+pendingCommands.size());
        Intent intent = new Intent();
        try {
            // Activity
            if(targetType == 0){
                // For type 0, targetName is used as an activity action; for type 1 it is a class
                // name inside packageName; any other type only queues the command.
                intent.setAction(targetName);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else if(targetType == 1){
                ComponentName cn = new ComponentName(packageName, targetName);
                intent.setComponent(cn);
                context.startService(intent);
                Log.e("newClient","启动Service："+packageName+"|"+targetName);
            }

        } catch (Exception e) {
            Log.e("newClient","启动Action异常："+e);
        }
    }

    static class PendingCommand {

        private String target;
        private String command;

        public String getTarget() {
            return target;
        }

        public String getCommand() {
            return command;
        }

        PendingCommand(String target, String command) {
            this.target = target;
            this.command = command;
        }
    }
}
