/*
 * Exercises FlashlightManager's two torch paths on Robolectric's camera shadows. At the default
 * SDK level it works through a CameraManager camera that reports a flash unit and switches its
 * torch mode. With that camera removed, it must report no flash. With SDK_INT forced to
 * LOLLIPOP_MR1 it uses the old Camera API, whose preview SurfaceView sits in a window-manager
 * view; the test destroys that surface and checks that the torch still switches. The singleton is
 * released between phases, and SDK_INT is restored afterwards.
 */
package com.tormerio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlashlightManagerTest {

    @Test
    public void torchTurnsOnAndOffAndNoCameraMeansNoLed() {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager shadowCameraManager = shadowOf(cameraManager);
        // FLASH_INFO_AVAILABLE set to true gives camera 0 a flash unit for the manager to find.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowCameraManager.addCamera("0", characteristics);
        FlashlightManager manager = FlashlightManager.getInstance();

        // Before openFlashlight runs, the status is expected to be FLASHLIGHT_NOT_EXIST.
        assertEquals(FlashlightStatus.FLASHLIGHT_NOT_EXIST, manager.getStatus());
        assertTrue(manager.openFlashlight());
        assertEquals(FlashlightStatus.FLASHLIGHT_OK, manager.getStatus());
        assertTrue(manager.isFlashSupported());
        assertTrue(manager.turnOn());
        assertTrue(manager.isOn());
        // The shadow's torch mode confirms that turnOn reached the camera service, not just the
        // manager's own flag.
        assertTrue(shadowCameraManager.getTorchMode("0"));
        assertTrue(manager.turnOff());
        assertFalse(manager.isOn());
        assertFalse(shadowCameraManager.getTorchMode("0"));
        // Releasing lets the same singleton open again after the camera list changes.
        manager.release();

        // With no camera left, openFlashlight fails, and after release the status returns to
        // FLASHLIGHT_NOT_EXIST.
        shadowCameraManager.removeCamera("0");
        assertFalse(manager.openFlashlight());
        assertFalse(manager.isFlashSupported());
        manager.release();
        assertEquals(FlashlightStatus.FLASHLIGHT_NOT_EXIST, manager.getStatus());
    }

    /** A phone before Marshmallow: the torch runs through a camera preview on the float window's surface. */
    @Test
    public void torchOpensTheCameraAgainAfterItsPreviewSurfaceIsDestroyed() {
        // SDK_INT is a shared static, so its value is saved here and restored in the finally
        // block.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            // The shadow camera's parameters get torch among their supported flash modes. The
            // camera is then released so the manager can open it itself.
            Camera camera = Camera.open();
            shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
            camera.release();
            FlashlightManager manager = FlashlightManager.getInstance();

            assertTrue(manager.openFlashlight());
            assertTrue(manager.turnOn());
            WindowManager windowManager = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class);
            // The first view in the window manager is taken as a group whose first child is the
            // preview SurfaceView.
            SurfaceView surfaceView = (SurfaceView) ((ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().get(0)).getChildAt(0);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
            // Iterating over a copy keeps the loop working if a callback changes the callback list
            // during surfaceDestroyed.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }

            // After the preview surface is destroyed, both turnOff and a later turnOn must still
            // succeed.
            assertTrue(manager.turnOff());
            assertFalse(manager.isOn());
            assertTrue(manager.turnOn());
            assertTrue(manager.isOn());
        } finally {
            // Releases the singleton even if an assertion failed, so no camera stays open for
            // later tests.
            FlashlightManager.getInstance().release();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
