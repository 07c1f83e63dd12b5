/*
 * The app's start: stores the server address it was launched with where BotNotificationService
 * reads it, starts that service in the foreground, and asks for permission to post notifications.
 */
package com.bravovia.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String serverUrl = getIntent().getStringExtra("server_url");
        if (serverUrl != null) {
            getSharedPreferences("kucoin_bot_prefs", Context.MODE_PRIVATE).edit().putString("server_url", serverUrl).apply();
        }

        Intent serviceIntent = new Intent(this, BotNotificationService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }
}
