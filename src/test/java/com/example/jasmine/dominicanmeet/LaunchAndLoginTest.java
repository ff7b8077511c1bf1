/*
 * Checks the entry screens: the launcher's language toggle and the screens it opens, the translate
 * button of each registration and login screen, and login with right and wrong credentials against
 * records seeded through addUser.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class LaunchAndLoginTest extends AppTestBase {

    @Test
    public void launcherSwitchesLanguageAndOpensLoginOrRegistration() throws Exception {
        LoginRegisterActivity launcher = launch(LoginRegisterActivity.class);
        // The launcher starts with English labels. Each translateButton click flips the language,
        // so two clicks bring it back to English.
        assertEquals("LOGIN", text(launcher, R.id.loginButton));

        click(launcher, R.id.translateButton);
        assertEquals("INICIAR SESION", text(launcher, R.id.loginButton));
        assertEquals("REGISTRAR", text(launcher, R.id.registerButton));
        click(launcher, R.id.translateButton);
        assertEquals("REGISTER", text(launcher, R.id.registerButton));

        // After two toggles the language is English again, so both started screens receive
        // LANGUAGE "ENGLISH".
        click(launcher, R.id.registerButton);
        assertEquals("ENGLISH", next(launcher, DisclaimerActivity.class).LANGUAGE);
        click(launcher, R.id.loginButton);
        assertEquals("ENGLISH", next(launcher, EnterLoginActivity.class).LANGUAGE);
    }

    @Test
    public void translateButtonSwitchesEachScreen() {
        // Each row holds a screen class, the id of one of its buttons and that button's Spanish
        // label. Every screen is launched in English with USERNAME "rosa" as well.
        Object[][] screens = {
                {EnterNameActivity.class, R.id.nextButton, "PROXIMA"},
                {InputEmailActivity.class, R.id.nextButton, "PROXIMA"},
                {CityAgeSexActivity.class, R.id.nextButton, "PROXIMA"},
                {CreateLoginActivity.class, R.id.nextButton, "PROXIMA"},
                {SecretQuestionActivity.class, R.id.submitButton, "ENTREGAR"},
                {EnterLoginActivity.class, R.id.loginSubmitButton, "ENVIAR"},
                {ForgotPasswordActivity.class, R.id.userSearchButton, "BUSCAR"}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = launch((Class<Activity>) screen[0], "LANGUAGE", "ENGLISH", "USERNAME", "rosa");
            String english = text(activity, (int) screen[1]);
            click(activity, R.id.translateButton);
            assertEquals(screen[2], text(activity, (int) screen[1]));
            // Once the screen is in Spanish, the toggle itself reads IN ENGLISH, the label for
            // switching back.
            assertEquals("IN ENGLISH", text(activity, R.id.translateButton));
            click(activity, R.id.translateButton);
            // A second click must restore the English label read before the first click.
            assertEquals(english, text(activity, (int) screen[1]));
        }
    }

    @Test
    public void rightPasswordOpensMainMenuAndTracksTheLogin() throws Exception {
        addUser("maria", "secret1", "F", "Santiago", "maria@mail.example");
        MainMenuActivity menu = logIn("maria", "secret1");
        assertEquals("maria", menu.USERNAME);
        // Waited for rather than asserted, so a login record stored after the menu appears still
        // counts. Exactly one record is expected.
        waitFor(() -> backend.users.get("maria").logins.size() == 1);
    }

    @Test
    public void wrongPasswordOrNoUsernameIsRefused() throws Exception {
        addUser("maria", "secret1", "F", "Santiago", "maria@mail.example");
        EnterLoginActivity login = launch(EnterLoginActivity.class, "LANGUAGE", "ENGLISH");
        type(login, R.id.loginNameTextBox, "maria");
        type(login, R.id.loginPasswordTextBox, "wrong");
        click(login, R.id.loginSubmitButton);
        waitForToast("Invalid login information");

        // An empty username is refused with its own toast, separate from the wrong-password case
        // above.
        type(login, R.id.loginNameTextBox, "");
        click(login, R.id.loginSubmitButton);
        waitForToast("Please input username");
        // Neither refusal leaves the screen, starts another screen or stores a login record.
        assertFalse(login.isFinishing());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertEquals(0, backend.users.get("maria").logins.size());
    }
}
