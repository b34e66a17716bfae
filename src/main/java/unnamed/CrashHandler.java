/*
 * Process-wide uncaught-exception handler, kept as one instance: getInstance installs it as the
 * default and remembers the handler that was there before. On a crash it logs the stack trace
 * under the tag newClient, writes it to a timestamped file in the app's files directory, and then
 * passes the exception on to the remembered handler, so the usual handling still runs.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常处理：把崩溃信息记到应用的文件和日志里，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;

    private Context context;
    // 被替换的默认处理器
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
    }

    /**
     * Safe to call more than once. Each call replaces the stored context, and the check below
     * stops the handler from recording itself as its own predecessor, which would make it call
     * itself forever on a crash.
     */
    public static synchronized CrashHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CrashHandler();
        }
        instance.context = context;
        if (Thread.getDefaultUncaughtExceptionHandler() != instance) {
            instance.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Log.e("newClient", "程序崩溃：" + trace);
        String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "crash-" + time + ".log"))) {
            writer.write(trace.toString());
        } catch (IOException e) {
            Log.e("newClient", "崩溃信息保存失败：" + e);
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
