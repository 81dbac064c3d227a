/*
 * Drives the customer search screen that a salesperson opens from the main screen's customer list,
 * with Robolectric against the trade server of TradeTestBase. openSearchFromCustomerList logs in,
 * captures the intent for SearchActivity and pauses the main screen. Each test then builds one or
 * more SearchActivity instances from that same intent. search types a query and waits for the
 * result pane, and accounts flattens the result list into one string for comparison. The first
 * test picks a result and checks that the resumed main screen acts for that customer; the second
 * checks the search history across separate screen instances.
 */
package com.galrarel.androidtrade.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.bean.Customer;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import config.AppConfig;
import tradeserver.ServerData;

public class SearchActivityTest extends TradeTestBase {

    /**
     * The logged-in main screen, kept so a test can resume it after the search screen has
     * finished.
     */
    private BaseActivity base;

    /** Logs the salesperson in and taps search on the customer list; the main screen is paused meanwhile. */
    private Intent openSearchFromCustomerList() {
        base = login(ServerData.SALES_ACCOUNT);
        ListView customers = base.findViewById(R.id.customerList);
        // More than two customers must be loaded before the search button is tapped.
        waitUntil("the customer list", 10, () -> customers.getAdapter() != null && customers.getAdapter().getCount() > 2);
        base.findViewById(R.id.cust_serch).performClick();
        Intent intent = nextActivity(base, 5);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused by hand, as it would be behind the search screen; the first
        // test resumes it after a result is picked.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(base);
        return intent;
    }

    /**
     * Joins the account numbers of all result rows with single spaces. trim drops the trailing
     * space, and an empty list gives an empty string.
     */
    private static String accounts(ListView results) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            sb.append(((Customer) results.getAdapter().getItem(i)).getAccount()).append(' ');
        }
        return sb.toString().trim();
    }

    private static void search(SearchActivity search, String text) {
        View results = search.findViewById(R.id.searchcust_linlay);
        ((EditText) search.findViewById(R.id.search_edit)).setText(""); // back to the history
        ((EditText) search.findViewById(R.id.search_edit)).setText(text);
        // The edit is emptied first, which brings back the history and hides the result pane, so
        // the wait below sees this query's results and not a pane left visible by the previous
        // search.
        search.findViewById(R.id.search_txt).performClick();
        waitUntil("the results of " + text, 10, () -> results.getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchFindsCustomersOnEveryPageAndPickingOneActsForIt() {
        Intent intent = openSearchFromCustomerList();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView results = search.findViewById(R.id.search_list);

        // Nothing matches 999. 0000002 matches every account that contains it, here 100000002 and
        // 100000020 to 100000026.
        search(search, "999");
        assertEquals(0, results.getAdapter().getCount());
        search(search, "0000002");
        assertEquals("100000002 100000020 100000021 100000022 100000023 100000024 100000025 100000026", accounts(results));

        // Row 6, counting from 0 in the list above (100000002, 100000020, …), is 100000025.
        shadowOf(results).performItemClick(6);
        assertTrue(search.isFinishing());
        // Resuming the paused main screen and starting the services it requested lets it load the
        // chosen customer's quotes.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(base);
        startRequestedServices();
        waitUntil("the quotes of 100000025", 15, () -> {
            ListView quotes = base.findViewById(R.id.home_listview);
            return quotes != null && quotes.isShown() && quotes.getAdapter().getCount() == 3
                    && "100000025".contentEquals(((TextView) base.findViewById(R.id.home_acount)).getText());
        });
        assertEquals(View.VISIBLE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        // The chosen customer shows in home_acount while the logged-in user id stays the
        // salesperson.
        assertEquals(ServerData.SALES_ACCOUNT, AppConfig.getUserId());
    }

    @Test
    public void historyKeepsSearchesNewestFirstRepeatsOneAndClears() {
        Intent intent = openSearchFromCustomerList();
        ActivityController<SearchActivity> firstScreen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity first = firstScreen.get();
        search(first, "00000012");
        search(first, "999");
        // The first screen is finished and destroyed before a second one is built, so the history
        // the second screen shows must have been kept outside that activity.
        first.finish();
        firstScreen.pause().stop().destroy();
        // The private socket field is read by reflection; it must be closed once the screen is
        // destroyed.
        assertFalse("the last page's socket left open", ((WebSocketClient) ReflectionHelpers.getField(first, "socket")).isConnected());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        ListView history = search.findViewById(R.id.searchhistory_list);
        // Two searches give two entries, with the newest one (999) first.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("999", history.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_clear).getVisibility());

        // Entry 1 is the older query 00000012, and tapping it runs that search again.
        shadowOf(history).performItemClick(1);
        waitUntil("the repeated search", 10, () -> search.findViewById(R.id.searchcust_linlay).getVisibility() == View.VISIBLE);
        assertEquals("100000012", accounts(search.findViewById(R.id.search_list)));

        ((EditText) search.findViewById(R.id.search_edit)).setText("");
        // With the edit emptied the history shows again, and the repeated query has moved to the
        // front.
        assertEquals("00000012", history.getAdapter().getItem(0));
        search.findViewById(R.id.search_clear).performClick();
        // The clear waits for the confirmation dialog; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the history to be cleared", 5, () -> history.getAdapter().getCount() == 0);
        assertEquals(View.GONE, search.findViewById(R.id.search_clear).getVisibility());
        // A fresh screen still shows no history, so the clear also reached the stored history.
        SearchActivity reopened = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals(0, ((ListView) reopened.findViewById(R.id.searchhistory_list)).getAdapter().getCount());
    }
}
