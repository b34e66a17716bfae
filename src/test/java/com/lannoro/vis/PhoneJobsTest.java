package com.lannoro.vis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lannoro.vis.AppHost.log;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lannoro.vis.services.communicationservice.AidlCommandReceiver;
import com.lannoro.vis.services.communicationservice.EagvisClient;
import com.lannoro.vis.services.communicationservice.EagvisGlobal;
import com.lannoro.vis.services.communicationservice.ICommunicationService;
import com.lannoro.vis.services.communicationservice.IResponseResult;
import com.lannoro.vis.services.communicationservice.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Phone;

/** The phone-facing jobs: the service started as the app starts it, phones on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {

    /**
     * Every Phone opened through phone() is closed after the test, even when the test fails.
     */
    private final List<Phone> phones = new ArrayList<>();
    /**
     * Activity-start intents drained from Robolectric so far. getNextStartedActivity consumes each
     * intent, so they are kept here to be searched more than once.
     */
    private final List<Intent> started = new ArrayList<>();
    private Application app;
    private ICommunicationService service;

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        service = ICommunicationService.Stub.asInterface(AppHost.startService().onBind(new Intent()));
    }

    @After
    public void closePhones() throws IOException {
        for (Phone phone : phones) {
            phone.close();
        }
    }

    @Test
    public void phoneReconnectingFromItsAddressReplacesItsOldClient() throws Exception {
        Phone first = phone("127.0.0.10");
        Phone other = phone("127.0.0.11");
        // Both phones are online under their own IPs, each with the port its own socket uses.
        waitFor(() -> portOf("127.0.0.10") == first.localPort() && portOf("127.0.0.11") == other.localPort());
        Phone again = phone("127.0.0.10");
        waitFor(() -> portOf("127.0.0.10") == again.localPort());
        // the old connection ending later leaves the new one online
        first.close();
        // Gives the service time to notice the closed first connection; both entries must be
        // unchanged afterwards.
        Thread.sleep(500);
        assertEquals(again.localPort(), portOf("127.0.0.10"));
        assertEquals(other.localPort(), portOf("127.0.0.11"));
    }

    @Test
    public void loginKeepsNickMacAndLoginIdAndAnnouncesThePhone() throws Exception {
        Phone tom = phone("127.0.0.12");
        Phone nameless = phone("127.0.0.13");
        tom.send(tom.login("Tom", "AA:BB", "7"));
        // An empty nick is stored as a fixed default name, which the last assertion checks.
        nameless.send(nameless.login("", "CC:DD", "8"));
        // loggedIn needs both the online monitor broadcast and the clients entry.
        waitFor(() -> loggedIn("127.0.0.12") && loggedIn("127.0.0.13"));

        EagvisClient client = EagvisGlobal.clients.get("127.0.0.12");
        assertEquals(Arrays.asList("Tom", "AA:BB", "7"), Arrays.asList(client.getNick(), client.getMac(), client.getLoginId()));
        assertEquals("Tom", monitor("online", "127.0.0.12").getStringExtra("name"));
        // The service also keeps each phone's details as JSON in the onlineClients preferences,
        // keyed by IP.
        JSONObject shared = new JSONObject(app.getSharedPreferences("onlineClients", Context.MODE_PRIVATE).getString("127.0.0.12", "{}"));
        assertEquals("Tom", shared.getString("Nick"));
        assertEquals("AA:BB", shared.getString("Mac"));
        assertEquals("未知游客", EagvisGlobal.clients.get("127.0.0.13").getNick());
    }

    @Test
    public void onlineClientsGivesEachPhoneUnderItsIp() throws Exception {
        Phone tom = phone("127.0.0.14");
        Phone ann = phone("127.0.0.15");
        tom.send(tom.login("Tom", "AA:BB", "7"));
        ann.send(ann.login("Ann", "CC:DD", "8"));
        waitFor(() -> loggedIn("127.0.0.14") && loggedIn("127.0.0.15"));

        // getOnlineClients returns a JSON object keyed by IP whose values are themselves JSON
        // strings, hence the second parse.
        JSONObject clients = new JSONObject(service.getOnlineClients());
        JSONObject annInfo = new JSONObject(clients.getString("127.0.0.15"));
        assertEquals("Ann", annInfo.getString("Nick"));
        assertEquals("CC:DD", annInfo.getString("Mac"));
        assertEquals(ann.localPort(), annInfo.getInt("Port"));
        assertEquals("Tom", new JSONObject(clients.getString("127.0.0.14")).getString("Nick"));

        // Clicking the screen's OnClick_SetInfo button must log the same set of clients.
        AppHost.launch().findViewById(R.id.OnClick_SetInfo).performClick();
        String logged = log("在线信息集合: ");
        assertTrue(logged, logged.contains("127.0.0.14") && logged.contains("127.0.0.15") && logged.contains("Ann"));
    }

    @Test
    public void activityCommandGoesToItsReceiverElseStartsTheActivity() throws Exception {
        // With a receiver registered for test.action.A, ACTIVITY commands for that action are
        // delivered to it instead of starting an Activity.
        List<String> received = receiver("test.action.A");
        Phone phone = phone("127.0.0.16");
        phone.send(phone.command("ACTIVITY", "test.pkg", "test.action.A", "{\"n\":1}"));
        waitFor(() -> received.contains("{\"n\":1}"));
        // two commands in one read: both run, the second one queued and its Activity started by action
        phone.send(phone.command("ACTIVITY", "test.pkg", "test.action.A", "{\"n\":2}"),
                phone.command("ACTIVITY", "test.pkg", "test.action.B", "{\"n\":3}"));
        waitFor(() -> received.contains("{\"n\":2}") && startedWith("test.action.B") != null);
        // Exactly two deliveries, in order, show that each command ran once.
        assertEquals(Arrays.asList("{\"n\":1}", "{\"n\":2}"), received);
        // a command and the start of a file in one read, the file's rest in the next: the file is whole
        byte[] data = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run.
        new Random(4).nextBytes(data);
        byte[] file = phone.file("OTHER", "after-command.bin", data);
        phone.send(phone.command("ACTIVITY", "test.pkg", "test.action.A", "{\"n\":4}"), Arrays.copyOf(file, 1000));
        Thread.sleep(300);
        phone.send(Arrays.copyOfRange(file, 1000, file.length));
        waitFor(() -> received.contains("{\"n\":4}") && startedWith(Intent.ACTION_VIEW) != null);
        // An OTHER file is saved under EAGVIS/Other and opened with ACTION_VIEW, which is the
        // intent the wait above saw.
        assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "EAGVIS/Other/after-command.bin").toPath()));
    }

    @Test
    public void serviceCommandGoesToItsReceiverElseStartsTheService() throws Exception {
        List<String> received = receiver("test.pkg.ServiceA");
        Phone phone = phone("127.0.0.17");
        phone.send(phone.command("SERVICE", "test.pkg", "test.pkg.ServiceA", "{\"s\":1}"));
        waitFor(() -> received.contains("{\"s\":1}"));
        // ServiceB has no receiver, so the service must start it by component name.
        // getNextStartedService consumes intents, so each poll looks at the next one.
        phone.send(phone.command("SERVICE", "test.pkg", "test.pkg.ServiceB", "{\"s\":2}"));
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            return intent != null && new ComponentName("test.pkg", "test.pkg.ServiceB").equals(intent.getComponent());
        });
    }

    @Test
    public void eachUrlOpensAViewIntent() throws Exception {
        Phone phone = phone("127.0.0.18");
        phone.send(phone.url("http://127.0.0.1/a"));
        waitFor(() -> startedWith(Intent.ACTION_VIEW) != null);
        assertEquals("http://127.0.0.1/a", startedWith(Intent.ACTION_VIEW).getDataString());
        phone.send(phone.url("http://127.0.0.1/b"));
        // A size of two shows that the second URL opened an intent of its own.
        waitFor(() -> started.size() == 2);
        assertEquals("http://127.0.0.1/b", started.get(1).getDataString());
    }

    @Test
    public void fileIsSavedInItsTypesFolderAndOpenedByItsType() throws Exception {
        Phone phone = phone("127.0.0.19");
        // Each row gives the type sent, the folder under EAGVIS, the file name, and the MIME type
        // the opening intent must carry.
        String[][] files = {{"MOVIES", "Movies", "clip.mp4", "video/*"}, {"MUSIC", "Music", "song.mp3", "audio/*"},
                {"PICTURES", "Pictures", "photo.png", "image/*"}, {"SYN", "Syn", "notes.txt", "text/plain"},
                {"OTHER", "Other", "data.bin", "*/*"}};
        for (String[] f : files) {
            byte[] data = ("content of " + f[2]).getBytes(StandardCharsets.UTF_8);
            phone.send(phone.file(f[0], f[2], data));
            File saved = new File(Environment.getExternalStorageDirectory(), "EAGVIS/" + f[1] + "/" + f[2]);
            waitFor(() -> startedWith(Intent.ACTION_VIEW) != null);
            // Removing the handled intent empties started, so the next round's startedWith waits
            // for the next file's intent.
            Intent opened = started.remove(0);
            assertEquals(f[3], opened.getType());
            assertEquals(saved.getPath(), opened.getData().getPath());
            assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        }
        // TEMP goes under the phone's own folder and is not opened; a name that leaves its folder is refused
        phone.send(phone.file("TEMP", "cache.tmp", new byte[] {1, 2}));
        File temp = new File(Environment.getExternalStorageDirectory(), "EAGVIS/Temp/19/cache.tmp");
        // A length of 2 means both bytes arrived; a TEMP file has no intent to wait for.
        waitFor(() -> temp.length() == 2);
        phone.send(phone.file("OTHER", "../outside.txt", new byte[] {3}));
        // The refused name shows up only as a logged thread error.
        waitFor(() -> log("==================线程异常") != null);
        // A later file that is still saved and opened shows that the connection survived the
        // refused one.
        phone.send(phone.file("OTHER", "after.txt", new byte[] {4}));
        waitFor(() -> startedWith(Intent.ACTION_VIEW) != null);
        assertTrue(started.get(0).getData().getPath().endsWith("EAGVIS/Other/after.txt"));
        // Only one Activity started, so nothing was opened for the TEMP file or the refused file.
        assertEquals(1, started.size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "EAGVIS/outside.txt").exists());
    }

    @Test
    public void messageSpreadOverReadsOrSharingOneIsReadWhole() throws Exception {
        Phone phone = phone("127.0.0.20");
        // 300,000 bytes, so a single message spans many socket reads.
        byte[] big = new byte[300_000];
        new Random(7).nextBytes(big);
        phone.send(phone.file("MUSIC", "big.mp3", big));
        File saved = new File(Environment.getExternalStorageDirectory(), "EAGVIS/Music/big.mp3");
        waitFor(() -> startedWith(Intent.ACTION_VIEW) != null);
        assertArrayEquals(big, Files.readAllBytes(saved.toPath()));
        // one file in two writes, a pause between
        byte[] split = phone.file("OTHER", "split.bin", Arrays.copyOf(big, 5000));
        phone.send(Arrays.copyOfRange(split, 0, 2000));
        Thread.sleep(300);
        phone.send(Arrays.copyOfRange(split, 2000, split.length));
        waitFor(() -> started.size() == 2);
        // The grandparent of saved is the EAGVIS folder, so this reads EAGVIS/Other/split.bin.
        assertArrayEquals(Arrays.copyOf(big, 5000), Files.readAllBytes(new File(saved.getParentFile().getParentFile(), "Other/split.bin").toPath()));
        // a file and a login in one read; a header that is not JSON is dropped and the next message read afresh
        phone.send(phone.file("OTHER", "small.bin", new byte[] {5}), phone.login("Tom", "AA:BB", "7"));
        waitFor(() -> started.size() == 3 && loggedIn("127.0.0.20"));
        phone.send(new byte[Phone.HEADER_LENGTH + 4]);
        // The URL sent after the pause must still be acted on, which shows the service picked up
        // the next well-formed message.
        Thread.sleep(300);
        phone.send(phone.url("http://127.0.0.1/c"));
        waitFor(() -> started.size() == 4);
        assertEquals("http://127.0.0.1/c", started.get(3).getDataString());
        // a header split over two reads
        byte[] login = phone.login("Ann", "CC:DD", "9");
        phone.send(Arrays.copyOf(login, 100));
        Thread.sleep(300);
        phone.send(Arrays.copyOfRange(login, 100, login.length));
        // The nick changing to Ann shows that the split login was joined and applied to the
        // existing client.
        waitFor(() -> "Ann".equals(EagvisGlobal.clients.get("127.0.0.20").getNick()));
    }

    @Test
    public void carRequestReachesThePhoneAndItsAnswerTheCaller() throws Exception {
        Phone phone = phone("127.0.0.21");
        List<String> answers = new CopyOnWriteArrayList<>();
        IResponseResult caller = new IResponseResult.Stub() {
            @Override
            public void onResult(String result) {
                answers.add(result);
            }
        };
        waitFor(() -> EagvisGlobal.clients.containsKey("127.0.0.21"));
        // sendRequest returns an id for each request, and the phone reads that id back along with
        // the request body.
        String first = service.sendRequest("127.0.0.21", "{\"EAGVIS\":\"GET ALL\"}", caller);
        String second = service.sendRequest("127.0.0.21", "{\"EAGVIS\":\"GET ONE\"}", caller);
        // readRequest gives the id and then the request JSON, in the order they were sent.
        assertEquals(Arrays.asList(first, "{\"EAGVIS\":\"GET ALL\"}"), Arrays.asList(phone.readRequest()));
        assertEquals(Arrays.asList(second, "{\"EAGVIS\":\"GET ONE\"}"), Arrays.asList(phone.readRequest()));
        // Answering in reverse order checks that answers are matched to callers by id, not by
        // order.
        phone.send(phone.answer(second, "{\"one\":1}"));
        waitFor(() -> answers.size() == 1);
        phone.send(phone.answer(first, "{\"all\":[1,2]}"));
        waitFor(() -> answers.size() == 2);
        assertEquals(Arrays.asList("{\"one\":1}", "{\"all\":[1,2]}"), answers);
        // An address with no connected phone gives an empty id.
        assertEquals("", service.sendRequest("127.0.0.99", "{}", caller));

        // the test screen's button asks the phone that its setting names
        Phone screenPhone = phone(app.getString(R.string.phone_address));
        // Waits until this connection, and not an earlier one from the same address, is the
        // registered one.
        waitFor(() -> portOf(app.getString(R.string.phone_address)) == screenPhone.localPort());
        AppHost.launch().findViewById(R.id.OnClick_GETALL).performClick();
        String[] request = screenPhone.readRequest();
        assertEquals("{\"EAGVIS\":\"GET ALL\"}", request[1]);
        screenPhone.send(screenPhone.answer(request[0], "{\"songs\":[\"a.mp3\"]}"));
        // The Activity's response handling logs the phone's answer under this prefix.
        waitFor(() -> log("获取手机端的数据：") != null);
        assertEquals("获取手机端的数据：{\"songs\":[\"a.mp3\"]}", log("获取手机端的数据："));
    }

    @Test
    public void phoneGoingOfflineIsAnnouncedAndForgotten() throws Exception {
        Phone leaving = phone("127.0.0.22");
        Phone staying = phone("127.0.0.23");
        waitFor(() -> EagvisGlobal.clients.containsKey("127.0.0.22") && EagvisGlobal.clients.containsKey("127.0.0.23"));
        EagvisClient client = EagvisGlobal.clients.get("127.0.0.22");
        leaving.close();
        // The service must both broadcast offline for this IP and shut down the client's executor.
        waitFor(() -> monitor("offline", "127.0.0.22") != null && client.executor.isShutdown());
        assertFalse(EagvisGlobal.clients.containsKey("127.0.0.22"));
        assertFalse(app.getSharedPreferences("onlineClients", Context.MODE_PRIVATE).contains("127.0.0.22"));
        assertTrue(EagvisGlobal.clients.containsKey("127.0.0.23"));
        // The other phone's entries in the map and the preferences stay in place.
        assertTrue(app.getSharedPreferences("onlineClients", Context.MODE_PRIVATE).contains("127.0.0.23"));
    }

    @Test
    public void appOnTheCarGetsItsQueuedCommandsAndCanSendItsOwn() throws Exception {
        // With no receiver registered, type 0 starts an Activity by action and type 1 starts a
        // service by component.
        service.executeCommand(0, "test.pkg", "test.action.Q", "{\"q\":1}");
        assertEquals("test.action.Q", startedWith("test.action.Q").getAction());
        started.clear();
        service.executeCommand(1, "test.pkg", "test.pkg.ServiceQ", "{\"q\":2}");
        assertEquals(new ComponentName("test.pkg", "test.pkg.ServiceQ"), shadowOf(app).getNextStartedService().getComponent());
        // Registering the receivers afterwards delivers the commands queued for them earlier, one
        // each.
        List<String> activity = receiver("test.action.Q");
        List<String> serviceReceived = receiver("test.pkg.ServiceQ");
        assertEquals(Arrays.asList("{\"q\":1}"), activity);
        assertEquals(Arrays.asList("{\"q\":2}"), serviceReceived);
        // Now that a receiver exists, a new command goes straight to it and no Activity starts.
        service.executeCommand(0, "test.pkg", "test.action.Q", "{\"q\":3}");
        assertEquals(Arrays.asList("{\"q\":1}", "{\"q\":3}"), activity);
        assertNull(startedWith("test.action.Q"));
    }

    private Phone phone(String localAddress) throws IOException {
        // Port 2017 is where the service listens; the local address gives each phone its own IP as
        // the service sees it.
        Phone phone = new Phone("127.0.0.1", 2017, localAddress);
        phones.add(phone);
        return phone;
    }

    private List<String> receiver(String target) throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        service.registerReceiver(target, new AidlCommandReceiver.Stub() {
            @Override
            public void receiveCommand(String command) {
                received.add(command);
            }
        });
        return received;
    }

    private static int portOf(String ip) {
        EagvisClient client = EagvisGlobal.clients.get(ip);
        // -1 is never a real port, so waits on it keep failing until the phone appears.
        return client == null ? -1 : client.getPort();
    }

    private boolean loggedIn(String ip) {
        return monitor("online", ip) != null && EagvisGlobal.clients.containsKey(ip);
    }

    private Intent monitor(String flag, String ip) {
        // The shadow keeps every broadcast sent so far, so a match is found however long ago it
        // was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("monitor".equals(intent.getAction()) && flag.equals(intent.getStringExtra("flag")) && ip.equals(intent.getStringExtra("ip"))) {
                return intent;
            }
        }
        return null;
    }

    /** The first Activity started with this action, of those started so far. */
    private Intent startedWith(String action) {
        // Moves newly started Activities into started first, so none are lost from the shadow's
        // consuming queue.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
        }
        for (Intent intent : started) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Collects started Activities on every round, so conditions on started.size() see new
        // starts.
        AppHost.waitFor(() -> {
            startedWith(""); // collects the Activities started so far
            return condition.getAsBoolean();
        });
    }
}
