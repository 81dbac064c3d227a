/*
 * Checks the account tab (summary and positions), the deals tab (today's executions) and the
 * closed-trades screen of the main screen against the test trade server. Each test logs in,
 * switches tabs through the radio buttons, and finds the shown fragment's view with tab. It reads
 * texts with text and row, where row flattens a list row's TextViews into one space-separated
 * string. Orders from another terminal are sent as raw requests through serverReply. Two tests
 * hold the server's lock to stop its answers, so they can exercise the deals tab's 10 s timeout,
 * its retry, and a main screen destroyed while a request is still waiting.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.ClosedTradeActivity;
import com.galrarel.androidtrade.activity.LoginActivity;
import com.galrarel.androidtrade.bean.TradeStatic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tradeserver.ServerData;

/** The account tab (summary and positions) and the deals tab (today's executions) of the main screen. */
public class AccountFragmentTest extends TradeTestBase {

    /**
     * Raw order requests for the demo account, sent through serverReply as another terminal would.
     * The deals tab shows BUY_GOLD as a buy of 100 of pair 1 and SELL_SILVER as a sell of 500 of
     * pair 2.
     */
    static final String BUY_GOLD = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + ServerData.DEMO_ACCOUNT
            + "\",\"CCYPAIRID\":\"1\",\"DEALTYPE\":\"1\",\"BUYSELL\":\"1\",\"AMOUNT\":\"100\"}";
    static final String SELL_SILVER = "{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENDEALORDER\",\"ACCOUNT\":\"" + ServerData.DEMO_ACCOUNT
            + "\",\"CCYPAIRID\":\"2\",\"DEALTYPE\":\"1\",\"BUYSELL\":\"2\",\"AMOUNT\":\"500\"}";

