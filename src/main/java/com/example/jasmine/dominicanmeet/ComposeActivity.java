/*
 * Message compose screen for the user named by the USERNAME extra, with its texts switched to
 * Spanish when LANGUAGE is SPANISH. The search button posts the typed recipient to the server and
 * reports by toast whether an exact match came back. The send button starts a chain of background
 * requests: first the sender's sex is fetched. A female sender, or a device whose locale country
 * is the Dominican Republic, sends at once; anyone else has their messaging access fetched and
 * checked by grantAccess, which either sends the message or opens PaymentActivity. The tasks share
 * state through the activity's fields: each onPreExecute copies text from the views on the main
 * thread, doInBackground makes the request and fills fields, and onPostExecute reads them.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComposeActivity extends AppCompatActivity {

    String recipient;
    EditText recipientBox;
    EditText messageBox;
    Button searchButton;
    Button sendButton;
    /**
     * Owned by FindUserTask: reset in onPreExecute, set in the background, read in onPostExecute.
     */
    boolean userFound;
    String USERNAME;
    String messageText;
    /**
     * payDate and amount are filled by CheckSubscriptionTask from the server's access record and
     * read by grantAccess. They start empty, so access is denied until a record arrives.
     */
    String payDate;
    String amount;
    String LANGUAGE;
    /**
     * Set by GetUserSexTask. It stays empty when the request or parsing fails, so the sender is
     * then treated as not female.
     */
    String sex;
    TextView recipientLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        recipient = getIntent().getStringExtra("RECIPIENT");

        payDate = "";
        amount = "";
        messageText = "";

        recipientBox = findViewById(R.id.recipientTextbox);
        recipientBox.setMaxLines(1);
        // Prefills the recipient passed in the intent. With no RECIPIENT extra, the box is given
        // null and shows as empty.
        recipientBox.setText(recipient);
        messageBox = findViewById(R.id.messageTextbox);
        recipientLabel = findViewById(R.id.recipientLabel);
        searchButton = findViewById(R.id.recipientSearchButton);
        sendButton = findViewById(R.id.messageSendButton);

        // change text fields to match user language
        switch (LANGUAGE) {
            case "ENGLISH":
                // do nothing
                break;
            case "SPANISH":
                recipientLabel.setText("A:");
                recipientBox.setHint("Nombre de usuario");
                searchButton.setText("BUSCAR");
                messageBox.setHint("Escribes mensaje");
                sendButton.setText("MANDAR");
                break;
        }
    }

    /**
     * The activity is passed in so the task can show toasts, close the screen and lock on it.
     */
    public void onSearchButtonClick(View v){

        new FindUserTask(this).execute();
    }

    /**
     * Sending does not post directly. It starts GetUserSexTask, whose result decides whether the
     * message goes out now or only after an access check.
     */
    public void onSendButtonClick(View v){

        // first find out if the sender is female
        new GetUserSexTask().execute();
    }

    /**
     * Looks up the typed recipient on the server. The response is a JSON object whose username
     * array lists users, and userFound becomes true only if one entry equals the recipient
     * exactly, case included.
     */
    class FindUserTask extends AsyncTask<Void, Void, Void>{

        Activity activity;

        public FindUserTask(Context context) {
            this.activity = (Activity) context;
        }

        @Override
        protected void onPreExecute() {
            recipient = recipientBox.getText().toString();
            userFound = false;
        }

        @Override
        protected Void doInBackground(Void... urls) {

            // Locking on the activity makes this request wait for any FindUserTask or
            // SendMessageTask body already running for the same screen, so their requests do not
            // overlap.
            synchronized (activity)
            {
                try {
                    URL url = new URL("http://app-host.example/DM/find_user.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Sent as a URL-encoded form body with the single field username.
                    String post_data =  URLEncoder.encode("username", "UTF-8") + "=" +
                            URLEncoder.encode(recipient, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    InputStream inputStream = connection.getInputStream();
                    // The response is decoded as ISO-8859-1, and its lines are joined with no
                    // separator before parsing.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                    // put response in a string
                    String response = "";
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null){
                        response += line;
                    }

                    bufferedReader.close();
                    inputStream.close();
                    connection.disconnect();

                    // An empty response leaves userFound false, which reports the recipient as not
                    // found.
                    if (!response.equals(null) && !response.equals(""))
                    {
                        JSONObject jObj = new JSONObject(response);
                        JSONArray jsonArray = jObj.getJSONArray("username");

                        if (jsonArray.length() > 0)
                        {
                            for (int i = 0; i < jsonArray.length(); i++)
                            {
                                if (jsonArray.getJSONObject(i).getString("username").equals(recipient))
                                {
                                    userFound = true;
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // On any network or JSON failure, an error toast is posted to the UI thread
                    // and the screen is closed. onPostExecute still runs afterwards and, with
                    // userFound false, also shows the not-found message.
                    e.getMessage();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Error", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(Void v) {

            String foundMsg;
            String notFoundMsg;

            if (LANGUAGE.equals("ENGLISH"))
            {
                foundMsg = "User found";
                notFoundMsg = "User not found";
            }
            else
            {
                foundMsg = "Usuario encontrado";
                notFoundMsg = "Usuario no encontrado";
            }

            if (userFound)
                Toast.makeText(activity, foundMsg, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(activity, notFoundMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the message from USERNAME to the recipient. Success means only that every step
     * finished without an exception.
     */
    class SendMessageTask extends AsyncTask<Void, Void, Void> {

        Activity activity;
        boolean failed;

        public SendMessageTask(Context context) {
            this.activity = (Activity) context;
        }

        @Override
        protected void onPreExecute() {
            // Recipient and text are read from the boxes here on the main thread, so the
            // background step sends what is typed at send time, not what an earlier search
            // checked.
            recipient = recipientBox.getText().toString();
            messageText = messageBox.getText().toString();
        }

        @Override
        protected Void doInBackground(Void... urls) {

            synchronized (activity)
            {
                try {
                    URL url = new URL("http://app-host.example/DM/send_message.php");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);

                    OutputStream outputStream = connection.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Three form fields: username (the sender), message with each apostrophe
                    // doubled, and user (the recipient).
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" +
                            URLEncoder.encode(USERNAME, "UTF-8") + "&" +
                            URLEncoder.encode("message", "UTF-8") + "=" +
                            URLEncoder.encode(messageText.replace("'", "''"), "UTF-8") + "&" +
                            URLEncoder.encode("user", "UTF-8") + "=" +
                            URLEncoder.encode(recipient, "UTF-8");

                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    InputStream inputStream = connection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                    // put response in a string
                    String response = "";
                    String line = "";
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }

                    bufferedReader.close();
                    inputStream.close();
                    connection.disconnect();
                } catch (Exception e) {
                    e.getMessage();
                    // Setting failed makes onPostExecute return early, because this path already
                    // shows its own error toast and closes the screen.
                    failed = true;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SendMessageTask.this.activity, "Error", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                }

                return null;
            }
        }

        @Override
        protected void onPostExecute(Void v) {

            // On success it shows the sent toast in the user's language and then closes the
            // compose screen.
            if (failed) // the error has been shown
                return;

            String sentMsg = "";

            if (LANGUAGE.equals("ENGLISH"))
            {
                sentMsg = "Message sent";
            }
            else
            {
                sentMsg = "Mensaje mandado";
            }

            final String message = sentMsg;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SendMessageTask.this.activity, message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    /**
     * Fetches the sender's sex. The server is expected to return a JSON object whose sex array
     * holds the value in its first entry.
     */
    class GetUserSexTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Reset before each request so that a value from an earlier send cannot decide this
            // one.
            sex = "";
        }

        @Override
        protected Void doInBackground(Void... urls) {

            try {
                URL url = new URL("http://app-host.example/DM/get_user_sex.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data =  URLEncoder.encode("username", "UTF-8") + "=" +
                        URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                // put response in a string
                String response = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null){
                    if (!line.equals(null))
                        response += line;
                }

                bufferedReader.close();
                inputStream.close();
                connection.disconnect();

                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = jObj.getJSONArray("sex");

                JSONObject json_data = jsonArray.getJSONObject(0);
                sex = json_data.getString("sex");
            }
            catch (Exception e)
            {
                // Any failure, including an empty sex array, leaves sex empty, so routing falls
                // through to the country check.
                e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // This is the country of the device's configured locale, not of the account. DO is the
            // country code for the Dominican Republic.
            String country = getResources().getConfiguration().locale.getCountry();

            // Example: sex F sends immediately. Sex M on a device with locale es_DO also sends
            // immediately. Sex M with locale en_US goes through CheckSubscriptionTask.
            if (sex.equals("F"))
            {
                // send message
                new SendMessageTask(ComposeActivity.this).execute();
            }
            else if (country.equals("DO"))
            {
                // send message
                new SendMessageTask(ComposeActivity.this).execute();
            }
            else
            {
                // get messaging access for user
                new CheckSubscriptionTask().execute();
            }
        }
    }

    // tests to see if the user has messaging access available
    class CheckSubscriptionTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

        }

        /**
         * Reads the sender's access record, taking amount and payDate from the first entry of the
         * access array.
         */
        @Override
        protected Void doInBackground(Void... urls) {

            try {
                URL url = new URL("http://app-host.example/DM/get_messaging_access.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data =  URLEncoder.encode("username", "UTF-8") + "=" +
                        URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                // put response in a string
                String response = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null){
                    if (!line.equals(null))
                        response += line;
                }

                bufferedReader.close();
                inputStream.close();
                connection.disconnect();

                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = jObj.getJSONArray("access");

                JSONObject json_data = jsonArray.getJSONObject(0);
                amount = json_data.getString("amount");
                payDate = json_data.getString("payDate");
            }
            catch (Exception e)
            {
                // On failure, amount and payDate keep what they held before (empty from onCreate
                // on a first try), which grantAccess turns into a denial.
                e.getMessage();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            // determine if the user has a paid subscription and if it is still good
            if (grantAccess())
            {
                // send message
                new SendMessageTask(ComposeActivity.this).execute();
            }
            else
            {
                // display payment activity
                Intent myIntent = new Intent(ComposeActivity.this, PaymentActivity.class);

                // PaymentActivity receives only the user and language. The compose screen stays
                // open beneath it, and the typed message is not sent on this path.
                myIntent.putExtra("USERNAME", USERNAME);
                myIntent.putExtra("LANGUAGE", LANGUAGE);

                startActivity(myIntent);
            }
        }
    }

    /**
     * Grants access when a payment amount exists and payDate falls in the current calendar year,
     * or in the previous year with the current month not later than the payment month. payDate
     * must start with a four-digit year, one separator and a two-digit month, because only those
     * fixed positions are read. Example: for a payment in year Y, month 05, any month of Y grants
     * access. In Y+1, months 01 to 05 grant and 06 onwards deny; in Y+2, access is always denied.
     */
    boolean grantAccess(){

        // no access without a recorded payment amount
        if (amount.equals(""))
            return false;

        if (!payDate.equals("")) {
            // check paydate against current date
            DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
            Date date = new Date();

            // Formatting with dots and then turning them into dashes yields six dash-separated
            // parts, with the year first and the month second.
            String[] dateList = dateFormat.format(date).replace(".", "-").split("-");

            String curYear = dateList[0];
            String curMonth = dateList[1];
            String curDay = dateList[2];
            String curHour = dateList[3];
            String curMinute = dateList[4];
            String curSecond = dateList[5];

            // get year and month from payDate
            String payYear = payDate.substring(0, 4);
            String payMonth = payDate.substring(5, 7);

            if (curYear.equals(payYear)) {
                return true;
            }

            // Integer comparison covers the previous-year case: for a current year of Y+1 the
            // payment year Y plus one matches, and then only the months are compared.
            if (Integer.parseInt(curYear) == Integer.parseInt(payYear) + 1) {
                if (Integer.parseInt(curMonth) <= Integer.parseInt(payMonth))
                    return true;
            }
        }

        return false;
    }
}
