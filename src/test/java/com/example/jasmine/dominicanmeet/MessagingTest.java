/*
 * Drives messaging end to end: sending through the compose screen, reading and deleting in the
 * inbox and outbox, and failures injected through failing. It also covers the payment screen a
 * male sender without a payment meets, and the one-year rule of grantAccess. Messages, payments
 * and deletion flags are read back from the backend's collections, and the payment receipt from
 * GreenMail. Helpers log in and open the messaging screen, fill and send a compose form, and wait
 * until a list has rows.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

public class MessagingTest extends AppTestBase {

    /**
     * Goes launcher, login, main menu, messaging screen, so each call builds its own activity
     * chain for that user.
     */
    MessagingMainActivity messages(String username, String password) throws Exception {
        MainMenuActivity menu = logIn(username, password);
        click(menu, R.id.messagesButton);
        return next(menu, MessagingMainActivity.class);
    }

    /**
     * Answers the compose activity right after Send is clicked without waiting, so callers wait
     * for the toast or the next screen themselves.
     */
    ComposeActivity compose(MessagingMainActivity messaging, String recipient, String text) throws Exception {
        click(messaging, R.id.composeButton);
        ComposeActivity compose = next(messaging, ComposeActivity.class);
        type(compose, R.id.recipientTextbox, recipient);
        type(compose, R.id.messageTextbox, text);
        click(compose, R.id.messageSendButton);
        return compose;
    }

    /**
     * Waits until at least one row is laid out, since the list may fill only after the activity's
     * backend call answers.
     */
    static RecyclerView rows(android.app.Activity box, int id) throws Exception {
        RecyclerView rows = box.findViewById(id);
        waitFor(() -> rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void femaleSenderMessagesAndBothBoxesWork() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "M", "Santiago", "juan@mail.example");
        MessagingMainActivity rosa = messages("rosa", "pass123");
        // rosa is female, so her message is stored directly, without the payment screen the male
        // sender meets in unpaidMaleSenderPaysThenSends.
        ComposeActivity compose = compose(rosa, "juan", "Hola, it's Rosa; the rain annulled my trip");
        waitForToast("Message sent");
        assertTrue(compose.isFinishing());
        BackendStub.Message sent = backend.messages.get(0);
        assertEquals("Hola, it's Rosa; the rain annulled my trip", sent.text);
        // A new message starts unopened; showing it in juan's inbox is what sets opened, as the
        // wait below checks.
        assertFalse(sent.opened);

        MessagingMainActivity juan = messages("juan", "pw12");
        click(juan, R.id.inboxButton);
        InboxActivity inbox = next(juan, InboxActivity.class);
        RecyclerView inboxRows = rows(inbox, R.id.inboxRecyclerview);
        assertEquals("rosa", text(inbox, R.id.inboxItemOriginator));
        assertEquals("Hola, it's Rosa; the rain annulled my trip", text(inbox, R.id.inboxMessage));
        waitFor(() -> sent.opened);

        // Tapping a row's text starts a compose screen with the sender filled in as RECIPIENT, for
        // a reply.
        inboxRows.getChildAt(0).findViewById(R.id.inboxMessage).performClick();
        Intent reply = Shadows.shadowOf(inbox).getNextStartedActivity();
        assertEquals(ComposeActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals("rosa", reply.getStringExtra("RECIPIENT"));

        // Deleting from the inbox sets deleted only. The sender's copy, tracked by sentDeleted,
        // stays until she deletes it from her outbox.
        inboxRows.getChildAt(0).findViewById(R.id.deleteInboxMessageButton).performClick();
        waitFor(() -> sent.deleted);
        waitFor(() -> inboxRows.getAdapter().getItemCount() == 0);
        assertFalse(sent.sentDeleted);

        click(rosa, R.id.outboxButton);
        OutboxActivity outbox = next(rosa, OutboxActivity.class);
        RecyclerView outboxRows = rows(outbox, R.id.outboxRecyclerview);
        assertEquals("juan", text(outbox, R.id.outboxItemRecipient));
        outboxRows.getChildAt(0).findViewById(R.id.deleteOutboxMessageButton).performClick();
        waitFor(() -> sent.sentDeleted);
        waitFor(() -> outboxRows.getAdapter().getItemCount() == 0);
        waitForToast("Messages deleted");

        click(juan, R.id.inboxButton);
        InboxActivity empty = next(juan, InboxActivity.class);
        // With nothing left to show, the inbox toasts and finishes itself.
        waitForToast("No messages in inbox.");
        assertTrue(empty.isFinishing());
    }

    @Test
    public void failedSendOrDeleteIsReported() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "M", "Santiago", "juan@mail.example");
        MessagingMainActivity rosa = messages("rosa", "pass123");
        // From here on send_message answers null, which the compose screen reports as Error.
        failing.add("send_message");
        compose(rosa, "juan", "Hola");
        waitForToast("Error");
        // Sleeping and idling once more gives a late success toast time to appear before asserting
        // that none was shown.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("Message sent"));

        failing.clear();
        // Seeded directly, so rosa's outbox holds one message without going through the compose
        // screen.
        sendMessage("rosa", "juan");
        failing.add("delete_outbox_message");
        click(rosa, R.id.outboxButton);
        OutboxActivity outbox = next(rosa, OutboxActivity.class);
        RecyclerView rows = rows(outbox, R.id.outboxRecyclerview);
        // Clearing earlier toasts makes the Error check below concern the delete only.
        ShadowToast.reset();
        rows.getChildAt(0).findViewById(R.id.deleteOutboxMessageButton).performClick();
        waitForToast("Error");
        assertFalse(ShadowToast.showedToast("Messages deleted"));
        // A failed delete keeps both the row and the backend's sentDeleted flag.
        assertEquals(1, rows.getAdapter().getItemCount());
        assertFalse(backend.messages.get(0).sentDeleted);
    }

    @Test
    public void unpaidMaleSenderPaysThenSends() throws Exception {
        // Mail has to run before the purchase step, because the payment path sends a receipt to
        // juan's address.
        startMail();
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "M", "Santiago", "juan@mail.example");
        MessagingMainActivity juan = messages("juan", "pw12");
        ComposeActivity compose = compose(juan, "rosa", "Hola");
        // juan is male and has no payment, so Send opens the payment screen instead of storing a
        // message.
        PaymentActivity payment = next(compose, PaymentActivity.class);
        assertTrue(backend.messages.isEmpty());

        waitFor(() -> text(payment, R.id.paymentLabel).equals(payment.getString(R.string.paymentLabel)));
        waitForToast("Billing Initialized");
        click(payment, R.id.payButton);
        // In this environment the app reports billing as unavailable, and no payment is stored.
        waitForToast("Billing Service Unavailable");
        assertTrue(backend.payments.isEmpty());

        // Calls the purchase callback directly with the screen's product and null details; this
        // call is what stores the payment and mails the receipt.
        payment.onProductPurchased(payment.product, null);
        waitFor(() -> backend.payments.containsKey("juan"));
        assertEquals("5", backend.payments.get("juan").amount);
        // The stored pay date must begin with today's yyyy-MM-dd, and the amount must be 5.
        assertTrue(backend.payments.get("juan").payDate.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date())));
        waitFor(() -> mail.getReceivedMessages().length == 1);
        MimeMessage receipt = mail.getReceivedMessages()[0];
        assertEquals("juan@mail.example", receipt.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(receipt).contains("Payment Amount: 5."));

        // With the payment stored, the same compose path now sends the message.
        compose(juan, "rosa", "Hola otra vez");
        waitForToast("Message sent");
        waitFor(() -> backend.messages.size() == 1);
    }

    @Test
    public void grantAccessNeedsAPaymentFromThePastYear() {
        ComposeActivity compose = launch(ComposeActivity.class, "USERNAME", "juan", "LANGUAGE", "ENGLISH");
        // With no amount or pay date set, access is refused.
        assertFalse(compose.grantAccess());

        Calendar date = Calendar.getInstance();
        compose.amount = "5";
        // A pay date of now, written as yyyy-MM-dd HH:mm:ss, grants access. Moving the same date
        // two years back refuses it.
        compose.payDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
        assertTrue(compose.grantAccess());

        date.add(Calendar.YEAR, -2);
        compose.payDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
        assertFalse(compose.grantAccess());
    }

    @Test
    public void unknownRecipientIsNotFound() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        ComposeActivity compose = launch(ComposeActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        type(compose, R.id.recipientTextbox, "nobody");
        // The search button checks only the typed username: an unknown one toasts User not found,
        // a stored one User found.
        click(compose, R.id.recipientSearchButton);
        waitForToast("User not found");
        type(compose, R.id.recipientTextbox, "rosa");
        click(compose, R.id.recipientSearchButton);
        waitForToast("User found");
    }
}
