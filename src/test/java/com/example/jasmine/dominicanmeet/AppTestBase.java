/*
 * Gives each screen test a fresh BackendStub and helpers that drive Robolectric activities. Before
 * each test the backend starts and the JVM's HTTP proxy properties point at its port. After each
 * test the backend, any GreenMail server and Glide are shut down. Tests seed data with addUser and
 * sendMessage, move between screens with launch and next, and act through type, click and text.
 * waitFor keeps idling the main looper until background work shows its effect. A backend call
 * whose name is in failing answers null instead of its real result.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStub;

/** Starts the backend stand-in (and GreenMail, for the tests that read mail) and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    BackendStub backend;
    /**
     * Null until startMail runs, which is why stopServers checks it before stopping; tests that
     * never read mail leave it unset.
     */
    GreenMail mail;
    /** Backend calls that fail as a server error does (HTTP 404), for the tests of failures. */
    final Set<String> failing = ConcurrentHashMap.newKeySet();

    @Before
    public void startBackend() throws Exception {
        // Every backend call passes through this override, including the seeding calls in addUser
        // and sendMessage. The failing set is read on each call, so adding or clearing a name
        // partway through a test takes effect at the next call.
        backend = new BackendStub() {
            @Override
            public synchronized String call(String name, Map<String, String> f) {
                return failing.contains(name) ? null : super.call(name, f);
            }
        };
        // start is given 0 and answers the port actually in use, and that port is what the proxy
        // properties receive.
        int port = backend.start(0);
        // A proxy on the loopback address sends plain HTTP requests that honour these properties
        // to the backend, whatever host the request names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopServers() {
        backend.stop();
        if (mail != null)
            mail.stop();
        // Glide keeps process-wide state, and tearing it down keeps one test's loaders and caches
        // out of the next test.
        Glide.tearDown();
    }

    /**
     * Starts an SMTP server on a free port with authentication disabled and points the smtp.*
     * properties at it, with SSL off. Call it before the step that sends mail; its server is
     * stopped in stopServers.
     */
    void startMail() {
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        System.setProperty("smtp.host", "127.0.0.1");
        System.setProperty("smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("smtp.ssl", "false");
    }

    /** Stores a member through the backend's own calls, as registration does. */
    void addUser(String username, String password, String sex, String city, String email) {
        Map<String, String> f = new HashMap<>();
        f.put("firstName", "First" + username);
        f.put("lastName", "Last");
        f.put("email", email);
        f.put("city", city);
        f.put("sex", sex);
        f.put("age", "30");
        f.put("username", username);
        f.put("password", password);
        // Both calls go through the overriding backend, so a name in failing blocks seeding too.
        // register_image_types receives the same field map.
        backend.call("add_user", f);
        backend.call("register_image_types", f);
    }

    /** Stores a message "Hola" through the backend's send_message. */
    void sendMessage(String from, String to) {
        Map<String, String> f = new HashMap<>();
        f.put("username", from);
        f.put("user", to);
        f.put("message", "Hola");
        backend.call("send_message", f);
    }

    /**
     * Polls for up to 15 seconds. Each round first runs the main looper's queued tasks, so
     * callbacks posted by background work land before the condition is read, then sleeps 10 ms. A
     * condition that is already true returns after one idle; past the deadline the test fails with
     * "timed out".
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    static void waitForToast(String text) throws InterruptedException {
        // Only the latest toast counts, so an earlier matching toast followed by a different one
        // does not satisfy the wait. Calling equals on the expected text makes a null latest toast
        // simply false.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * extras are read as name/value pairs, so launch(X, "LANGUAGE", "ENGLISH") puts one extra. An
     * odd count throws ArrayIndexOutOfBoundsException on the last name. setup() takes the activity
     * through create, start and resume.
     */
    static <T extends Activity> T launch(Class<T> type, String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen that from started, checks its type and starts it as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        // Peeking leaves the intent queued, so getNextStartedActivity below can take it. The wait
        // covers screens started from background callbacks.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        EditText box = activity.findViewById(id);
        box.requestFocus();
        shadowOf(activity).setCurrentFocus(box); // Robolectric keeps the activity's focus apart
        box.setText(text);
    }

    static void click(Activity activity, int id) {
        // Asserting first turns a missing view into a clear failure rather than a
        // NullPointerException on performClick.
        assertNotNull(activity.findViewById(id));
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first with the root checked before its children, so the first match in child
     * order wins; answers null when nothing matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Logs in from the launcher and answers the main menu. */
    MainMenuActivity logIn(String username, String password) throws InterruptedException {
        // Each step waits for the started intent and builds the next activity from it, so the
        // extras the app passes, such as USERNAME, arrive as they would on a device.
        LoginRegisterActivity launcher = launch(LoginRegisterActivity.class);
        click(launcher, R.id.loginButton);
        EnterLoginActivity login = next(launcher, EnterLoginActivity.class);
        type(login, R.id.loginNameTextBox, username);
        type(login, R.id.loginPasswordTextBox, password);
        click(login, R.id.loginSubmitButton);
        return next(login, MainMenuActivity.class);
    }
}
