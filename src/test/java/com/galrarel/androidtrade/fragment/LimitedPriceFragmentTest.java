/*
 * Tests the limit-order tab and its add and edit screen, from listing and cancelling to
 * submitting, editing and the server's refusals. The main screen's controller is kept in main so
 * that comeBack can run the pause, stop, restart and resume cycle that makes the tab reload its
 * list. screenStartedBy builds the screen the tab asked for and stops main under it, as the real
 * app would. ask talks to the order endpoint on its own socket to seed or read server state
 * without going through the app. Rows are compared as one "|"-joined string of seven fields.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.LimitedAddActivity;
import com.galrarel.androidtrade.bean.TradeStatic;

import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import tradeserver.ServerData;

/** The limit-order tab (LimitedPriceFragment, LimitOrderAdapter) and its add/edit screen (LimitedAddActivity). */
public class LimitedPriceFragmentTest extends TradeTestBase {
    /**
     * Set only by loginKeepingMain and the last test; tests that use login() leave it unset and
     * must not call comeBack.
     */
    private ActivityController<BaseActivity> main;

    /** Logs in like login(), keeping the main screen's controller so that it can be paused and resumed. */
    private BaseActivity loginKeepingMain(String account) {
        com.galrarel.androidtrade.activity.LoginActivity login = openLogin();
        typeAndLogin(login, account, ServerData.PASSWORD);
        main = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup();
        startRequestedServices();
        return main.get();
    }

