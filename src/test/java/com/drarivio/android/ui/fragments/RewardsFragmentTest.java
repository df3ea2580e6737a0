/*
 * Robolectric tests of the rewards screen, hosted in DrarivioFragmentActivity and backed by the
 * test server's store, where alice starts with 250 points. openRewards signs in, opens the host
 * activity on RewardsFragment and waits for the list's adapter. Each test then clicks, unlocks or
 * scans. It checks both the text on screen and the points total held in the store.
 */
package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class RewardsFragmentTest extends AppTestCase {

    /**
     * Set by openRewards or by the second test; scan() reads it, so one of them must run first.
     */
    private DrarivioFragmentActivity mActivity;

    private ListView openRewards() {
        waitForSettings();
        signIn("alice", "wonderland");
        // The host activity picks which fragment to show from this extra.
        Intent intent = new Intent().putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, RewardsFragment.class.getName());
        mActivity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        ListView list = mActivity.findViewById(android.R.id.list);
        // The adapter is only set once the server's rewards reply is handled, so reading it
        // earlier would hit null.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long points() {
        // Reads the stored total rather than the label, so the checks prove that points were
        // really spent or earned on the server.
        return server().store().find("points", "username", "alice").get("total").getAsLong();
    }

    @Test
    public void listShowsPointsAndUnlockingSpendsThem() {
        ListView list = openRewards();
        // Worked example: it starts at 250, the gift card costs 150, and the check after unlocking
        // expects 250 - 150 = 100.
        assertEquals("250 Points", text(mActivity.getWindow().getDecorView(), R.id.points));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("UNLOCKED", text(list.getAdapter().getView(0, null, list), android.R.id.text2));

        // Switching to the available rewards replaces the one unlocked row with two rows, so the
        // wait is on the count reaching 2.
        mActivity.findViewById(R.id.available_rewards).performClick();
        waitFor(() -> list.getAdapter().getCount() == 2);
        View giftCard = list.getAdapter().getView(0, null, list);
        assertEquals("150 pts", text(giftCard, android.R.id.text2));
        giftCard.performClick();

        // waitForStarted returns the intent the click fired, and DealDetails is built from it as
        // the system would.
        DealDetails details = Robolectric.buildActivity(DealDetails.class, waitForStarted(mActivity)).setup().get();
        details.findViewById(android.R.id.button1).performClick();
        // The points section is hidden once the unlock reply is processed; only after that is the
        // code text filled in.
        waitFor(() -> details.findViewById(R.id.points_section).getVisibility() == View.GONE);
        assertEquals("GIFT-12", text(details.findViewById(android.R.id.custom), android.R.id.text1));
        assertEquals(100, points());
    }

    @Test
    public void leavingBeforeTheRepliesArriveIsNoCrash() {
        waitForSettings();
        signIn("alice", "wonderland");
        Intent intent = new Intent().putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, RewardsFragment.class.getName());
        TextView points;
        synchronized (server()) { // the rewards and points replies wait until the screen is left
            mActivity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
            points = mActivity.findViewById(R.id.points);
            FragmentManager fragments = mActivity.getSupportFragmentManager();
            // commitNow removes the fragment at once, while the server is still held, so the
            // replies can only arrive after it is gone.
            fragments.beginTransaction().remove(fragments.findFragmentByTag(RewardsFragment.class.getName())).commitNow();
        }
        // The label was captured before removal; the test ends once the late reply has been
        // handled without throwing.
        waitFor(() -> points.getText().toString().equals("250 Points"));
    }

    /** Scan through the Scan menu item and the scanner's answer; returns the dialog shown after "Earning points". */
    private Dialog scan(String contents) {
        // Clicking this menu item opens the scanner for a result, which the next line takes back.
        shadowOf(mActivity).clickMenuItem(9001);
        ShadowActivity.IntentForResult scanner = shadowOf(mActivity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(mActivity).receiveResult(scanner.intent, Activity.RESULT_OK, result);
        // The dialog that is newest right after the result is the "Earning points" progress
        // dialog. A different newest dialog after it closes means an error or notice was shown;
        // null means none was.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        return ShadowDialog.getLatestDialog() != progress ? ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void scannedCodeAddsItsAffinityOnceAndUnknownCodeIsRefused() {
        openRewards();
        // The options menu is built after the screen loads, so the item is waited for before
        // scan() clicks it.
        waitFor(() -> shadowOf(mActivity).getOptionsMenu() != null && shadowOf(mActivity).getOptionsMenu().findItem(9001) != null);

        // No dialog follows a first valid scan, and the code's affinity takes the total from 250
        // to 300.
        assertEquals(null, scan("https://briefcase.example/scan?qrid=BOOTH-1"));
        waitFor(() -> text(mActivity.getWindow().getDecorView(), R.id.points).equals("300 Points"));
        assertEquals(300, points());

        // Scanning the same code again is refused with a message, and the total stays at 300.
        assertEquals("This code was already scanned", text(scan("https://briefcase.example/scan?qrid=BOOTH-1").getWindow().getDecorView(), android.R.id.message));
        assertEquals(300, points());

        // A code the server does not know gives an error dialog and leaves the points unchanged.
        View dialog = scan("https://briefcase.example/scan?qrid=NO-SUCH-CODE").getWindow().getDecorView();
        assertEquals("Problem earning points", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("Unknown code", text(dialog, android.R.id.message));
        assertEquals(300, points());
    }
}
