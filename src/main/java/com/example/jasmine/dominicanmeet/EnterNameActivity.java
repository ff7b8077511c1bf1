/*
 * Runs the name step of a signup flow: it shows its prompt in English or Spanish according to the
 * LANGUAGE extra and lets the user switch between them. When Next is pressed, ValidateName checks
 * the typed name and stores it in NAME only if it passes. The activity then starts
 * InputEmailActivity with NAME and LANGUAGE and finishes itself.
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

public class EnterNameActivity extends AppCompatActivity {
    TextView nameLabel;
    EditText nameTextbox;
    Button nextButton;
    Button translateButton;
    String LANGUAGE;
    /**
     * Holds a value only after ValidateName succeeds; it is the value handed to the next screen.
     */
    String NAME;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_name);

        nameLabel = findViewById(R.id.nameLabel);
        nameTextbox = findViewById(R.id.nameTextbox);
        nextButton = findViewById(R.id.nextButton);
        translateButton = findViewById(R.id.translateButton);

        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        // An empty language leaves the layout's default texts, and any other value except
        // "ENGLISH" shows Spanish.
        if(!LANGUAGE.equals(null) && !LANGUAGE.equals("")){
            if(LANGUAGE.equals("ENGLISH")){
                nameLabel.setText("What is your name?");
                nameTextbox.setHint("Enter your name");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            }else{
                nameLabel.setText("Como te llamas");
                nameTextbox.setHint("Escribes tu nombre aqui");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            }
        }
    }

    public void onTranslateButtonClick(View v){
        // Every non-empty value other than "ENGLISH" switches to English, so the toggle always
        // moves between exactly these two values.
        if(!LANGUAGE.equals(null) && !LANGUAGE.equals("")){
            if(LANGUAGE.equals("ENGLISH")){
                LANGUAGE = "SPANISH";
                nameLabel.setText("Como te llamas");
                nameTextbox.setHint("Escribes tu nombre aqui");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            }else{
                LANGUAGE = "ENGLISH";
                nameLabel.setText("What is your name?");
                nameTextbox.setHint("Enter your name");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            }
        }
    }

    public void onNextButtonClick(View v){
        // Finishing means Back from the email screen skips this step.
        if (ValidateName()) {
            Intent intent = new Intent(this, InputEmailActivity.class);
            intent.putExtra("LANGUAGE", LANGUAGE);
            intent.putExtra("NAME", NAME);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Runs the checks in a fixed order: apostrophe, '#', '*', length over 30, then empty. The
     * first failure shows a toast and returns false. For example, "Ana#Maria" stops at the '#'
     * check, and a 31-character name with none of those characters stops at the length check. Any
     * LANGUAGE other than "ENGLISH" gets the Spanish messages.
     */
    public boolean ValidateName(){

        String tmpName = nameTextbox.getText().toString();

        if(LANGUAGE.equals("ENGLISH")){
            if (tmpName.contains("'")) {
                Toast.makeText(this, "Invalid character in name!", Toast.LENGTH_LONG).show();
                return false;
            } else if (tmpName.contains("#")) {
                Toast.makeText(this, "Invalid character in name!", Toast.LENGTH_LONG).show();
                return false;
            } else if (tmpName.contains("*")) {
                Toast.makeText(this, "Invalid character in name!", Toast.LENGTH_LONG).show();
                return false;
            } else if (tmpName.length() > 30) {
                Toast.makeText(this, "30 character max in name!", Toast.LENGTH_LONG).show();
                return false;
            } else if(tmpName.equals("")){
                Toast.makeText(this, "Enter a name!", Toast.LENGTH_LONG).show();
                return false;
            }else if(tmpName.equals(null)){
                Toast.makeText(this, "Enter a name!", Toast.LENGTH_LONG).show();
                return false;
            }

        }else{
            // Applies the same checks in the same order as the English branch, with Spanish
            // messages.
            if(tmpName.contains("'")){
                Toast.makeText(this, "Caracter invalido en nombre", Toast.LENGTH_LONG).show();
                return false;
            }else if(tmpName.contains("#")) {
                Toast.makeText(this, "Caracter invalido en nombre", Toast.LENGTH_LONG).show();
                return false;
            }else if(tmpName.contains("*")){
                Toast.makeText(this, "Caracter invalido en nombre", Toast.LENGTH_LONG).show();
                return false;
            }else if (tmpName.length() > 30) {
                Toast.makeText(this, "No mas que 30 caracteres", Toast.LENGTH_LONG).show();
                return false;
            } else if(tmpName.equals("")){
                Toast.makeText(this, "Escribes un nombre!", Toast.LENGTH_LONG).show();
                return false;
            }else if(tmpName.equals(null)){
                Toast.makeText(this, "Escribes un nombre!", Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // Set only after every check has passed, so NAME never holds a rejected name.
        NAME = nameTextbox.getText().toString();

        return true;
    }
}
