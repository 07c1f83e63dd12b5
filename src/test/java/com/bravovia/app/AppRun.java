package com.bravovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in Robolectric, which stands in for Android: launches MainActivity with the server_url
 * extra, starts the service it asked for, prints the app's log and each notification posted, and
 * destroys the service after run.seconds. Not a test; run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class)
                .putExtra("server_url", System.getProperty("server.url", "http://127.0.0.1:8765"));
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<BotNotificationService> service =
                Robolectric.buildService(BotNotificationService.class, started).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> printed = new HashSet<>();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 30);
        while (System.currentTimeMillis() < end) {
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                if (printed.add(posted.getKey())) {
                    Notification n = posted.getNotification();
                    System.out.println("NOTIFICATION " + posted.getId() + ": "
                            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
            }
            Thread.sleep(250);
        }
        service.destroy();
    }
}
