/*
 * Runs CameraDevice in one sequence against the camera that MediaDevices.install provides: open
 * and preview at 320x240, a delivered preview frame, a switch to the other camera and a still
 * picture. Each step acts on whatever camera the previous step left open, so the order can't be
 * split up.
 */
package com.obvilix.robot.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.obvilix.robot.stubs.MediaDevices;
import com.obvilix.robot.video.av.CameraDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceTest {

    @Before
    public void setUp() {
        MediaDevices.install();
    }

    @Test
    public void opensSwitchesAndTakesAPicture() {
        CameraDevice device = new CameraDevice();
        device.setVideoSize(320, 240);
        List<byte[]> frames = new ArrayList<>();
        device.setPreviewFrameCallBacker(frames::add);
        device.open();
        device.startPreview();
        Camera first = device.getCamera();
        assertEquals(1, device.getCameraId());
        assertEquals(320, shadowOf(first.getParameters()).getPreviewWidth());
        // 320 x 240 x 3/2 = 115 200 bytes, one YUV 4:2:0 frame at the set size.
        shadowOf(first).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals(1, frames.size());
        // A second startPreview while previewing leaves the preview running.
        device.startPreview();
        assertTrue(shadowOf(first).isPreviewing());

        // Going from id 1 to 0 releases the old Camera and opens a new one that is already
        // previewing.
        device.switchCamera();
        assertEquals(0, device.getCameraId());
        assertTrue(shadowOf(first).isReleased());
        assertNotSame(first, device.getCamera());
        assertTrue(shadowOf(device.getCamera()).isPreviewing());

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picture.jpg");
        List<String> told = new ArrayList<>();
        device.setTakePictureListener(told::add);
        // Writes a non-empty file, tells the listener its path and leaves the preview running.
        device.takePicture(file.getPath());
        assertEquals(List.of(file.getPath()), told);
        assertTrue(file.length() > 0);
        assertTrue(shadowOf(device.getCamera()).isPreviewing());
    }
}
