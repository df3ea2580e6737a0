/*
 * Scratch card: a content TextView lies under an ImageView showing a bitmap rendered once from a
 * styled TextView. Each touch move erases the finger's path from that bitmap and adds the move's
 * length to a running total. When the total reaches a threshold derived from the overlay's area
 * and the "scratchToRedeemPercentage" setting, the whole overlay is cleared, and the listener is
 * notified once. After that, touches are consumed without effect.
 */
package com.drarivio.android.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Drarivio;

/**
 * View that has two layers. One layer is a {@link TextView} showing
 * the scratched results. The other layer is an image drawn from a
 * {@link TextView}, used to encourage a user to click and drag the 
 * overlay away to reveal the contents hidden underneath.
 */
public class Scratcher extends FrameLayout
{
    /**
     * With alpha 0 and DST_IN, each pixel under a stroke keeps its color times the stroke's alpha,
     * which is 0, so a 25-pixel band becomes transparent.
     */
    private final static Paint ERASER = new Paint();
    
    /**
     * Backed by the overlay bitmap, so drawing here changes what the overlay ImageView displays.
     */
    private final Canvas mOverlayCanvas;
    
    static
    {
        ERASER.setAntiAlias(true);
        ERASER.setDither(true);
        ERASER.setStyle(Paint.Style.STROKE);
        ERASER.setStrokeJoin(Paint.Join.BEVEL);
        ERASER.setStrokeCap(Paint.Cap.SQUARE);
        ERASER.setStrokeWidth(25);
        ERASER.setAlpha(0);
        ERASER.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }
    
    private final TextView mContentView;
    
    public Scratcher(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mContentView = new TextView(context);
        mContentView.setGravity(Gravity.CENTER);
        mContentView.setBackgroundResource(R.drawable.offer_code_bg);
        mContentView.setTextColor(0xff000000);
        mContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);

        // Receives the XML attributes and style, so the overlay text comes from the layout; this
        // view is never added to the hierarchy and is drawn only once.
        final TextView topView = new TextView(context, attrs, defStyle); 
        topView.setShadowLayer(1, 4, 4, 0xFF000000);
        topView.setTextColor(0xFFFFFFFF);
        topView.setBackgroundResource(R.drawable.scratch_bg);
        topView.setGravity(Gravity.CENTER);
        
        // An UNSPECIFIED measure gives the text view its natural size, and the bitmap uses that
        // size rather than this layout's final size.
        int wrapContentMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        topView.measure(wrapContentMeasureSpec,  wrapContentMeasureSpec);

        Bitmap bitmap = Bitmap.createBitmap(topView.getMeasuredWidth(),
                topView.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        mOverlayCanvas = new Canvas(bitmap);
        
        // Cache the value
        mLengthToClear = topView.getMeasuredHeight() * topView.getMeasuredWidth() / (ERASER.getStrokeWidth() * Math.PI / 2) * Drarivio.getSettings().getInt("scratchToRedeemPercentage", 40) / 100; 
        
        // A view needs bounds from layout before draw renders anything into the canvas.
        topView.layout(0, 0, topView.getMeasuredWidth(),
                topView.getMeasuredHeight());
        topView.draw(mOverlayCanvas);
        
        ImageView overlayImageView = new ImageView(context);
        overlayImageView.setImageBitmap(bitmap);
        
        // Children draw in insertion order, so the overlay added second covers the content.
        addView(mContentView);
        addView(overlayImageView);
        
        mPath = new Path();
    }
    
    public Scratcher(Context context)
    {
        this(context, null);
    }

    public Scratcher(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    /**
     * The overlay area divided by 25·π/2 and scaled by the percentage gives the drag length
     * needed: 400×200 = 80000, /39.27 ≈ 2037, ×40/100 ≈ 815 pixels.
     */
    private final double mLengthToClear;
    
    private double mCurrentLength = 0;
    private boolean mRevealed = false;
    
    private float mX, mY;
    private final Path mPath;

    private ScratcherListener mListener = null;
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Once revealed, touches are still consumed, but nothing is drawn or measured.
        if (mRevealed) return true;
        
        // Keep the parent from intercepting the scratch gesture.
        getParent().requestDisallowInterceptTouchEvent(true);
        
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
        // Down only starts a new path and adds no length, because mX and mY still hold the
        // previous gesture's last point.
        case MotionEvent.ACTION_DOWN:
            mPath.reset();
            mPath.moveTo(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            // Adds the straight-line distance from the previous event; the total carries across
            // gestures and is never reset.
            mCurrentLength += length(x, y, mX, mY);
            
            if (mCurrentLength >= mLengthToClear)
            {
                mRevealed = true;

                if (mListener != null)
                {
                    mListener.onScratched();
                }
                
                // Clears the whole bitmap to transparent once the threshold is reached, and this
                // happens only once because later touches return early.
                mOverlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            }
            
            mPath.lineTo(x, y);
            // The full path is redrawn on each move; erasing an already transparent area changes
            // nothing.
            mOverlayCanvas.drawPath(mPath, ERASER);
            break;
        }
        
        // Recorded for every action, so the first move after a down measures from the down point.
        mX = x;
        mY = y;

        invalidate();
        
        return true;
    }
    
    private double length(float fromX, float fromY, float toX, float toY)
    {
        float dx = toX - fromX;
        float dy = toY - fromY;
        
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * Sets the text that is revealed under the scratch layer.
     */
    public void setContentText(String content)
    {
        mContentView.setText(content);
    }
    
    /**
     * Sets the listener that will be notified when the scratch view
     * has been scratched far enough.
     */
    public void setScratcherListener(ScratcherListener listener)
    {
        mListener = listener;
    }
    
    public interface ScratcherListener
    {
        public void onScratched();
    }
}
