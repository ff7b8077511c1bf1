/*
 * Messaging hub that labels its three buttons in the intent's language and opens the inbox, outbox
 * or compose screen, forwarding USERNAME and LANGUAGE unchanged to each. None of the handlers
 * finish this activity, so back returns here.
 */
package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MessagingMainActivity extends AppCompatActivity {
    String LANGUAGE, USERNAME;
    Button inboxButton, outboxButton, composeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging_main);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        inboxButton = findViewById(R.id.inboxButton);
        outboxButton = findViewById(R.id.outboxButton);
        composeButton = findViewById(R.id.composeButton);

        // LANGUAGE must be non-null, because a switch on a null String throws; a value other than
        // ENGLISH or SPANISH keeps the layout labels.
        switch (LANGUAGE){
            case "ENGLISH":
                inboxButton.setText("INBOX");
                outboxButton.setText("OUTBOX");
                composeButton.setText("COMPOSE");
                break;

            case "SPANISH":
                inboxButton.setText("RECIBIDO");
                outboxButton.setText("MANDADO");
                composeButton.setText("CREAR");
                break;
        }
    }

    public void onInboxButtonClick(View view){
        Intent intent = new Intent(this, InboxActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onOutboxButtonClick(View view){
        Intent intent = new Intent(this, OutboxActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    /**
     * Compose opens without a RECIPIENT extra, unlike the inbox row tap, which sets one.
     */
    public void onComposeButtonClick(View view){
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }
}
