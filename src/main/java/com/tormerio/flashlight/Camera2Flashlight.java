/*
 * Turns the flash of camera "0" on and off through the camera2 torch API. The constructor fetches
 * a CameraManager only on Lollipop and later, but every torch call also requires Marshmallow or
 * later, so older devices report no flashlight. open() checks that camera "0" reports an available
 * flash and sets the inherited status. turnOn() and turnOff() track torchOn, so that on
 * Marshmallow itself an off request is sent only after this object turned the torch on.
 */
package com.tormerio.flashlight;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.SurfaceView;

import com.tormerio.app.framework.AppFramework;

public class Camera2Flashlight extends FlashlightDevice {
    /**
     * Stays null below Lollipop, which makes isTorchSupported() false.
     */
    private CameraManager cameraManager = null;
    private boolean torchOn = false;

    Camera2Flashlight() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cameraManager = (CameraManager) AppFramework.getContext().getSystemService(Context.CAMERA_SERVICE);
        }
    }

    /**
     * True only for API 23 exactly, not for later releases.
     */
    private boolean isMarshmallow() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    private boolean isTorchSupported() {
        return cameraManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // Don't need.
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean open() {
        try {
            // Boolean.TRUE.equals treats a null characteristic as no flash.
            if (isTorchSupported() && Boolean.TRUE.equals(cameraManager.getCameraCharacteristics("0").get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                status = FlashlightStatus.FLASHLIGHT_OK;
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean turnOn() {
        if (isTorchSupported()) {
            try {
                cameraManager.setTorchMode("0", true);
                torchOn = true;
                return true;
            } catch (Exception ex) {
                // A failed setTorchMode records this status and returns false.
                status = FlashlightStatus.FLASHLIGHT_MARSHMALLOW_UNSUPPORTED;
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean turnOff() {
        // On API 23 the off call is skipped unless torchOn is set; from API 24 on it is always
        // sent when the torch API is available.
        if (isTorchSupported() && (torchOn || !isMarshmallow())) {
            try {
                cameraManager.setTorchMode("0", false);
                torchOn = false;
                return true;
            } catch (Exception ex) {
                status = FlashlightStatus.FLASHLIGHT_MARSHMALLOW_UNSUPPORTED;
                ex.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public FlashlightStatus getStatus() {
        return status;
    }
}
