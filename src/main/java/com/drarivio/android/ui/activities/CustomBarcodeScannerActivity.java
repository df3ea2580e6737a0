/*
 * Runs a barcode entry screen with up to three modes: continuous camera scanning, a photo of the
 * camera preview, and typed text. Camera decodes flow into MyBarcodeCallback, which either returns
 * the first decode at once (auto scan, off the photo tab) or else records decodes near the vertical
 * centre and draws them with ScanIndicator until the camera button sends the latest one. Photo
 * mode saves one cropped preview frame as a private JPEG and returns its file name. Typed text is
 * wrapped as a synthetic result and returned through the same CustomCaptureManager path as scans.
 * The chosen tab and the auto-scan toggle persist in this activity's preferences, and lifecycle
 * and permission callbacks are forwarded to the capture manager.
 */
package com.drarivio.android.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;
import com.journeyapps.barcodescanner.camera.PreviewCallback;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Drarivio;

import java.io.FileOutputStream;
import java.util.List;

public class CustomBarcodeScannerActivity extends DrarivioBaseActivity implements DecoratedBarcodeView.TorchListener
{
    /**
     * Keys for getPreferences storage, which is private to this activity, so the remembered mode
     * and toggle apply only to this screen.
     */
    private static final String KEY_ENTRY_MODE = "KEY_ENTRY_MODE";
    private static final String KEY_AUTO_SCAN = "KEY_AUTO_SCAN";

    /**
     * Values stored under KEY_ENTRY_MODE; scan is assumed when nothing has been stored yet.
     */
    private static final int ENTRY_MODE_SCAN = 1;
    private static final int ENTRY_MODE_PHOTO = 2;
    private static final int ENTRY_MODE_TEXT = 3;

    /**
     * Read as booleans defaulting to false, so a launch without them offers only the scan tab and
     * the tab bar is hidden.
     */
    public static final String EXTRA_ALLOW_PHOTO_ENTRY = "EXTRA_ALLOW_PHOTO_ENTRY";
    public static final String EXTRA_ALLOW_TEXT_ENTRY = "EXTRA_ALLOW_TEXT_ENTRY";

    /**
     * The name refers to a file written with openFileOutput, so it lives in this app's private
     * files directory.
     */
    public static final String RETURN_EXTRA_PHOTO_FILE_NAME = "RETURN_EXTRA_PHOTO_FILE_NAME";

    private CustomCaptureManager capture;
    private DecoratedBarcodeView barcodeScannerView;
    private ScanIndicator scanIndicator;
    private BeepManager beepManager;

    /**
     * Stay null when the launching intent does not enable that mode; the tab listener compares
     * tabs by identity, so a null tab never matches.
     */
    TabLayout.Tab captureTab;
    TabLayout.Tab textTab;

    private EditText editText;

    /**
     * Mirrors the state reported through onTorchOn and onTorchOff rather than what
     * onFlashlightClick last requested.
     */
    private boolean torchOn = false;
    /**
     * When true, the first decode off the photo tab is returned immediately; when false, decodes are
     * only recorded until the camera button is pressed. onCreate overwrites this from preferences.
     */
    private boolean isAutoScanning = true;

