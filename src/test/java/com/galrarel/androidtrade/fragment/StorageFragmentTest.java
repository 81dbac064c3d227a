/*
 * Tests the positions tab on the main screen, including live profit and loss as the test server
 * moves prices, partial and fractional closes through StoreClearActivity and ClearMsgActivity, a
 * close refused by the server, the empty state, and a rebuilt tab view. The public static helpers
 * (openPositions, row, details, text, leave, comeBack) are shared with other tests. row and
 * details search only the list's laid-out child rows, so openPositions must have filled the list
 * first. A close flows through closeScreen then confirm. Each step builds the next activity from
 * the Intent the previous one started, while the main screen is paused by leave and later resumed
 * by comeBack.
 */
package com.galrarel.androidtrade.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.activity.BaseActivity;
import com.galrarel.androidtrade.activity.ClearMsgActivity;
import com.galrarel.androidtrade.activity.StoreClearActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tradeserver.ServerData;

/** The positions tab: the list with live P/L, and closing a position from it. */
public class StorageFragmentTest extends TradeTestBase {

    /** Taps the positions tab and waits until its list holds count positions. */
    public static ExpandableListView openPositions(BaseActivity base, int count) {
        base.findViewById(R.id.radioButton_storage1).performClick();
        // The group count alone is not enough: the list must also have laid out child rows, or row
        // and details would find nothing to search.
        return waitFor(count + " positions", 10, () -> {
            ExpandableListView l = base.findViewById(R.id.storage_eplist);
            return l != null && l.getExpandableListAdapter() != null
                    && l.getExpandableListAdapter().getGroupCount() == count && l.getChildCount() > 0 ? l : null;
        });
    }

