/*
 * Shows one deal or reward passed in the launching intent and drives its redemption flow. onCreate
 * fills the static fields, starts an asynchronous fetch of share text that later rebuilds the
 * options menu, and calls updateState, which clears the custom container and inflates exactly one
 * action block chosen from the deal's flags. Unlocking a reward goes through tryUnlock (purchase,
 * then refetch, then updateState again), while scratching goes through onScratched and
 * DealCallback to onDealRedeamed, which starts the once-a-second countdownTask. That task is used
 * both for goal countdowns and for the post-redemption timer, and onPause cancels it and closes
 * the screen once any countdown has started.
 */
package com.drarivio.android.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.android.ui.views.Scratcher;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCardRedemption;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCardRedemptions;
import com.drarivio.android.ui.views.dealdetails.DealDetailsCode;
import com.drarivio.android.ui.views.dealdetails.DealDetailsGoal;
import com.drarivio.android.ui.views.dealdetails.DealDetailsScratcher;
import com.drarivio.android.ui.views.dealdetails.DealDetailsUnlock;
import com.drarivio.android.ui.views.dealdetails.DealDetailsWellness;
import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.DealsService;
import com.drarivio.sdk.services.MetricsService;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.RewardsService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class DealDetails extends DrarivioBaseActivity implements Scratcher.ScratcherListener, DealDetailsUnlock.UnlockListener {

    public static final String EXTRA_DEAL = "com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL";
    public static final String EXTRA_POINTS = "com.drarivio.android.ui.activities.DealDetails.EXTRA_POINTS";

    /**
     * Unlike the two keys above this is a bare string; updateState reads it with a default of
     * true, so only an explicit false hides the action block.
     */
    public static final String EXTRA_SHOW_UNLOCK_BLOCK = "EXTRA_SHOW_UNLOCK_BLOCK";

    private Deal mDeal;
    private Points mPoints;

    private TextView mExpires;

    /**
     * Shared across instances; updateGoalEndTime sets its zone to GMT before every use so the
     * hours, minutes and seconds of a duration are printed without a local offset.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");


    /**
     * Set only when updateState picks the scratcher block; the countdown and onDealRedeamed push
     * the remaining seconds into it.
     */
    private DealDetailsScratcher mScratcher;
    /**
     * Seconds left in the post-redemption window. It stays at Integer.MAX_VALUE until
     * onDealRedeamed loads the configured timeout, and the countdown decrements it once per tick.
     */
    private int mTimeLeft = Integer.MAX_VALUE;

    /**
     * Filled asynchronously by DealsService.getDealMessage; while it is null, onCreateOptionsMenu
     * adds no share item.
     */
    private String mShareText = null;

    /**
     * Becomes true once either countdown is scheduled; onPause then cancels the task and finishes
     * the activity.
     */
    private boolean mStartedCountdown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mDeal = getIntent().getParcelableExtra(EXTRA_DEAL);
        // A missing deal still calls super.onCreate before finish, since an activity must call
        // through to it; nothing else is set up.
        if (mDeal == null) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // Rewards and plain deals get different page names and view metrics; the id is sent as a
        // decimal string.
        if (mDeal instanceof Reward) {
            setPageName("Reward Details");
            MetricsService.send(MetricsService.Type.VIEW_REWARD, Long.toString(mDeal.getId()), this, null);
        } else {
            setPageName("Deal Details");
            MetricsService.send(MetricsService.Type.VIEW_DEAL, Long.toString(mDeal.getId()), this, null);
        }
        mPoints = getIntent().getParcelableExtra(EXTRA_POINTS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_details);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Details");

        DealsService.getDealMessage(mDeal, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                // The server message may contain the %APP-SHARE-URL% placeholder, which is swapped
                // for the appStoreUrl setting or removed when that setting is absent;
                // invalidateOptionsMenu then reruns onCreateOptionsMenu so the share item appears.
                // On failure the text stays null and no share item is shown.
                mShareText = result.replace("%APP-SHARE-URL%", Drarivio.getSettings().getString("appStoreUrl", ""));
                invalidateOptionsMenu();
            }

            @Override
            public void onFailure(Throwable caught) {
            }
        });

        ImageView image = (ImageView) findViewById(android.R.id.icon);
        String imageURL = mDeal.getImage().getUrl();
        // A null or empty image URL falls back to the bundled reward_image drawable instead of
        // asking the image loader.
        if(imageURL != null && imageURL.length() > 0) {
            ImageLoader.getInstance().displayImage(mDeal.getImage().getUrl(), image);
        } else {
            image.setImageResource(R.drawable.reward_image);
        }

        TextView name = (TextView) findViewById(android.R.id.title);
        name.setText(mDeal.getName());

        TextView description = (TextView) findViewById(R.id.description);
        description.setText(mDeal.getDescription());

        mExpires = (TextView) findViewById(R.id.expires_text);

        // Goal deals show a live countdown rendered once immediately and then refreshed every
        // second; other deals show a fixed localized end date, or nothing if there is none.
        if (mDeal.isGoalEnabled()) {
            updateGoalEndTime();
            mStartedCountdown = true;
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(countdownTask, 1000, 1000);
        } else if (mDeal.getEndDate() != null) {
            mExpires.setText("Expires " + DateFormat.getDateInstance().format(mDeal.getEndDate()));
        }

        TextView legalese = (TextView) findViewById(R.id.legalese_text);
        legalese.setText(mDeal.getLegalese());

        updateState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt by invalidateOptionsMenu once share text arrives, so a pass made
        // before then adds nothing here.
        if (mShareText != null) {
            // Create the share action provider
            ShareActionProvider shareAction = new ShareActionProvider(this);

            // Set the intended share Intent
            shareAction.setShareIntent(getShareIntent());

            shareAction.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    // Records a SHARE_DEAL metric with the deal id whenever the user picks a share
                    // target.
                    MetricsService.send(MetricsService.Type.SHARE_DEAL, Long.toString(mDeal.getId()), DealDetails.this, null);
                    return false;
                }
            });

            MenuItem item = menu.add(0, 0, 0, "Share");
            // Action flags are only set on API 14 and later; older platforms keep the item's
            // default placement.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            MenuItemCompat.setActionProvider(item, shareAction);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Plain-text ACTION_SEND carrying mShareText, with FLAG_ACTIVITY_NEW_TASK so the chosen app
     * starts in its own task.
     */
    private Intent getShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText);
        shareIntent.setType("text/plain");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return shareIntent;
    }

    /**
     * Formats the time until the deal's end date by treating the millisecond difference as an
     * instant after the 1970 epoch in GMT and reading calendar fields back: years past 1970, the
     * month index, and the day of month minus one split into weeks and days, followed by HH:mm:ss.
     * For example, 9 days 3 hours 4 minutes 5 seconds lands on 10 January 1970 03:04:05, giving
     * "Ends in 1 week, 2 days, 03:04:05". Components that are zero are skipped.
     */
    private void updateGoalEndTime() {
        long endDateUnix = mDeal.getEndDate().getTime();
        long currentDateUnix = System.currentTimeMillis();
        long difference = endDateUnix - currentDateUnix;

        // A past end date shows "Expired." while the countdown keeps running, so each later tick
        // writes the same text again.
        if (difference < 0) {
            mExpires.setText("Expired.");
            return;
        }

        Calendar c = new GregorianCalendar();
        c.setTimeZone(TimeZone.getTimeZone("GMT"));
        c.setTimeInMillis(difference);
        final StringBuilder sb = new StringBuilder();
        sb.append("Ends in ");
        int date = c.get(Calendar.YEAR) - 1970;
        if (date > 0) {
            sb.append(date);
            sb.append(" year");
            if (date > 1) {
                sb.append('s');
            }
            sb.append(", ");
        }
        if (c.get(Calendar.MONTH) > 0) {
            sb.append(c.get(Calendar.MONTH));
            sb.append(" month");
            if (c.get(Calendar.MONTH) > 1) {
                sb.append('s');
            }
            sb.append(", ");
        }
        // Reuses date for the day count; day of month is 1-based, so a difference under one day
        // gives 0.
        date = c.get(Calendar.DAY_OF_MONTH) - 1;
        if (date >= 7) {
            sb.append(date / 7);
            sb.append(" week");
            if (date >= 14) {
                sb.append('s');
            }
            sb.append(", ");
        }
        // Remainder after whole weeks, so 9 days gives 2.
        date = date % 7;
        if (date > 0) {
            sb.append(date);
            sb.append(" day");
            if (date > 1) {
                sb.append('s');
            }
            sb.append(", ");
        }
        dateFormat.setTimeZone(c.getTimeZone());
        sb.append(dateFormat.format(c.getTime()));
        mExpires.setText(sb.toString());
    }

    /**
     * One task serves both countdown modes and runs once per second; each tick hops to the UI
     * thread because Timer runs its tasks on its own background thread.
     */
    private TimerTask countdownTask = new TimerTask() {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mDeal.isGoalEnabled()) {
                        updateGoalEndTime();
                    } else {
                        // Post-redemption mode: with the default 60 the scratcher shows 59 down to
                        // 0, and on the tick that takes the value below zero the task cancels
                        // itself and the activity closes.
                        mTimeLeft--;
                        if (mTimeLeft < 0) {
                            cancel();
                            finish();
                        } else {
                            mScratcher.setTimeLeft(mTimeLeft);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any running countdown and closes the activity instead of
        // resuming it later.
        if (mStartedCountdown) {
            countdownTask.cancel();
            finish();
        }
    }

    /**
     * Rebuilds the action block from scratch, so it can run again after tryUnlock refreshes mDeal.
     * The first matching case wins, in order: locked reward, single card redemption, multiple card
     * redemptions, in-app scratcher, goal, wellness, and finally the redemption code as fallback.
     * The two card redemption cases apply only to rewards.
     */
    private void updateState() {
        final Reward reward = (mDeal instanceof Reward) ? (Reward) mDeal : null;

        View view = null;

        ViewGroup group = (ViewGroup) findViewById(android.R.id.custom);
        group.removeAllViews();

        // Refreshed here as well because unlocking changes whether the points cost is shown.
        updatePointsView();

        if (reward != null && !reward.isRedeemable()) {
            // The reward has not been unlocked yet
            DealDetailsUnlock unlock = new DealDetailsUnlock(this, getLayoutInflater(), this);
            view = unlock.getView();
        } else if (reward != null && reward.isCardRedemptionEnabled()) {
            // Card redemption
            view = new DealDetailsCardRedemption(this, getLayoutInflater()).getView();
        } else if (reward != null && reward.isMultipleCardRedemptionsEnabled()) {
            // Card redemptions
            view = new DealDetailsCardRedemptions(this, getLayoutInflater()).getView();
        } else if (mDeal.isAppRedemptionEnabled()) {
            // Show scratcher
            mScratcher = new DealDetailsScratcher(this, getLayoutInflater(), this, mDeal);
            view = mScratcher.getView();
        } else if (mDeal.isGoalEnabled()) {
            // Goal deal
            view = new DealDetailsGoal(this, getLayoutInflater(), mDeal).getView();
        } else if (mDeal.isWellnessEnabled()) {
            // Wellness deal
            view = new DealDetailsWellness(this, getLayoutInflater(), mDeal).getView();
        }

        // Always show code if we haven't got another view yet
        if (view == null) {
            view = new DealDetailsCode(this, getLayoutInflater(), mDeal).getView();
        }

        // The block is built even when EXTRA_SHOW_UNLOCK_BLOCK is false; in that case the
        // container simply stays empty.
        if(getIntent() != null && getIntent().getBooleanExtra(EXTRA_SHOW_UNLOCK_BLOCK, true)) {
            group.addView(view);
        }
    }

    /**
     * The points section stays visible only for rewards that are still locked. A cost of 0 reads
     * "FREE" with the unit label hidden, 1 switches the label to the singular "Point", and any
     * other cost leaves the label as the layout defines it.
     */
    private void updatePointsView() {
        View pointsView = findViewById(R.id.points_section);
        if (mDeal instanceof Reward) {
            final Reward reward = (Reward) mDeal;
            if (reward.isRedeemable()) {
                // Reward is already unlocked, so there's no need to show the point value
                pointsView.setVisibility(View.GONE);
            } else {
                TextView text1 = (TextView) pointsView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) pointsView.findViewById(android.R.id.text2);
                if (reward.getPoints() == 0) {
                    text1.setText("FREE");
                    text2.setVisibility(View.GONE);
                } else {
                    text1.setText(Long.toString(reward.getPoints()));
                    if (reward.getPoints() == 1) {
                        text2.setText("Point");
                    }
                }
            }
        } else {
            pointsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScratched() {
        // Scratcher callback: rewards and plain deals use different redemption services, and both
        // report through a DealCallback, which shows a progress dialog as soon as it is created.
        if (mDeal instanceof Reward) {
            RewardsService.redeemReward((Reward) mDeal, false, new DealCallback(this));
        } else {
            DealsService.redeemDeal(mDeal, new DealCallback(this));
        }
    }

    /**
     * Static nested callback holding an explicit reference to the activity; constructing it opens
     * an indeterminate progress dialog that both outcomes dismiss.
     */
    static class DealCallback implements Callback<Void> {
        private final DealDetails mDealDetails;
        private final ProgressDialog mProgressDialog;

        public DealCallback(DealDetails dealDetails) {
            mDealDetails = dealDetails;
            mProgressDialog = ProgressDialog.show(mDealDetails, "Please wait...", "Unlocking...", true);
        }

        @Override
        public void onSuccess(Void result) {
            mProgressDialog.dismiss();
            mDealDetails.onDealRedeamed();
        }

        @Override
        public void onFailure(Throwable caught) {
            mProgressDialog.dismiss();
            // A false result from checkCommonFailures means the error was not handled there, so
            // the raw message is shown and dismissing that alert closes the screen.
            if (!CallbackFailureChecker.checkCommonFailures(mDealDetails, caught)) {
                new AlertDialog.Builder(mDealDetails)
                        .setTitle("Error")
                        .setMessage(caught.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mDealDetails.finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Starts the redemption window: the timeout in seconds comes from the defaultRedemptionTimeout
     * setting (60 if absent) and is shown on the scratcher at once. Goal deals skip scheduling
     * because their countdown was already started in onCreate.
     */
    public void onDealRedeamed() {
        mTimeLeft = Drarivio.getSettings().getInt("defaultRedemptionTimeout", 60);
        mScratcher.setTimeLeft(mTimeLeft);
        if (!mDeal.isGoalEnabled()) {
            mStartedCountdown = true;
            Timer timer = new Timer();
            timer.scheduleAtFixedRate(countdownTask, 1000, 1000);
        }
    }


    @Override
    public void tryUnlock() {
        // When a points balance was passed in, a reward costing more than the total is refused
        // locally without calling the service; with no balance, the purchase request is sent and
        // the service decides.
        if (mDeal instanceof Reward && mPoints != null && mPoints.getTotal().intValue() < ((Reward) mDeal).getPoints()) {
            new AlertDialog.Builder(this)
                    .setTitle("Unable to Unlock")
                    .setMessage("You do not have enough points to unlock this reward.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        final ProgressDialog progress = ProgressDialog.show(this, "Please wait...", "Unlocking...", true);
        RewardsService.purchaseReward((Reward) mDeal, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progress.dismiss();
                // After a purchase the reward is fetched again and replaces mDeal, so updateState
                // rebuilds the block from the freshly loaded flags; if that fetch fails the
                // activity closes.
                RewardsService.getReward(mDeal.getId(), new Callback<Reward>() {
                    @Override
                    public void onSuccess(Reward result) {
                        mDeal = result;
                        updateState();
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        CallbackFailureChecker.checkCommonFailures(DealDetails.this, caught);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Throwable caught) {
                progress.dismiss();
                // Unlike DealCallback, this alert is shown whether or not checkCommonFailures
                // handled the error, and the activity stays open.
                CallbackFailureChecker.checkCommonFailures(DealDetails.this, caught);
                new android.app.AlertDialog.Builder(DealDetails.this)
                        .setTitle("Unable to unlock reward")
                        .setMessage(caught.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
