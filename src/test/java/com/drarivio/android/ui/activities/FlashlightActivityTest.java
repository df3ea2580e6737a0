/*
 * A single Robolectric test of the flashlight activity. The screen button turns the window
 * background white. The torch button first asks for the camera permission; once that is granted,
 * the next clicks switch the torch of camera "0" on and then off. A shadow camera is registered
 * before the activity is built.
 */
package com.drarivio.android.ui.activities;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.camera2.CameraManager;

import com.drarivio.android.ui.R;
import com.drarivio.testsupport.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FlashlightActivityTest extends AppTestCase {

    @Test
    public void togglesTheScreenLightAndWithCameraPermissionTheTorch() {
        CameraManager cameras = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        // The camera is added before the activity is built, so a camera with id "0" exists
        // whenever the activity looks for one.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        FlashlightActivity flashlight = Robolectric.buildActivity(FlashlightActivity.class).setup().get();

        flashlight.findViewById(R.id.screen).performClick();
        assertEquals(Color.WHITE, ((ColorDrawable) flashlight.getWindow().getDecorView().getBackground()).getColor());

        flashlight.findViewById(R.id.flashlight).performClick();
        // The first torch click only requests the permission, and the request must name CAMERA
        // first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(flashlight).getLastRequestedPermission().requestedPermissions[0]);
        // Granting the permission directly stands in for the user's answer, and the following
        // clicks then toggle the torch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        flashlight.findViewById(R.id.flashlight).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        flashlight.findViewById(R.id.flashlight).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }
}
