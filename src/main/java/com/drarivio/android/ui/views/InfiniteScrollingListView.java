package com.drarivio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * An extended listview for infinite scrolling.
 */
public class InfiniteScrollingListView extends ListView implements AbsListView.OnScrollListener {

    private int mVisibleThreshold = 5;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    private ProgressBar mProgressBar;

    public InfiniteScrollingListView(Context context) {
        super(context);
    }

    public InfiniteScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InfiniteScrollingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InfiniteScrollingListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface LoadMoreListener {
        /**
         * @param page           The page to load next
         * @param totalItemCount The total number of items in the list
         * @return A boolean denoting whether more data is being loaded. If true the scroll listener
         * continues to load more data as the list is scrolled. If false it unregisters the listener.
         */
        boolean onLoadMore(int page, int totalItemCount);
    }

    public static class NoMoreLoadListener implements LoadMoreListener {
        @Override
        public boolean onLoadMore(int page, int totalItemCount) {
            return false;
        }
    }

    private LoadMoreListener mListener = new NoMoreLoadListener();

    public void setLoadMoreListener(LoadMoreListener listener) {
        mListener = listener;
        mProgressBar = new ProgressBar(getContext());
        mProgressBar.setIndeterminate(true);
        setOnScrollListener(this);
    }

    public void setVisibleThreshold(int visibleThreshold) {
        mVisibleThreshold = visibleThreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        int loadedTotalItemCount = totalItemCount - getFooterViewsCount();

        // If the total item count has dropped below the previous one, assume the
        // list is invalidated and should be reset back to initial state
        if (loadedTotalItemCount < mPreviousTotalItemCount) {
            this.mCurrentPage = 0;
            this.mPreviousTotalItemCount = loadedTotalItemCount;
            if (loadedTotalItemCount == 0) {
                this.mLoading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the current page
        // number and total item count.
        if (mLoading && loadedTotalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = loadedTotalItemCount;
            mCurrentPage++;
            try {
                this.removeFooterView(mProgressBar);
            } catch (Exception e) {
            }
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!mLoading && (loadedTotalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold)) {
            mLoading = mListener.onLoadMore(mCurrentPage + 1, loadedTotalItemCount);
            if (!mLoading) {
                setOnScrollListener(null);
            } else {
                addFooterView(mProgressBar);
            }
        }


    }

}
