package com.lannoro.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.lannoro.vis.activity.main.MainActivity;
import com.lannoro.vis.services.communicationservice.CommunicationService;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivityBoundToTheListeningService() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("onlineClients", Context.MODE_WORLD_READABLE)
                .edit().putString("127.0.0.99", "{}").commit();

        CommunicationService service = AppHost.startService();
        Activity activity = AppHost.launch();

        assertTrue(activity instanceof MainActivity);
        assertTrue(ShadowLog.getLogsForTag("newClient").stream().anyMatch(l -> l.msg.equals("服务已启动")));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, service.getSharedPreferences("onlineClients", Context.MODE_WORLD_READABLE).getAll().size());
        try (Socket phone = new Socket("127.0.0.1", 2017)) {
            assertTrue(phone.isConnected());
        }
    }
}
