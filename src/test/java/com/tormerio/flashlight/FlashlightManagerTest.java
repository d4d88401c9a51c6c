package com.tormerio.flashlight;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

@RunWith(RobolectricTestRunner.class)
public class FlashlightManagerTest {

    @Test
    public void torchTurnsOnAndOffAndNoCameraMeansNoLed() {
        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager shadowCameraManager = shadowOf(cameraManager);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowCameraManager.addCamera("0", characteristics);
        FlashlightManager manager = FlashlightManager.getInstance();

        assertTrue(manager.openFlashlight());
        assertTrue(manager.isFlashSupported());
        assertTrue(manager.turnOn());
        assertTrue(manager.isOn());
        assertTrue(shadowCameraManager.getTorchMode("0"));
        assertTrue(manager.turnOff());
        assertFalse(manager.isOn());
        assertFalse(shadowCameraManager.getTorchMode("0"));
        manager.release();

        shadowCameraManager.removeCamera("0");
        assertFalse(manager.openFlashlight());
        assertFalse(manager.isFlashSupported());
        manager.release();
    }
}
