/*
 * Runs when the process starts: keeps a static reference to itself, installs a crash handler and
 * starts a background update check. The check reads this package's version and display label and
 * queries a remote endpoint with the short app name and version as query parameters. It parses the
 * JSON reply, and if the reply's "http" field is non-empty it posts a notification. Tapping that
 * notification starts a service and passes the download URL and label as a JSON extra. Every
 * failure along the way is logged and ends the check quietly; nothing is retried.
 */
package com.lannoro.vis.global.classes;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lannoro.vis.services.communicationservice.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.CrashHandler;

public class EagvisApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before then; the update thread uses it for
     * package, notification and service lookups.
     */
    private static EagvisApplication instance;
    static String updateUrl = "https://update.example/index.php?";
    private Map<String,String> values = new HashMap<String,String>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    public static EagvisApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before checkUpdate starts, because the worker thread calls
        // getInstance().
        instance = this;

        CrashHandler.getInstance(this);

        // 检查更新
        checkUpdate();
    }

    /**
     * 检查应用更新
     */
    private void checkUpdate(){
        // Runs off the main thread because it does blocking network I/O with connect and read
        // timeouts of up to 8 seconds each.
        Runnable updateCheck = new Runnable() {
            @Override
            public void run() {

                // 本程序版本信息
                PackageInfo info;
                // 应用名字（英文短）
                String appShortName;
                // 应用名字（程序展示名）
                String appName;
                // 版本号（索引用）
                String verCode;
                // 版本名字
                String verName;

                // Both catch blocks return, so appShortName, appName, verCode and verName are all
                // assigned when the second try is reached.
                try {
                    // 获得包管理器
                    PackageManager manager = getInstance().getPackageManager();
                    // 获得包信息
                    info = manager.getPackageInfo(getInstance().getPackageName(), 0);
                    // Resolves the label resource id; if that resource is missing, getString
                    // throws and the generic handler below abandons the check.
                    appName = getResources().getString(info.applicationInfo.labelRes);

                    Log.i("newClient", "versionName：" + info.versionName);
                    Log.i("newClient", "versionCode：" + info.versionCode);
                    Log.i("newClient", "应用名字：" + info.applicationInfo.processName);
                    Log.i("newClient", "应用显示名字：" + appName);

                    // 本程序版本
                    verCode = Integer.toString(info.versionCode);
                    verName = info.versionName;
                    // The short name is the last dot-separated segment of the process name, so
                    // "a.b.app" gives "app". split takes a regex, which is why the dot is escaped;
                    // a name with no dots gives itself.
                    String[] processNameParts = info.applicationInfo.processName.split("\\.");
                    appShortName = processNameParts[processNameParts.length - 1];
                } catch (PackageManager.NameNotFoundException e) {
                    Log.i("newClient", "应用信息异常：" + e);
                    return;
                } catch (Exception e) {
                    Log.i("newClient", "应用信息异常：" + e);
                    return;
                }

                try {
                    // 防止空指针错误
                    if (verCode == null || verName == null) {
                        verCode = "0";
                        verName = "0.0.1";
                    }

                    // 检查更新
                    URL url = new URL(updateUrl+
                            "APPNAME="+appShortName+
                            "&VERSIONCODE="+verCode+
                            "&VERSIONNAME="+verName);

                    URLConnection connection = url.openConnection();
                    connection.setDoInput(true);
                    // The timeouts are in milliseconds. When one expires, getInputStream or
                    // readLine throws and the outer catch ends the check.
                    connection.setReadTimeout(8000);
                    connection.setConnectTimeout(8000);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    StringBuffer data = new StringBuffer();
                    String line;
                    // readLine strips line breaks, so a multi-line body is joined into one string
                    // before it is parsed as JSON.
                    while ((line = reader.readLine()) != null) {
                        data.append(line);
                    }
                    reader.close();

                    // getString throws if "http" or "info" is missing, which ends the check
                    // without a notification.
                    JSONObject json = new JSONObject(data.toString());
                    String downUrl = json.getString("http").trim();
                    Log.i("newClient", "远程版本：" + json.getString("info"));
                    Log.i("newClient", "升级链接：" + json.getString("http"));

                    // 存在新版本
                    if(downUrl.length() > 0){
                        // An empty or whitespace-only "http" value means no update. Otherwise the
                        // extra carries an object with UPDATE_URL set to the trimmed link and
                        // APPLABEL_NAME set to the label.
                        JSONObject buildJson = new JSONObject();
                        // 新版本下载地址
                        buildJson.put("UPDATE_URL", downUrl);
                        buildJson.put("APPLABEL_NAME", appName);
                        // 获取通知管理器
                        NotificationManager manager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getInstance());
                        builder.setContentTitle("更新 Eagvis ...")
                                .setContentText(appName+"有新版本可下载！")//设置通知文本
                                .setContentIntent(createUpdateIntent(buildJson))
                                .setTicker("更新 Eagvis 应用")//通知首次出现在通知栏，带上升动画效果的
                                .setWhen(System.currentTimeMillis())//通知产生的时间，会在通知信息里显示
                                .setPriority(Notification.PRIORITY_DEFAULT)//设置该通知优先级
                                .setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
                                .setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
                                .setDefaults(Notification.DEFAULT_VIBRATE)//使用默认的振动效果
                                .setSmallIcon(R.mipmap.update_notice);//设置通知小ICON
                        // 设置自动取消标志
                        Notification notification = builder.build();
                        notification.flags = Notification.FLAG_AUTO_CANCEL;
                        // The notification id is fixed, so a later check replaces the earlier
                        // notification instead of adding a second one.
                        manager.notify(2017, builder.build());
                    }
                } catch (Exception e) {
                    Log.i("newClient", "异常：" + e);
                    return;
                }
            }
        };
        // The thread is neither kept nor joined; one is started for each onCreate, which means
        // once per process.
        new Thread(updateCheck).start();
    }

    // 创建点击更新通知时启动的意图
    private PendingIntent createUpdateIntent(JSONObject jo){
        // This is an implicit intent, resolved by the action string plus the default category.
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // 第二个,触发目标服务用
        intent.setAction("com.lannoro.vis.services.applicationservice");
        // 第三个,触发目标服务用
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // 传JSON值过去
        intent.putExtra("UPDATE_JSONSTRING", jo.toString());
        Log.i("newClient", "传值："+jo.toString());

        // PendingInent:用于某个事件发生之后(如发送通知)期望执行特定动作的时候,PendingIntent就是用于提供这个功能的接口
        return PendingIntent.getService(getInstance(),1,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