    /** The view of the shown tab fragment of the given class, once it has one. */
    static View tab(BaseActivity base, Class<? extends Fragment> type) {
        // Only a visible fragment counts, so a fragment the manager holds for another tab is
        // skipped. The result is null until the tab has been made.
        for (Fragment f : base.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return f.getView();
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of a list row, in layout order. */
    static String row(View row) {
        StringBuilder sb = new StringBuilder();
        // A TextView gives its text and one space, and a group gives its children's texts in
        // order, depth first; other views give nothing. A whole row therefore ends in a space, as
        // the expected strings show.
        if (row instanceof TextView) {
            return ((TextView) row).getText() + " ";
        }
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                sb.append(row(((ViewGroup) row).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void accountSummaryAndPositionsFollowANewTrade() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        base.findViewById(R.id.radioButton_account1).performClick();
        View account = waitFor("the account summary", 10, () -> {
            View v = tab(base, AccountFragment.class);
            // The tab counts as loaded once the balance has text.
            return v != null && text(v, R.id.metal_balance).length() > 0 ? v : null;
        });
        // LLGUSD buy 1 lot at 2345.00 (bid 2350.00) and EURUSD sell 0.5 lot at 1.08600 (ask 1.08520)
        assertEquals("100000.00", text(account, R.id.metal_balance));
        // Worked: balance 100000.00 + floating 540.00 = 100540.00 effective; minus the 1500.00
        // used deposit, that leaves 99040.00 available.
        assertEquals("100540.00", text(account, R.id.metal_effec_num));
        assertEquals("100540.00", text(account, R.id.metal_asset_num));
        assertEquals("1500.00", text(account, R.id.metal_useddeposit_num));
        assertEquals("99040.00", text(account, R.id.metal_available_num));
        assertEquals("540.00", text(account, R.id.metal_current_num));
        assertEquals("100.00%", text(account, R.id.metal_marginratio_num));
        ListView positions = account.findViewById(R.id.acount_list);
        // There is one row per position, read as name, buy, sell and net; the 0.5-lot sell shows
        // as 50000 in the sell column and −50000 net.
        assertEquals(2, positions.getChildCount());
        assertEquals("伦敦金 100 0 100 ", row(positions.getChildAt(0)));
        assertEquals("欧元美元 0 50000 -50000 ", row(positions.getChildAt(1)));
        // The loading dialog has closed once the summary and the positions are both in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // another terminal buys 1 lot at the ask (2350.50, commission 5); the refresh button shows it
        assertTrue(serverReply(BUY_GOLD).contains("\"OPENDEALORDER\":0"));
        account.findViewById(R.id.referch).performClick();
        // Worked: the commission takes the balance to 100000.00 − 5.00 = 99995.00. The 100 units
        // bought at 2350.50 and marked at 2350.00 lose 50.00, so floating is 490.00 and effective
        // is 100485.00. The used deposit rises by 1000.00 to 2500.00, which leaves 97985.00
        // available.
        waitUntil("the refreshed balance", 10, () -> "99995.00".equals(text(account, R.id.metal_balance)));
        assertEquals("100485.00", text(account, R.id.metal_effec_num));
        assertEquals("2500.00", text(account, R.id.metal_useddeposit_num));
        assertEquals("97985.00", text(account, R.id.metal_available_num));
        assertEquals("490.00", text(account, R.id.metal_current_num));
        // The positions refresh separately from the summary, so they get their own wait.
        waitUntil("the refreshed positions", 5, () -> positions.getChildCount() == 2
                && "伦敦金 200 0 200 ".equals(row(positions.getChildAt(0))));
    }

    @Test
    public void todaysDealsListEachExecutionWithItsDetail() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        String buy = serverReply(BUY_GOLD);
        // The regex keeps only the digits of the OrderNo field, for the detail check below.
        String orderNo = buy.replaceAll(".*\"OrderNo\":\"(\\d+)\".*", "$1");
        assertTrue(serverReply(SELL_SILVER).contains("\"OPENDEALORDER\":0"));

        base.findViewById(R.id.radioButton_order).performClick();
        View deals = waitFor("today's deals", 10, () -> {
            View v = tab(base, DealOrderFragment.class);
            // The expandable list has one group per deal, so two children once both deals are in.
            return v != null && ((ExpandableListView) v.findViewById(R.id.storage_eplist)).getChildCount() == 2 ? v : null;
        });
        ExpandableListView list = deals.findViewById(R.id.storage_eplist);
        // order_no is the no-deals text and stays hidden when deals exist.
        assertEquals(View.GONE, deals.findViewById(R.id.order_no).getVisibility());
        // product, side: lots (with the product's decimals), amount, price
        assertEquals("伦敦金 买入 : 1.00 手数 100 2350.50 ", row(list.getChildAt(0)));
        assertEquals("伦敦银 卖出 : 0.500 手数 500 29.500 ", row(list.getChildAt(1)));

        // tapping a deal opens its detail: order number, commission, time and input user
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitUntil("the deal's detail", 5, () -> list.getChildCount() == 3);
        String detail = row(list.getChildAt(1));
        // The detail must hold the order number, commission 5.00, a yyyy-MM-dd HH:mm:ss date-time
        // and the demo account as input user.
        assertTrue(detail, detail.matches(".*" + orderNo + " .* 5\\.00 .* \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .* "
                + ServerData.DEMO_ACCOUNT + " "));
    }

    @Test
    public void emptyAccountHasNoPositionsNoDealsAndNoClosedTrades() {
        BaseActivity base = login(ServerData.CLEAN_ACCOUNT);
        base.findViewById(R.id.radioButton_account1).performClick();
        View account = waitFor("the account summary", 10, () -> {
            View v = tab(base, AccountFragment.class);
            return v != null && text(v, R.id.metal_balance).length() > 0 ? v : null;
        });
        // The clean account starts with a balance of 50000.00.
        assertEquals("50000.00", text(account, R.id.metal_balance));
        // an empty position list asks once more with CUSTOMERSUMMARY; that answer ends the loading
        waitUntil("the loading dialog to close", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) account.findViewById(R.id.acount_list)).getCount());

        base.findViewById(R.id.radioButton_order).performClick();
        View deals = waitFor("the deals tab", 5, () -> tab(base, DealOrderFragment.class));
        waitUntil("the no-deals text", 10, () -> deals.findViewById(R.id.order_no).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ExpandableListView) deals.findViewById(R.id.storage_eplist)).getCount());

