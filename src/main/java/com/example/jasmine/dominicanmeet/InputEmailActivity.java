/*
 * Collects an email address, checks it, and passes it with NAME and LANGUAGE to
 * CityAgeSexActivity. The LANGUAGE from the intent sets the screen texts in onCreate. The
 * translate button flips LANGUAGE, which also changes the validation messages and the value passed
 * forward. EMAIL is set only by a successful ValidateEmail, so onNextButtonClick validates before
 * it reads the field.
 */
package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class InputEmailActivity extends AppCompatActivity {
    /**
     * LANGUAGE comes from the intent and must be non-null, because calling equals on it throws
     * otherwise; ENGLISH means English texts and any other non-empty value means Spanish.
     */
    String LANGUAGE, NAME, EMAIL;
    TextView emailLabel;
    EditText emailTextbox;
    Button nextButton, translateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_email);

        emailLabel = findViewById(R.id.emailLabel);
        emailTextbox = findViewById(R.id.emailTextbox);
        nextButton = findViewById(R.id.nextButton);
        translateButton = findViewById(R.id.translateButton);

        NAME = getIntent().getStringExtra("NAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");



        // An empty LANGUAGE leaves the layout's own texts in place.
        if(!LANGUAGE.equals(null) && !LANGUAGE.equals("")){
            if(LANGUAGE.equals("ENGLISH")){
                emailLabel.setText("What is your email?");
                emailTextbox.setHint("Enter your email");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            } else {
                emailLabel.setText("Como esta tu correo electronico");
                emailTextbox.setHint("Escribes tu correo electronico aqui");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            }
        }
    }

    /**
     * Flips LANGUAGE and swaps every text; these strings must stay identical to the ones onCreate
     * sets for the same language.
     */
    public void onTranslateButtonClick(View view){
        if(!LANGUAGE.equals(null) && !LANGUAGE.equals("")){
            if(LANGUAGE.equals("ENGLISH")){
                LANGUAGE = "SPANISH";
                emailLabel.setText("Como esta tu correo electronico");
                emailTextbox.setHint("Escribes tu correo electronico aqui");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            } else {
                LANGUAGE = "ENGLISH";
                emailLabel.setText("What is your email?");
                emailTextbox.setHint("Enter your email");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            }
        }
    }

    public void onNextButtonClick(View view){
        if(ValidateEmail()){
            Intent intent = new Intent(this, CityAgeSexActivity.class);
            intent.putExtra("LANGUAGE", LANGUAGE);
            intent.putExtra("EMAIL", EMAIL);
            intent.putExtra("NAME", NAME);
            startActivity(intent);
            // finish removes this screen, so pressing back on the next step does not return here.
            finish();
        }
    }

    public boolean ValidateEmail(){
        if(LANGUAGE.equals("ENGLISH")){
            if(emailTextbox.getText().toString().equals("")){
                Toast.makeText(this, "Please enter an email.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString() == null){
                Toast.makeText(this, "Please enter an email.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(!emailTextbox.getText().toString().contains(".")){
                Toast.makeText(this, "Invalid email.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString().contains("'")){
                Toast.makeText(this, "No apostrophe allowed in email.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(!emailTextbox.getText().toString().contains("@")){
                Toast.makeText(this, "Invalid email.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString().contains(" ")){
                Toast.makeText(this, "Invalid email. No spaces allowed", Toast.LENGTH_LONG).show();
                return false;
            }



        } else {
            // These are the same checks in the same order as the English branch; only the messages
            // differ.
            if(emailTextbox.getText().toString().equals("")){
                Toast.makeText(this, "Escribes un correo electronico.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString() == null){
                Toast.makeText(this, "Escribes un correo electronico.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(!emailTextbox.getText().toString().contains(".")){
                Toast.makeText(this, "Correo electronico invalido.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString().contains("'")){
                Toast.makeText(this, "Caracter invalido", Toast.LENGTH_LONG).show();
                return false;
            }

            if(!emailTextbox.getText().toString().contains("@")){
                Toast.makeText(this, "Correo electronico invalido.", Toast.LENGTH_LONG).show();
                return false;
            }

            if(emailTextbox.getText().toString().contains(" ")){
                Toast.makeText(this, "Correo electronico invalido. No espacios", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Stored exactly as typed; the space check above already rejects leading or trailing
        // spaces.
        EMAIL = emailTextbox.getText().toString();

        return true;
    }
}
