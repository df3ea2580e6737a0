/*
 * Turns the screen into a light source and switches the camera flash on and off as a torch.
 * Tapping the screen view swaps the window background between black and white. Tapping the
 * flashlight view first checks the CAMERA permission, asking for it if needed, and otherwise
 * toggles the torch. The toggle uses the CameraManager torch API on Marshmallow and later and the
 * legacy Camera API before that. mFlashlightOn records the torch state, and onPause switches the
 * torch off and releases any open camera.
 */
package com.drarivio.android.ui.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.View.OnClickListener;

import com.drarivio.android.ui.R;

public class FlashlightActivity extends DrarivioBaseActivity {
    private static final int CAMERA_REQUEST = 1;
    private boolean mScreenOn = false;
    private boolean mFlashlightOn = false;
    private Camera mCamera = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        setPageName("Flashlight");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_flashlight);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // The window starts black, which matches the initial mScreenOn value of false.
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);

        findViewById(R.id.screen).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mScreenOn) {
                    getWindow().getDecorView().setBackgroundColor(Color.BLACK);
                } else {
                    getWindow().getDecorView().setBackgroundColor(Color.WHITE);
                }
                // The flag flips after the colour change, so it always names the colour now shown.
                mScreenOn = !mScreenOn;
            }
        });

        final View flashlight = findViewById(R.id.flashlight);
        // INVISIBLE hides the button but keeps its space in the layout; the click listener below
        // is still attached.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashlight.setVisibility(View.INVISIBLE);
        }
        flashlight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Permission is checked on every tap; when it is missing, the toggle happens later
                // in onRequestPermissionsResult instead.
                if (ContextCompat.checkSelfPermission(FlashlightActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(FlashlightActivity.this, new String[] {Manifest.permission.CAMERA}, CAMERA_REQUEST);
                } else {
                    toggleFlashlight();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST:
                // An empty grantResults array, as when the request is cancelled, or a denial
                // leaves the torch untouched.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    toggleFlashlight();
                }
        }
    }

    private void toggleFlashlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toggleFlashlightV2();
        } else {
            toggleFlashlightV1();
        }
        // The flag is flipped only after the call because both variants read the old value to pick
        // a direction. For example, with false, V2 sets torch mode true, then the flag becomes
        // true.
        mFlashlightOn = !mFlashlightOn;
    }

    private void toggleFlashlightV2() {
        final CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // The first id in the camera list is taken as the torch camera.
            manager.setTorchMode(manager.getCameraIdList()[0], !mFlashlightOn);
        } catch (final CameraAccessException e) {
            // A camera access failure falls back to the legacy Camera API.
            toggleFlashlightV1();
        }
    }

    private void toggleFlashlightV1() {
        // The camera is opened lazily and reused across toggles until onPause releases it.
        if (mCamera == null) {
            mCamera = Camera.open();
        }
        final Parameters params = mCamera.getParameters();

        // mFlashlightOn still holds the state from before this toggle.
        if (mFlashlightOn) {
            params.setFlashMode(Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            mCamera.stopPreview();
        } else {
            params.setFlashMode(Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            mCamera.startPreview();
        }
    }

    @Override
    protected void onPause() {
        // Switching off here leaves mFlashlightOn false, so the next toggle after resuming turns
        // the torch on.
        if (mFlashlightOn) {
            toggleFlashlight();
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            // Clearing the field makes the next legacy toggle reopen the camera.
            mCamera = null;
        }
        super.onPause();
    }
}
