/*
 * Checks AppConfig against preferences written in the "user" file as a login would write them.
 * loggedIn runs first in each test, since the getters are expected to answer from those values.
 * The tests then check the server URL and socket paths chosen through spNum, typesp and socketNum,
 * the split between the account traded and the user logged in, and the notify flags with their
 * listener.
 */
package config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The settings every screen reads: the server chosen at login, the account traded vs the user logged in, flags. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void loggedIn(String account, int spNum, int typesp, int socketNum) {
        // commit writes synchronously, so the values are in place before the next AppConfig call.
        context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("account", account)
                .putString("userId", account).putString("onLineId", "L1").putInt("spNum", spNum)
                .putInt("typesp", typesp).putInt("socketNum", socketNum).putString("language", "eng").commit();
    }

    @Test
    public void serverAndPathsFollowTheLoginChoice() {
        loggedIn("800000001", 1, 1, 0);
        // With spNum 1 and typesp 1, the server URL is expected to be the spn4url string resource.
        assertEquals(context.getString(com.galrarel.android.difeng.R.string.spn4url), AppConfig.getServerUrl());
        assertEquals("?ACCOUNT=800000001", AppConfig.getUrlParams());
        // sockets that are open together must not share a URL (WebSocketClient keeps one client per URL)
        List<String> paths = Arrays.asList(AppConfig.getSocketPath(), AppConfig.getWsPath(), AppConfig.getWebSocketPath(),
                AppConfig.getOrderPath(), AppConfig.getServerPath(), AppConfig.getInitPath(), AppConfig.getChartSocketPath());
        assertEquals(paths.size(), new HashSet<>(paths).size());
        assertTrue(AppConfig.isLoggedIn(context));
        assertTrue(AppConfig.isAlternateCodeSet());
    }

    @Test
    public void salespersonActingForACustomerKeepsHimselfAsInputUser() {
        loggedIn("800000001", 0, 0, 1);
        // Switching to a customer's account changes getAccount but not the logged-in user.
        AppConfig.setCurrentAccount("100000001");
        assertEquals("100000001", AppConfig.getAccount());
        // Expected order: current account, then logged-in user id, then onLineId.
        assertArrayEquals(new String[]{"100000001", "800000001", "L1"}, AppConfig.getLoginInfo());
        AppConfig.enterSalesMode();
        // enterSalesMode is expected to point the account back at the logged-in user.
        assertEquals("800000001", AppConfig.getAccount());
    }

    @Test
    public void notifySettingsAreStoredAndTheListenerHears() {
        List<Integer> heard = new ArrayList<>();
        AppConfig.setFlagListener(heard::add);
        AppConfig.saveNotifySettings(false, true, false);
        assertArrayEquals(new boolean[]{false, true, false}, AppConfig.getNotifySettings());
        // One save is expected to notify once, with the value 1.
        assertEquals(Arrays.asList(1), heard);
        AppConfig.setFlagListener(null);
        // With the listener cleared, saving adds nothing more to heard.
        AppConfig.saveNotifySettings(true, true, true);
        assertEquals(1, heard.size());
    }
}
