/*
 * Entry screen offering login or registration, with a language toggle that resets to English each
 * time the screen is created. The chosen LANGUAGE goes with either intent. Registration keeps this
 * screen on the back stack, while login finishes it.
 */
package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class LoginRegisterActivity extends AppCompatActivity {
    String LANGUAGE;
    Button loginButton, registerButton, translateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);

        translateButton = findViewById(R.id.translateButton);
        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);

        LANGUAGE = "ENGLISH";
    }

    public void onRegisterButtonClick(View view){
        Intent intent = new Intent(this, DisclaimerActivity.class);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onLoginButtonClick(View view){
        Intent intent = new Intent(this, EnterLoginActivity.class);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
        finish();
    }

    public void onTranslateButtonClick(View view){
        // A value other than these two cases would leave the texts unchanged, but only ENGLISH and
        // SPANISH are ever assigned here.
        switch (LANGUAGE){
            case "ENGLISH":
                LANGUAGE = "SPANISH";
                loginButton.setText("INICIAR SESION");
                registerButton.setText("REGISTRAR");
                translateButton.setText("IN ENGLISH");
                break;

            case "SPANISH":
                LANGUAGE = "ENGLISH";
                loginButton.setText("LOGIN");
                registerButton.setText("REGISTER");
                translateButton.setText("EN ESPANOL");
                break;
        }
    }
}
