/*
 * Lists rewards alongside the user's point total, split into two tabs: redeemable rewards and the
 * rest. refreshRewards fetches rewards, then points, filters and sorts them, and replaces the list
 * adapter. It runs on every resume, on the refresh button, on each tab tap and after a successful
 * code scan. A Scan action joins the menu only once the affinities service reports a SCAN
 * affinity, and scanned URIs earn points through AffinitiesService.scanCode. When the host
 * activity was started for a result, tapping a reward returns it to the caller instead of passing
 * the tap to the adapter.
 */
package com.drarivio.android.ui.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.CustomBarcodeScannerActivity;
import com.drarivio.android.ui.adapters.DrarivioArrayAdapter;
import com.drarivio.android.ui.adapters.RewardsAdapter;
import com.drarivio.android.ui.utils.BarcodeScanHelper;
import com.drarivio.android.ui.utils.CallbackFailureChecker;
import com.drarivio.sdk.entities.Affinity;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.services.AffinitiesService;
import com.drarivio.sdk.services.Callback;
import com.drarivio.sdk.services.PointsService;
import com.drarivio.sdk.services.RewardsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RewardsFragment extends DrarivioBaseFragment implements DrarivioArrayAdapter.AdapterClickListener<Reward> {

    /**
     * Argument key: false hides rewards costing more than the user's total points, while absent or
     * true shows them all.
     */
    public static final String EXTRA_SHOW_ALL = "EXTRA_SHOW_ALL";
    /**
     * Result extra that carries the tapped Reward back to a calling activity.
     */
    public static final String EXTRA_SELECTED_REWARD = "EXTRA_SELECTED_REWARD";

    private ListView mListView;
    private RewardsAdapter mAdapter;
    /**
     * Set true only by refreshScanButton and never reset to false in this class.
     */
    private boolean mShowScanMenuItem = false;
    private static final int MENU_SCAN = 9001;
    private TextView mPoints;
    private View mEmptyView;
    /**
     * Selects the tab: true keeps rewards whose isRedeemable() is true and false keeps the others.
     * It starts true, so the first load shows redeemable ones.
     */
    private boolean mShowMyRewards = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setPageName("Rewards");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reward_list, null);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mPoints = (TextView) view.findViewById(R.id.points);
        mEmptyView = view.findViewById(android.R.id.empty);
        // ListView shows the empty view whenever the adapter has no rows, for example after
        // filtering removes every reward.
        mListView.setEmptyView(mEmptyView);
        view.findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshRewards();
            }
        });

        final TextView myRewards = (TextView) view.findViewById(R.id.my_rewards);
        final TextView availableRewards = (TextView) view.findViewById(R.id.available_rewards);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves both tabs. It compares the clicked view to pick the selected
                // tab, flips mShowMyRewards and reloads from the server.
                if (view == myRewards) {
                    updateButtonColors(myRewards, availableRewards);
                    mShowMyRewards = true;
                } else {
                    updateButtonColors(availableRewards, myRewards);
                    mShowMyRewards = false;
                }
                refreshRewards();
            }
        };

        myRewards.setOnClickListener(listener);

        availableRewards.setOnClickListener(listener);

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Gives the selected tab a solid accent background with primary-colored text, and the other
     * the accent_square_background drawable with accent text.
     */
    private void updateButtonColors(TextView selected, TextView other)
    {
        selected.setBackgroundColor(getResources().getColor(R.color.accent));
        selected.setTextColor(getResources().getColor(R.color.primary));
        other.setBackgroundDrawable(getResources().getDrawable(R.drawable.accent_square_background));
        other.setTextColor(getResources().getColor(R.color.accent));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The Scan item appears only after refreshScanButton has set the flag and invalidated the
        // menu.
        if (mShowScanMenuItem) {
            MenuItem item = menu.add(Menu.NONE, MENU_SCAN, Menu.NONE, "Scan");
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SCAN) {
            // forSupportFragment routes the scan result back to this fragment's onActivityResult.
            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(this);
            integrator.setCaptureActivity(CustomBarcodeScannerActivity.class);
            integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that did not come from the scanner,
        // and null contents means the scan was cancelled; both cases do nothing here.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && result.getContents() != null) {
            Uri uri = Uri.parse(BarcodeScanHelper.getResult(result, getContext()));
            String code = uri.isHierarchical() ? uri.getQueryParameter("qrid") : null;
            if (code == null) {
                new AlertDialog.Builder(getContext()).setTitle("Problem earning points").setMessage("Unknown code")
                        .setPositiveButton(android.R.string.ok, null).show();
                return;
            }
            final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "Please wait...", "Earning points...", true);
            AffinitiesService.scanCode(code, new Callback<Void>() {

                @Override
                public void onSuccess(Void body) {
                    // Scanning changed the points on the server, so the list and total are
                    // reloaded.
                    refreshRewards();
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(Throwable t) {
                    progressDialog.dismiss();
                    if (getContext() != null && !CallbackFailureChecker.checkCommonFailures(getContext(), t)) {
                        new AlertDialog.Builder(getContext())
                                .setTitle("Problem earning points")
                                .setMessage(t.getMessage())
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshRewards();
        refreshScanButton();
    }

    private void refreshRewards() {
        // Points are fetched only after the rewards arrive, so both are at hand together. A
        // failure in either call goes to CallbackFailureChecker and leaves the current list
        // untouched.
        RewardsService.getRewards(new Callback<List<Reward>>() {

            @Override
            public void onSuccess(final List<Reward> rewards) {
                PointsService.getPoints(new Callback<Points>() {

                    @Override
                    public void onSuccess(Points points) {
                        // Filtering works on a copy, so the list received from the service is not
                        // modified.
                        List<Reward> adapterRewards = new ArrayList<>(rewards);
                        // Example: with a total of 100 and EXTRA_SHOW_ALL false, rewards costing
                        // 100 or less stay and one costing 150 is dropped.
                        if (getArguments() != null && !getArguments().getBoolean(EXTRA_SHOW_ALL, true)) {
                            Iterator<Reward> iter = adapterRewards.iterator();
                            while (iter.hasNext()) {
                                Reward reward = iter.next();
                                if (reward.getPoints() > points.getTotal()) {
                                    iter.remove();
                                }
                            }
                        }

                        Iterator<Reward> iter = adapterRewards.iterator();
                        while (iter.hasNext())
                        {
                            Reward reward = iter.next();
                            // The tab filter runs after the affordability filter, so both must
                            // pass for a reward to stay.
                            if (reward.isRedeemable() != mShowMyRewards)
                            {
                                iter.remove();
                            }
                        }

                        // Populate the list data
                        mPoints.setText(points.getTotal() + " Points");
                        // Sorting with RewardsService.rewardComparator fixes the display order.
                        // The points label is already set before the activity check below.
                        Collections.sort(adapterRewards, RewardsService.rewardComparator);
                        // The activity may be gone when this callback arrives, and the adapter
                        // needs it as its context.
                        if (getActivity() == null) {
                            return;
                        }
                        // Set the list of rewards
                        mAdapter = new RewardsAdapter(getActivity(), adapterRewards, getActivity().getCallingActivity() != null, points);
                        // The third adapter argument is true when the activity was started for a
                        // result. Row clicks come back to onItemClick here.
                        mAdapter.setClickListener(RewardsFragment.this);
                        mListView.setAdapter(mAdapter);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        CallbackFailureChecker.checkCommonFailures(getActivity(), t);
                    }
                });
            }

            @Override
            public void onFailure(Throwable t) {
                CallbackFailureChecker.checkCommonFailures(getActivity(), t);
            }
        });
    }

    private void refreshScanButton() {
        AffinitiesService.getAffinities(new Callback<List<Affinity>>() {

            @Override
            public void onSuccess(List<Affinity> body) {
                // The first affinity whose action name equals SCAN, ignoring case, enables the
                // menu item, and the loop stops there.
                for (Affinity affinity : body) {
                    if (getActivity() == null) {
                        return;
                    }

                    if ("SCAN".equalsIgnoreCase(affinity.getAffinityActionName())) {
                        mShowScanMenuItem = true;
                        getActivity().invalidateOptionsMenu();
                        break;
                    }
                }
            }

            // Failures are ignored, leaving the Scan item as it was.
            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    // If this was called from a different activity, we want to return the selected reward to that
    // activity. If it was not, go to the reward detail view.
    @Override
    public void onItemClick(View view, Reward object) {
        if (getActivity().getCallingActivity() != null) {
            Intent result = new Intent();
            result.putExtra(EXTRA_SELECTED_REWARD, object);
            // RESULT_OK with the reward is set before finish() so the caller receives it in its
            // own onActivityResult.
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
        } else {
            mAdapter.onItemClick(view, object);
        }
    }

}