    /** The list row (position row, or the detail row below it) whose view idText shows text. */
    public static View row(ExpandableListView list, int idText, String text) {
        return waitFor("a row showing " + text, 10, () -> {
            // Only rows currently laid out are scanned, and a row whose idText view is missing is
            // skipped. This lets detail rows and position rows sit in the same list.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(idText);
                if (t != null && text.contentEquals(t.getText())) return list.getChildAt(i);
            }
            return null;
        });
    }

    /** Taps a position row open (if it is not) and returns its detail row (order number, stop, limit, group). */
    public static View details(ExpandableListView list, String product) {
        View group = row(list, R.id.list_odd_name, product);
        // The row's flat position is turned into a packed position and then a group index. For
        // example, the gold row at flat 0 gives group 0, and that group is tapped open only when
        // it is collapsed, since a second tap would close it again.
        int flat = list.getPositionForView(group);
        if (!list.isGroupExpanded(ExpandableListView.getPackedPositionGroup(list.getExpandableListPosition(flat)))) {
            list.performItemClick(group, flat, list.getItemIdAtPosition(flat));
        }
        return waitFor("the details of " + product, 10, () -> {
            // The position row is looked up again on each poll because expanding rebuilds the
            // list's children. The detail row is the child directly after it, and it counts only
            // once its odd_nums view exists.
            int at = list.indexOfChild(row(list, R.id.list_odd_name, product)) + 1;
            View d = list.getChildAt(at);
            return d != null && d.findViewById(R.id.odd_nums) != null ? d : null;
        });
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The user leaves the main screen for one that it starts, and comes back to it later. */
    public static void leave(Activity a) {
        // Only onPause is called: the main screen stays alive and keeps its list, as it does under
        // a screen it started.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    public static void comeBack(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        waitUntil("the resume", 1, () -> true);
    }

    /** Opens the close screen of a position row, as its close button does. */
    private StoreClearActivity closeScreen(BaseActivity base, View positionRow) {
        positionRow.findViewById(R.id.list_odd_clear).performClick();
        Intent intent = nextActivity(base, 10);
        // The main screen is paused before the close screen is built, matching the order in which
        // the system hands over between the two screens.
        leave(base);
        return Robolectric.buildActivity(StoreClearActivity.class, intent).setup().get();
    }

    private static ClearMsgActivity confirm(StoreClearActivity clear) {
        clear.findViewById(R.id.clear_ok).performClick();
        // The confirm tap must both start ClearMsgActivity and finish the close screen. The
        // message screen is built from that Intent, so it shows the server's answer.
        Intent result = nextActivity(clear, 10);
        assertTrue(clear.isFinishing());
        return Robolectric.buildActivity(ClearMsgActivity.class, result).setup().get();
    }

    @Test
    public void positionsFollowPricesAndAPartialCloseLeavesTheRest() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ExpandableListView list = openPositions(base, 2);
        View gold = row(list, R.id.list_odd_name, "伦敦金");
        assertEquals("买入", text(gold, R.id.list_odd_sb));
        assertEquals("1.0", text(gold, R.id.list_odd_sbnum));
        assertEquals("2345.00", text(gold, R.id.list_odd_trans));
        View euro = row(list, R.id.list_odd_name, "欧元美元");
        assertEquals("卖出", text(euro, R.id.list_odd_sb));
        assertEquals("0.5", text(euro, R.id.list_odd_sbnum));
        // sell 50000 at 1.08600, bought back at the ask 1.08520
        assertEquals("40.00", text(euro, R.id.market_porl));

        // a buy is valued at the bid: (2360 - 2345) x 100
        server.setPrice("LLGUSD", 2360.00);
        // With 1.0 lot as 100 units, the price rising from 2345.00 to 2360.00 gives 15 x 100 =
        // 1500.00.
        waitUntil("the P/L to follow the price", 10,
                () -> "1500.00".equals(text(row(list, R.id.list_odd_name, "伦敦金"), R.id.market_porl)));
        View detail = details(list, "伦敦金");
        assertEquals("2360.00", text(detail, R.id.list_odd_market));
        assertEquals("已成交", text(detail, R.id.status));

        StoreClearActivity clear = closeScreen(base, row(list, R.id.list_odd_name, "伦敦金"));
        assertEquals("1.0", text(clear, R.id.clear_text));
        // clear_sub lowers the amount to close from the full 1.0 lot to 0.5. The message then
        // reports the 50 units closed at the current 2360.00.
        clear.findViewById(R.id.clear_sub).performClick();
        assertEquals("0.5", text(clear, R.id.clear_text));
        ClearMsgActivity msg = confirm(clear);
        assertEquals(clear.getString(R.string.succeed), text(msg, R.id.odd_state));
        assertEquals("2360.00", text(msg, R.id.prices_nums));
        assertEquals("50", text(msg, R.id.amouny_nums));
        assertTrue(text(msg, R.id.odd_name).length() > 0);

        msg.findViewById(R.id.close_btn).performClick();
        comeBack(base);
        // The group count staying at 2 shows that the partial close updated the gold position in
        // place rather than removing it or adding a row.
        waitUntil("the rest of the position", 10,
                () -> list.getExpandableListAdapter().getGroupCount() == 2
                        && "0.5".equals(text(row(list, R.id.list_odd_name, "伦敦金"), R.id.list_odd_sbnum)));

        // a typed 0.29 of the lot unit 100 closes 29, not 28 (0.29 x 100 is 28.999... in binary)
        clear = closeScreen(base, row(list, R.id.list_odd_name, "伦敦金"));
        ((android.widget.EditText) clear.findViewById(R.id.clear_text)).setText("0.29");
        assertEquals("29", text(confirm(clear), R.id.amouny_nums));
        comeBack(base);
        // 0.5 lot is 50 units, and 50 - 29 = 21 units remain, shown as 0.21.
        waitUntil("the last 21", 10, () -> "0.21".equals(text(row(list, R.id.list_odd_name, "伦敦金"), R.id.list_odd_sbnum)));
    }

    @Test
    public void closingAPositionThatIsGoneShowsTheServersReason() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ExpandableListView list = openPositions(base, 2);
        StoreClearActivity clear = closeScreen(base, row(list, R.id.list_odd_name, "欧元美元"));
        // while the screen is open the price reaches the position's stop (1.09500) and the server closes it
        server.setPrice("EURUSD", 1.09500);
        ClearMsgActivity msg = confirm(clear);
        assertEquals(clear.getString(R.string.fail), text(msg, R.id.odd_state));
        assertEquals("对不起！单已执行、取消或已不存在。错误编号：110", text(msg, R.id.odd_reason));
        assertEquals("", text(msg, R.id.odd_name));
        // The closing side of the euro sell is shown with the same label as the gold buy row, and
        // the product name stays empty on a failed close.
        assertEquals("买入", text(msg, R.id.change_sb));
    }

    @Test
    public void anAccountWithoutPositionsSeesTheNoPositionsText() {
        BaseActivity clean = login(ServerData.CLEAN_ACCOUNT);
        clean.findViewById(R.id.radioButton_storage1).performClick();
        waitUntil("the no-positions text", 10, () -> {
            View empty = clean.findViewById(R.id.store_no);
            return empty != null && empty.getVisibility() == View.VISIBLE;
        });
        // The empty text alone is not enough: the adapter must also hold no groups, so no leftover
        // rows sit under it.
        assertEquals(0, ((ExpandableListView) clean.findViewById(R.id.storage_eplist)).getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aViewMadeAgainListsEachPositionOnceAndFollowsPricesAgain() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        openPositions(base, 2);
        FragmentManager fm = base.getSupportFragmentManager();
        Fragment tab = fm.getFragments().stream().filter(f -> f instanceof StorageFragment).findFirst().get();
        // the tab's view is torn down and made again (as a host that detaches and attaches it does)
        fm.beginTransaction().detach(tab).commitNow();
        fm.beginTransaction().attach(tab).commitNow();
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("the positions again", 10, () -> !loading.isShowing());
        ExpandableListView list = base.findViewById(R.id.storage_eplist);
        // Exactly 2 groups shows that the new view did not append a second copy of each position
        // to the old data.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        server.setPrice("LLGUSD", 2360.00);
        waitUntil("the P/L to follow the price", 10,
                () -> "1500.00".equals(text(row(list, R.id.list_odd_name, "伦敦金"), R.id.market_porl)));
        // The tab is detached at the end so the recreated view is torn down and its price updates
        // stop.
        fm.beginTransaction().detach(tab).commitNow();
    }
}
