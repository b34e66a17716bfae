/*
 * Robolectric tests of app start. The runner has already created the Application, and each test
 * drives the rest through AppHost. The update tests run the Application's onCreate again with
 * HTTPS sent to a local UpdateServer whose keys are trusted, then look for the notification with
 * id 2017. Background results are awaited with waitFor and read from the newClient log or from
 * Robolectric shadows.
 */
package com.lannoro.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lannoro.vis.AppHost.log;
import static com.lannoro.vis.AppHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lannoro.vis.activity.main.MainActivity;
import com.lannoro.vis.global.classes.EagvisApplication;
import com.lannoro.vis.services.communicationservice.CommunicationService;
import com.lannoro.vis.services.communicationservice.EagvisGlobal;
import com.lannoro.vis.services.communicationservice.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;
import standin.UpdateServer;
import unnamed.CrashHandler;

/** App start, the update check, the crash handler and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The runner creates the manifest's Application before each test; the cast fails if that is
     * not EagvisApplication.
     */
    private final EagvisApplication app = (EagvisApplication) RuntimeEnvironment.getApplication();

    @Test
    public void launcherOpensMainActivityBoundToTheListeningService() throws Exception {
        assertSame(app, EagvisApplication.getInstance());
        // Application start alone must already have installed CrashHandler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        // Seeds a leftover entry under an address no phone uses; after the service starts, the
        // preferences must be empty.
        app.getSharedPreferences("onlineClients", Context.MODE_PRIVATE).edit().putString("127.0.0.99", "{}").commit();

        CommunicationService service = AppHost.startService();
        Activity activity = AppHost.launch();

        assertTrue(activity instanceof MainActivity);
        assertNotNull(log("服务已启动"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, service.getSharedPreferences("onlineClients", Context.MODE_PRIVATE).getAll().size());
        try (Phone phone = new Phone("127.0.0.1", 2017, "127.0.0.30")) {
            waitFor(() -> EagvisGlobal.clients.containsKey("127.0.0.30"));
            assertEquals(phone.localPort(), EagvisGlobal.clients.get("127.0.0.30").getPort());
        }
    }

    @Test
    public void newerVersionOnTheServerPostsTheUpdateNotification() throws Exception {
        try (UpdateServer server = new UpdateServer(0)) {
            // Offers version code 2; the next test offers code 1 and gets no notification, so only
            // the higher code posts one.
            server.offer("communicationservice", 2, "1.1", "http://127.0.0.1/eagvis-1.1.apk");
            checkUpdate(server.port(), () -> notification() != null);
        }
        Notification notification = notification();
        assertEquals(R.mipmap.update_notice, notification.getSmallIcon().getResId());
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("Eagvis"));
        // The notification's PendingIntent starts a service rather than an Activity, with the
        // update details as a JSON extra.
        Intent update = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isService());
        assertEquals("com.lannoro.vis.services.applicationservice", update.getAction());
        JSONObject json = new JSONObject(update.getStringExtra("UPDATE_JSONSTRING"));
        assertEquals("http://127.0.0.1/eagvis-1.1.apk", json.getString("UPDATE_URL"));
        assertEquals("Eagvis", json.getString("APPLABEL_NAME"));
    }

    @Test
    public void sameVersionOrNoServerPostsNoNotification() throws Exception {
        try (UpdateServer server = new UpdateServer(0)) {
            server.offer("communicationservice", 1, "1.0", "http://127.0.0.1/eagvis-1.0.apk");
            // With an equal version, the check ends by logging the remote version; that log line
            // shows the check ran.
            checkUpdate(server.port(), () -> log("远程版本：1.0") != null);
            assertNull(notification());

            // Once closed, the server's port refuses connections, so the second check must end in
            // a logged ConnectException and still post nothing.
            server.close();
            checkUpdate(server.port(), () -> log("异常：java.net.ConnectException") != null);
            assertNull(notification());
        }
    }

    @Test
    public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // This recording handler becomes the default before getInstance, so CrashHandler keeps it
        // as the handler that crashes are passed to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        try {
            CrashHandler.getInstance(app);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crashing.start();
            crashing.join();
        } finally {
            // Clearing the default and calling getInstance again reinstalls CrashHandler with
            // nothing behind it, so the recording lambda does not reach later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance(app);
        }
        assertEquals("boom", handedOn.get(0).getMessage());
        assertNotNull(log("程序崩溃：java.lang.IllegalStateException: boom"));
        File[] records = app.getFilesDir().listFiles((dir, name) -> name.startsWith("crash-"));
        assertTrue(new String(Files.readAllBytes(records[0].toPath())).contains("IllegalStateException: boom"));
    }

    /** Runs the app's start again with the update server as its proxy and trusted, until the condition holds. */
    private void checkUpdate(int port, BooleanSupplier done) throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the UpdateServer's keys lets the HTTPS check accept the local server's
        // certificate.
        trust.init(UpdateServer.keys());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // These JVM properties send HttpsURLConnection traffic through the local server as a
        // proxy; finally clears them so other tests connect directly.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port));
        try {
            // Calling onCreate again repeats the app's start, and that start runs the update
            // check.
            app.onCreate();
            waitFor(done);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    private Notification notification() {
        // 2017 is the id that the update notification is posted under.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2017);
    }
}
