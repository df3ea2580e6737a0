/*
 * Binds each Reward to a list row, showing its image, name, description and a points label, and
 * opens DealDetails when an item is clicked. The adapter registers itself as its own click
 * listener, so row clicks go to onItemClick. In selection mode the next arrow is hidden and an
 * info icon sends the click to the same handler. The selection flag and the Points object are
 * fixed at construction and passed to the details screen as extras.
 */
package com.drarivio.android.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.android.ui.activities.DealDetails;
import com.drarivio.sdk.entities.Points;
import com.drarivio.sdk.entities.Reward;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RewardsAdapter extends DrarivioArrayAdapter<Reward> implements DrarivioArrayAdapter.AdapterClickListener<Reward> {

  private final boolean mSelectionMode;
  private final Points mPoints;

  public RewardsAdapter(Context context, int resourceId, List<Reward> items, boolean selectionMode, Points points) {
    super(context, resourceId, items);
    mSelectionMode = selectionMode;
    mPoints = points;
    setClickListener(this);
  }

  public RewardsAdapter(Context context, List<Reward> items, boolean selectionMode, Points points) {
    this(context, R.layout.adapter_reward, items, selectionMode, points);

    setClickListener(this);
  }

  @Override
  protected void decorateView(View view, final Reward reward) {
    ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
    // getImage() is dereferenced without a null check, so every reward needs an image object; a
    // null or empty URL falls back to the bundled drawable.
    if (reward.getImage().getUrl() != null && reward.getImage().getUrl().length() > 0) {
      ImageLoader.getInstance().displayImage(reward.getImage().getUrl(), icon);
    } else {
      icon.setImageResource(R.drawable.reward_image);
    }

    TextView title = (TextView) view.findViewById(android.R.id.title);
    title.setText(reward.getName());

    TextView desc = (TextView) view.findViewById(android.R.id.text1);
    desc.setText(reward.getDescription());

    TextView pointsLabel = (TextView) view.findViewById(android.R.id.text2);
    // Redeemable is checked first, so an unlocked reward shows UNLOCKED whatever its cost;
    // otherwise 0 gives FREE, 1 gives "1 pt" and 5 gives "5 pts".
    if (reward.isRedeemable())
      pointsLabel.setText("UNLOCKED");
    else if (reward.getPoints() == 0)
      pointsLabel.setText("FREE");
    else if (reward.getPoints() == 1)
      pointsLabel.setText("1 pt");
    else
      pointsLabel.setText(reward.getPoints() + " pts");

    if (mSelectionMode) {
      view.findViewById(R.id.ic_next).setVisibility(View.GONE);
      View infoView = view.findViewById(R.id.ic_info);
      infoView.setVisibility(View.VISIBLE);
      infoView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Goes through onItemClick so the info icon and a row click open the same screen with
          // the same extras.
          RewardsAdapter.this.onItemClick(v, reward);
        }
      });
    }
  }

  @Override
  public void onItemClick(View clickedView, Reward clickedItem) {
    Intent intent = new Intent(mContext, DealDetails.class);
    intent.putExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_DEAL", clickedItem);
    intent.putExtra("com.drarivio.android.ui.activities.DealDetails.EXTRA_POINTS", mPoints);
    // The unlock block is requested only when the list is not in selection mode.
    intent.putExtra("EXTRA_SHOW_UNLOCK_BLOCK", !mSelectionMode);
    mContext.startActivity(intent);
  }
}
