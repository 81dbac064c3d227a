/*
 * Drives the stop/limit screens of an open position, reached from the positions tab of the main
 * screen, against the test trade server. Helpers from StorageFragmentTest open the positions tab
 * and find a position's detail row. stopScreen and groupForm tap a field there and build the next
 * screen from the started intent, because Robolectric records started intents rather than
 * launching them. The server's answers show as alert dialogs: alertAfter waits for a dialog newer
 * than the one already seen, ok dismisses it, and comeBack returns to the list screen, which
 * reloads. Single-mode tests use the demo account, and group-mode tests use the group account.
 */
package com.galrarel.androidtrade.activity;

import static com.galrarel.androidtrade.fragment.StorageFragmentTest.comeBack;
import static com.galrarel.androidtrade.fragment.StorageFragmentTest.details;
import static com.galrarel.androidtrade.fragment.StorageFragmentTest.leave;
import static com.galrarel.androidtrade.fragment.StorageFragmentTest.openPositions;
import static com.galrarel.androidtrade.fragment.StorageFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.TradeTestBase;
import com.galrarel.androidtrade.bean.TradeStatic;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tradeserver.ServerData;

/** Stop/limit of a position (single mode) and stop-limit groups (group mode), opened from the positions tab. */
public class StopLimitTest extends TradeTestBase {

