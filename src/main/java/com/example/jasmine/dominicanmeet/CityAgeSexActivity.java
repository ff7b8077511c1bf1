/*
 * Signup screen that takes the name, email and language passed in, asks for city, age and sex, and
 * shows its labels in English or Spanish. The translate button flips the stored language and
 * relabels the screen, and that language also picks the wording of the validation toasts. Pressing
 * next runs the city checks. Only when they pass are CITY, AGE and SEX filled and all six values
 * forwarded to CreateLoginActivity, after which this screen closes.
 */
package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class CityAgeSexActivity extends AppCompatActivity {

    EditText cityTextbox;
    Spinner ageSpinner;
    Spinner sexSpinner;
    Button nextButton;
    Button translateButton;
    TextView cityLabel;
    TextView ageLabel;
    TextView sexLabel;
    ArrayAdapter<CharSequence> ageAdapter;
    ArrayAdapter<CharSequence> sexAdapter;
    /**
     * NAME and EMAIL come from the intent and are only passed on. LANGUAGE can also be changed by
     * the translate button and is forwarded in its changed form.
     */
    String NAME;
    String EMAIL;
    String LANGUAGE;
    /**
     * Set only by ValidateCity once every check passes, so they stay null until then.
     */
    String CITY;
    String AGE;
    String SEX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_city_age_sex);

        cityLabel = findViewById(R.id.cityLabel);
        ageLabel = findViewById(R.id.ageLabel);
        sexLabel = findViewById(R.id.sexLabel);
        cityTextbox = findViewById(R.id.cityTextbox);
        nextButton = findViewById(R.id.nextButton);
        translateButton = findViewById(R.id.translateButton);

        // Apply the adapter to the spinner
        ageSpinner = findViewById(R.id.ageCombobox);
        // Age choices come from the ages string-array resource. Selecting index 0 preselects the
        // first entry, which is what gets sent if the user never picks one.
        ageAdapter = ArrayAdapter.createFromResource(this,
                R.array.ages, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setSelection(0);

        // Apply the adapter to the spinner
        sexSpinner = findViewById(R.id.sexCombobox);
        // Sex choices come from the sex string-array resource, again with the first entry
        // preselected.
        sexAdapter = ArrayAdapter.createFromResource(this,
                R.array.sex, android.R.layout.simple_spinner_item);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexSpinner.setAdapter(sexAdapter);
        sexSpinner.setSelection(0);

        NAME = getIntent().getStringExtra("NAME");
        EMAIL = getIntent().getStringExtra("EMAIL");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        // Any language value other than ENGLISH gets the Spanish texts. An empty value leaves the
        // labels as the layout defines them.
        if (!LANGUAGE.equals(null) && !LANGUAGE.equals(""))
        {
            if (LANGUAGE.equals("ENGLISH"))
            {
                cityLabel.setText("What city are you in?");
                cityTextbox.setHint("Enter city here");
                ageLabel.setText("How old are you");
                sexLabel.setText("What sex are you?");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            }
            else
            {
                cityLabel.setText("En que ciudad tu vives");
                cityTextbox.setHint("Escribes ciudad aqui");
                ageLabel.setText("Cuantos anos tu tienes");
                sexLabel.setText("Que sexo tu estas?");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            }
        }
    }

    /**
     * The next screen is started only when ValidateCity passes, which also fills CITY, AGE and
     * SEX. finish() removes this screen from the back stack, so going back from the login screen
     * does not return here.
     */
    public void onNextButtonClick(View view){

        // determine if all inputs are valid
        boolean inputValid = ValidateCity();

        if(inputValid) {
            Intent myIntent = new Intent(this, CreateLoginActivity.class);

            myIntent.putExtra("NAME", NAME);
            myIntent.putExtra("EMAIL", EMAIL);
            myIntent.putExtra("CITY", CITY);
            myIntent.putExtra("AGE", AGE);
            myIntent.putExtra("SEX", SEX);
            myIntent.putExtra("LANGUAGE", LANGUAGE);

            startActivity(myIntent);

            finish();
        }
    }

    /**
     * Toggles the language: SPANISH becomes ENGLISH and any other value becomes SPANISH,
     * relabelling the same views as onCreate. The new LANGUAGE is what ValidateCity uses for its
     * messages and what is forwarded on next.
     */
    public void onTranslateButtonClick(View v)
    {
        if (!LANGUAGE.equals(null) && !LANGUAGE.equals(""))
        {
            if (LANGUAGE.equals("SPANISH"))
            {
                LANGUAGE = "ENGLISH";

                cityLabel.setText("What city are you in?");
                cityTextbox.setHint("Enter city here");
                ageLabel.setText("How old are you");
                sexLabel.setText("What sex are you?");
                nextButton.setText("NEXT");
                translateButton.setText("EN ESPANOL");
            }
            else
            {
                LANGUAGE = "SPANISH";

                cityLabel.setText("En que ciudad tu vives");
                cityTextbox.setHint("Escribes ciudad aqui");
                ageLabel.setText("Cuantos anos tu tienes");
                sexLabel.setText("Que sexo tu estas?");
                nextButton.setText("PROXIMA");
                translateButton.setText("IN ENGLISH");
            }
        }
    }

    /**
     * Checks the typed city in order (empty, more than 50 characters, contains an apostrophe) and
     * stops at the first failure with a toast. The toast is in English when LANGUAGE is ENGLISH
     * and in Spanish otherwise. Example: a 51-character name fails the length check and returns
     * false without setting CITY, while a plain name such as Santiago passes every check.
     */
    public boolean ValidateCity()
    {
        if (cityTextbox.getText().toString().equals("")) {
            String toastMsg = "";
            if (LANGUAGE.equals("ENGLISH"))
                toastMsg = "Please enter a city.";
            else
                toastMsg = "Escribes tu ciudad.";
            Toast.makeText(CityAgeSexActivity.this, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }

        if (cityTextbox.getText().toString() == null)
        {
            String toastMsg = "";
            if (LANGUAGE.equals("ENGLISH"))
                toastMsg = "Please enter a city.";
            else
                toastMsg = "Escribes tu ciudad.";
            Toast.makeText(CityAgeSexActivity.this, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }

        // make sure city length is at most 50
        if (cityTextbox.getText().toString().length() > 50)
        {
            String toastMsg = "";
            if (LANGUAGE.equals("ENGLISH"))
                toastMsg = "50 character max for city.";
            else
                toastMsg = "50 letras max por ciudad.";
            Toast.makeText(CityAgeSexActivity.this, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }

        if (cityTextbox.getText().toString().contains("'"))
        {
            String toastMsg = "";
            if (LANGUAGE.equals("ENGLISH"))
                toastMsg = "No apostrophe allowed in city";
            else
                toastMsg = "No apostrofos en ciudad.";
            Toast.makeText(CityAgeSexActivity.this, toastMsg, Toast.LENGTH_LONG).show();
            return false;
        }

        // Reached only after all checks pass. The age and sex stored are the spinners' displayed
        // strings, not their positions.
        CITY = cityTextbox.getText().toString();
        AGE = ageSpinner.getSelectedItem().toString();
        SEX = sexSpinner.getSelectedItem().toString();

        return true;
    }

}