    /** The user comes back to the main screen: the tab reloads in onResume behind its loading dialog. */
    private void comeBack() {
        main.pause().stop().restart().resume();
        // The loading dialog is expected to be the latest dialog; the wait ends when it is no
        // longer showing.
        waitUntil("the list to reload", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static ListView listWith(BaseActivity base, int rows) {
        return waitFor(rows + " limit-order rows", 10, () -> {
            ListView l = base.findViewById(R.id.limited_listview);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == rows ? l : null;
        });
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        // The field order is product, buy or sell, price, amount, stop loss, take profit and
        // validity; an order with no stops gives "||" in the middle.
        return String.join("|", text(v, R.id.news_product), text(v, R.id.news_deal), text(v, R.id.news_price),
                text(v, R.id.news_amount), text(v, R.id.new_stoploss), text(v, R.id.news_stopProfit),
                text(v, R.id.validitytime));
    }

    private static AlertDialog nextDialog(AlertDialog previous) {
        return waitFor("a dialog", 10, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog equal to previous is skipped, so a dialog left over from an earlier step is
            // not taken again; null accepts any showing one.
            return d != null && d != previous && d.isShowing() ? d : null;
        });
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the dialog to close", 5, () -> !d.isShowing());
    }

    /** Opens the add/edit screen that the tab started (the main screen stops under it). */
    private LimitedAddActivity screenStartedBy(BaseActivity base) {
        Intent intent = nextActivity(base, 5);
        // main is paused and stopped because the new screen covers it; comeBack later resumes it.
        main.pause().stop();
        LimitedAddActivity add = Robolectric.buildActivity(LimitedAddActivity.class, intent).setup().get();
        // The condition holds at once, so this is a single pass of the waiting helper.
        waitUntil("the screen to settle", 1, () -> true);
        return add;
    }

    private static boolean checked(LimitedAddActivity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** One request straight to the stand-in server (to set up or read its state, not through the app). */
    private static String ask(String json) throws Exception {
        // The queue passes the reply from the socket thread to the test thread; poll returns null
        // if no reply comes within 5 s.
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        org.java_websocket.client.WebSocketClient c =
                new org.java_websocket.client.WebSocketClient(URI.create("ws://127.0.0.1:18866/ORDER")) {
                    @Override public void onOpen(ServerHandshake h) { send(json); }
                    @Override public void onMessage(String m) { replies.add(m); }
                    @Override public void onClose(int code, String reason, boolean remote) { }
                    @Override public void onError(Exception e) { }
                };
        // A failed connection fails here instead of waiting for a reply that will not come.
        assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
        String reply = replies.poll(5, TimeUnit.SECONDS);
        c.close();
        return reply;
    }

    @Test
    public void listsThePendingOrderAndCancelsIt() {
        BaseActivity base = loginKeepingMain(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        ListView list = listWith(base, 1);
        // The demo account starts with one pending LLGUSD buy at 2300.00.
        assertEquals("伦敦金|买入|2300.00|50|||当日有效", row(list, 0));

        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        AlertDialog done = nextDialog(null);
        assertEquals("删除成功", message(done));
        ok(done);
        // The row goes at once after the OK; the reload in comeBack then confirms the server no
        // longer has the order.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, base.findViewById(R.id.limited_no).getVisibility());

        comeBack();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void addedOrderIsListedThenFilledWhenThePriceReachesIt() throws Exception {
        BaseActivity base = loginKeepingMain(ServerData.CLEAN_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        ListView list = listWith(base, 0);
        waitUntil("no data", 10, () -> base.findViewById(R.id.limited_no).getVisibility() == View.VISIBLE);

        base.findViewById(R.id.limited_add).performClick();
        LimitedAddActivity add = screenStartedBy(base);
        add.findViewById(R.id.buy_radio).performClick();
        add.findViewById(R.id.store_add).performClick();
        // One step to the right moves the lots from 0.1 to 0.2, which is listed as amount 20 with
        // LLGUSD's lot size of 100.
        add.findViewById(R.id.btn_lots_right).performClick();
        assertEquals("0.2", text(add.getWindow().getDecorView(), R.id.et_lots));
        assertEquals("2350.00", text(add.getWindow().getDecorView(), R.id.orderPrice)); // the ask 2350.50 less the limit distance 0.50
        add.findViewById(R.id.present).performClick();
        AlertDialog done = nextDialog(null);
        assertEquals("SUCCESSFULLY SET", message(done)); // resulttab "100" in English (eng account)
        ok(done);
        assertTrue(add.isFinishing());

        comeBack();
        assertEquals(1, list.getAdapter().getCount());
        // The product shows as LLGUSD rather than its Chinese name because this account is
        // English.
        assertEquals("LLGUSD|买入|2350.00|20|||当日有效", row(list, 0));

        server.setPrice("LLGUSD", 2349.50); // ask 2350.00 reaches the buy limit
        comeBack();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, base.findViewById(R.id.limited_no).getVisibility());
        // DEALORDER lists the account's positions; the fill must be a buy at the limit price
        // 2350.00 for 20.
        String positions = ask("{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"" + ServerData.CLEAN_ACCOUNT + "\"}");
        assertTrue(positions, positions.contains("\"ProductName\":\"LLGUSD\",\"BuySell\":\"1\",\"DealPrice\":\"2350.00\",\"Amount\":\"20\""));
    }

    @Test
    public void tappingAnOrderOpensItPrefilledAndSavingChangesIt() throws Exception {
        // A EURUSD sell (third product on the list) with stop, limit, validity 3 and close-first type.
        ask("{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENLIMITORDER\",\"ACCOUNT\":\"100000001\",\"CCYPAIRID\":\"3\","
                + "\"PRICE\":\"1.08600\",\"AMOUNT\":\"20000\",\"BUYSELL\":\"2\",\"STOP\":\"1.08700\",\"LIMIT\":\"1.08400\","
                + "\"DURATION\":\"3\",\"INPUTUSER\":\"100000001\",\"LOGINID\":\"x\",\"OrderType\":\"2\"}");
        BaseActivity base = loginKeepingMain(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        ListView list = listWith(base, 2);
        assertEquals("欧元美元|卖出|1.08600|20000|1.08700|1.08400|撤销前有效", row(list, 1));
        // The order number is kept so that after the save it shows the same order was changed, not
        // a new one added.
        String orderNo = text(list.getAdapter().getView(1, null, list), R.id.news_number);

        View tapped = list.getAdapter().getView(1, null, list);
        list.performItemClick(tapped, 1, 1);
        LimitedAddActivity edit = screenStartedBy(base);
        Spinner product = edit.findViewById(R.id.product_spinner);
        assertEquals("欧元美元", product.getSelectedItem());
        // The product cannot be changed while an existing order is edited.
        assertFalse(product.isEnabled());
        assertTrue(checked(edit, R.id.sell_radio) && checked(edit, R.id.store_sub));
        assertEquals("撤销前有效", ((Spinner) edit.findViewById(R.id.validity_spinner)).getSelectedItem());
        assertEquals("1.08600", text(edit.getWindow().getDecorView(), R.id.orderPrice));
        // 20000 is shown as 0.2 lots, which implies EURUSD's lot size of 100000.
        assertEquals("0.2", text(edit.getWindow().getDecorView(), R.id.et_lots));
        assertTrue(checked(edit, R.id.loss_check) && checked(edit, R.id.Profit_check));
        assertEquals("1.08700", text(edit.getWindow().getDecorView(), R.id.stoplossprice));
        assertEquals("1.08400", text(edit.getWindow().getDecorView(), R.id.stopProfitprice));

        ((EditText) edit.findViewById(R.id.orderPrice)).setText("1.08650");
        edit.findViewById(R.id.present).performClick();
        AlertDialog done = nextDialog(null);
        assertEquals("设置成功", message(done));
        ok(done);
        assertTrue(edit.isFinishing());

        comeBack();
        assertEquals("欧元美元|卖出|1.08650|20000|1.08700|1.08400|撤销前有效", row(list, 1));
        assertEquals(orderNo, text(list.getAdapter().getView(1, null, list), R.id.news_number));
    }

    @Test
    public void aLotStepFitsAProductWithFewerLots() {
        BaseActivity base = loginKeepingMain(ServerData.CLEAN_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        // the last of LLGUSD's seven lots, then EURUSD, which has six
        waitFor("the add button", 10, () -> base.<View>findViewById(R.id.limited_add)).performClick();
        LimitedAddActivity add = screenStartedBy(base);
        // Six steps move from the first to the seventh of LLGUSD's lots; EURUSD has only six, so
        // the choice is clamped to its last lot, 5.
        for (int i = 0; i < 6; i++) {
            add.findViewById(R.id.btn_lots_right).performClick();
        }
        assertEquals("10", text(add.getWindow().getDecorView(), R.id.et_lots));
        ((Spinner) add.findViewById(R.id.product_spinner)).setSelection(2);
        waitUntil("EURUSD's last lot", 5, () -> "5".equals(text(add.getWindow().getDecorView(), R.id.et_lots)));
    }

    @Test
    public void salesUserSeesTheInfoDialogInsteadOfTheAddScreen() {
        // login() suffices here because the main screen is never paused or resumed.
        BaseActivity base = login(ServerData.SALES_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        listWith(base, 0);
        base.findViewById(R.id.limited_add).performClick();
        AlertDialog info = nextDialog(null);
        assertEquals(base.getString(R.string.isselet), message(info));
        // The info dialog appears and no activity is started.
        assertNull(shadowOf(base).getNextStartedActivity());
    }

    @Test
    public void refusedOrderAndFailedCancelShowTheServerReason() {
        BaseActivity base = loginKeepingMain(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        ListView list = listWith(base, 1);

        // Submitted without choosing buy or sell: BUYSELL 0, refused with code 304 ("3" + code in Chinese).
        base.findViewById(R.id.limited_add).performClick();
        LimitedAddActivity add = screenStartedBy(base);
        add.findViewById(R.id.present).performClick();
        AlertDialog refused = nextDialog(null);
        assertEquals("检查buysell是否1或2 CODE 304", message(refused));
        ok(refused);
        // A refusal leaves the screen open; only its back button closes it.
        assertFalse(add.isFinishing());
        add.findViewById(R.id.news_backButton).performClick();
        assertTrue(add.isFinishing());
        comeBack();
        assertEquals(1, list.getAdapter().getCount());

        // The order is filled by the server before the user cancels it: "600" + 1.
        server.setPrice("LLGUSD", 2299.50);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        // refused is passed in so that the earlier dialog, if it is still the latest, is not taken
        // for this one.
        AlertDialog failed = nextDialog(refused);
        assertEquals("刪除失败", message(failed));
        ok(failed);
        // The failed cancel leaves the row in place until the next reload.
        assertEquals(1, list.getAdapter().getCount());
    }

    private static LimitedPriceFragment limitTab(BaseActivity base) {
        // Only the visible tab is returned, since the fragment manager can hold more than one
        // LimitedPriceFragment.
        return (LimitedPriceFragment) base.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof LimitedPriceFragment && f.isVisible()).findFirst().get();
    }

    @Test
    public void aPagersVisibilityHintReloadsTheList() {
        // Called on a new fragment before onCreate; the test fails if this throws.
        new LimitedPriceFragment().setUserVisibleHint(false);   // a pager's first call, before onCreate
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        listWith(base, 1);
        limitTab(base).setUserVisibleHint(true);   // the user pages to the tab again
        listWith(base, 1);
    }

    @Test
    public void aTabMadeAgainAndAClosedMainScreenLeaveNoReceiverOrSocketBehind() {
        com.galrarel.androidtrade.activity.LoginActivity login = openLogin();
        // rb_sales switches the login to the sales kind before the sales account is typed.
        login.findViewById(R.id.rb_sales).performClick();
        typeAndLogin(login, ServerData.SALES_ACCOUNT, ServerData.PASSWORD);
        main = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup();
        startRequestedServices();
        BaseActivity base = main.get();
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        listWith(base, 0);
        // acting for the demo client makes the tab anew
        ListView customers = base.findViewById(R.id.customerList);
        waitUntil("the customers", 10, () -> customers.getAdapter().getCount() > 2);
        shadowOf(customers).performItemClick(1);
        waitUntil("the customer's quotes", 15, () -> base.findViewById(R.id.home_listview) != null
                && ((ListView) base.findViewById(R.id.home_listview)).getAdapter().getCount() == 3);
        base.findViewById(R.id.radioButton_limitedprice1).performClick();
        listWith(base, 1);
        // Exactly one TimeReceiver for TIME_CHANGED_ACTION means the first tab unregistered its
        // receiver when the new one was made.
        assertEquals(1, shadowOf(base.getApplication()).getReceiversForIntent(new Intent(TradeStatic.TIME_CHANGED_ACTION))
                .stream().filter(r -> r instanceof LimitedPriceFragment.TimeReceiver).count());

        LimitedPriceFragment tab = limitTab(base);
        // Ending the main screen must close the visible tab's order socket.
        main.pause().stop().destroy();
        assertFalse(tab.webSocketClient.isConnected());
    }
}
