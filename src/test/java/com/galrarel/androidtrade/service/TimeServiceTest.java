/*
 * Tests the session work that TimeService does for the main screen: its per-second clock, the
 * NoInternet swap when the network drops, keep-alive answers that stay quiet or force a return to
 * login, limit-fill notifications with the chosen sound and vibration settings, and exit from the
 * menu or the back key. The service's timer is not driven directly. nextTickIs writes its private
 * tickCounter, so the next real tick becomes the keep-alive tick (30) or the push-poll tick (6).
 * Services run as Robolectric controllers in the shared services list. stopRequestedServices
 * destroys those the app asked to stop, and ask talks to the test server on its own socket, as a
 * second device would.
 */
package com.galrarel.androidtrade.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;
import com.galrarel.androidtrade.activity.PriceMsgActivity;
import com.galrarel.androidtrade.fragment.LimitedPriceFragment;
import com.galrarel.androidtrade.fragment.NoInternet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import tradeserver.ServerData;

/** The session that TimeService keeps for BaseActivity: clock, offline, keep-alive, order notifications, exit. */
public class TimeServiceTest extends TradeTestBase {

    @Test
    public void everyScreensClockTicksAndOfflineShowsNoInternet() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        // No link-break broadcast may have been sent by the time login finishes, so a healthy
        // session starts without one.
        assertFalse("a link break at start", broadcastSent("com.galrarel.androidtrade.action.WEB_BREAK_ACTION"));
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        Fragment limit = waitFor("the limit-order tab", 10, () -> fragment(base, LimitedPriceFragment.class));
        TextView clock = limit.getView().findViewById(R.id.app_time);
        // The clock counts only once it reads in the two-digit HH:MM:SS form, and the first such
        // value is kept to detect the next tick.
        String first = waitFor("the clock", 10, () -> clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d")
                ? clock.getText().toString() : null);
        waitUntil("the clock to tick", 5, () -> !clock.getText().toString().equals(first));

        // The service's own ConnectivityManager is used because that is the one whose network
        // state the service checks. Clearing its active network makes the device look offline.
        ConnectivityManager cm = timeService().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        waitUntil("NoInternet in place of the tab", 5, () -> visible(fragment(base, NoInternet.class)) && !limit.isVisible());
        base.findViewById(R.id.radioButton_home1).performClick();
        // Idling the main looper runs the tab switch's pending fragment work. The assertion checks
        // that NoInternet stays shown even after switching to the home tab while offline.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(fragment(base, NoInternet.class)));

