/*
 * Shows the user's inbox: a progress dialog that cannot be cancelled stays up while the messages
 * are downloaded by POST and parsed into Message objects. The list is then handed to InboxAdapter
 * inside a RecyclerView. The screen closes by itself when the list is empty or the download fails.
 * After a successful display, a separate thread posts to the server to mark the user's messages
 * opened. Opening the screen also clears the app's notifications, and USERNAME and LANGUAGE come
 * from the launching intent.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxActivity extends AppCompatActivity {

    /**
     * Taken from the intent and sent by both requests, so it must not be null or URLEncoder.encode
     * will throw.
     */
    String USERNAME;
    RecyclerView recyclerView;
    /**
     * Recreated in onPreExecute, filled on the background thread and read in onPostExecute, which
     * decides between showing the list and closing.
     */
    ArrayList<Message> messageList;
    Activity activity;
    String LANGUAGE;
    /**
     * Dismissed in both branches of onPostExecute; until then it blocks the screen.
     */
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inbox);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        recyclerView = findViewById(R.id.inboxRecyclerview);

        activity = this;

        String waitText = "Please wait...";
        String loadingText = "Loading";
        // Any value other than exactly "ENGLISH" selects the Spanish texts.
        if(!LANGUAGE.equals("ENGLISH")) {
            waitText = "Esperate por favor...";
            loadingText = "Cargando";
        }
        progDialog = ProgressDialog.show(activity, loadingText, waitText, true);
        // Stops the back key from dismissing the dialog, so it stays up until onPostExecute.
        progDialog.setCancelable(false);

        GetMessagesTask task = new GetMessagesTask(this);
        task.execute();

        //this closes any notifications
        try {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels every notification this app has posted, not only message notifications.
            nMgr.cancelAll();
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * Posts the username under the key "userName", with a different case from the other requests,
     * to mark the user's messages opened. It runs on a plain thread with no UI work, and any error
     * is ignored.
     */
    class SetOpenedAction extends Thread {
        public void run() {
            try {
                URL url = new URL("http://app-server.example/DM/set_opened.php");
                HttpURLConnection client = (HttpURLConnection)url.openConnection();

                client.setRequestMethod("POST");
                client.setDoOutput(true);
                client.setDoInput(true);

                OutputStream outputStream = client.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String data = URLEncoder.encode("userName", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                writer.write(data);
                writer.flush();
                writer.close();
                outputStream.close();

                InputStream inputStream = client.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                String line = "";
                String result = "";

                while ((line = reader.readLine()) != null) {
                    // Unlike the other reads, this drops any line that contains null anywhere, not
                    // only lines that equal it.
                    if (!line.contains("null") && !line.equals(null))
                        result += line;
                }

                reader.close();
                inputStream.close();

                client.disconnect();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    class GetMessagesTask extends AsyncTask<Void, Void, Void> {

        Activity activity;

        public GetMessagesTask(Context context) {
            this.activity = (Activity)context;
        }

        @Override
        protected void onPreExecute() {
            messageList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Locking on the activity keeps overlapping downloads from adding to messageList at
            // the same time.
            synchronized (activity) {
                try {
                    URL url = new URL("http://app-server.example/DM/get_messages.php");
                    HttpURLConnection client = (HttpURLConnection)url.openConnection();

                    client.setRequestMethod("POST");
                    client.setDoOutput(true);
                    client.setDoInput(true);

                    OutputStream outputStream = client.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                    writer.write(data);
                    writer.flush();
                    writer.close();
                    outputStream.close();

                    InputStream inputStream = client.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                    String line = "";
                    String result = "";

                    while ((line = reader.readLine()) != null) {
                        if (!line.equals("null") && !line.equals(null))
                            result += line;
                    }

                    reader.close();
                    inputStream.close();

                    client.disconnect();

                    // An empty response leaves the list empty, so onPostExecute reports that there
                    // are no messages and closes the screen.
                    if(result.equals(null) || result.equals("")) { return null; }

                    // Expects the shape {"messages":[{...}]}, with each field delivered as a
                    // string.
                    JSONObject jsonObj = new JSONObject(result);
                    JSONArray jsonArr = jsonObj.getJSONArray("messages");

                    for(int i = 0; i < jsonArr.length(); i++)
                    {
                        Message tempMessage = new Message();

                        JSONObject msg = jsonArr.getJSONObject(i);
                        tempMessage.id = msg.getString("messageId");
                        tempMessage.originator = msg.getString("originator");
                        tempMessage.messageText = msg.getString("messageText");
                        // parseBoolean is true only for "true" in any letter case, so a server
                        // value of "1" is read as false.
                        tempMessage.opened = Boolean.parseBoolean(msg.getString("opened"));
                        tempMessage.deleted = Boolean.parseBoolean(msg.getString("deleted"));
                        tempMessage.date_time = msg.getString("date_time");

                        messageList.add(tempMessage);
                    }

                } catch(Exception e) {
                    e.getMessage();
                    // finish() is posted before onPostExecute runs, which is how isFinishing()
                    // below can tell that the download failed. Messages parsed before the error
                    // remain in the list.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error downloading messages", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            try {
                String noMessagesText = "No messages in inbox.";
                String hintText = "Click message text to reply";
                if(!LANGUAGE.equals("ENGLISH")) {
                    noMessagesText = "No mensajes recibido";
                    hintText = "Tocas las letras de mensaje para responder.";
                }
                // An empty list, whether from no messages, an empty response or a failure,
                // dismisses the dialog and closes the screen.
                if(messageList.size() == 0) {
                    progDialog.dismiss();
                    if(!isFinishing()) // else the download failed and said so
                        Toast.makeText(InboxActivity.this, noMessagesText, Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The adapter also receives the username and language, so it can build replies
                    // and texts for the current user.
                    InboxAdapter adapter = new InboxAdapter(InboxActivity.this, messageList, USERNAME, LANGUAGE);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(InboxActivity.this));
                    progDialog.dismiss();
                    Toast.makeText(InboxActivity.this, hintText, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.getMessage();
            }

            // The marking thread is started only after the list is on screen, and it is not tied
            // to the activity's lifetime.
            if(!isFinishing()) { // only messages that are shown are marked opened
                SetOpenedAction action = new SetOpenedAction();
                action.start();
            }
        }
    }

}
