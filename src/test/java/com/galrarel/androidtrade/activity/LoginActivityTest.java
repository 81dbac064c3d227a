/*
 * Robolectric tests of LoginActivity against TradeServer. They cover a client login that leads to
 * BaseActivity with prices, the toasts for empty fields, a wrong password and a stopped account,
 * and a second login that uses the saved password for a newly typed account. Empty-field checks
 * show their toast at once, while server answers are awaited with waitUntil.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import config.AppConfig;
import tradeserver.ServerData;

public class LoginActivityTest extends TradeTestBase {

    @Test
    public void clientLogsInAndSeesChosenProductsWithPrices() {
        LoginActivity login = openLogin();
        typeAndLogin(login, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        Intent main = nextActivity(login, 20);
        // Checks that the login intent targets BaseActivity and marks a CLIENT, and that the
        // account was already stored in AppConfig at login.
        assertEquals(BaseActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("CLIENT", main.getStringExtra("usertype"));
        assertEquals(ServerData.DEMO_ACCOUNT, AppConfig.getAccount());

        BaseActivity base = org.robolectric.Robolectric.buildActivity(BaseActivity.class, main).setup().get();
        // Waits for at least three rows; the next assert then requires exactly three, the demo
        // account's chosen products.
        ListView list = waitFor("the quote list", 10, () -> {
            ListView l = base.findViewById(R.id.home_listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() >= 3 ? l : null;
        });
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordEmptyFieldsAndStoppedAccountShowTheirMessages() {
        LoginActivity login = openLogin();
        // No waiting is needed: the field checks show their toasts before any request is sent.
        typeAndLogin(login, ServerData.DEMO_ACCOUNT, "");
        assertEquals(login.getString(R.string.nopassword), ShadowToast.getTextOfLatestToast());
        typeAndLogin(login, "", "x");
        assertEquals(login.getString(R.string.nouser), ShadowToast.getTextOfLatestToast());

        typeAndLogin(login, ServerData.DEMO_ACCOUNT, "wrong");
        waitUntil("the wrong-password toast", 10,
                () -> login.getString(R.string.upaerror).equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong password the password field is cleared.
        assertEquals("", ((EditText) login.findViewById(R.id.use_password)).getText().toString());

        typeAndLogin(login, ServerData.STOPPED_ACCOUNT, ServerData.PASSWORD);
        waitUntil("the stopped-account toast", 10,
                () -> login.getString(R.string.stop_user).equals(ShadowToast.getTextOfLatestToast()));
        // No activity started, so the stopped account stays on the login screen.
        assertTrue(shadowOf(login).getNextStartedActivity() == null);
    }

    @Test
    public void savedPasswordLogsInTheAccountNowTyped() {
        LoginActivity first = openLogin();
        typeAndLogin(first, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        // The first login saves the password; its intent is read only to wait until the login
        // finishes.
        nextActivity(first, 20);
        // the name is changed without the delete key (all accounts of the stand-in share the password)
        LoginActivity login = openLogin();
        // A new login screen comes up with the saved password already filled in.
        assertEquals(ServerData.PASSWORD, ((EditText) login.findViewById(R.id.use_password)).getText().toString());
        ((EditText) login.findViewById(R.id.use_name)).setText(ServerData.CLEAN_ACCOUNT);
        login.findViewById(R.id.login_btn).performClick();
        nextActivity(login, 20);
        // The account stored is the one typed now, not the one saved earlier.
        assertEquals(ServerData.CLEAN_ACCOUNT, AppConfig.getAccount());
    }
}