    /**
     * One shared instance, so the camera button's enableScanning reads the same last result that
     * decodeContinuous fills in.
     */
    private MyBarcodeCallback callback = new MyBarcodeCallback();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_custom_barcode_scanner);

        barcodeScannerView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        barcodeScannerView.setTorchListener(this);

        capture = new CustomCaptureManager(this, barcodeScannerView);
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Decoding keeps running in every mode; whether a decode is returned or only recorded is
        // decided inside the callback.
        barcodeScannerView.decodeContinuous(callback);

        scanIndicator = (ScanIndicator) findViewById(R.id.zxing_scan_indicator);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        // The scan tab comes from the layout; photo and text tabs are appended after it, so
        // position 0 is always scan.
        final TabLayout.Tab scanTab = tabLayout.getTabAt(0);

        boolean showTabs = false;

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (getIntent().getBooleanExtra(EXTRA_ALLOW_PHOTO_ENTRY, false))
        {
            captureTab = tabLayout.newTab().setText("Photo");
            tabLayout.addTab(captureTab);
            showTabs = true;
        }

        if (getIntent().getBooleanExtra(EXTRA_ALLOW_TEXT_ENTRY, false))
        {
            textTab = tabLayout.newTab().setText("Text");
            tabLayout.addTab(textTab);
            showTabs = true;
        }

        if (!showTabs)
        {
            findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }

        final ToggleButton autoScanButton = (ToggleButton) findViewById(R.id.auto_scan_button);
        final ImageView cameraButton = (ImageView) findViewById(R.id.camera_button);

        final LinearLayout textView = (LinearLayout) findViewById(R.id.text_view);

        // Registered before the remembered tab is selected below, so that select() runs these
        // branches and sets up visibility for the restored mode.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                if (tab == scanTab)
                {
                    textView.setVisibility(View.GONE);
                    autoScanButton.setVisibility(View.VISIBLE);
                    // The camera button only matters in manual scan mode, where it sends the
                    // recorded decode.
                    cameraButton.setVisibility(isAutoScanning ? View.GONE : View.VISIBLE);
                    findViewById(R.id.zxing_status_view).setVisibility(View.VISIBLE);
                    CustomBarcodeScannerActivity.this.capture.onResume();
                    prefs.edit().putInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN).apply();
                }
                else if (tab == captureTab)
                {
                    textView.setVisibility(View.GONE);
                    autoScanButton.setVisibility(View.GONE);
                    cameraButton.setVisibility(View.VISIBLE);
                    findViewById(R.id.zxing_status_view).setVisibility(View.GONE);
                    // Photo mode keeps the camera running because takePicture grabs a live preview
                    // frame; only the status text is hidden.
                    CustomBarcodeScannerActivity.this.capture.onResume();
                    prefs.edit().putInt(KEY_ENTRY_MODE, ENTRY_MODE_PHOTO).apply();
                }
                else if (tab == textTab)
                {
                    textView.setVisibility(View.VISIBLE);
                    // Text mode reveals the input panel and pauses the camera, so no decodes
                    // arrive while typing.
                    CustomBarcodeScannerActivity.this.capture.onPause();
                    prefs.edit().putInt(KEY_ENTRY_MODE, ENTRY_MODE_TEXT).apply();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        // The remembered tab may not exist if this launch does not allow that entry mode
        if (prefs.getInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN) == ENTRY_MODE_PHOTO && captureTab != null)
            captureTab.select();
        else if (prefs.getInt(KEY_ENTRY_MODE, ENTRY_MODE_SCAN) == ENTRY_MODE_TEXT && textTab != null)
            textTab.select();

        editText = (EditText) findViewById(R.id.text);
        final Button submitButton = (Button) findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Input is trimmed, so blank or whitespace-only text submits nothing.
                final String text = editText.getText().toString().trim();

                if (text.isEmpty())
                    return;

                // Builds a result with no points and no source image, labelled QR_CODE whatever
                // the text is, so the caller receives typed text exactly like a scanned code.
                final BarcodeResult result = new BarcodeResult(new Result(text, text.getBytes(), new ResultPoint[0], BarcodeFormat.QR_CODE), null);

                capture.returnResultPublic(result);
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // The keyboard's Done action submits like the button; other actions are left to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitButton.performClick();
                    return true;
                }

                return false;
            }
        });

        autoScanButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                cameraButton.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                isAutoScanning = isChecked;
                prefs.edit().putBoolean(KEY_AUTO_SCAN, isChecked).apply();
            }
        });

        // Restored after the listener is attached; the listener writes the value back to
        // preferences and syncs the camera button if the checked state changes.
        isAutoScanning = prefs.getBoolean(KEY_AUTO_SCAN, true);
        autoScanButton.setChecked(isAutoScanning);
        // On the scan tab the camera button appears only in manual mode, for example a stored auto
        // scan of false shows it; the photo and text tabs always show it.
        if (tabLayout.getSelectedTabPosition() == 0)
            cameraButton.setVisibility(isAutoScanning ? View.GONE : View.VISIBLE);
        else
            cameraButton.setVisibility(View.VISIBLE);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The auto-scan toggle is visible on the scan tab and hidden on the photo tab, so
                // its visibility decides whether a press sends the recorded decode or takes a
                // picture.
                if (autoScanButton.getVisibility() == View.VISIBLE)
                {
                    callback.enableScanning();
                }
                else
                {
                    takePicture();
                }
            }
        });

        beepManager = new BeepManager(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The capture manager owns the camera lifecycle; the tab listener calls the same onResume
        // and onPause when modes change, and text mode keeps the camera paused.
        if (textTab == null || !textTab.isSelected())
            capture.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        capture.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Chooses the action from torchOn, which changes only when the scanner view reports the new
     * torch state back.
     */
    public void onFlashlightClick(View v)
    {
        if (torchOn)
        {
            barcodeScannerView.setTorchOff();
        }
        else
        {
            barcodeScannerView.setTorchOn();
        }
    }

    @Override
    public void onTorchOn()
    {
        torchOn = true;
    }

    @Override
    public void onTorchOff()
    {
        torchOn = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The scanner view gets the first chance to consume the key; anything it declines falls
        // back to the activity's default handling.
        return (barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event));
    }

    /**
     * Requests a single preview frame, crops it to the on-screen framing rect and saves it as a
     * JPEG at quality 100, then returns the file name with RESULT_OK and finishes. Any failure is
     * logged and the activity stays open.
     */
    private void takePicture()
    {
        barcodeScannerView.getBarcodeView().getCameraInstance().requestPreview(new PreviewCallback() {
            @Override
            public void onPreview(SourceData sourceData)
            {
                sourceData.setCropRect(barcodeScannerView.getBarcodeView().getFramingRect());

                Bitmap bitmap = sourceData.getBitmap();

                try
                {
                    // Millisecond timestamps give each capture its own name, of the form
                    // BarcodePicture_<millis>.jpg.
                    final String fileName = String.format("BarcodePicture_%d.jpg", System.currentTimeMillis());
                    final FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // The stream is closed before setResult and finish, so the file is fully
                    // written before the caller can read it.
                    fos.close();

                    final Intent intent = new Intent();
                    intent.putExtra(RETURN_EXTRA_PHOTO_FILE_NAME, fileName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                catch (Exception e)
                {
                    Log.e("CustomBarcodeScanner", e.getMessage(), e);
                }
            }

            @Override
            public void onPreviewError(Exception e)
            {
                Log.e("CustomBarcodeScanner", e.getMessage(), e);
            }
        });
    }

    /**
     * Exists to expose the inherited returnResult, which the activity's listeners cannot call
     * directly.
     */
    private static class CustomCaptureManager extends CaptureManager
    {
        CustomCaptureManager(Activity activity, DecoratedBarcodeView barcodeView)
        {
            super(activity, barcodeView);
        }

        void returnResultPublic(BarcodeResult result)
        {
            returnResult(result);
        }
    }

    private class MyBarcodeCallback implements BarcodeCallback
    {
        /**
         * Most recent decode seen in manual mode and when it arrived; enableScanning relies on
         * both.
         */
        long lastResultTime = 0;
        BarcodeResult lastResult = null;

        /**
         * Read once when the callback is created; the setting is a percentage, so the default of
         * 10 becomes 0.10, the largest allowed distance from the vertical centre as a fraction of
         * preview height.
         */
        float percentAcceptable = Drarivio.getSettings().getFloat("scanPercentage", 10) / 100f;

        @Override
        public void barcodeResult(BarcodeResult result)
        {
            // The photo tab never returns a decode, so its camera button can take the picture.
            if (isAutoScanning && (captureTab == null || !captureTab.isSelected()))
            {
                sendResult(result);
            }
            else
            {
                // Redraws the indicator on every decode so an expired line is cleared promptly.
                scanIndicator.invalidate();

                // Results without exactly two points cannot be drawn as a line, so they are
                // recorded without the centre check.
                if (result.getResultPoints().length != 2)
                {
                    lastResult = result;
                    lastResultTime = System.currentTimeMillis();
                    return;
                }

                // Without a preview framing rect there is nothing to scale against, so the decode
                // is dropped.
                if (barcodeScannerView.getBarcodeView().getPreviewFramingRect() == null)
                    return;

                float previewHeight = barcodeScannerView.getBarcodeView().getPreviewFramingRect().height();
                // Maps preview-frame coordinates onto the on-screen framing rect; for example a
                // framing width of 600 over a preview width of 300 gives an xScale of 2.
                float xScale = (float) barcodeScannerView.getBarcodeView().getFramingRect().width() / (float) barcodeScannerView.getBarcodeView().getPreviewFramingRect().width();
                float yScale = (float) barcodeScannerView.getBarcodeView().getFramingRect().height() / (float) barcodeScannerView.getBarcodeView().getPreviewFramingRect().height();

                // Only accept scans whose line lies close enough to the vertical centre of the preview
                float distance = Math.abs(result.getResultPoints()[0].getY() - (previewHeight / 2));
                // Only the first point's y is tested: with a preview height of 400, y = 230 gives
                // 30 / 400 = 0.075 and is accepted, while y = 250 gives 50 / 400 = 0.125 and is
                // rejected at the default 0.10.
                if (distance / previewHeight > percentAcceptable)
                    return;

                // The indicator receives the raw preview points plus the offset and scale needed
                // to place them on screen.
                scanIndicator.setScanResults(result.getResultPoints()[0], result.getResultPoints()[1]);
                scanIndicator.setOffset(barcodeScannerView.getBarcodeView().getFramingRect());
                scanIndicator.setScale(xScale, yScale);

                lastResult = result;
                lastResultTime = System.currentTimeMillis();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints)
        {
        }

        /**
         * Sends the last decode only if it arrived within the last 1000 ms; older or absent
         * decodes are ignored, so the press must happen while a code is in view.
         */
        void enableScanning(){
            if (lastResult == null)
                return;
            if (System.currentTimeMillis() - lastResultTime <= 1000){
                sendResult(lastResult);
            }
        }

        /**
         * Pauses the scanner view first so no further decodes arrive, then gives feedback, then
         * hands the result to the capture manager.
         */
        void sendResult(BarcodeResult result){
            barcodeScannerView.pause();
            beepManager.playBeepSoundAndVibrate();
            capture.returnResultPublic(result);
        }
    }

    /**
     * Overlay view that draws a line between the two scanned points for 500 ms after they are set.
     * While attached it redraws every UPDATE_INTERVAL ms, so the line disappears on time even when
     * no new decodes arrive.
     */
    public static class ScanIndicator extends View
    {
        private static final int UPDATE_INTERVAL = 100;

        private ResultPoint pointStart = null;
        private ResultPoint pointEnd = null;

        private int offsetX;
        private int offsetY;
        private float xScale;
        private float yScale;

        private long timeSet = 0;

        private final Paint paint;

        private Handler mRepeatHandler;
        private Runnable mRepeatRunnable;

        public ScanIndicator(Context context, AttributeSet attrs)
        {
            super(context, attrs);

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.blue));
            paint.setStrokeWidth(7);
        }

        @Override
        protected void onAttachedToWindow()
        {
            super.onAttachedToWindow();

            // The runnable reposts itself, forming a redraw loop that runs until
            // onDetachedFromWindow removes it.
            mRepeatHandler = new Handler();

            mRepeatRunnable = new Runnable() {
                public void run() {
                    invalidate();
                    mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
                }
            };

            mRepeatHandler.postDelayed(mRepeatRunnable, UPDATE_INTERVAL);
        }

        @Override
        protected void onDetachedFromWindow()
        {
            super.onDetachedFromWindow();

            mRepeatHandler.removeCallbacks(mRepeatRunnable);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            super.onDraw(canvas);

            if (pointStart != null)
            {
                // Points older than 500 ms are cleared and nothing is drawn; pointEnd is left set
                // but is only read while pointStart is non-null.
                if (System.currentTimeMillis() - timeSet > 500)
                {
                    pointStart = null;
                    return;
                }

                // Each coordinate maps as value × scale + offset; for example x = 100 with an
                // xScale of 2 and an offsetX of 40 is drawn at 240.
                canvas.drawLine(pointStart.getX() * xScale + offsetX, pointStart.getY() * yScale + offsetY, pointEnd.getX() * xScale + offsetX, pointEnd.getY() * yScale + offsetY, paint);
            }
        }

        public void setScanResults(ResultPoint pointStart, ResultPoint pointEnd)
        {
            this.pointStart = pointStart;
            this.pointEnd = pointEnd;

            // Starts the 500 ms visibility window that onDraw checks.
            timeSet = System.currentTimeMillis();
        }

        /**
         * Offsets are the framing rect's top-left corner, placing the scaled points inside the
         * on-screen frame.
         */
        public void setOffset(Rect rect)
        {
            offsetX = rect.left;
            offsetY = rect.top;
        }

        public void setScale(float xScale, float yScale)
        {
            this.xScale = xScale;
            this.yScale = yScale;
        }
    }
}
