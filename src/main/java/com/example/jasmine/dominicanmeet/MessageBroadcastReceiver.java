/*
 * Reacts to each broadcast it receives by asking for MessagingService to start through the
 * application context.
 */
package com.example.jasmine.dominicanmeet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MessageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
                // Starts the messaging service whenever a broadcast is received.
                Intent pushIntent = new Intent(context.getApplicationContext(), MessagingService.class);
                // This intent carries no USERNAME or LANGUAGE extras, unlike the start in
                // MainMenuActivity.
                context.startService(pushIntent);
            }
}
