/*
 * Keeps a foreground service alive that polls an HTTP server every four seconds on a background
 * thread for notification events, and posts each event as a high-priority system notification.
 * onCreate registers both notification channels, enters the foreground with a low-priority ongoing
 * notification, then starts the poller. The volatile isRunning flag makes sure only one polling
 * thread runs at a time. The highest event id seen is kept in the app's private SharedPreferences
 * under last_event_id and sent as since_id, so a restarted service asks only for events after it.
 * onTaskRemoved and onDestroy each schedule a one-shot alarm that starts the service again.
 */
package com.bravovia.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class BotNotificationService extends Service {

    private static final String TAG = "BotNotifService";
    /**
     * Notification id of the ongoing foreground notification; showNotificationAlert posts event ids
     * under a tag, so an event with this id does not replace it.
     */
    private static final int FOREGROUND_SERVICE_ID = 1001;
    public static final String CHANNEL_ALERTS_ID = "kucoin_bot_alerts_channel";
    public static final String CHANNEL_SERVICE_ID = "kucoin_bot_service_channel";

    private Thread pollingThread;
    /**
     * Written on the main thread by startPolling and onDestroy, and read by the polling thread on
     * every loop; volatile makes a false written in onDestroy visible to that thread.
     */
    private volatile boolean isRunning = false;
    private static final String DEFAULT_SERVER = "https://server.example";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();

        Notification notification = buildForegroundNotification();
        // From API 29 the service type is passed explicitly; if that call throws, the untyped call
        // still puts the service in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                startForeground(FOREGROUND_SERVICE_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } catch (Throwable t) {
                Log.w(TAG, "startForeground with type failed, fallback: " + t.getMessage());
                startForeground(FOREGROUND_SERVICE_ID, notification);
            }
        } else {
            startForeground(FOREGROUND_SERVICE_ID, notification);
        }

        // onCreate runs before onStartCommand, so this call normally starts the thread and the
        // later call in onStartCommand finds isRunning already true.
        startPolling();
        Log.i(TAG, "BotNotificationService created & foreground started.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isRunning) {
            startPolling();
        }
        
        // START_STICKY makes Android restart the service automatically if it is killed by the system
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Triggered when the app is swiped from the Recent Apps menu.
        // We schedule an alarm to restart the service 1.5 seconds later.
        Log.i(TAG, "onTaskRemoved called - ensuring background service keeps running 24/7");
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), BotNotificationService.class);
            restartServiceIntent.setPackage(getPackageName());
            
            // FLAG_ONE_SHOT lets the PendingIntent fire once; recent API levels require an
            // explicit mutability flag such as FLAG_IMMUTABLE.
            int flagsToUse = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

            // Request code 1 here and 2 in onDestroy keep the two PendingIntents distinct, so
            // setting one alarm does not replace the other.
            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, flagsToUse);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                // ELAPSED_REALTIME is a non-wakeup alarm, so if the device is asleep the restart
                // happens when it next wakes rather than exactly 1500 ms later.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartPendingIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to schedule restart alarm: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "BotNotificationService destroyed - scheduling restart watchdog");
        isRunning = false;
        // An interrupt during Thread.sleep ends the loop at once; an interrupt while a request is
        // in progress leaves the loop to stop at its next isRunning check.
        if (pollingThread != null) pollingThread.interrupt();
        
        // Fallback alarm to restart service if killed by system
        try {
            Intent restartServiceIntent = new Intent(getApplicationContext(), BotNotificationService.class);
            restartServiceIntent.setPackage(getPackageName());
            
            int flagsToUse = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

            PendingIntent restartPendingIntent = PendingIntent.getService(getApplicationContext(), 2, restartServiceIntent, flagsToUse);
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartPendingIntent);
            }
        } catch (Exception e) {}
        
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: it returns no binder, so clients cannot bind to it.
        return null;
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; below that NotificationCompat ignores the channel id
        // and uses the per-notification settings instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;

            // 1. Low priority persistent channel for foreground service safety
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_SERVICE_ID,
                    "حالة تشغيل البوت في الخلفية",
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("إشعار يضمن عمل البوت ومراقبته على مدار الساعة دون إيقافه من النظام");
            serviceChannel.setShowBadge(false);
            // Once a channel exists, creating it again with the same id does not change its
            // importance, sound or vibration, so edits to those settings here do not reach
            // existing installs.
            manager.createNotificationChannel(serviceChannel);

            // 2. High priority interactive channel for trades/patterns
            NotificationChannel alertChannel = new NotificationChannel(
                    CHANNEL_ALERTS_ID,
                    "تنبيهات صفقات كوكوين واكتشاف البمبات",
                    NotificationManager.IMPORTANCE_HIGH
            );
            alertChannel.setDescription("تنبيهات لحظية عند الشراء والبيع والربح واختراق الأسعار");
            alertChannel.enableVibration(true);
            // Pattern values are milliseconds: start at once, vibrate 350, pause 150, vibrate 350.
            alertChannel.setVibrationPattern(new long[]{0, 350, 150, 350});
            alertChannel.enableLights(true);
            alertChannel.setLightColor(Color.GREEN);
            alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            
            // Set sound
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();
            // From API 26 the channel's sound and vibration are what the user hears; the matching
            // calls in showNotificationAlert matter only on older versions.
            alertChannel.setSound(sound, audioAttributes);
            
            manager.createNotificationChannel(alertChannel);
        }
    }

    private Notification buildForegroundNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0; tapping opens MainActivity, and CLEAR_TOP reuses an existing instance
        // instead of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, pendingFlags);

        return new NotificationCompat.Builder(this, CHANNEL_SERVICE_ID)
                .setContentTitle("🟢 رادار كوكوين الذكي نشط 24/7")
                .setContentText("يراقب البمبات والصفقات ويصلك إشعار فوري عند الشراء أو البيع")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void startPolling() {
        // Called only from lifecycle callbacks on the main thread, so this check-then-set cannot
        // start two threads.
        if (isRunning) return;
        isRunning = true;

        pollingThread = new Thread(() -> {
            SharedPreferences prefs = getSharedPreferences("kucoin_bot_prefs", Context.MODE_PRIVATE);
            // -1 marks that no event id has ever been stored, which triggers the initialization
            // request below.
            int lastEventId = prefs.getInt("last_event_id", -1);

            while (isRunning) {
                HttpURLConnection conn = null;
                try {
                    // Fetch server url from prefs, fallback to default if first launch has not written it
                    String serverUrl = prefs.getString("server_url", DEFAULT_SERVER);
                    // Any stored value that does not begin with "http", such as a bare host name,
                    // is replaced by the default.
                    if (serverUrl == null || serverUrl.isEmpty() || !serverUrl.startsWith("http")) {
                        serverUrl = DEFAULT_SERVER;
                    }
                    
                    // Strip trailing slash
                    if (serverUrl.endsWith("/")) serverUrl = serverUrl.substring(0, serverUrl.length() - 1);

                    // Step 1: If our lastEventId is -1, fetch latest ID from server to initialize
                    if (lastEventId == -1) {
                        HttpURLConnection lConn = null;
                        try {
                            URL latestUrl = new URL(serverUrl + "/api/notifications/latest");
                            lConn = (HttpURLConnection) latestUrl.openConnection();
                            lConn.setRequestMethod("GET");
                            lConn.setConnectTimeout(4000);
                            lConn.setReadTimeout(4000);
                            if (lConn.getResponseCode() == 200) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(lConn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String latestLine;
                                while ((latestLine = in.readLine()) != null) sb.append(latestLine);
                                in.close();
                                JSONObject latestRes = new JSONObject(sb.toString());
                                lastEventId = latestRes.optInt("latest_id", 0);
                                prefs.edit().putInt("last_event_id", lastEventId).apply();
                                Log.i(TAG, "Initialized lastEventId to server latest: " + lastEventId);
                            }
                        } catch (Exception ex) {
                            Log.w(TAG, "Could not fetch latest_id: " + ex.getMessage());
                            // lastEventId stays -1, so this tick ends here and the next one asks again
                            throw ex;
                        } finally {
                            if (lConn != null) lConn.disconnect();
                        }
                    }

                    // Step 2: Poll for new events using since_id
                    URL url = new URL(serverUrl + "/api/notifications/events?since_id=" + lastEventId + "&limit=50");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(6000);
                    conn.setReadTimeout(6000);
                    conn.setRequestProperty("Accept", "application/json");

                    int responseCode = conn.getResponseCode();
                    // Non-200 responses are ignored and lastEventId stays unchanged, so the same
                    // since_id is sent again on the next tick.
                    if (responseCode == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        StringBuilder response = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null) response.append(line);
                        in.close();

                        JSONArray events = new JSONArray(response.toString());
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject ev = events.getJSONObject(i);
                            // getInt throws when an event has no id; the outer catch then abandons
                            // the rest of the batch. Ids already processed have advanced
                            // lastEventId in memory, but the preference write below is skipped.
                            int id = ev.getInt("id");
                            String title = ev.optString("title", "تنبيه من بوت كوكوين");
                            String body = ev.optString("body", "");
                            String type = ev.optString("event_type", "INFO");

                            // Fire notification
                            showNotificationAlert(id, title, body, type);

                            // Keeps the maximum rather than the last id, so the result does not
                            // depend on the order of the array.
                            if (id > lastEventId) {
                                lastEventId = id;
                            }
                        }
                        
                        // Writes only when something arrived, which avoids a preference write
                        // every four seconds while idle.
                        if (events.length() > 0) {
                            prefs.edit().putInt("last_event_id", lastEventId).apply();
                        }
                    }

                } catch (Exception e) {
                    // Log connection failures and keep trying
                    Log.d(TAG, "Notification poll tick: " + e.getMessage());
                } finally {
                    if (conn != null) conn.disconnect();
                }

                // Sleep 4 seconds between background polls
                try {
                    // The pause is added after each request, so a cycle takes about 4 s plus
                    // request time, and up to about 16 s when both timeouts expire.
                    Thread.sleep(4000);
                } catch (InterruptedException ie) {
                    // Leaving the loop ends the thread; after onDestroy, isRunning is already
                    // false.
                    break;
                }
            }
        });
        pollingThread.start();
    }

    private void showNotificationAlert(int eventId, String title, String body, String eventType) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Using eventId as the request code gives each alert its own PendingIntent; all of them
        // open the same MainActivity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, eventId, intent, pendingFlags);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ALERTS_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_EVENT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setVibrate(new long[]{0, 350, 150, 350})
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posts or replaces the alert with this id; nothing is posted when the
            // NotificationManager is unavailable.
            manager.notify(CHANNEL_ALERTS_ID, eventId, notificationBuilder.build());
            Log.i(TAG, "Fired native notification: " + title);
        }
    }
}
