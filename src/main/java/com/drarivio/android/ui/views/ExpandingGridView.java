/*
 * Lets a grid grow to the full height of all its rows instead of the height its parent offers.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandingGridView extends GridView {
    public ExpandingGridView(Context context) {
        this(context, null);
    }

    public ExpandingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getAdapter() != null) {
            // AT_MOST with the largest encodable size lets the grid measure every row. The
            // measured height is then written into the layout params so later layouts keep it.
            // Without an adapter, the parent's constraints are used unchanged.
            int expandSpec = MeasureSpec.makeMeasureSpec(MEASURED_SIZE_MASK, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
