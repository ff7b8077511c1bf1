package com.example.jasmine.dominicanmeet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

// Checks the backend every minute for the user's unopened messages and notifies of them.
public class MessagingService extends Service {
    static final String CHANNEL_ID = "messages";
    static final int NOTIFICATION_ID = 1;
    static final long CHECK_INTERVAL = 60 * 1000;

    String USERNAME, LANGUAGE;
    CheckMessagesThread checker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // remember the user, so that a start without one (after boot) serves the user served last
        SharedPreferences preferences = getSharedPreferences("MessagingService", Context.MODE_PRIVATE);
        if (intent != null && intent.getStringExtra("USERNAME") != null) {
            preferences.edit()
                    .putString("USERNAME", intent.getStringExtra("USERNAME"))
                    .putString("LANGUAGE", intent.getStringExtra("LANGUAGE"))
                    .apply();
        }
        USERNAME = preferences.getString("USERNAME", null);
        LANGUAGE = preferences.getString("LANGUAGE", "ENGLISH");

        if (USERNAME == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (checker == null) {
            checker = new CheckMessagesThread();
            checker.start();
        } else {
            // check now
            checker.interrupt();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (checker != null) {
            checker.running = false;
            checker.interrupt();
        }
        super.onDestroy();
    }

    class CheckMessagesThread extends Thread {
        volatile boolean running = true;

        @Override
        public void run() {
            while (running) {
                int unopened = countUnopenedMessages();
                if (running && unopened > 0)
                    notifyUser(unopened);
                try {
                    Thread.sleep(CHECK_INTERVAL);
                } catch (InterruptedException e) {
                    e.getMessage();
                }
            }
        }
    }

    int countUnopenedMessages() {
        int unopened = 0;
        try {
            URL url = new URL("http://app-server.example/DM/get_messages.php");
            HttpURLConnection client = (HttpURLConnection)url.openConnection();

            client.setRequestMethod("POST");
            client.setDoOutput(true);
            client.setDoInput(true);

            OutputStream outputStream = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8"));
            writer.flush();
            writer.close();
            outputStream.close();

            InputStream inputStream = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
            String line = "";
            String result = "";
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            inputStream.close();
            client.disconnect();

            JSONArray messages = new JSONObject(result).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                if (!Boolean.parseBoolean(messages.getJSONObject(i).getString("opened")))
                    unopened++;
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return unopened;
    }

    void notifyUser(int unopened) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String title = LANGUAGE.equals("SPANISH") ? "Mensajes nuevos" : "New messages";
        String text = LANGUAGE.equals("SPANISH")
                ? "Tienes " + unopened + " mensaje(s) sin abrir"
                : "You have " + unopened + " unopened message(s)";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));

        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
