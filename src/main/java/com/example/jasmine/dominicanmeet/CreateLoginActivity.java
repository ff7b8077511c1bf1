/*
 * Collects a username and password for a new account, after the earlier screens have passed the
 * profile fields and language in as intent extras. On Next, validateInputs checks the boxes and
 * copies them into USERNAME and PASSWORD. A confirmation dialog follows, and on Yes, register
 * records the device serial and starts CheckUserNameTask, which asks the server whether the
 * username exists. If the name is free, two threads post the profile and the username to two more
 * endpoints, and the profile post opens SecretQuestionActivity when it completes. The shared
 * progDialog field is dismissed on the paths that end the flow, and every visible text follows
 * LANGUAGE, which the translate button flips.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateLoginActivity extends AppCompatActivity {
    TextView usernameLabel, password1Label, password2Label;
    EditText usernameTextbox, password1Textbox, password2Textbox;
    Button nextButton, translateButton;
    /**
     * NAME, SEX, CITY, EMAIL and AGE come only from the intent; USERNAME and PASSWORD are set only
     * when validateInputs passes; LANGUAGE can also be changed by onTranslateButtonClick.
     */
    String USERNAME, LANGUAGE, NAME, SEX, CITY, EMAIL, AGE, PASSWORD;
    Activity activity;
    /**
     * Empty until register copies Build.SERIAL into it; RegisterAction sends it as the
     * deviceSerial form field.
     */
    String deviceSerial;

    /**
     * Shared by the click handler, the task callbacks and the threads, so each later step
     * dismisses whichever dialog was shown most recently.
     */
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_login);

        deviceSerial = "";

        // These values are read later on background threads; a null NAME, EMAIL, CITY, SEX or AGE
        // makes the add-user post throw, which ends in the "Error" toast.
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        NAME = getIntent().getStringExtra("NAME");
        SEX = getIntent().getStringExtra("SEX");
        CITY = getIntent().getStringExtra("CITY");
        EMAIL = getIntent().getStringExtra("EMAIL");
        AGE = getIntent().getStringExtra("AGE");

        nextButton = findViewById(R.id.nextButton);
        translateButton = findViewById(R.id.translateButton);

        usernameLabel = findViewById(R.id.usernameLabel);
        password1Label = findViewById(R.id.password1Label);
        password2Label = findViewById(R.id.password2Label);

        usernameTextbox = findViewById(R.id.usernameTextbox);
        password1Textbox = findViewById(R.id.password1Textbox);
        password2Textbox = findViewById(R.id.password2Textbox);

        // An empty language leaves the layout's default texts in place; any value other than
        // "ENGLISH" gets the Spanish texts.
        if(LANGUAGE.equals(null) || LANGUAGE.equals(""))
            return;
        else if(LANGUAGE.equals("ENGLISH")) {
            usernameLabel.setText("Pick a username");
            usernameTextbox.setHint("Enter a username here");

            password1Label.setText("Enter a password");
            password1Textbox.setHint("Enter a password here");
            password2Label.setText("Re-enter password");
            password2Textbox.setHint("Enter a password here");

            nextButton.setText("NEXT");
            translateButton.setText("EN ESPANOL");
        }
        else {
            usernameLabel.setText("Selecciones un nombre de usuario");
            usernameTextbox.setHint("Escribes un nombre de usuario aqui");

            password1Label.setText("Selecciones una contrasena");
            password1Textbox.setHint("Escribes una contrasena aqui");
            password2Label.setText("Escribes la misma contrasena");
            password2Textbox.setHint("Escribes la misma contrasena");

            nextButton.setText("PROXIMA");
            translateButton.setText("IN ENGLISH");
        }
    }

    /**
     * The progress dialog is shown first and can't be cancelled, so the user can't tap again while
     * validation runs.
     */
    public void onNextButtonClick(View v) {

        activity = this;
        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
        progDialog.setCancelable(false);

        // validateInputs shows its own toast explaining the failure; this branch only clears the
        // dialog and stops.
        if(validateInputs() == false)
        {
            if(progDialog != null)
                progDialog.dismiss();
            return;
        }

        // the confirmation dialog takes over; a new progress dialog is shown on "Yes"
        progDialog.dismiss();

        // One listener serves both buttons and tells them apart by the which argument.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        dialog.dismiss();

                        activity = CreateLoginActivity.this;
                        // This dialog stays up across the username check and the account post,
                        // until one of them dismisses it.
                        progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
                        progDialog.setCancelable(false);

                        register();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        // Nothing else runs, so the typed values stay in the boxes and Next can be
                        // pressed again.
                        break;
                }
            }
        };

        String message = "";
        String positive = "";

        // The No label is the same in both languages; only the message and the positive label
        // change.
        if(LANGUAGE.equals("ENGLISH")) {
            message = "Are you sure your information is correct?";
            positive = "Yes";
        }
        else {
            message = "Estas seguro de que la informacion es correcta";
            positive = "Si";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog can't be cancelled, back or an outside touch can't close it, so the
        // user must answer Yes or No.
        builder.setMessage(message).setPositiveButton(positive, dialogClickListener)
                .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
    }

    /**
     * The serial is read at this point, just before the network work starts.
     */
    void register() {
        deviceSerial = Build.SERIAL;

        new CheckUserNameTask().execute();
    }

    /**
     * Uses user as a three-way result for onPostExecute: null means the check failed, "" means the
     * name is free, and any other value is the name the server returned.
     */
    class CheckUserNameTask extends AsyncTask<Void, Void, Void> {
        String user;

        @Override
        protected void onPreExecute(){
            // Reset before each run so a value from an earlier check can't leak into this one.
            user = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                URL url = new URL("http://dm-backend.example/DM/query_username.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                // The body is one form field. Each apostrophe is doubled before URL encoding, for
                // example a'b becomes a''b and then a%27%27b. validateInputs already rejects
                // apostrophes in usernames, so here the text passes through unchanged.
                String post_data = URLEncoder.encode("username", "UTF-8")+"="+URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                writer.write(post_data);
                writer.flush();
                writer.close();
                os.close();

                InputStream is = connection.getInputStream();
                // The reply is decoded as ISO-8859-1, not as the UTF-8 used for the request.
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                String result="";
                String line="";

                // readLine drops line breaks, so the lines are joined end to end; that is harmless
                // for a JSON body.
                while ((line = bufReader.readLine()) != null)
                {
                    result += line;
                }

                bufReader.close();
                is.close();
                connection.disconnect();

                // The reply is expected to look like {"username":[...]}. An empty array gives ""
                // and means the name is free; otherwise the first element's username field is
                // kept. For example, [{"username":"maria"}] gives "maria", which means the name is
                // taken. Any network or parse error reaches the catch block instead.
                JSONObject myJSON = new JSONObject(result);
                JSONArray mainJSON = myJSON.getJSONArray("username");

                user = mainJSON.length() == 0 ? "" : mainJSON.getJSONObject(0).getString("username");
            }
            catch (Exception ex)
            {
                ex.getMessage();
                user = null; // the check failed: the name is not known to be free
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute runs on the UI thread, so it can touch the dialog and show toasts
            // directly.
            if(user == null)
            {
                progDialog.dismiss();
                Toast.makeText(CreateLoginActivity.this, "Error", Toast.LENGTH_LONG).show();
            }
            else if(user.equals("")) // then the username is available
            {
                // Both threads start at once and neither waits for the other, so the next screen
                // can open before the image-type post has finished.
                RegisterAction r = new RegisterAction(); // it moves on once the account is stored
                r.start();

                RegisterForImagesAction r2 = new RegisterForImagesAction();
                r2.start();
            }
            else // the username has already been taken
            {
                // This code is already on the UI thread, so runOnUiThread runs the block at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();

                        if(LANGUAGE.equals("ENGLISH"))
                            Toast.makeText(CreateLoginActivity.this, "This username is taken", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(CreateLoginActivity.this, "Una otra persona tiene este nombre de usuario", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Posts the full profile on a plain thread. The screen moves on once the response has been
     * read without an exception.
     */
    class RegisterAction extends Thread {
        @Override
        public void run() {
            try
            {
                URL url = new URL("http://dm-backend.example/DM/add_user.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                // Nine fields joined with "&". Both firstName and lastName take NAME, and sex and
                // age are encoded without apostrophe doubling.
                String post_data = URLEncoder.encode("firstName", "UTF-8")+"="+URLEncoder.encode(NAME.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("lastName", "UTF-8")+"="+URLEncoder.encode(NAME.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("email", "UTF-8")+"="+URLEncoder.encode(EMAIL.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("city", "UTF-8")+"="+URLEncoder.encode(CITY.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("sex", "UTF-8")+"="+URLEncoder.encode(SEX, "UTF-8")+"&"+
                        URLEncoder.encode("age", "UTF-8")+"="+URLEncoder.encode(AGE, "UTF-8")+"&"+
                        URLEncoder.encode("username", "UTF-8")+"="+URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("password", "UTF-8")+"="+URLEncoder.encode(PASSWORD.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("deviceSerial", "UTF-8")+"="+URLEncoder.encode(deviceSerial.replace("'", "''"), "UTF-8");


                writer.write(post_data);
                writer.flush();
                writer.close();
                os.close();

                // HttpURLConnection throws here for an error status such as 404 or 500, so those
                // replies also end in the catch block.
                InputStream is = connection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                String result="";
                String line="";

                while ((line = bufReader.readLine()) != null)
                {
                    result += line;
                }

                bufReader.close();
                is.close();
                connection.disconnect();

                // UI work must be posted back to the main thread because this is a plain Thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CreateLoginActivity.this, "Account created", Toast.LENGTH_LONG).show();

                        // Only the username and the current LANGUAGE go forward, so a language
                        // toggled on this screen carries over.
                        Intent i = new Intent(CreateLoginActivity.this, SecretQuestionActivity.class);
                        i.putExtra("USERNAME", USERNAME);
                        i.putExtra("LANGUAGE", LANGUAGE);

                        // finish removes this screen, so pressing back from the next screen does
                        // not return to the login form.
                        startActivity(i);
                        progDialog.dismiss();
                        finish();
                    }
                });
            }
            catch (Exception ex)
            {
                ex.getMessage();
                // Any failure, from a null field to a network error, shows the same "Error" toast
                // and leaves the form for another try.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progDialog.dismiss();
                        Toast.makeText(CreateLoginActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Posts only the username to a third endpoint. Its outcome is never shown, failures are
     * silent, and it does not touch progDialog.
     */
    class RegisterForImagesAction extends Thread {
        @Override
        public void run() {
            try
            {
                URL url = new URL("http://dm-backend.example/DM/register_image_types.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                String post_data = URLEncoder.encode("username", "UTF-8")+"="+URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                writer.write(post_data);
                writer.flush();
                writer.close();
                os.close();

                InputStream is = connection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));

                String result="";
                String line="";

                while ((line = bufReader.readLine()) != null)
                {
                    result += line;
                }

                bufReader.close();
                is.close();
                connection.disconnect();
            }
            catch (Exception ex)
            {
                ex.getMessage();
            }
        }
    }

    /**
     * Switches LANGUAGE together with every label, hint and button text, so later toasts, the
     * confirmation dialog and the next screen all follow the new choice.
     */
    public void onTranslateButtonClick(View v) {

        // With an empty language, the button does nothing.
        if(LANGUAGE.equals(null) || LANGUAGE.equals(""))
            return;
        else if(LANGUAGE.equals("ENGLISH")) {
            LANGUAGE = "SPANISH";
            usernameLabel.setText("Selecciones un nombre de usuario");
            usernameTextbox.setHint("Escribes un nombre de usuario aqui");

            password1Label.setText("Selecciones una contrasena");
            password1Textbox.setHint("Escribes una contrasena aqui");
            password2Label.setText("Escribes la misma contrasena");
            password2Textbox.setHint("Escribes la misma contrasena");

            nextButton.setText("PROXIMA");
            translateButton.setText("IN ENGLISH");
        }
        else {
            LANGUAGE = "ENGLISH";
            usernameLabel.setText("Pick a username");
            usernameTextbox.setHint("Enter a username here");

            password1Label.setText("Enter a password");
            password1Textbox.setHint("Enter a password here");
            password2Label.setText("Re-enter password");
            password2Textbox.setHint("Enter a password here");

            nextButton.setText("NEXT");
            translateButton.setText("EN ESPANOL");
        }
    }

    /**
     * Checks run in a fixed order: password 1, password 2, whether they match, then the username.
     * The first failure shows one toast and returns false. Each length must be between 4 and 30
     * inclusive, so "abc" fails and "abcd" passes.
     */
    boolean validateInputs() {

        if(password1Textbox.getText().toString().equals("")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes una contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password1Textbox.getText().toString() == null) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes una contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        // For each box, the maximum length and the apostrophe rule are checked before the minimum
        // length, so a 35-character password gets the 30-character message.
        if(password1Textbox.getText().toString().length() > 30) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "30 character max for password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "30 letras max por contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password1Textbox.getText().toString().contains("'")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "No apostrophe allowed in password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "No apostrofos en contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password1Textbox.getText().toString().length() < 4) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "4 character minimum for password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "4 letras min por contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password2Textbox.getText().toString().equals("")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes tu contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password2Textbox.getText().toString() == null) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes tu contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password2Textbox.getText().toString().length() > 30) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "30 character max for password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "30 letras max por contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password2Textbox.getText().toString().contains("'")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "No apostrophe allowed in password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "No apostrofos en contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        if(password2Textbox.getText().toString().length() < 4) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "4 character minimum for password.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "4 letras min por contrasena.", Toast.LENGTH_LONG).show();
            return false;
        }

        // This runs only after both boxes pass on their own, so the mismatch message never hides a
        // length or apostrophe problem.
        if(!password2Textbox.getText().toString().equals(password1Textbox.getText().toString())) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Passwords do not match.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Contrasenas no es lo mismo.", Toast.LENGTH_LONG).show();
            return false;
        }

        // Unlike the password checks, each username failure also dismisses progDialog itself.
        if(usernameTextbox.getText().toString().equals("")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a username.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes un nombre de usuario.", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        if(usernameTextbox.getText().toString() == null) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "Please enter a username.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "Escribes un nombre de usuario.", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        if(usernameTextbox.getText().toString().length() > 30) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "30 character max for username.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "30 letras max por nombre de usuario.", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        if(usernameTextbox.getText().toString().contains("'")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "No apostrophe allowed in username.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "No apostrofos en nombre de usuario.", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        // Spaces are rejected, and the message is in English in both languages.
        if(usernameTextbox.getText().toString().contains(" ")) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "No spaces in username", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "No spaces in username", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        if(usernameTextbox.getText().toString().length() < 4) {
            if(LANGUAGE.equals("ENGLISH"))
                Toast.makeText(this, "4 character minimum for username.", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(this, "4 letras min por nombre de usuario.", Toast.LENGTH_LONG).show();

            progDialog.dismiss();
            return false;
        }

        // These fields are written only when every check passes; CheckUserNameTask and both
        // threads read them afterwards.
        USERNAME = usernameTextbox.getText().toString();
        PASSWORD = password1Textbox.getText().toString();

        return true;
    }
}
