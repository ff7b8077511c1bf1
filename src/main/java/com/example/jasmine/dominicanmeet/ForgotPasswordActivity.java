/*
 * Runs password recovery: the user searches for a username, the server's account record for it is
 * loaded, and its secret question is shown. If the typed answer matches, the password is emailed
 * to the account's address and the screen closes. A search must succeed first, because submitting
 * only checks the answer once userFound is true. GetAccountInfoTask fills the shared accountInfo
 * and userFound, which the submit handler and SendEmailTask then read. All visible text is in
 * English or Spanish according to LANGUAGE, and the translate button switches between the two.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

public class ForgotPasswordActivity extends AppCompatActivity {

    Button searchButton;
    EditText enterUserNameTextBox;
    TextView enterUserNameLabel;
    EditText secretAnswerText;
    TextView secretQuestionTextView;
    TextView secretAnswerLabel;
    Button submitButton;
    TextView secretQuestionLabel;
    Button translateButton;
    /**
     * Holds the text from the most recent search; the background task reads it when it builds the
     * POST body.
     */
    private String USERNAME;
    /**
     * Gates the submit handler. It is cleared at the start of each search and in the task
     * constructor, and set true only after every account field has been parsed.
     */
    private boolean userFound = false;
    private String partialPassword;
    private boolean attemptFailed = false;
    boolean completed = false;
    /**
     * The caller must pass a LANGUAGE extra, because switching on a null String throws
     * NullPointerException. Every message uses Spanish whenever the value is not exactly
     * "ENGLISH".
     */
    String LANGUAGE;
    String EMAIL;
    /**
     * Replaced with a fresh object before each search and filled on the background thread; the
     * submit handler and the email task both read it.
     */
    AccountInfo accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        USERNAME = "";

        Intent intent = getIntent();
        LANGUAGE = intent.getStringExtra("LANGUAGE");

        searchButton = findViewById(R.id.userSearchButton);
        enterUserNameTextBox = findViewById(R.id.enterUserNameTextBox);
        enterUserNameLabel = findViewById(R.id.enterUserNameLabel);
        secretAnswerText = findViewById(R.id.secretAnswerText);
        secretQuestionTextView = findViewById(R.id.secretQuestionText);
        secretAnswerLabel = findViewById(R.id.secretAnswerLabel);
        submitButton = findViewById(R.id.submitSecretAnswerButton);
        secretQuestionLabel = findViewById(R.id.secretQuestionLabel);
        translateButton = findViewById(R.id.translateButton);

        // Only Spanish needs relabeling because the layout already holds the English texts; any
        // other value leaves the layout unchanged.
        switch(LANGUAGE) {
            case "ENGLISH":
                //no changes to labels here, the English texts are kept
                break;
            case "SPANISH":
                enterUserNameLabel.setText("Escribes Nombre De Usuario");
                searchButton.setText("BUSCAR");
                enterUserNameTextBox.setHint("Escribes nombre de usuario aqui");
                secretAnswerLabel.setText("Escribes Tu Respuesta Secreta");
                secretAnswerText.setHint("Escribes respuesta aqui");
                submitButton.setText("ENTREGAR");
                secretQuestionLabel.setText("Pregunta Secreta");
                translateButton.setText("IN ENGLISH");
                break;
        }


    }

    /**
     * Flips both the labels and LANGUAGE, so later toasts and the email subject follow the new
     * choice; a value other than the two cases changes nothing.
     */
    public void onTranslateButtonClick(View v) {
        switch(LANGUAGE) {
            case "ENGLISH":
                LANGUAGE = "SPANISH";
                enterUserNameLabel.setText("Escribes Nombre De Usuario");
                searchButton.setText("BUSCAR");
                enterUserNameTextBox.setHint("Escribes nombre de usuario aqui");
                secretAnswerLabel.setText("Escribes Tu Respuesta Secreta");
                secretAnswerText.setHint("Escribes respuesta aqui");
                submitButton.setText("ENTREGAR");
                secretQuestionLabel.setText("Pregunta Secreta");
                translateButton.setText("IN ENGLISH");
                break;
            case "SPANISH":
                LANGUAGE = "ENGLISH";
                enterUserNameLabel.setText("Enter Username");
                searchButton.setText("SEARCH");
                enterUserNameTextBox.setHint("Enter username here");
                secretAnswerLabel.setText("Enter Your Secret Answer");
                secretAnswerText.setHint("Enter secret answer here");
                submitButton.setText("SUBMIT");
                secretQuestionLabel.setText("Secret Question");
                translateButton.setText("EN ESPANOL");
                break;
        }
    }

    public void onSubmitSecretAnswerForPassword(View v) {
        if(userFound) {
            //if user has been found
            String originalAnswer = accountInfo.secretAnswer;
            String enteredAnswer = secretAnswerText.getText().toString();
            // The comparison is exact and case-sensitive, so "Blue" against a stored "blue" counts
            // as incorrect.
            if (enteredAnswer.equals(originalAnswer)) {
                String text = "Your password is being emailed to: ";
                if(!LANGUAGE.equals("ENGLISH")) {
                    text = "La contrasena tuya fue mandado a: ";
                }
                //then email the password to the account's address
                Toast.makeText(this, text + accountInfo.email, Toast.LENGTH_LONG).show();
                // The task reads accountInfo and LANGUAGE from this activity and keeps running
                // after finish(), since finishing does not cancel an AsyncTask.
                SendEmailTask task = new SendEmailTask();
                task.execute();
                finish();
            } else {
                String text = "Incorrect response. Try again.";
                if(!LANGUAGE.equals("ENGLISH")) {
                    text = "Respuesta incorrecto. Preubes otra ves.";
                }
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = "Locate user first";
            if(!LANGUAGE.equals("ENGLISH")) {
                text = "Encuentras usuario primero";
            }
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
        }
    }

    public void onUserSearchButtonClick(View v) {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard of the currently focused view before the search starts, so the
        // result toasts are not covered.
        inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        USERNAME = enterUserNameTextBox.getText().toString();
        // Cleared so that an earlier success cannot let submit check against the previous account
        // while the new lookup is still running.
        userFound = false;
        // Only an empty field is rejected; a name made of spaces is still sent to the server.
        if(USERNAME.equals("")) {
            String text = "Enter your username";
            if(!LANGUAGE.equals("ENGLISH")) {
                text = "Entragas tu nombre de usuario";
            }
            Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            return;
        }
        GetAccountInfoTask task = new GetAccountInfoTask(this);
        task.execute();
    }

    /**
     * Posts the username, parses the returned account record into accountInfo and, on success,
     * shows the secret question.
     */
    class GetAccountInfoTask extends AsyncTask<Void, Void, Void> {

        Activity activity;

        public GetAccountInfoTask(Context context) {
            this.activity = (Activity)context;
            userFound = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so each search writes into a new object
            // rather than one left partly filled by an earlier failure.
            accountInfo = new AccountInfo();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Locking on the activity keeps two overlapping searches from filling accountInfo at
            // the same time.
            synchronized (activity) {
                try {
                    URL url = new URL("http://app-server.example/DM/get_account_info.php");
                    HttpURLConnection client = (HttpURLConnection)url.openConnection();

                    client.setRequestMethod("POST");
                    client.setDoOutput(true);
                    client.setDoInput(true);

                    OutputStream outputStream = client.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    // Form-encodes the body, so the username "ana maria" is sent as
                    // username=ana+maria.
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
                        // Lines that are exactly the word null are skipped, and the remaining
                        // lines are joined without separators.
                        if (!line.equals("null") && !line.equals(null))
                            result += line;
                    }


                    reader.close();
                    inputStream.close();
                    client.disconnect();

                    // Expects the shape {"info":[{...}]} and uses only the first element. A
                    // missing array, an empty array or a missing key throws, and that lands in the
                    // not-found branch below.
                    JSONObject obj = new JSONObject(result);
                    JSONArray array = obj.getJSONArray("info");
                    JSONObject info = array.getJSONObject(0);
                    accountInfo.firstName = info.getString("firstName");
                    accountInfo.lastName = info.getString("lastName");
                    accountInfo.email = info.getString("email");
                    accountInfo.city = info.getString("city");
                    accountInfo.age = info.getString("age");
                    accountInfo.sex = info.getString("sex");
                    accountInfo.username = info.getString("username");
                    accountInfo.password = info.getString("password");
                    accountInfo.secretQuestion = info.getString("secretQuestion");
                    accountInfo.secretAnswer = info.getString("secretAnswer");
                    accountInfo.about = info.getString("about");
                    // Set last so that it only becomes true when every field above was read.
                    userFound = true;
                } catch (Exception e) {
                    e.getMessage();
                    // Any failure, whether network or parsing, is reported as "User not found".
                    // The toast is posted to the UI thread because a Toast shown from this worker
                    // thread would fail.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = "User not found";
                            if(!LANGUAGE.equals("ENGLISH")) {
                                text = "Usuario no encontrado";
                            }
                            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                            userFound = false;
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after the background work; nothing is shown here on failure
            // because the catch block already showed its toast.
            if(userFound) {
                secretQuestionTextView.setText(accountInfo.secretQuestion);
                String text = "User found";
                if(!LANGUAGE.equals("ENGLISH")) {
                    text = "Usuario encontrado";
                }
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds the subject and body in the current language and sends the stored password to the
     * account's email; any exception is swallowed, so the user is told nothing if sending fails.
     */
    class SendEmailTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String subject = "Dominican Meet Password Reminder";
                String messageText = "Your password is: ";
                if(!LANGUAGE.equals("ENGLISH")) {
                    subject = "Dominican Meet Recordatorio de Contrasena";
                    messageText = "Tu contrasena es: ";
                }
                GMailSender sender = new GMailSender("sender@mail.example", "YOUR_EMAIL_PASSWORD");
                // The sender account's address is also used as the From address, and the account's
                // email is the only recipient.
                sender.sendMail(subject, messageText + accountInfo.password, "sender@mail.example", accountInfo.email);
            } catch (Exception e) {
                e.getMessage();
            }

            return null;
        }
    }

}
