/*
 * Opens the first front-facing camera, runs a preview into an off-screen texture and takes one
 * picture. The callback writes the JPEG bytes to path, creating parent directories first, and then
 * releases the camera. capture returns before the picture arrives, so the file appears later.
 * Without a front camera nothing is written.
 */
package com.bratebex.applock.lock.helper;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes one picture with the front camera and writes the JPEG to a file.
 */
public class ViolationCapturer {

    private final Context context;

    public ViolationCapturer(Context context) {
        this.context = context;
    }

    public void capture(final String path) {
        int front = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                front = i;
                break;
            }
        }
        if (front == -1) {
            return;
        }

        try {
            final Camera camera = Camera.open(front);
            // The Camera API takes pictures only after startPreview, and a preview needs a target;
            // this texture serves as that target without any view on screen.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    File file = new File(path);
                    file.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data);
                    } catch (Exception e) {
                    }
                    camera.release();
                }
            });
        } catch (Exception e) {
        }
    }
}
