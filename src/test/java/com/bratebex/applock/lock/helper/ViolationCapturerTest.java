/*
 * Checks against Robolectric's fake camera list that capture leaves no file while only a back
 * camera is registered. Once a front camera is added, capture writes the photo and creates the
 * missing lock/cache folder.
 */
package com.bratebex.applock.lock.helper;

import android.hardware.Camera;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViolationCapturerTest {

    @Test
    public void writesTheFrontCameraPictureCreatingTheFolderAndNothingWithoutOne() {
        File photo = new File(Environment.getExternalStorageDirectory(), "lock/cache/1");
        ViolationCapturer capturer = new ViolationCapturer(RuntimeEnvironment.getApplication());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With only this back-facing camera at index 0, capture has no front camera to take the
        // picture with.
        ShadowCamera.addCameraInfo(0, info);
        capturer.capture(photo.getPath());
        assertFalse(photo.exists());

        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registering a front-facing camera as well makes the next capture to the same path write
        // the photo.
        ShadowCamera.addCameraInfo(1, info);
        capturer.capture(photo.getPath());
        assertTrue(photo.isFile());
    }
}
