/*
 * Covers the service that watches for unopened messages. Logging in starts it for the user, it
 * posts a notification that opens the inbox, and opening the inbox clears that notification. After
 * a boot broadcast the service is started without a username and still serves the user it served
 * last, in that user's language. Robolectric only records a started service, so each test builds
 * and runs the service by hand through a ServiceController.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class NotificationTest extends AppTestBase {

    /**
     * Read afresh on each call, so counts reflect the notifications posted up to that moment.
     */
    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void loginStartsTheServiceWhichNotifiesOfUnopenedMessages() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "M", "Santiago", "juan@mail.example");
        sendMessage("juan", "rosa");
        logIn("rosa", "pass123");
        Application app = RuntimeEnvironment.getApplication();
        // The start request is only recorded; the test takes that intent and builds the service
        // from it.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), start.getComponent().getClassName());
        assertEquals("rosa", start.getStringExtra("USERNAME"));

        // startCommand(0, 1) delivers the recorded intent with no flags and start id 1.
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().getAllNotifications().get(0);
        // The notification's pending intent must open the inbox for rosa.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InboxActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("rosa", open.getStringExtra("USERNAME"));

        // Opening the inbox marks the message opened, and the notification must be gone by then.
        Robolectric.buildActivity(InboxActivity.class, open).setup();
        waitFor(() -> backend.messages.get(0).opened);
        assertEquals(0, notifications().size());
        service.startCommand(0, 2); // checks again
        // The second check gets a second to run; with the only message opened, no new notification
        // may appear.
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());
        service.destroy();
    }

    @Test
    public void afterBootTheServiceServesTheUserItLastServed() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "M", "Santiago", "juan@mail.example");
        // Passing SPANISH here shows that the language is kept across the restart as well as the
        // username.
        Intent forJuan = new Intent().putExtra("USERNAME", "juan").putExtra("LANGUAGE", "SPANISH");
        // juan has no messages yet, so this run posts nothing, but the later boot start relies on
        // what this run kept.
        Robolectric.buildService(MessagingService.class, forJuan).create().startCommand(0, 1).destroy();
        Thread.sleep(500);
        assertEquals(0, notifications().size());

        sendMessage("rosa", "juan");
        Application app = RuntimeEnvironment.getApplication();
        // The boot broadcast starts the service without USERNAME, so the username it serves must
        // come from the earlier run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessagingService.class.getName(), start.getComponent().getClassName());
        // Either the intent has no extras at all or its extras lack USERNAME.
        assertTrue(start.getExtras() == null || !start.hasExtra("USERNAME"));

        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        waitFor(() -> notifications().size() == 1);
        Intent open = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("juan", open.getStringExtra("USERNAME"));
        assertEquals("SPANISH", open.getStringExtra("LANGUAGE"));
        service.destroy();
    }
}
