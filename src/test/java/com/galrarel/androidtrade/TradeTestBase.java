/*
 * Base class for the app's Robolectric tests. Before each test it starts TradeServer on port 18866
 * with ticking off and points AppConfig at the fresh Application. After each test it destroys the
 * services it started and stops the server. waitUntil runs the main looper's queued work, checks a
 * condition and sleeps 20 ms, repeating until the condition holds or time runs out; waitFor and
 * nextActivity are built on it. login() chains openLogin, typeAndLogin, nextActivity and
 * startRequestedServices to return a main screen with running services. serverReply talks to the
 * server over a connection of its own.
 */
package com.galrarel.androidtrade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import config.AppConfig;
import tradeserver.ServerData;
import tradeserver.TradeServer;

/**
 * Starts the stand-in trading server on the port that the app's settings (R.string.spn*url) name, and drives the
 * app as a user would: socket callbacks arrive on OkHttp threads, so waiting idles the main looper in a bounded loop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public abstract class TradeTestBase {
    /**
     * A new server is started for every test and stopped after it.
     */
    protected TradeServer server;
    /**
     * Filled only by startRequestedServices; stopServer destroys the services in start order.
     */
    protected final List<ServiceController<? extends Service>> services = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // The port must match the URLs in the app's string resources and the address in
        // serverReply.
        server = TradeServer.start(18866);
        // Tests that need moving prices turn ticking back on themselves.
        server.setTicking(false);
        // each test has a new Application: AppConfig must not keep reading an earlier test's preferences
        AppConfig.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        // Services are destroyed before the server stops, so they close their sockets while it is
        // still up.
        for (ServiceController<? extends Service> s : services) {
            try {
                // Catching per service means one failure does not stop the others from being
                // destroyed, or the server from stopping.
                s.destroy();
            } catch (RuntimeException ignored) {
                // a service that already stopped itself
            }
        }
        server.stop();
    }

    /** Idles the main looper until the condition holds; fails after the given seconds. */
    protected static void waitUntil(String what, int seconds, BooleanSupplier condition) {
        // The long literal keeps the multiplication from overflowing int; 20 seconds becomes 20000
        // ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Pending work runs before each check, so a condition that is already true returns
            // without looking at the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The clock is checked only after a failed check, so a condition can still succeed on
            // the last pass.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    protected static <T> T waitFor(String what, int seconds, Supplier<T> value) {
        // A one-element array, because a lambda can only capture effectively final locals; it
        // keeps the last value the supplier returned.
        Object[] box = new Object[1];
        // The supplier is called once per pass, so a supplier that consumes items, such as
        // getNextStartedActivity, hands over the first non-null item and ends the wait.
        waitUntil(what, seconds, () -> (box[0] = value.get()) != null);
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    /** The next activity that the given one started, waited for. */
    protected static Intent nextActivity(Activity from, int seconds) {
        // Each started intent is consumed when it is read, so a second call for the same start
        // waits for a further one.
        return waitFor("an activity started by " + from.getClass().getSimpleName(), seconds,
                () -> shadowOf(from).getNextStartedActivity());
    }

    /**
     * Runs the services that the app asked to start since the last call (Robolectric only records the requests): a
     * running one takes a repeated start in onStartCommand, as on a device, and any other is created.
     */
    protected void startRequestedServices() {
        Intent intent;
        // Drains every recorded start request, and each request is handled once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> running = running(intent);
            if (running != null) {
                // A service that is already running gets the new intent through onStartCommand
                // instead of a second instance; the start id is always 1.
                running.withIntent(intent).startCommand(0, 1);
                continue;
            }
            try {
                // The class is taken from the intent's component name, so the requests handled
                // here are explicit intents.
                @SuppressWarnings("unchecked") Class<? extends Service> type =
                        (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Created and then started, in the order a device uses for a first start, and kept
                // so it can be destroyed after the test.
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ServiceController<? extends Service> running(Intent intent) {
        for (ServiceController<? extends Service> s : services) {
            // Matching by class name means there is at most one controller per service class.
            if (s.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                return s;
            }
        }
        return null;
    }

    /** The login screen, as the launcher starts it. */
    protected static LoginActivity openLogin() {
        // setup() moves the activity through create, start and resume.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types account and password into the login screen and presses login. */
    protected static void typeAndLogin(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.use_name)).setText(account);
        ((EditText) login.findViewById(R.id.use_password)).setText(password);
        // The click runs the app's own login handler, including its empty-field checks.
        login.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in from the login screen and returns the main screen that it opens, with its services running. */
    protected BaseActivity login(String account) {
        LoginActivity login = openLogin();
        // Only the sales account needs the sales radio button, and it is pressed before typing.
        if (ServerData.SALES_ACCOUNT.equals(account)) {
            login.findViewById(R.id.rb_sales).performClick();
        }
        typeAndLogin(login, account, ServerData.PASSWORD);
        // Up to 20 s for the server round trips of a login.
        Intent main = nextActivity(login, 20);
        BaseActivity base = Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        assertNotNull(base);
        startRequestedServices();
        return base;
    }

    /** The value of a private field of the app's object, read as a test looks inside. */
    protected static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses; a
            // missing field becomes an AssertionError.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sends one request to the stand-in server on a socket of its own (as another terminal would) and returns the reply. */
    protected static String serverReply(String request) throws Exception {
        java.util.concurrent.CompletableFuture<String> reply = new java.util.concurrent.CompletableFuture<>();
        // A new OkHttpClient and the /TEST path keep this connection apart from the app's own
        // sockets; the request is sent once the socket opens.
        okhttp3.WebSocket socket = new okhttp3.OkHttpClient().newWebSocket(
                new okhttp3.Request.Builder().url("ws://127.0.0.1:18866/TEST").build(), new okhttp3.WebSocketListener() {
                    @Override public void onOpen(okhttp3.WebSocket ws, okhttp3.Response r) { ws.send(request); }
                    // Only the first message completes the future; later ones are ignored.
                    @Override public void onMessage(okhttp3.WebSocket ws, String text) { reply.complete(text); }
                    @Override public void onFailure(okhttp3.WebSocket ws, Throwable t, okhttp3.Response r) { reply.completeExceptionally(t); }
                });
        try {
            // Waits at most 10 s. A timeout or a socket failure comes out as an exception that
            // fails the test.
            return reply.get(10, java.util.concurrent.TimeUnit.SECONDS);
        } finally {
            // Closes with the normal closure code 1000 whether or not a reply came.
            socket.close(1000, null);
        }
    }
}