        base.findViewById(R.id.radioButton_home1).performClick();
        // Idling lets the home tab come up before its settings button is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        base.findViewById(R.id.home_set).performClick();
        PopupWindow popup = shadowOf(base.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.tv_close_trade).performClick();
        // The closed-trades screen is built from the started intent and loads behind a dialog. An
        // empty answer shows store_no and an empty recycler.
        ClosedTradeActivity closed = Robolectric.buildActivity(ClosedTradeActivity.class, nextActivity(base, 5)).setup().get();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("the closed trades answer", 5, () -> !loading.isShowing());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.store_no).getVisibility());
        assertEquals(0, ((android.support.v7.widget.RecyclerView) closed.findViewById(R.id.storage_recyclerview))
                .getAdapter().getItemCount());
    }

    @Test
    public void dealsAskToRetryWhenNoAnswerComesAndRetryLoadsThemOnce() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        assertTrue(serverReply(BUY_GOLD).contains("\"OPENDEALORDER\":0"));
        AlertDialog retry;
        synchronized (server) {   // the server answers under this lock: busy, so no answer within the 10 s wait
            base.findViewById(R.id.radioButton_order).performClick();
            // 15 s covers the tab's 10 s timeout, after which the retry dialog shows.
            retry = waitFor("the retry dialog", 15, () -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != null && d.isShowing() ? d : null;
            });
        }
        // The retry dialog's text is no_client.
        assertEquals(base.getString(R.string.no_client), shadowOf(retry).getMessage().toString());
        View deals = tab(base, DealOrderFragment.class);
        ExpandableListView list = deals.findViewById(R.id.storage_eplist);
        // the late answer to the first request is dropped
        assertTrue(serverReply(SELL_SILVER).contains("\"OPENDEALORDER\":0"));
        // The wait ends at once; it gives the late answer a turn before the count is read.
        waitUntil("idle", 1, () -> true);
        assertEquals(0, list.getCount());

        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Worked: the retry's one answer lists both deals, BUY_GOLD and SELL_SILVER, so the list
        // has 2 groups; a late answer added on top would give more.
        waitUntil("the deals after the retry", 10, () -> list.getCount() == 2);
        assertEquals(View.GONE, deals.findViewById(R.id.order_no).getVisibility());
    }

    @Test
    public void tabsMadeAgainKeepOneClockReceiverAndOneRowPerDeal() throws Exception {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        assertTrue(serverReply(BUY_GOLD).contains("\"OPENDEALORDER\":0"));
        // the account tab is made anew each time it is entered again
        for (int id : new int[] {R.id.radioButton_account1, R.id.radioButton_order, R.id.radioButton_account1}) {
            // Account, deals and account again, so the account tab is entered twice.
            base.findViewById(id).performClick();
            waitUntil("the tab", 10, () -> tab(base, id == R.id.radioButton_order ? DealOrderFragment.class : AccountFragment.class) != null);
        }
        // Exactly one TimeChangedReceiver is registered for TIME_CHANGED_ACTION, so the first
        // account tab's receiver did not stay behind when the tab was made again.
        assertEquals(1, shadowOf(base.getApplication()).getReceiversForIntent(new Intent(TradeStatic.TIME_CHANGED_ACTION))
                .stream().filter(r -> r instanceof AccountFragment.TimeChangedReceiver).count());

        // the deals tab's view is torn down and made again (as a host that detaches and attaches it does)
        base.findViewById(R.id.radioButton_order).performClick();
        // The BUY_GOLD deal must show as one row before the view is made again.
        Fragment deals = waitFor("the deal", 10, () -> base.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DealOrderFragment && f.isVisible() && ((ExpandableListView) f.getView()
                        .findViewById(R.id.storage_eplist)).getCount() == 1).findFirst().orElse(null));
        FragmentManager fm = base.getSupportFragmentManager();
        // detach and then attach, each committed at once, destroy and recreate the fragment's view
        // while keeping the same fragment instance, so its fields carry over.
        fm.beginTransaction().detach(deals).commitNow();
        fm.beginTransaction().attach(deals).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        // The new view loads again behind a new dialog. Still one row afterwards shows the old
        // rows were not kept and added to.
        waitUntil("the deals again", 10, () -> !loading.isShowing());
        assertEquals(1, ((ExpandableListView) deals.getView().findViewById(R.id.storage_eplist)).getCount());
    }

    @Test
    public void closingTheMainScreenWhileTheDealsLoadLeavesNoTimeoutBehind() {
        LoginActivity login = openLogin();
        typeAndLogin(login, ServerData.DEMO_ACCOUNT, ServerData.PASSWORD);
        // The main screen is built from the login's started intent, so the test holds its
        // controller and can destroy it.
        ActivityController<BaseActivity> main = Robolectric.buildActivity(BaseActivity.class, nextActivity(login, 20)).setup();
        startRequestedServices();
        synchronized (server) {   // busy: no answer comes before the screen closes
            main.get().findViewById(R.id.radioButton_order).performClick();
            waitUntil("the deals tab", 5, () -> tab(main.get(), DealOrderFragment.class) != null);
            main.pause().stop().destroy();
            // No assertion follows; the test passes only if nothing fails while the destroyed
            // screen's 10 s timeout runs out. 11000 ms leaves 1 s to spare, within the 12 s wait.
            long end = System.currentTimeMillis() + 11000;
            waitUntil("the 10 s timeout to pass", 12, () -> System.currentTimeMillis() > end);
        }
    }
}