    /** Waits for a new alert dialog (not the given one) and returns it. */
    private static AlertDialog alertAfter(Dialog previous) {
        // getLatestAlertDialog keeps returning the last dialog even after it is dismissed, so the
        // previous one is excluded and the dialog must be showing. A null previous accepts any
        // showing alert.
        return waitFor("an answer dialog", 10, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d != previous && d.isShowing() ? d : null;
        });
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait makes sure the button's handler closed the dialog before the next step reads
        // the latest dialog.
        waitUntil("the dialog to close", 2, () -> !d.isShowing());
    }

    private static void loaded() {
        // Reads the latest dialog of any kind, so it relies on the loading dialog being the last
        // one shown.
        waitUntil("the loading dialog to close", 10, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private StorageStopPrice stopScreen(BaseActivity base, ExpandableListView list, int level) {
        // details finds the detail row of the named position. level is the id of the field that is
        // tapped, and the same id names the field whose text the list shows.
        details(list, "伦敦金").findViewById(level).performClick();
        Intent intent = nextActivity(base, 10);
        leave(base);
        StorageStopPrice screen = Robolectric.buildActivity(StorageStopPrice.class, intent).setup().get();
        // The new screen first loads the position's current level, behind the loading dialog.
        loaded();
        return screen;
    }

    @Test
    public void stopLossIsSetReadBackRefusedOnTheWrongSideAndDeleted() {
        BaseActivity base = login(ServerData.DEMO_ACCOUNT);
        ExpandableListView list = openPositions(base, 2);
        String unset = base.getString(R.string.click_to_set);
        assertEquals(unset, text(details(list, "伦敦金"), R.id.stop_loss));

        // no level yet: one default distance (1.00) below the market (bid 2350.00), stepped by 0.10
        StorageStopPrice stop = stopScreen(base, list, R.id.stop_loss);
        // Worked: bid 2350.00 − default distance 1.00 = 2349.00, and one tap on store_sub takes
        // 0.10 off, giving 2348.90.
        assertEquals("2349.00", text(stop, R.id.store_edit));
        stop.findViewById(R.id.store_sub).performClick();
        assertEquals("2348.90", text(stop, R.id.store_edit));
        ((Spinner) stop.findViewById(R.id.store_spinner)).setSelection(1);
        // The wait ends at once; it only gives the spinner's selection a turn before OK is tapped.
        waitUntil("the choice", 1, () -> true);
        stop.findViewById(R.id.store_ok).performClick();
        // A null previous accepts the first showing alert, which is the server's answer to the new
        // stop.
        ok(alertAfter(null));
        assertTrue(stop.isFinishing());
        comeBack(base);
        // The list re-reads the position on return and shows the stop once the server's reply has
        // arrived.
        waitUntil("the new stop in the list", 10, () -> "2348.90".equals(text(details(list, "伦敦金"), R.id.stop_loss)));

        // the server keeps it: the screen reads back its validity; a stop above the market is refused
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // done is kept so that alertAfter ignores the earlier success alert and waits for the
        // answer to the next submit.
        stop = stopScreen(base, list, R.id.stop_loss);
        // Spinner position 1, chosen above, comes back from the server together with the price.
        assertEquals(1, ((Spinner) stop.findViewById(R.id.store_spinner)).getSelectedItemPosition());
        assertEquals("2348.90", text(stop, R.id.store_edit));
        ((EditText) stop.findViewById(R.id.store_edit)).setText("2360.00");
        stop.findViewById(R.id.store_ok).performClick();
        AlertDialog refused = alertAfter(done);
        // The refusal shows the server's message with its code appended, and the text is compared
        // exactly.
        assertEquals("检查止损价是否在允许范围内 CODE 320", shadowOf(refused).getMessage().toString());
        ok(refused);
        // A refused stop keeps the screen open for another try.
        assertFalse(stop.isFinishing());

        // A delete needs one more answer dialog. Once that is confirmed, the screen closes and the
        // list shows the unset text again.
        stop.findViewById(R.id.store_delete).performClick();
        ok(alertAfter(refused));
        assertTrue(stop.isFinishing());
        comeBack(base);
        waitUntil("the stop to be gone", 10, () -> unset.equals(text(details(list, "伦敦金"), R.id.stop_loss)));
    }

    /** The group screen of the group account's one position (LLGUSD buy, 2 lots, one group of 1 lot each leg). */
    private StoreGroupActivity groupScreen() {
        TradeStatic.isGrRem = false; // a static that a failed test before may have left set
        BaseActivity base = login(ServerData.GROUP_ACCOUNT);
        ExpandableListView list = openPositions(base, 1);
        // the account's language (tra) shows the traditional names and texts
        details(list, "倫敦金").findViewById(R.id.group_set).performClick();
        Intent intent = nextActivity(base, 10);
        leave(base);
        return Robolectric.buildActivity(StoreGroupActivity.class, intent).setup().get();
    }

    private static ListView groups(StoreGroupActivity screen, int count) {
        ListView l = screen.findViewById(R.id.group_list);
        // Both the adapter count and the laid-out child count must match, because the tests read
        // rows with getChildAt. The loading dialog must also be closed, so that the list is the
        // reloaded one.
        waitUntil(count + " groups", 10, () -> l.getAdapter().getCount() == count && l.getChildCount() == count
                && !ShadowDialog.getLatestDialog().isShowing());
        return l;
    }

    private static StopLimitGroupActivity groupForm(StoreGroupActivity screen, View tap) {
        tap.performClick();
        Intent intent = nextActivity(screen, 10);
        leave(screen);
        return Robolectric.buildActivity(StopLimitGroupActivity.class, intent).setup().get();
    }

    /** Submits the form; a saved group closes it (without opening another group screen) and the list reloads. */
    private static void saved(StoreGroupActivity screen, StopLimitGroupActivity form, AlertDialog previous) {
        form.findViewById(R.id.submit).performClick();
        AlertDialog d = alertAfter(previous);
        // The success text is compared exactly, in this account's language.
        assertEquals("設置成功", shadowOf(d).getMessage().toString());
        ok(d);
        assertTrue(form.isFinishing());
        // No next started activity shows that saving closed the form without starting another
        // group screen.
        assertNull(shadowOf(form).getNextStartedActivity());
        comeBack(screen);
    }

    @Test
    public void groupIsRefusedOverThePositionThenAddedListedAndDeleted() {
        StoreGroupActivity screen = groupScreen();
        ListView list = groups(screen, 1);
        // The existing group has a stop at 2300.00, a limit at 2400.00 and 1.0 lot.
        assertEquals("2300.00", text(list.getChildAt(0), R.id.grstop_price));
        assertEquals("2400.00", text(list.getChildAt(0), R.id.grprofit_price));
        assertEquals("1.0", text(list.getChildAt(0), R.id.grstop_num));

        StopLimitGroupActivity form = groupForm(screen, screen.findViewById(R.id.group_add));
        // Submitting with neither leg chosen only gives the toastlimit toast.
        form.findViewById(R.id.submit).performClick();
        assertEquals(form.getString(R.string.toastlimit), ShadowToast.getTextOfLatestToast());
        // a stop one default distance below the market, for the whole position (2 lots): 3 lots in groups
        form.findViewById(R.id.loss_check).performClick();
        // Ticking the stop leg fills in one default distance below the bid 2350.00 and the whole
        // 2.0 lots.
        assertEquals("2349.00", text(form, R.id.stoplossprice));
        assertEquals("2.0", text(form, R.id.stop_loss_hands));
        form.findViewById(R.id.submit).performClick();
        // Worked: 1.0 lot already in a group plus 2.0 here is 3.0, more than the 2-lot position,
        // so the server refuses with code 320.
        AlertDialog refused = alertAfter(null);
        assertTrue(shadowOf(refused).getMessage().toString().endsWith("CODE 320"));
        ok(refused);
        // A refusal leaves the form open for correction.
        assertFalse(form.isFinishing());

        form.findViewById(R.id.stop_loss_left).performClick();
        // One tap on stop_loss_left lowers the lots from 2.0 to 1.0. Together with the existing
        // group, that uses the whole position.
        assertEquals("1.0", text(form, R.id.stop_loss_hands));
        saved(screen, form, refused);
        // The new group is the second row, with a stop at 2349.00 and no limit.
        list = groups(screen, 2);
        assertEquals("2349.00", text(list.getChildAt(1), R.id.grstop_price));
        assertEquals("", text(list.getChildAt(1), R.id.grprofit_price));

        // both lots are now in groups, one of them a stop alone: no room for another group
        screen.findViewById(R.id.group_add).performClick();
        // The list screen shows beyond_num as the alert title and starts no form.
        AlertDialog full = alertAfter(refused);
        assertEquals(screen.getString(R.string.beyond_num), shadowOf(full).getTitle().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        ok(full);

        // an edit left without saving: back on the list, a delete still reaches the server
        groupForm(screen, list.getChildAt(1).findViewById(R.id.group_edit)).finish();
        // The form is finished without submitting, and the list screen comes back to the front
        // before the delete.
        comeBack(screen);
        list = groups(screen, 2);
        // Deleting the new group leaves only the original one in the list.
        list.getChildAt(1).findViewById(R.id.group_delete).performClick();
        list = groups(screen, 1);
        assertEquals("2300.00", text(list.getChildAt(0), R.id.grstop_price));
    }

    @Test
    public void groupOffTheLotStepsWithNewOrderLegsKeepsThemWhenEdited() throws Exception {
        // a group of 0.3 lot (no lot step) on each leg, both new orders, set from another terminal
        String position = serverReply("{\"PATH\":\"ORDER\",\"COMMAND\":\"DEALORDER\",\"ACCOUNT\":\"" + ServerData.GROUP_ACCOUNT + "\"}")
                .replaceAll(".*\"OrderNo\":\"(\\d+)\".*", "$1");
        // serverReply sends raw requests as another terminal would. DEALORDER's reply gives the
        // position's OrderNo, which the regex extracts, and OPENSTOPLIMITGROUP sets a group on it.
        // STOPAMOUNT and LIMITAMOUNT of 30 show as 0.3 lot in the form below.
        assertTrue(serverReply("{\"PATH\":\"ORDER\",\"COMMAND\":\"OPENSTOPLIMITGROUP\",\"ORDERNO\":\"" + position
                + "\",\"STOP\":\"2310.00\",\"LIMIT\":\"2390.00\",\"STOPAMOUNT\":\"30\",\"LIMITAMOUNT\":\"30\",\"STOPDEALTYPE\":\"1\","
                + "\"LIMITDEALTYPE\":\"1\",\"DURATION\":\"1\",\"ACCOUNT\":\"" + ServerData.GROUP_ACCOUNT + "\"}").contains("\"100\""));
        StoreGroupActivity screen = groupScreen();
        // The account's own group plus the one just set give 2 rows, with the new one second.
        ListView list = groups(screen, 2);
        String newOrder = screen.getString(R.string.new_order);
        assertEquals(newOrder, text(list.getChildAt(1), R.id.grstop_type));
        StopLimitGroupActivity form = groupForm(screen, list.getChildAt(1).findViewById(R.id.group_edit));
        assertEquals("0.3", text(form, R.id.stop_loss_hands));
        assertEquals("0.3", text(form, R.id.limit_loss_hands));
        // The group is saved unchanged, so the 0.3 lots and the new-order type on both legs must
        // survive the round trip to the server.
        saved(screen, form, null);
        list = groups(screen, 2);
        assertEquals(newOrder, text(list.getChildAt(1), R.id.grstop_type));
        assertEquals(newOrder, text(list.getChildAt(1), R.id.grprofit_type));
    }

    @Test
    public void editedGroupIsSavedInPlace() {
        StoreGroupActivity screen = groupScreen();
        ListView list = groups(screen, 1);
        StopLimitGroupActivity form = groupForm(screen, list.getChildAt(0).findViewById(R.id.group_edit));
        assertEquals("2300.00", text(form, R.id.stoplossprice));
        assertEquals("2400.00", text(form, R.id.stopProfitprice));
        assertEquals("1.0", text(form, R.id.stop_loss_hands));
        // loss_left lowers the stop price by 0.10 (2300.00 to 2299.90), and limit_loss_left lowers
        // the limit lots from 1.0 to 0.5.
        form.findViewById(R.id.loss_left).performClick();
        form.findViewById(R.id.limit_loss_left).performClick();
        assertEquals("0.5", text(form, R.id.limit_loss_hands));
        saved(screen, form, null);
        // groups is called inside the wait so each check reads a freshly loaded list. There is
        // still one group, so the edit replaced the group rather than adding one.
        waitUntil("the edited group", 10, () -> "2299.90".equals(text(groups(screen, 1).getChildAt(0), R.id.grstop_price)));
        list = groups(screen, 1);
        assertEquals("2400.00", text(list.getChildAt(0), R.id.grprofit_price));
        assertEquals("0.5", text(list.getChildAt(0), R.id.grprofit_num));
    }
}
