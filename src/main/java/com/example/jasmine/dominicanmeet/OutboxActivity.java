/*
 * Shows the user's sent messages. onCreate reads USERNAME and LANGUAGE from the launching intent,
 * puts up a progress dialog the user can't cancel, and starts GetMessagesTask. The task POSTs the
 * username to the server off the main thread and parses the JSON reply into messageList.
 * onPostExecute then either closes the screen with a notice when the list is empty, or hands the
 * list to an OutboxAdapter. messageList, progDialog, USERNAME and LANGUAGE are activity fields
 * shared with the task, so the task must only start after onCreate has set them.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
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

public class OutboxActivity extends AppCompatActivity {

    Activity activity;
    RecyclerView recyclerView;
    ArrayList<Message> messageList;

    private ProgressDialog progDialog;

    /**
     * Both come from intent extras. LANGUAGE "ENGLISH" selects English text and any other value
     * selects Spanish; a missing LANGUAGE extra makes the equals calls throw.
     */
    String USERNAME;
    String LANGUAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbox);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        recyclerView = findViewById(R.id.outboxRecyclerview);

        activity = this;

        String msg = "";
        String title = "";
        if(LANGUAGE.equals("ENGLISH")){
            msg = "Please wait...";
            title = "Loading";
        }else{
            msg = "Esperate por favor...";
            title = "Cargando";
        }
        // The dialog stays up until onPostExecute dismisses it, and with cancelling turned off, a
        // back press can't close it.
        progDialog = ProgressDialog.show(activity,title, msg,true);
        progDialog.setCancelable(false);

        new GetMessagesTask(this).execute();
    }

    /**
     * Downloads on a background thread and fills the activity's messageList, leaving UI work to
     * onPostExecute or to runOnUiThread.
     */
    class GetMessagesTask extends AsyncTask<Void, Void, Void> {

        Activity activity;

        public GetMessagesTask(Context c){
            activity = (Activity)c;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so each run starts with a new empty
            // list for the background thread to fill.
            messageList = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Holds the activity's monitor for the whole request, so any other thread
            // synchronizing on the same activity waits until the download ends.
            synchronized (activity) {

                try {
                    URL url = new URL("http://backend.example/DM/get_sent_messages.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    OutputStream outputstream = connection.getOutputStream();

                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputstream, "UTF-8"));

                    // The body is form-encoded, so a username of "user one" is sent as
                    // username=user+one.
                    String postData = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME, "UTF-8");

                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    outputstream.close();

                    InputStream inputStream = connection.getInputStream();
                    // The reply is decoded as ISO-8859-1 while the request was written as UTF-8.
                    // Lines are joined with no separator between them.
                    BufferedReader read = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"));
                    String dataResult = "";
                    String line = "";
                    while ((line = read.readLine()) != null) {
                        if (!line.equals(null)) {
                            dataResult += line;
                        }
                    }

                    read.close();
                    inputStream.close();
                    connection.disconnect();

                    // An empty reply leaves messageList empty, which onPostExecute treats as an
                    // empty outbox.
                    if ((!dataResult.equals(null)) && (!dataResult.equals(""))) {

                        JSONObject jsonObject = new JSONObject(dataResult);
                        JSONArray jArray = jsonObject.getJSONArray("messages");

                        for(int i = 0; i < jArray.length(); i++){
                            Message message = new Message();
                            JSONObject obj = jArray.getJSONObject(i);
                            message.id = obj.getString("messageId");
                            message.recipient = obj.getString("recipient");
                            message.messageText = obj.getString("messageText");
                            // Boolean.parseBoolean gives true only for "true" in any letter case,
                            // so "1" or "yes" become false. A missing key makes getString throw
                            // and lands in the catch block.
                            message.opened = Boolean.parseBoolean(obj.getString("opened"));
                            message.deleted = Boolean.parseBoolean(obj.getString("deleted"));
                            message.date_time = obj.getString("date_time");
                            messageList.add(message);
                        }

                    }

                } catch (final Exception e) {
                    e.getMessage();
                    // Any failure here (network, an HTTP error status thrown by getInputStream, or
                    // malformed JSON) posts a toast and finish() to the UI thread. Messages added
                    // before the failure stay in the list.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error downloading sent messages",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                }

            }

            return null;
        }

        /**
         * Runs on the UI thread after doInBackground. Because the failure Runnable was posted
         * earlier, it has normally already called finish() by the time this runs.
         */
        @Override
        protected void onPostExecute(Void result) {

            try{
                // Spanish text is the default, and only LANGUAGE "ENGLISH" switches it.
                String toast = "No mensajes mandado";
                if(LANGUAGE.equals("ENGLISH")){
                    toast = "No messages in outbox.";
                }
                if (messageList.size() == 0) {

                    progDialog.dismiss();
                    if (!isFinishing()) // else the download failed and said so
                        Toast.makeText(OutboxActivity.this, toast, Toast.LENGTH_SHORT).show();
                    finish();
                } else {

                    OutboxAdapter adapter = new OutboxAdapter(OutboxActivity.this, messageList,
                            USERNAME, LANGUAGE);
                    recyclerView.setAdapter(adapter);
                    // The list is shown top to bottom in the order the server returned it.
                    recyclerView.setLayoutManager(new LinearLayoutManager(OutboxActivity.this));

                    progDialog.dismiss();
                }
            }catch(Exception e){
                e.getMessage();
            }

        }

    }
}
