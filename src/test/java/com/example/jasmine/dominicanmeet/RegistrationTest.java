/*
 * Walks the registration screens from the launcher to the login screen and checks the record the
 * backend ends up with. It then checks where registration stops: a taken username, a failed
 * username check or add_user, a bad email and a missing secret answer. The forgot-password path is
 * tested too: a right secret answer mails the password through GreenMail, and a wrong one sends
 * nothing. reachCreateLogin and findUser build the screen chains the tests start from.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

public class RegistrationTest extends AppTestBase {

    /** Goes from the launcher to the username screen, filling each screen on the way. */
    CreateLoginActivity reachCreateLogin() throws Exception {
        LoginRegisterActivity launcher = launch(LoginRegisterActivity.class);
        click(launcher, R.id.registerButton);
        DisclaimerActivity disclaimer = next(launcher, DisclaimerActivity.class);
        click(disclaimer, R.id.agreeButton);
        EnterNameActivity name = next(disclaimer, EnterNameActivity.class);
        type(name, R.id.nameTextbox, "Rosa");
        click(name, R.id.nextButton);
        InputEmailActivity email = next(name, InputEmailActivity.class);
        type(email, R.id.emailTextbox, "rosa@mail.example");
        click(email, R.id.nextButton);
        CityAgeSexActivity city = next(email, CityAgeSexActivity.class);
        type(city, R.id.cityTextbox, "Santiago");
        ((Spinner) city.findViewById(R.id.ageCombobox)).setSelection(7); // 25
        ((Spinner) city.findViewById(R.id.sexCombobox)).setSelection(1); // F
        click(city, R.id.nextButton);
        return next(city, CreateLoginActivity.class);
    }

    /**
     * Types the same password into both boxes, presses Next and confirms the dialog that follows.
     * The caller waits for whatever happens after confirmation.
     */
    void pickLogin(CreateLoginActivity create, String username, String password) {
        type(create, R.id.usernameTextbox, username);
        type(create, R.id.password1Textbox, password);
        type(create, R.id.password2Textbox, password);
        click(create, R.id.nextButton);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registrationCreatesAnAccountThatCanLogIn() throws Exception {
        CreateLoginActivity create = reachCreateLogin();
        pickLogin(create, "rosa", "pass123");
        SecretQuestionActivity secret = next(create, SecretQuestionActivity.class);
        type(secret, R.id.secretQuestionTextbox, "First pet?");
        type(secret, R.id.secretAnswerTextbox, "Coco");
        click(secret, R.id.submitButton);
        next(secret, EnterLoginActivity.class);

        BackendStub.User rosa = backend.users.get("rosa");
        assertEquals("Rosa", rosa.firstName);
        assertEquals("rosa@mail.example", rosa.email);
        assertEquals("Santiago", rosa.city);
        // Spinner position 7 arrives as age 25 and position 1 as sex F.
        assertEquals("25", rosa.age);
        assertEquals("F", rosa.sex);
        assertEquals("First pet?", rosa.secretQuestion);
        assertEquals("Coco", rosa.secretAnswer);
        // The new account logs in through the normal screens.
        assertEquals("rosa", logIn("rosa", "pass123").USERNAME);
    }

    @Test
    public void takenUsernameCreatesNothing() throws Exception {
        // rosa already exists with another email, and the checks below show she was neither
        // overwritten nor duplicated.
        addUser("rosa", "other", "F", "Moca", "first@mail.example");
        CreateLoginActivity create = reachCreateLogin();
        pickLogin(create, "rosa", "pass123");
        waitForToast("This username is taken");
        assertNull(shadowOf(create).getNextStartedActivity());
        assertEquals("first@mail.example", backend.users.get("rosa").email);
        assertEquals(1, backend.users.size());
    }

    @Test
    public void failedCheckOrRegistrationGoesNoFurther() throws Exception {
        CreateLoginActivity create = reachCreateLogin();
        // First the username check fails; then, with the check working, add_user fails. Neither
        // attempt may create an account or open the next screen.
        failing.add("query_username");
        pickLogin(create, "rosa", "pass123");
        waitForToast("Error");

        // Resetting toasts ties the second Error toast, and the missing Account created toast, to
        // the second attempt.
        ShadowToast.reset();
        failing.clear();
        failing.add("add_user");
        pickLogin(create, "rosa", "pass123");
        waitForToast("Error");
        assertFalse(ShadowToast.showedToast("Account created"));
        assertNull(shadowOf(create).getNextStartedActivity());
        assertTrue(backend.users.isEmpty());
    }

    @Test
    public void inputMistakesStopAtTheirScreen() throws Exception {
        InputEmailActivity email = launch(InputEmailActivity.class, "LANGUAGE", "ENGLISH", "NAME", "Rosa");
        // An address without @ is refused at the email screen.
        type(email, R.id.emailTextbox, "rosa.mail.example");
        click(email, R.id.nextButton);
        waitForToast("Invalid email.");
        assertNull(shadowOf(email).getNextStartedActivity());

        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        SecretQuestionActivity secret = launch(SecretQuestionActivity.class, "LANGUAGE", "ENGLISH", "USERNAME", "rosa");
        type(secret, R.id.secretQuestionTextbox, "First pet?");
        click(secret, R.id.submitButton);
        waitForToast("Please enter a secret answer.");
        // Gives a stray store a moment before checking that no question was saved.
        Thread.sleep(200);
        assertNull(backend.users.get("rosa").secretQuestion);
        assertNull(shadowOf(secret).getNextStartedActivity());
    }

    /**
     * Starts mail and seeds rosa with a question and answer written straight into her record. It
     * then walks to Forgot password, searches for rosa, waits for her question to show and submits
     * the given answer.
     */
    ForgotPasswordActivity findUser(String answer) throws Exception {
        startMail();
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        backend.users.get("rosa").secretQuestion = "First pet?";
        backend.users.get("rosa").secretAnswer = "Coco";
        LoginRegisterActivity launcher = launch(LoginRegisterActivity.class);
        click(launcher, R.id.loginButton);
        EnterLoginActivity login = next(launcher, EnterLoginActivity.class);
        click(login, R.id.forgotPasswordButton);
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        type(forgot, R.id.enterUserNameTextBox, "rosa");
        click(forgot, R.id.userSearchButton);
        waitFor(() -> text(forgot, R.id.secretQuestionText).equals("First pet?"));
        type(forgot, R.id.secretAnswerText, answer);
        click(forgot, R.id.submitSecretAnswerButton);
        return forgot;
    }

    @Test
    public void rightSecretAnswerMailsThePassword() throws Exception {
        ForgotPasswordActivity forgot = findUser("Coco");
        // The mail must go to rosa's address and contain her password, and the screen must close.
        assertTrue(mail.waitForIncomingEmail(10000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("rosa@mail.example", sent.getAllRecipients()[0].toString());
        assertTrue(GreenMailUtil.getBody(sent).contains("pass123"));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void wrongSecretAnswerSendsNothing() throws Exception {
        ForgotPasswordActivity forgot = findUser("Rex");
        waitForToast("Incorrect response. Try again.");
        // One second without mail is taken to mean none was sent; the screen stays open for
        // another try.
        assertFalse(mail.waitForIncomingEmail(1000, 1));
        assertFalse(forgot.isFinishing());
    }
}
