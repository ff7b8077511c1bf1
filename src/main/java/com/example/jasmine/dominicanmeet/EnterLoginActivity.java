/*
 * Runs the login screen: it reads LANGUAGE and STARTUP from the starting intent, labels the screen
 * in English or Spanish, and checks that both fields are filled before starting LoginTask.
 * LoginTask posts the typed username and password to a server script and reads back the first
 * entry of a "user" JSON array. onPostExecute compares that entry with the typed values. On a
 * match it opens MainMenuActivity with USERNAME and LANGUAGE, starts TrackLoginAction to post a
 * login timestamp, and finishes. The loginName and password fields are written by onLoginClick and
 * later read by both background classes, so they must hold the typed values until those classes
 * run.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterLoginActivity extends AppCompatActivity {
    EditText passwordTextBox;
    EditText loginNameTextBox;
    Button loginSubmitButton;
    Button forgotPasswordButton;
    Button translateButton;
    TextView loginNameLabel;
    TextView loginPasswordLabel;
    Activity activity;
    private ProgressDialog progDialog;
    String loginName;
    String password;
    boolean userExists;
    boolean passwordMatch;
    /**
     * LANGUAGE is expected to hold "ENGLISH" or "SPANISH"; the text-switching code handles only
     * those two values. The value "startup" in STARTUP suppresses the logged-out message in
     * onResume.
     */
    String USERNAME = "";
    String STARTUP = "";
    String LANGUAGE = "";
    public static boolean success;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_login);

        // An empty extra falls back to English, so both switches below find a matching case.
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        if (LANGUAGE.equals("")){
            LANGUAGE = "ENGLISH";
        }

        STARTUP = getIntent().getStringExtra("STARTUP");

        loginSubmitButton = findViewById(R.id.loginSubmitButton);
        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);
        translateButton = findViewById(R.id.translateButton);
        loginNameTextBox = findViewById(R.id.loginNameTextBox);
        passwordTextBox = findViewById(R.id.loginPasswordTextBox);
        loginNameLabel = findViewById(R.id.loginNameLabel);
        loginPasswordLabel = findViewById(R.id.loginPasswordLabel);


        loginNameTextBox.setMaxLines(1);
        passwordTextBox.setMaxLines(1);

        // Highlights the matching label in the theme's dark primary colour while its field has
        // focus, and resets it to black when focus leaves.
        loginNameTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loginNameLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    loginNameLabel.setTextColor(Color.BLACK);
                }
            }
        });

        passwordTextBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    loginPasswordLabel.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    loginPasswordLabel.setTextColor(Color.BLACK);

                }
            }
        });

        // Any value other than the two cases leaves the layout's own texts in place.
        switch(LANGUAGE){
            case "ENGLISH":
                loginNameLabel.setText("Username:");
                loginPasswordLabel.setText("Password:");
                loginSubmitButton.setText("LOGIN");
                forgotPasswordButton.setText("FORGOT PASSWORD");
                translateButton.setText("EN ESPANOL");
                break;
            case "SPANISH":
                loginNameLabel.setText("Nombre\nde usuario:");
                loginPasswordLabel.setText("Contrasena:");
                loginSubmitButton.setText("ENVIAR");
                forgotPasswordButton.setText("OLVIDE CONTRASENA");
                translateButton.setText("IN ENGLISH");
                break;
        }
    }

    /**
     * Swaps LANGUAGE and every visible text in one step, so later toasts and dialog titles use the
     * new language.
     */
    public void onTranslateButtonClick(View v){
        switch(LANGUAGE){
            case "ENGLISH":
                LANGUAGE = "SPANISH";
                loginNameLabel.setText("Nombre\nde usuario:");
                loginPasswordLabel.setText("Contrasena:");
                loginSubmitButton.setText("ENVIAR");
                forgotPasswordButton.setText("OLVIDE CONTRASENA");
                translateButton.setText("IN ENGLISH");
                break;
            case "SPANISH":
                LANGUAGE = "ENGLISH";
                loginNameLabel.setText("Username:");
                loginPasswordLabel.setText("Password:");
                loginSubmitButton.setText("LOGIN");
                forgotPasswordButton.setText("FORGOT PASSWORD");
                translateButton.setText("EN ESPANOL");
                break;
        }
    }

    public void forgotPasswordButtonClick(View v){
        Intent intent = new Intent(this, ForgotPasswordActivity.class);
        // Passes the current choice on so the next screen opens in the same language.
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    @Override
    protected void onResume(){
        // Runs on every return to the screen, including the first start right after onCreate.
        loginSubmitButton.setEnabled(true);

        try {
            super.onResume();
            // Any STARTUP value other than "startup" is treated as a return after logout: it shows
            // the message and empties both fields. An exception here is caught and ignored.
            if (!STARTUP.equals("startup")) {
                Toast.makeText(this, "You are logged out.", Toast.LENGTH_LONG).show();
                loginNameTextBox.setText("");
                passwordTextBox.setText("");
            }
        }
        catch (Exception ex){
            ex.getMessage();
        }
    }

    public void onLoginClick(View v){
        // Kept as the context for the progress dialog.
        activity = this;
        String message = "";
        String title ="";

        if(LANGUAGE.equals("ENGLISH")){
            message = "Please wait...";
            title = "Loading";
        }else{
            message = "Esperate por favor...";
            title = "Cargando";
        }

        // The dialog appears before validation, so each validation branch that stops here must
        // dismiss it itself. Because it cannot be cancelled, the user has to wait until it is
        // dismissed.
        progDialog = ProgressDialog.show(activity, title, message, true);
        progDialog.setCancelable(false);

        // Stored in fields because LoginTask and TrackLoginAction read them after this method
        // returns.
        loginName = loginNameTextBox.getText().toString();
        password = passwordTextBox.getText().toString();

        if(loginName.equals(null) || loginName.equals("")){

            String toastMessage = "";

            if(LANGUAGE.equals("ENGLISH")){
                toastMessage = "Please input username";
            }else{
                toastMessage = "Entregas nombre de usuario";
            }

            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            progDialog.dismiss();
        }else if(password.equals(null) || password.equals("")){

            String toastMessage = "";

            if(LANGUAGE.equals("ENGLISH")){
                toastMessage = "Please input password";
            }else{
                toastMessage = "Entregas contrasena";
            }

            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            progDialog.dismiss();
        }else{

            // The network request runs off the UI thread, and onPostExecute decides the outcome.
            new LoginTask(this).execute();

        }
    }

    /**
     * Fetches the stored record for the typed username and leaves it in uName and pWord for
     * onPostExecute.
     */
    class LoginTask extends AsyncTask <Void, Void, Void> {
        String uName;
        String pWord;
        Activity activity;

        public LoginTask(Context context){
            activity = (Activity) context;

        }

        @Override
        protected void onPreExecute() {
            // Starting from empty strings means a failed request leaves "" in both. That never
            // equals the typed name, which onLoginClick has already checked is non-empty, so the
            // result goes to the invalid-login branch.
            uName = "";
            pWord ="";
        }

        @Override
        protected Void doInBackground(Void... voids) {

            synchronized (this) {
                try {
                    URL url = new URL("http://server.example/DM/query_user.php");

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // The body is form-encoded after each single quote is doubled. For example,
                    // o'brien becomes o''brien and is then sent as username=o%27%27brien.
                    String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'","''"), "UTF-8") + "&" +
                            URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password.replace("'","''"), "UTF-8");
                    bufferedWriter.write(post_data);
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    outputStream.close();

                    InputStream inputStream = conn.getInputStream();
                    String response = "";
                    // Decodes the reply as ISO-8859-1 and joins its lines with no separator, which
                    // does not affect JSON parsing.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        response += line;
                    }

                    bufferedReader.close();
                    inputStream.close();
                    conn.disconnect();

                    // Expects a reply shaped like {"user":[{"username":..,"password":..}]} and
                    // reads only element 0. A network error, a missing key or an empty array
                    // throws, and the catch below leaves both fields empty.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.getJSONArray("user");

                    JSONObject jsonData = jsonArray.getJSONObject(0);

                    uName = jsonData.getString("username");
                    pWord = jsonData.getString("password");

                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            // The Void result carries nothing; the outcome travels through uName and pWord.
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            try {
                // The login succeeds only when both returned strings equal the typed ones exactly,
                // including letter case.
                if (uName.equals(loginName) && pWord.equals(password)) {
                    Intent intent = new Intent(EnterLoginActivity.this, MainMenuActivity.class);
                    intent.putExtra("USERNAME", uName);
                    intent.putExtra("LANGUAGE", LANGUAGE);
                    // Clears STARTUP so a later resume of this activity counts as a logout.
                    STARTUP = "";
                    startActivity(intent);

                    // Started after the menu is launched. It reads the loginName field, which only
                    // the failure branches clear, so the typed name is still there.
                    TrackLoginAction tla = new TrackLoginAction();
                    tla.start();
                    progDialog.dismiss();
                    // Finishing removes the login screen, so pressing Back in the menu does not
                    // return to it.
                    finish();
                } else {
                    // Only the stored copies are cleared; the text boxes keep what the user typed.
                    password = "";
                    loginName = "";

                    // onPostExecute already runs on the UI thread, so this Runnable runs
                    // immediately.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(EnterLoginActivity.this, "Invalid login information", Toast.LENGTH_LONG).show();
                            progDialog.dismiss();
                        }
                    });
                }
            }
            catch(Exception ex){
                ex.getMessage();
                password = "";
                loginName = "";

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(EnterLoginActivity.this, "Invalid login information", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
    /**
     * Posts the logged-in username with a local-time timestamp to a tracking script; the reply is
     * read and then dropped.
     */
    class TrackLoginAction extends Thread{
        public void run(){
            // Uses the device's default time zone and formats every part as dot-separated numbers,
            // from year down to second.
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
            try {
                URL url = new URL("http://server.example/DM/track_login.php");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(loginName.replace("'","''"), "UTF-8") + "&" +
                        URLEncoder.encode("timeStamp", "UTF-8") + "=" + URLEncoder.encode(timeStamp.replace("'","''"), "UTF-8");
                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                // Opening the input stream waits for the server's reply; the collected text is
                // never used.
                InputStream inputStream = conn.getInputStream();
                String response = "";
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    response += line;
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }
}
