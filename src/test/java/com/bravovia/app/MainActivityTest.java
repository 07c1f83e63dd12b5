/*
 * Checks that launching MainActivity saves the server_url extra into the shared preferences only
 * when the launch intent carries it, and starts BotNotificationService either way. The activity is
 * built and moved through its lifecycle by Robolectric, and the service start is read from the
 * started intents Robolectric records.
 */
package com.bravovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("kucoin_bot_prefs", Context.MODE_PRIVATE);

    @Test
    public void launchStoresServerUrlAndStartsService() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("server_url", "http://127.0.0.1:8765");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // Also checks that the app name resource is "Bot Notifications".
        assertEquals("Bot Notifications", activity.getString(R.string.app_name));
        assertEquals("http://127.0.0.1:8765", prefs.getString("server_url", null));
        assertEquals(new ComponentName(app, BotNotificationService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void launchWithoutExtraStoresNothing() {
        // The launch intent has no server_url extra.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Robolectric gives each test fresh preferences, so any stored key could only have come
        // from this launch.
        assertFalse(prefs.contains("server_url"));
        assertEquals(new ComponentName(app, BotNotificationService.class),
                shadowOf(app).getNextStartedService().getComponent());
    }
}
