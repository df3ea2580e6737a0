/*
 * Robolectric tests that open the deal details activity on deals and rewards fetched from the test
 * server through the SDK. They check the texts it shows, the share text it builds, what a scratch
 * gesture records on the server, and how an unlock without enough points is refused. Each test
 * first waits for settings and signs in as alice. The helper load turns a callback request into a
 * blocking call, open drives the activity through its full lifecycle, and shown and text read
 * views out of its window.
 */
package com.drarivio.android.ui.activities;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.RewardsService;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DealDetailsTest extends AppTestCase {

    /**
     * Runs an asynchronous SDK request and blocks until its success callback stores a value, then
     * returns it. A failure is rethrown as an AssertionError from inside the callback. The wait
     * ends only on a non-null value, so a success that carries null is never seen as done.
     */
    private static <T> T load(java.util.function.Consumer<Callback<T>> request) {
        // A one-element array lets the anonymous callback write a result that the enclosing method
        // can read, since captured locals must be effectively final.
        final Object[] result = {null};
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
            }

            @Override
            public void onFailure(Throwable t) {
                throw new AssertionError(t);
            }
        });
        waitFor(() -> result[0] != null);
        // The unchecked cast holds because only onSuccess, whose parameter is typed T, writes the
        // slot.
        @SuppressWarnings("unchecked") T value = (T) result[0];
        return value;
    }

    private static ActivityController<DealDetails> open(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // views and menu exist when the test reads them.
        return Robolectric.buildActivity(DealDetails.class, intent).setup();
    }

    /** The window of the details opened on the deal. */
    private static View shown(Deal deal) {
        // The deal travels as the EXTRA_DEAL extra, and the decor view is returned so that id
        // lookups reach every view in the window.
        return open(new Intent().putExtra(DealDetails.EXTRA_DEAL, deal)).get().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView, and
        // NullPointerException if no such view exists.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void codeDealShowsDetailsAndCode() {
        waitForSettings();
        signIn("alice", "wonderland");
        Deal deal = load(c -> DealsService.getDeal(1, c));
        View root = shown(deal);

        assertEquals("Half-price folders", text(root, android.R.id.title));
        assertEquals("Two folders for the price of one.", text(root, R.id.description));
        // matches() must cover the whole string, so the text has to start with "Expires " and end
        // with 2031, with any date text between.
        assertTrue(text(root, R.id.expires_text).matches("Expires .*2031"));
        // The code is read from text1 inside the android.R.id.custom container, not from the root,
        // because other views may also use text1.
        assertEquals("FOLD50", text(root.findViewById(android.R.id.custom), android.R.id.text1));
    }

    @Test
    public void openEndedDealShowsCodeWithoutExpiry() {
        waitForSettings();
        signIn("alice", "wonderland");
        Deal deal = load(c -> DealsService.getDeal(4, c));
        View root = shown(deal);

        // An open-ended deal leaves the expiry text empty, and its code is still shown in the same
        // place.
        assertEquals("", text(root, R.id.expires_text));
        assertEquals("LAMP-4", text(root.findViewById(android.R.id.custom), android.R.id.text1));
    }

    @Test
    public void rewardSharesItsOwnMessage() {
        waitForSettings();
        signIn("alice", "wonderland");
        Reward mug = load(c -> RewardsService.getReward(11, c));
        DealDetails details = open(new Intent().putExtra(DealDetails.EXTRA_DEAL, mug)).get();
        Menu menu = ((Toolbar) details.findViewById(R.id.toolbar)).getMenu();
        // Waits until the toolbar menu holds an item with id 0, so the menu has been filled before
        // the share intent is read.
        waitFor(() -> menu.findItem(0) != null);

        // getShareIntent is called by name through reflection, so renaming it breaks this test
        // only when it runs.
        Intent share = ReflectionHelpers.callInstanceMethod(details, "getShareIntent");
        assertEquals("I got a Briefcase mug with my points! https://store.example/briefcase", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rewardRedeemedWithTheCardEachTimeSaysSo() {
        waitForSettings();
        signIn("alice", "wonderland");
        // The flag is set in the server's store before the reward is fetched, so the fetched
        // Reward carries it; fetching first would miss it.
        server().store().find("rewards", "id", "11").addProperty("multipleCardRedemptionsEnabled", true);
        Reward mug = load(c -> RewardsService.getReward(11, c));
        View root = shown(mug);

        // The expected text is read from the string resource, so the check follows whatever
        // wording the resource holds.
        assertEquals(root.getContext().getString(R.string.card_redemptions_message), text(root.findViewById(android.R.id.custom), android.R.id.text1));
    }

    @Test
    public void scratchingRedeemsTheDealAndStartsTheCountdown() {
        waitForSettings();
        signIn("alice", "wonderland");
        Deal deal = load(c -> DealsService.getDeal(2, c));
        ActivityController<DealDetails> controller = open(new Intent().putExtra(DealDetails.EXTRA_DEAL, deal));
        View scratcher = controller.get().findViewById(R.id.scratcher);
        TextView timeLeft = controller.get().findViewById(android.R.id.custom).findViewById(android.R.id.text1);
        // The countdown text starts hidden, which proves that the later VISIBLE state comes from
        // the scratch.
        assertEquals(View.GONE, timeLeft.getVisibility());

        long now = SystemClock.uptimeMillis();
        // One stroke, from a down at (0,0) to a move at (5000,5000) far beyond the view, is the
        // scratch that the test expects to redeem the deal.
        scratcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        scratcher.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5000, 5000, 0));

        waitFor(() -> timeLeft.getVisibility() == View.VISIBLE);
        // The first redemption stored on deal 2 must name alice, which proves the scratch reached
        // the server.
        assertEquals("alice", server().store().find("deals", "id", "2").getAsJsonArray("redemptions").get(0).getAsJsonObject().get("username").getAsString());
        controller.pause();
    }

    @Test
    public void unlockWithoutEnoughPointsIsRefused() {
        waitForSettings();
        signIn("alice", "wonderland");
        Reward trip = load(c -> RewardsService.getReward(13, c));
        // The current points are fetched and passed as EXTRA_POINTS, so the activity can compare
        // them with the reward's cost without asking the server.
        Intent intent = new Intent().putExtra(DealDetails.EXTRA_DEAL, trip)
                .putExtra(DealDetails.EXTRA_POINTS, load(com.drarivio.sdk.services.PointsService::getPoints));

        // the app knows the points: it refuses before asking
        open(intent).get().findViewById(android.R.id.button1).performClick();
        // The local refusal is read from the appcompat alert title in the dialog's window, and its
        // wording differs from the server's refusal checked below.
        assertEquals("Unable to Unlock", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.support.v7.appcompat.R.id.alertTitle));

        // opened without the points (as a kiosk tile does): the server refuses
        open(new Intent().putExtra(DealDetails.EXTRA_DEAL, trip)).get().findViewById(android.R.id.button1).performClick();
        // This is the dialog shown while the server is asked, and the test waits until a newer
        // dialog takes its place as the latest.
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertEquals("Unable to unlock reward", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("You do not have enough points to unlock this reward.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The progress dialog must be dismissed once the server's answer is shown.
        assertTrue(!progress.isShowing());
        // After both refusals, alice's stored total must still read 250.
        assertEquals(250, server().store().find("points", "username", "alice").get("total").getAsLong());
    }
}
