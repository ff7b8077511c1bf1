package com.example.jasmine.dominicanmeet;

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

public class SecretQuestionActivity extends AppCompatActivity {
    TextView secretQuestionLabel, secretAnswerLabel;
    EditText secretQuestionTextbox, secretAnswerTextbox;
    Button submitButton, translateButton;
    String USERNAME, LANGUAGE, QUESTION, ANSWER;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_question);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        secretQuestionLabel = findViewById(R.id.secretQuestionLabel);
        secretAnswerLabel = findViewById(R.id.secretAnswerLabel);
        secretQuestionTextbox = findViewById(R.id.secretQuestionTextbox);
        secretAnswerTextbox = findViewById(R.id.secretAnswerTextbox);
        submitButton = findViewById(R.id.submitButton);
        translateButton = findViewById(R.id.translateButton);

        showTexts();
    }

    public void onTranslateButtonClick(View v) {
        LANGUAGE = LANGUAGE.equals("ENGLISH") ? "SPANISH" : "ENGLISH";
        showTexts();
    }

    void showTexts() {
        if(LANGUAGE.equals("ENGLISH")) {
            secretQuestionLabel.setText("Pick a secret question");
            secretQuestionTextbox.setHint("Enter your secret question here");
            secretAnswerLabel.setText("Enter the secret answer");
            secretAnswerTextbox.setHint("Enter your secret answer here");
            submitButton.setText("SUBMIT");
            translateButton.setText("EN ESPANOL");
        }
        else {
            secretQuestionLabel.setText("Selecciones una pregunta secreta");
            secretQuestionTextbox.setHint("Escribes tu pregunta secreta aqui");
            secretAnswerLabel.setText("Escribes la respuesta secreta");
            secretAnswerTextbox.setHint("Escribes tu respuesta secreta aqui");
            submitButton.setText("ENTREGAR");
            translateButton.setText("IN ENGLISH");
        }
    }

    public void onSubmitButtonClick(View v) {
        if(validateInputs())
            new UpdateSecretQuestionTask().execute();
    }

    boolean validateInputs() {
        String question = secretQuestionTextbox.getText().toString();
        String answer = secretAnswerTextbox.getText().toString();
        String message = null;

        if(question.equals(""))
            message = LANGUAGE.equals("ENGLISH") ? "Please enter a secret question." : "Escribes una pregunta secreta.";
        else if(question.contains("'"))
            message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in secret question." : "No apostrofos en pregunta secreta.";
        else if(answer.equals(""))
            message = LANGUAGE.equals("ENGLISH") ? "Please enter a secret answer." : "Escribes una respuesta secreta.";
        else if(answer.contains("'"))
            message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in secret answer." : "No apostrofos en respuesta secreta.";

        if(message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return false;
        }

        QUESTION = question;
        ANSWER = answer;
        return true;
    }

    class UpdateSecretQuestionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try
            {
                URL url = new URL("http://dm-backend.example/DM/update_secret_question.php");

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                String post_data = URLEncoder.encode("username", "UTF-8")+"="+URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("secretQuestion", "UTF-8")+"="+URLEncoder.encode(QUESTION.replace("'", "''"), "UTF-8")+"&"+
                        URLEncoder.encode("secretAnswer", "UTF-8")+"="+URLEncoder.encode(ANSWER.replace("'", "''"), "UTF-8");

                writer.write(post_data);
                writer.flush();
                writer.close();
                os.close();

                InputStream is = connection.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
                while (bufReader.readLine() != null) { }

                bufReader.close();
                is.close();
                connection.disconnect();
            }
            catch (Exception ex)
            {
                ex.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Intent i = new Intent(SecretQuestionActivity.this, EnterLoginActivity.class);
            i.putExtra("LANGUAGE", LANGUAGE);
            startActivity(i);
            finish();
        }
    }
}
