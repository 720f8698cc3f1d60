package com.bratebex.applock.lock.helper;

import android.hardware.Camera;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViolationCapturerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void writesTheFrontCameraPictureCreatingTheFolderAndNothingWithoutOne() {
        File photo = new File(tmp.getRoot(), "lock/cache/20240101-120000");
        ViolationCapturer capturer = new ViolationCapturer(RuntimeEnvironment.getApplication());
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        capturer.capture(photo.getPath());
        assertFalse(photo.exists());

        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        capturer.capture(photo.getPath());
        assertTrue(photo.isFile());
    }
}