        shadowOf(cm).setActiveNetworkInfo(online);
        // Connectivity is checked through the static isNetworkAvailable flag that BaseActivity
        // shares across screens, and the limit tab is tapped only once that flag is true again.
        waitUntil("the network back", 5, () -> BaseActivity.isNetworkAvailable);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(limit.isVisible());
        assertFalse(visible(fragment(base, NoInternet.class)));
    }

    @Test
    public void aMainScreenOpenedOfflineShowsTheHomeTabWhenTheNetworkIsBack() {
        // The static flag is set false before login so the main screen starts offline. The test
        // then checks that it recovers without a new broadcast from this test.
        BaseActivity.isNetworkAvailable = false; // as the last broadcast of an earlier session left it
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        assertTrue(visible(fragment(base, NoInternet.class)));
        waitUntil("the network back", 5, () -> BaseActivity.isNetworkAvailable);
        base.findViewById(R.id.radioButton_home1).performClick();
        waitUntil("the quote list", 10, () -> {
            View quotes = base.findViewById(R.id.home_listview);
            return quotes != null && quotes.isShown() && !visible(fragment(base, NoInternet.class));
        });
    }

    @Test
    public void keepAliveFineThenLoginElsewhereThenSessionEndedGoToALoginScreenThatStays() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        TimeService time = timeService();
        nextTickIs(time, 30);
        // The reconnection broadcast marks the keep-alive answer "2". The session is fine, so no
        // dialog may show and the screen must stay open.
        waitUntil("the keep-alive answer \"2\"", 10, () -> broadcastSent("com.hui.androidtrade.reconnection"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(base.isFinishing());

        // A second screen is opened on top to check that the forced logout finishes it as well as
        // the main screen.
        PriceMsgActivity onTop = Robolectric.buildActivity(PriceMsgActivity.class).setup().get();
        // Logging the same account in from another socket makes the server answer LoginResult 5.
        // The next keep-alive tick must then show the relogin dialog.
        assertTrue(ask("/LOGIN", "{\"COMMAND\":\"LOGINNAME\",\"ACCOUNT\":\"" + ServerData.DEMO_ACCOUNT + "\",\"PASSWORD\":\""
                + ServerData.PASSWORD + "\",\"ACCOUTTYPE\":\"CLIENT\",\"PATH\":\"LOGIN\"}").contains("\"LoginResult\":\"5\""));
        nextTickIs(time, 30);
        leaveForLogin(base, base.getString(R.string.relogin));
        assertTrue(onTop.isFinishing());

        base = login(ServerData.DEMO_ACCOUNT);
        time = timeService();
        // Stopping the account on the server makes the next keep-alive end the session with the
        // out_line dialog instead.
        server.stopAccount(ServerData.DEMO_ACCOUNT);
        nextTickIs(time, 30);
        leaveForLogin(base, base.getString(R.string.out_line));
    }

    @Test
    public void keepAliveAfterANewLoginSendsTheNewLoginId() throws Exception {
        login(ServerData.DEMO_ACCOUNT);
        TimeService time = timeService();
        nextTickIs(time, 30);
        waitUntil("the keep-alive answer \"2\"", 10, () -> broadcastSent("com.hui.androidtrade.reconnection"));

        LoginActivity again = openLogin();
        typeAndLogin(again, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        nextActivity(again, 20);
        // Old broadcasts are cleared so the reconnection broadcast awaited below can only come
        // from a keep-alive sent after the new login.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // the new login's INIT socket closed the service's socket on the same URL: this tick opens a new one
        nextTickIs(time, 30);
        // The counter passing 30 shows the tick that opens the new socket has run, so the next
        // 30th tick sends a keep-alive on it.
        waitUntil("the tick after", 5, () -> (int) field(time, "tickCounter") > 30);
        nextTickIs(time, 30);
        waitUntil("the keep-alive answer \"2\" to the new login", 10, () -> broadcastSent("com.hui.androidtrade.reconnection"));
        // A relogin broadcast would mean the keep-alive still carried the old login id.
        assertFalse(broadcastSent("com.hui.androidtrade.relogin"));
    }

    @Test
    public void filledLimitOrderBecomesANotificationWithTheSoundAndVibrationSet() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        TimeService service = timeService();
        base.findViewById(R.id.home_set).performClick();
        popup(R.id.homeset_noti).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((CheckBox) settings.findViewById(R.id.notifion_yn)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.noti_sound)).isChecked());
        // Both boxes start checked, and this tap toggles vibration. The notification's defaults
        // must then be exactly DEFAULT_SOUND.
        settings.findViewById(R.id.noti_shake).performClick();
        settings.findViewById(R.id.noti_ok).performClick();

        JSONArray limits = new JSONArray(new JSONObject(ask("/ORDER", "{\"PATH\":\"ORDER\",\"COMMAND\":\"LIMITORDER\",\"ACCOUNT\":\""
                + ServerData.DEMO_ACCOUNT + "\"}")).getString("message"));
        String orderNo = limits.getJSONObject(0).getString("OrderNo");
        // The fill is caused only after the service has its INITPUSH answer, seen as maxId being
        // set. The notification then comes from the push poll that follows.
        waitUntil("the INITPUSH answer", 10, () -> field(service, "maxId") != null);
        // 2299.00 is below the pending buy limit at 2300.00, so the server fills that order. It is
        // the first order in the LIMITORDER answer, and its number is what the notification text
        // must carry.
        server.setPrice("LLGUSD", 2299.00);
        nextTickIs(service, 6);

        NotificationManager nm = base.getSystemService(NotificationManager.class);
        // The expected text is the notiOrder string, the order number and the notiOK string joined
        // in that order, and notifications are matched by EXTRA_TEXT alone.
        String text = base.getString(R.string.notiOrder) + orderNo + base.getString(R.string.notiOK);
        Notification n = waitFor("the order notification", 10, () -> {
            for (Notification x : shadowOf(nm).getAllNotifications()) {
                if (text.equals(String.valueOf(x.extras.getCharSequence(Notification.EXTRA_TEXT)))) return x;
            }
            return null;
        });
        assertEquals(Notification.DEFAULT_SOUND, n.defaults);
    }

    @Test
    public void exitFromTheSettingsMenuOrBackTwiceEndsTheAppAndItsServices() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.home_set).performClick();
        popup(R.id.homeset_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(base.isFinishing());
        // The Activity is destroyed by hand because exit only finishes it. Its onDestroy must ask
        // both services to stop and kill the process.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(base);
        List<String> stopped = stopRequestedServices();
        assertTrue(stopped.contains(TimeService.class.getName()));
        assertTrue(stopped.contains(HomePriceService.class.getName()));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The killed flag is cleared so the back-key half of the test does not pass on the earlier
        // exit.
        ShadowProcess.clearKilledProcesses();
        base = login(ServerData.DEMO_ACCOUNT);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        base.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The first back press only shows the exit toast and keeps the screen. The second one
        // finishes it.
        assertEquals(base.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(base.isFinishing());
        base.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(base.isFinishing());
    }

    @Test
    public void salesExitFromTheCustomerListMenu() {
        // A sales login opens the customer list instead of the home tabs, so exit is reached
        // through that list's own settings menu.
        BaseActivity sales = login(ServerData.SALES_ACCOUNT);
        View menu = waitFor("the customer list's settings", 10, () -> sales.findViewById(R.id.cust_set));
        menu.performClick();
        popup(R.id.custset_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sales.isFinishing());
    }

    /** Taps the forced-logout dialog with that message; the login screen opens and stays once TimeService stops. */
    private void leaveForLogin(BaseActivity base, String message) {
        AlertDialog dialog = waitFor("the dialog \"" + message + "\"", 10, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage())) ? d : null;
        });
        // HomePriceService must already be asked to stop while the dialog is showing, before the
        // user taps it.
        assertTrue(stopRequestedServices().contains(HomePriceService.class.getName()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextActivity(base, 5);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(base.isFinishing());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // TimeService stops only after the login screen is up, and the process must stay alive so
        // that login screen remains.
        assertTrue(stopRequestedServices().contains(TimeService.class.getName()));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(login.isFinishing());
    }

    /** Lets the service's next one-second tick be the 30th (keep-alive) or 6th (push poll) without touching its timer. */
    private static void nextTickIs(TimeService service, int tick) throws Exception {
        Field f = TimeService.class.getDeclaredField("tickCounter");
        f.setAccessible(true);
        // Example: tick 30 writes 29, and the service's next increment reaches 30 on its existing
        // timer.
        f.setInt(service, tick - 1);
    }

    private TimeService timeService() {
        // The list is searched from its end so that, after a second login, the newest TimeService
        // is returned rather than a destroyed one.
        for (int i = services.size() - 1; i >= 0; i--) {
            if (services.get(i).get() instanceof TimeService) return (TimeService) services.get(i).get();
        }
        throw new AssertionError("TimeService was not started");
    }

    /**
     * Destroys the services that the app asked to stop, as the system would, and returns their names. The restart
     * that HomePriceService.onDestroy asks for would reach the one running instance on a device: it is not built.
     */
    private List<String> stopRequestedServices() {
        List<String> names = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            names.add(i.getComponent().getClassName());
            // The list is copied because matching controllers are removed from services inside the
            // loop. Matching uses the class name of the stop Intent just added.
            for (ServiceController<? extends Service> s : new ArrayList<>(services)) {
                if (s.get().getClass().getName().equals(names.get(names.size() - 1))) {
                    s.destroy();
                    services.remove(s);
                }
            }
        }
        // Started-service requests are drained so that HomePriceService's restart request is
        // neither built nor left for a later check.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the self-restart
        }
        return names;
    }

    private static boolean broadcastSent(String action) {
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) return true;
        }
        return false;
    }

    private static View popup(int id) {
        // Reads the content of the most recent popup window, the menu just opened from a settings
        // button, and fails at once if the item is missing.
        View v = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
        assertNotNull(v);
        return v;
    }

    /**
     * Returns the first fragment of that type from the support manager, or null. visible treats
     * null as not visible.
     */
    private static Fragment fragment(BaseActivity base, Class<? extends Fragment> type) {
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private static boolean visible(Fragment f) {
        return f != null && f.isVisible();
    }

    /** One request on a socket of its own, as another device would send it; returns the reply. */
    private static String ask(String path, String request) throws InterruptedException {
        // A blocking queue carries the reply from OkHttp's listener thread back to this thread,
        // and poll waits at most 10 seconds for it.
        LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();
        WebSocket ws = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://127.0.0.1:18866" + path).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        replies.add(text);
                    }
                });
        ws.send(request);
        String reply = replies.poll(10, TimeUnit.SECONDS);
        // The socket is closed with 1000, a normal close, before the assertion, so a missing reply
        // does not leave it open.
        ws.close(1000, null);
        assertNotNull("no reply to " + request, reply);
        return reply;
    }
}

