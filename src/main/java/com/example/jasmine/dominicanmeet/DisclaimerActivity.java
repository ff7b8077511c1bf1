/*
 * Shows the disclaimer in the language passed from the previous screen. On agreement, it forwards
 * that language to EnterNameActivity and closes itself.
 */
package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DisclaimerActivity extends AppCompatActivity {
    String LANGUAGE;
    TextView disclaimerText;
    Button agreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_disclaimer);

        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        disclaimerText = findViewById(R.id.disclaimerText);
        agreeButton = findViewById(R.id.agreeButton);

        // "ENGLISH" and any unknown value keep the layout's own texts; only "SPANISH" swaps in the
        // Spanish disclaimer and button label.
        switch(LANGUAGE) {
            case "ENGLISH":
                break;
            case "SPANISH":
                agreeButton.setText("ESTOY DE ACUERDO");
                disclaimerText.setText(getResources().getString(R.string.disclaimerSpanish));
                break;
            default:
                break;
        }
    }

    public void onAgreeButtonClick(View v) {
        Intent i = new Intent(this, EnterNameActivity.class);
        i.putExtra("LANGUAGE", LANGUAGE);

        startActivity(i);
        // Finishing here means back from the name screen does not return to the disclaimer.
        finish();
    }
}
