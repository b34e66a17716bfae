/*
 * Runs as a JUnit test under RobolectricTestRunner so the Android environment exists, while main
 * starts it through JUnitCore. The test brings up the service and the launcher Activity through
 * AppHost. A daemon thread then feeds trimmed stdin lines into a queue, and the test thread polls
 * that queue, clicks the view with the matching id name and idles the main looper.
 */
package com.lannoro.vis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on its host, Robolectric (see README): the app's log goes to stdout, and a line
 * typed on stdin that names a button's handler of activity_main (OnClick_SetInfo, OnClick_GETALL)
 * taps that button, until stdin ends. Not a test: mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /**
     * A separate String object that the loop compares by reference, so a typed line with the same
     * text still counts as a view name and does not end input.
     */
    private static final String END = new String("end of stdin");

    public static void main(String[] args) {
        System.setProperty("robolectric.logging", "stdout");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with status 0 only if the run had no failures; the trace of each failure is
        // printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        AppHost.startService();
        Activity activity = AppHost.launch();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread stdin = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Added after stdin ends or reading fails, so the loop below always finishes.
            lines.add(END);
        });
        // A daemon thread still blocked on stdin cannot keep the JVM alive.
        stdin.setDaemon(true);
        stdin.start();
        // Starts from an empty line, so the first round only idles. A poll that times out gives
        // null, so the looper is still idled every 100 ms when no input comes.
        for (String line = ""; line != END; line = lines.poll(100, TimeUnit.MILLISECONDS)) {
            if (line != null && !line.isEmpty()) {
                View button = activity.findViewById(activity.getResources().getIdentifier(line, "id", activity.getPackageName()));
                if (button == null) {
                    System.out.println("no button for " + line);
                } else {
                    button.performClick();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
