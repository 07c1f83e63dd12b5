/*
 * Runs BotNotificationService under Robolectric against a local HTTP server and checks what it
 * requests, which notifications it posts and what it saves. Each test starts a fresh server that
 * records every request path and answers from a queue of canned replies, then writes that server's
 * address into the shared preferences the service reads. The tests then start the service, wait
 * for its background polling to reach the server, and inspect the posted notifications, the stored
 * last_event_id, the scheduled restart alarms and the log. After each test, the service is
 * destroyed before the server stops.
 */
package com.bravovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class BotNotificationServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("kucoin_bot_prefs", Context.MODE_PRIVATE);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Every request path, in arrival order; blocking so a test can wait for the service's next
     * poll.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    /** Answers to the events requests in turn, each "STATUS BODY"; "200 []" once they are used up. */
    private final Queue<String> eventAnswers = new ConcurrentLinkedQueue<>();
    private HttpServer server;
    private String serverUrl;
    private ServiceController<BotNotificationService> controller;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // The latest endpoint always reports id 5; any other path takes the next queued
            // answer.
            String answer = uri.startsWith("/api/notifications/latest") ? "200 {\"latest_id\": 5}" : eventAnswers.poll();
            // Splits only at the first space: "200 [{...}]" gives status 200 and the JSON body,
            // and an empty queue falls back to 200 with an empty list.
            String[] parts = (answer == null ? "200 []" : answer).split(" ", 2);
            byte[] body = parts[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(parts[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the address is stored before the service reads it.
        prefs.edit().putString("server_url", serverUrl).commit();
    }

    @After
    public void stopAll() {
        // The last test destroys the service itself and clears the controller, so this skips
        // destroying it a second time.
        if (controller != null) controller.get().onDestroy();
        server.stop(0);
    }

    private BotNotificationService startService() {
        // create runs onCreate, then startCommand delivers flags 0 and start id 1, as a real start
        // would.
        controller = Robolectric.buildService(BotNotificationService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private String nextRequest() throws InterruptedException {
        // Waits up to 10 s; null means the service made no request in time.
        String uri = requests.poll(10, TimeUnit.SECONDS);
        assertNotNull("no request reached the server", uri);
        return uri;
    }

    /**
     * Checks every 50 ms and fails once 10 s have passed without the condition holding.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in 10 s", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private void assertOpensMainActivity(Notification notification) {
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    private void assertAlert(int id, String title, String body) {
        // Alerts are looked up with the alert channel id as tag and the event id as notification
        // id, so each event gets its own notification.
        Notification alert = shadowOf(manager).getNotification(BotNotificationService.CHANNEL_ALERTS_ID, id);
        assertEquals(BotNotificationService.CHANNEL_ALERTS_ID, alert.getChannelId());
        assertEquals(title, alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The body is expected in both the short text and the expanded big text.
        assertEquals(body, alert.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertOpensMainActivity(alert);
    }

    @Test
    public void startRegistersChannelsAndEntersForeground() {
        BotNotificationService service = startService();

        assertEquals(NotificationManager.IMPORTANCE_LOW,
                manager.getNotificationChannel(BotNotificationService.CHANNEL_SERVICE_ID).getImportance());
        NotificationChannel alerts = manager.getNotificationChannel(BotNotificationService.CHANNEL_ALERTS_ID);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alerts.getImportance());
        // Alerts must vibrate, flash the light and play a sound.
        assertTrue(alerts.shouldVibrate() && alerts.shouldShowLights() && alerts.getSound() != null);

        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(BotNotificationService.CHANNEL_SERVICE_ID, foreground.getChannelId());
        assertTrue((foreground.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertOpensMainActivity(foreground);

        // A second start command must ask to be restarted if killed, and binding is refused.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(service.onBind(null));
    }

    @Test
    public void firstRunTakesLatestIdThenPostsNewEvents() throws InterruptedException {
        // Two new events; the second has no title, to check the default.
        eventAnswers.add("200 [{\"id\": 6, \"title\": \"Buy\", \"body\": \"Bought 10\"}, {\"id\": 7, \"body\": \"Sold 10\"}]");
        startService();

        // No last_event_id is stored yet, so the first request asks for the latest id (5) and the
        // next one fetches events after it, 50 at most.
        assertEquals("/api/notifications/latest", nextRequest());
        assertEquals("/api/notifications/events?since_id=5&limit=50", nextRequest());
        // After the batch, the saved id is the last id posted, 7.
        waitFor(() -> prefs.getInt("last_event_id", -1) == 7);
        assertAlert(6, "Buy", "Bought 10");
        // An event without a title gets the default title.
        assertAlert(7, "تنبيه من بوت كوكوين", "Sold 10");
    }

    @Test
    public void storedIdResumesAndTrailingSlashIsStripped() throws InterruptedException {
        // A stored id of 9 skips the latest request, and the trailing slash must not produce a
        // double slash in the path.
        prefs.edit().putInt("last_event_id", 9).putString("server_url", serverUrl + "/").commit();
        startService();

        assertEquals("/api/notifications/events?since_id=9&limit=50", nextRequest());
    }

    @Test
    public void unreachableServerOnFirstRunAsksForLatestAgain() throws Exception {
        int closedPort;
        // Opens and closes a socket to get a port that was free a moment ago, so connecting to it
        // should be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        prefs.edit().putString("server_url", "http://127.0.0.1:" + closedPort).commit();
        startService();
        // Waits until the failed first attempt is logged before pointing the preferences back at
        // the live server.
        waitFor(() -> ShadowLog.getLogsForTag("BotNotifService").stream()
                .anyMatch(log -> log.msg.startsWith("Could not fetch latest_id")));
        prefs.edit().putString("server_url", serverUrl).commit();

        // After the failure the service asks for the latest id again, rather than guessing a
        // starting id.
        assertEquals("/api/notifications/latest", nextRequest());
        assertEquals("/api/notifications/events?since_id=5&limit=50", nextRequest());
    }

    @Test
    public void nonOkAnswerPostsNothingAndKeepsLastId() throws InterruptedException {
        prefs.edit().putInt("last_event_id", 3).commit();
        // A 500 answer whose body would parse as an event must be ignored entirely.
        eventAnswers.add("500 [{\"id\": 4, \"title\": \"Error page\"}]");
        eventAnswers.add("200 [{\"id\": 5, \"title\": \"Sell\", \"body\": \"Sold\"}]");
        startService();

        assertEquals("/api/notifications/events?since_id=3&limit=50", nextRequest());
        // The retry still asks since_id=3, so the rejected answer moved nothing forward.
        assertEquals("/api/notifications/events?since_id=3&limit=50", nextRequest());
        waitFor(() -> prefs.getInt("last_event_id", -1) == 5);
        assertNull(shadowOf(manager).getNotification(BotNotificationService.CHANNEL_ALERTS_ID, 4));
        assertAlert(5, "Sell", "Sold");
    }

    @Test
    public void eventWithoutIdEndsTheBatchUnsaved() throws InterruptedException {
        prefs.edit().putInt("last_event_id", 3).commit();
        // The middle event has no id, which the test expects to stop processing of the rest of the
        // batch.
        eventAnswers.add("200 [{\"id\": 4, \"title\": \"A\"}, {\"title\": \"no id\"}, {\"id\": 6, \"title\": \"C\"}]");
        startService();

        assertEquals("/api/notifications/events?since_id=3&limit=50", nextRequest());
        nextRequest(); // the next poll begins only after the first batch has ended
        assertNotNull(shadowOf(manager).getNotification(BotNotificationService.CHANNEL_ALERTS_ID, 4));
        assertNull(shadowOf(manager).getNotification(BotNotificationService.CHANNEL_ALERTS_ID, 6));
        // Even event 4, which was posted, is not saved, so the stored id stays at 3.
        assertEquals(3, prefs.getInt("last_event_id", -1));
    }

    @Test
    public void taskRemovalAndDestroyScheduleRestartsAndStopPolling() throws Exception {
        BotNotificationService service = startService();
        // Reads the private polling thread by reflection so the test can check that destroy ends
        // it.
        Field pollingThread = BotNotificationService.class.getDeclaredField("pollingThread");
        pollingThread.setAccessible(true);
        Thread poller = (Thread) pollingThread.get(service);

        service.onTaskRemoved(null);
        controller.destroy();
        controller = null;

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> scheduled = new ArrayList<>(shadowOf(alarms).getScheduledAlarms());
        // Sorted by trigger time, so the 1500 ms alarm comes first.
        Collections.sort(scheduled);
        // One restart is expected from task removal and one from destroy.
        assertEquals(2, scheduled.size());
        for (int i = 0; i < 2; i++) {
            ScheduledAlarm alarm = scheduled.get(i);
            ShadowPendingIntent restart = shadowOf(alarm.operation);
            assertTrue(restart.isServiceIntent());
            assertEquals(new ComponentName(app, BotNotificationService.class), restart.getSavedIntent().getComponent());
            assertTrue((restart.getFlags() & PendingIntent.FLAG_ONE_SHOT) != 0);
            assertEquals(i + 1, restart.getRequestCode());
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            // Request codes 1 and 2 fire 1500 ms and 2000 ms after now; the exact comparison
            // relies on the simulated clock standing still between scheduling and this check.
            assertEquals(SystemClock.elapsedRealtime() + (i == 0 ? 1500 : 2000), alarm.triggerAtTime);
        }
        // Waits up to 10 s for the polling thread to end.
        poller.join(10000);
        assertFalse(poller.isAlive());
    }
}
