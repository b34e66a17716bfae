/*
 * Static helpers the Robolectric tests share. startService must come before launch, so that a bind
 * made while the Activity starts finds the service. waitFor turns the main looper while it polls,
 * so posted callbacks get to run, and log searches the captured newClient log.
 */
package com.lannoro.vis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lannoro.vis.services.communicationservice.CommunicationService;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app under Robolectric, as Android would do it: Robolectric has
 * already created the Application that the manifest names; this creates CommunicationService, hands
 * its binder to the bind (Robolectric creates no bound service) and opens the launcher Activity.
 */
public final class AppHost {

    private AppHost() {
    }

    public static CommunicationService startService() {
        Application app = RuntimeEnvironment.getApplication();
        CommunicationService service = Robolectric.setupService(CommunicationService.class);
        // Registers the service's own binder as the answer to a bind for this component, so
        // bindService connects to the same instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CommunicationService.class), service.onBind(new Intent()));
        return service;
    }

    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent's component names the Activity class; it is loaded by name and
        // narrowed to Activity so that Robolectric can build it.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(activity, intent).setup().get();
        // Runs whatever the Activity posted to the main looper during setup before it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** Waits up to ten seconds for the condition, turning the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds with a 100 ms sleep give the ten seconds. The condition is checked right
        // after each idle, so a condition that already holds returns after a single idle.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** The first line of the app's log that starts with prefix, or null. */
    public static String log(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("newClient")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }
}
