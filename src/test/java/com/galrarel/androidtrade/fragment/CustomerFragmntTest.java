/*
 * Robolectric tests of the salesperson's customer screen against the test trade server. They page
 * the customer list by dragging it to its footer, act for a customer (the quotes, positions and an
 * order entered for them), return to the list, log out and log back in. They also check the
 * notification settings dialog and that the fragment's socket closes with the screen. The active
 * account is read from AppConfig, which switches from the salesperson to the customer and back as
 * the user acts for one and returns. The helpers scroll by dispatching real touch events, count
 * rows without the header and footer, read text from a view or an activity, and reach items of the
 * latest popup window.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LoginActivity;
import com.galrarel.androidtrade.activity.SellandBuyActivity;
import com.galrarel.androidtrade.websocket.WebSocketClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import config.AppConfig;
import tradeserver.ServerData;

public class CustomerFragmntTest extends TradeTestBase {

    /** Drags the list up with a finger, slowly so that it stops, until its last row (the footer) is on screen. */
    private static void scrollToEnd(ListView list) {
        float x = list.getWidth() / 2f;
        int h = list.getHeight();
        // The loop makes at least one drag and at most ten, stopping once the last adapter
        // position (the footer) is visible.
        for (int i = 0; i == 0 || i < 10 && list.getLastVisiblePosition() < list.getAdapter().getCount() - 1; i++) {
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h - 5, 0));
            for (int k = 1; k <= 10; k++) {
                // Each drag moves the finger up in ten steps of a tenth of (height - 10). For a
                // 400 px list that is 39 px per step, from y = 395 toward y = 5. The 2000 ms until
                // UP keeps the release slow, so the list stops instead of flinging.
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 50, MotionEvent.ACTION_MOVE, x, h - 5 - k * (h - 10) / 10f, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, 5, 0));
        }
    }

    /** Customer rows: the list has an empty header row and a load-more footer row. */
    private static int customerRows(ListView list) {
        // Two rows are subtracted for the header and footer; with no adapter the count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
    }

    private static String text(Object root, int id) {
        // An activity is searched through its window's decor view, any other root as a view.
        View v = root instanceof View ? (View) root : ((android.app.Activity) root).getWindow().getDecorView();
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static View popupItem(int id) {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    /** Taps a customer row and waits until the quotes tab shows that account with its products. */
    private void actFor(BaseActivity base, ListView customers, int row, String account) {
        // Row 0 is the header, so row 1 is the first customer.
        shadowOf(customers).performItemClick(row);
        startRequestedServices();
        waitUntil("the quotes of " + account, 15, () -> {
            ListView quotes = base.findViewById(R.id.home_listview);
            return quotes != null && quotes.isShown() && account.equals(text(base, R.id.home_acount))
                    && quotes.getAdapter().getCount() == 3;
        });
        // The bottom tab bar is hidden on the salesperson's list and shown only while acting for a
        // customer.
        assertEquals(View.VISIBLE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
    }

    @Test
    public void salespersonPagesCustomersActsForOneAndGoesBackToTheList() {
        BaseActivity base = login(ServerData.SALES_ACCOUNT);
        assertEquals(View.GONE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        ListView customers = base.findViewById(R.id.customerList);
        waitUntil("the first page of customers", 10, () -> customerRows(customers) > 0);
        // The first page holds 15 customers and the second brings the total to 20. The footer
        // therefore sits at adapter position 21 (header 0, customers 1 to 20) and ends up showing
        // the no-more text.
        assertEquals(15, customerRows(customers));
        View first = customers.getAdapter().getView(1, null, customers);
        assertEquals(ServerData.DEMO_ACCOUNT, text(first, R.id.account));
        assertEquals("Demo Client", text(first, R.id.userName));
        assertTrue(text(first, R.id.assetVaule).matches("\\d+\\.\\d\\d"));

        scrollToEnd(customers);
        waitUntil("the second page", 10, () -> customerRows(customers) == 20);
        scrollToEnd(customers);
        TextView footer = (TextView) customers.getAdapter().getView(21, null, customers);
        waitUntil("the end of the list", 10, () -> base.getString(R.string.core_no_more).contentEquals(footer.getText()));
        assertEquals(20, customerRows(customers));

        // Acting for the demo client: its quotes without any PRICE_LOW broadcast, and its positions.
        actFor(base, customers, 1, ServerData.DEMO_ACCOUNT);
        assertEquals(ServerData.DEMO_ACCOUNT, AppConfig.getAccount());
        base.findViewById(R.id.radioButton_storage1).performClick();
        waitUntil("the demo client's two positions", 15, () -> {
            ExpandableListView positions = base.findViewById(R.id.storage_eplist);
            return positions != null && positions.getExpandableListAdapter().getGroupCount() == 2;
        });

        // Back to the list from the quotes tab's settings, then act for another customer.
        base.findViewById(R.id.radioButton_home1).performClick();
        waitUntil("the quotes tab", 5, () -> base.findViewById(R.id.home_set).isShown());
        base.findViewById(R.id.home_set).performClick();
        popupItem(R.id.homeset_cust).performClick();
        waitUntil("the customer list", 5, customers::isShown);
        assertEquals(View.GONE, base.findViewById(R.id.main_linearlayout_footer).getVisibility());
        assertEquals(ServerData.SALES_ACCOUNT, AppConfig.getAccount());
        // Row 2 is the clean account, whose single market order below is the only deal the orders
        // tab lists.
        actFor(base, customers, 2, ServerData.CLEAN_ACCOUNT);

        // A market order for the customer is entered by the salesperson: today's deals name him.
        shadowOf((ListView) base.findViewById(R.id.home_listview)).performItemClick(0);
        SellandBuyActivity trade = Robolectric.buildActivity(SellandBuyActivity.class, nextActivity(base, 5)).setup().get();
        waitUntil("the order screen", 15, () -> trade.findViewById(R.id.left_btn1) != null);
        // Buy opens a confirmation popup, and nextActivity waits for the screen the order moves to
        // once it is confirmed.
        trade.findViewById(R.id.buy_relayout).performClick();
        popupItem(R.id.sb_popok).performClick();
        nextActivity(trade, 15);
        base.findViewById(R.id.radioButton_order).performClick();
        ExpandableListView deals = waitFor("the customer's deal", 15, () -> {
            // The deals list is taken from the DealOrderFragment that has a view, and accepted
            // only when it holds exactly one group.
            for (android.support.v4.app.Fragment f : base.getSupportFragmentManager().getFragments()) {
                if (f instanceof DealOrderFragment && f.getView() != null) {
                    ExpandableListView e = f.getView().findViewById(R.id.storage_eplist);
                    return e.getExpandableListAdapter().getGroupCount() == 1 ? e : null;
                }
            }
            return null;
        });
        assertEquals(ServerData.SALES_ACCOUNT,
                text(deals.getExpandableListAdapter().getChildView(0, 0, false, null, deals), R.id.tv_input_user));
        base.findViewById(R.id.radioButton_home1).performClick();
        waitUntil("the quotes tab", 5, () -> base.findViewById(R.id.home_set).isShown());

        // Leaving while acting for a customer: the saved login still logs the salesperson in.
        base.findViewById(R.id.home_set).performClick();
        popupItem(R.id.homeset_out).performClick();
        // Logging out through the confirmation dialog finishes the main screen. The login screen
        // then fills in the salesperson, not the customer last acted for, and logging in restores
        // both the user id and the account to the salesperson.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the main screen to close", 5, base::isFinishing);
        LoginActivity login = openLogin();
        assertEquals(ServerData.SALES_ACCOUNT, text(login, R.id.use_name));
        login.findViewById(R.id.login_btn).performClick();
        Intent main = nextActivity(login, 20);
        assertEquals("SALES", main.getStringExtra("usertype"));
        assertEquals(ServerData.SALES_ACCOUNT, AppConfig.getUserId());
        assertEquals(ServerData.SALES_ACCOUNT, AppConfig.getAccount());
    }

    @Test
    public void settingsKeepNotificationChoicesAndExit() {
        BaseActivity base = login(ServerData.SALES_ACCOUNT);
        base.findViewById(R.id.cust_set).performClick();
        popupItem(R.id.custset_noti).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox notify = dialog.findViewById(R.id.notifion_yn);
        CheckBox sound = dialog.findViewById(R.id.noti_sound);
        CheckBox shake = dialog.findViewById(R.id.noti_shake);
        assertTrue(notify.isChecked() && sound.isChecked() && shake.isChecked());
        // Clicking notify and then sound leaves neither sound nor shake checked. OK then stores
        // all three settings as false.
        notify.performClick();
        sound.performClick();
        assertFalse(sound.isChecked() || shake.isChecked());
        dialog.findViewById(R.id.noti_ok).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(AppConfig.getNotifySettings()[0] || AppConfig.getNotifySettings()[1] || AppConfig.getNotifySettings()[2]);

        // Reopened, it shows what was saved; Cancel keeps it.
        base.findViewById(R.id.cust_set).performClick();
        popupItem(R.id.custset_noti).performClick();
        // Reopening shows the same dialog with the saved state, and Cancel discards the change to
        // notify, so the saved setting stays false.
        assertFalse(notify.isChecked());
        notify.performClick();
        dialog.findViewById(R.id.noti_cancle).performClick();
        assertFalse(AppConfig.getNotifySettings()[0]);

        base.findViewById(R.id.cust_set).performClick();
        popupItem(R.id.custset_out).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the main screen to close", 5, base::isFinishing);
    }

    @Test
    public void aPageChangesTheListOnTheMainThreadAndTheSocketClosesWithTheScreen() throws Exception {
        LoginActivity login = openLogin();
        // The salesperson login type has to be chosen before the credentials, or the main screen
        // would not open the customer list.
        login.findViewById(R.id.rb_sales).performClick();
        typeAndLogin(login, ServerData.SALES_ACCOUNT, ServerData.PASSWORD);
        ActivityController<BaseActivity> main = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup();
        startRequestedServices();
        ListView customers = main.get().findViewById(R.id.customerList);
        waitUntil("the first page of customers", 10, () -> customerRows(customers) == 15);
        // the second page comes in on the socket's thread while the main thread is busy: the list waits for it
        scrollToEnd(customers);
        // Sleeping in real time lets the socket's reply arrive without running main-thread work.
        // The count still being 15 shows the page is applied only when the main thread runs, which
        // the next wait allows.
        Thread.sleep(1000);
        assertEquals(15, customerRows(customers));
        waitUntil("the second page", 10, () -> customerRows(customers) == 20);

        Object list = main.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CustomerFragmnt).findFirst().get();
        main.pause().stop().destroy();
        // The fragment's private webSocketClient is read through the base class's field helper and
        // must be disconnected after destroy.
        assertFalse(((WebSocketClient) field(list, "webSocketClient")).isConnected());
    }
}
