/*
 * Lights the flash through the legacy Camera API by opening the default camera, setting flash mode
 * ON and starting a preview with autofocus. openCamera() is shared by open() and turnOn(), so
 * turnOn() works without a prior open(), and the camera field alone decides whether a device is
 * held. A main-looper Handler fires 100 ms after each turnOn(). turnOff() and close() do the same
 * thing: release the camera and clear the field. Status moves from NOT_EXIST to OK on success, or
 * to USING when Camera.open() throws.
 */
package com.tormerio.flashlight;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceView;

import java.util.List;

/**
 * Flashlight based on the legacy android.hardware.Camera API.
 */
public class SamsungCameraFlashlight extends FlashlightDevice {
    /**
     * Non-null exactly while a camera is held; releaseCamera() resets it.
     */
    private Camera camera = null;

    // Switches the flash mode back off shortly after turnOn() started the preview.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message may arrive after turnOff() released the camera, in which case nothing is
            // done.
            if (null != camera) {
                setFlashModeOff();
            }
        }
    };

    private boolean openCamera() {
        if (null == camera) {
            status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
            try {
                // Camera.open() with no argument opens the first back-facing camera and returns
                // null if the device has none.
                camera = Camera.open();
            } catch (RuntimeException ex) {
                // Camera.open() throws RuntimeException when the camera is in use or cannot be
                // connected, so USING is reported.
                status = FlashlightStatus.FLASHLIGHT_USING;
                ex.printStackTrace();
                return false;
            }
            if (null == camera) {
                return false;
            }
            status = FlashlightStatus.FLASHLIGHT_OK;
        }
        return true;
    }

    private void setFlashModeOn() {
        if (null != camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    // A device that does not list FLASH_MODE_ON is left unchanged, yet turnOn()
                    // still starts the preview and returns true.
                    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                        camera.setParameters(parameters);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void setFlashModeOff() {
        if (null != camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                if (parameters != null) {
                    List<String> flashModes = parameters.getSupportedFlashModes();
                    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void releaseCamera() {
        if (null != camera) {
        	try {
	        	camera.release();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
            // Cleared even when release() throws, so the next openCamera() tries a fresh
            // Camera.open().
            camera = null;
        }

    }

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // Don't need.
    }

    @Override
    public boolean open() {
        return openCamera();
    }

    @Override
    public void close() {
        releaseCamera();
    }

    @Override
    public boolean turnOn() {
        if (openCamera()) {
            setFlashModeOn();
            try {
                camera.startPreview();
                camera.autoFocus(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Queues message 0; repeated turnOn() calls queue one message each.
            handler.sendEmptyMessageDelayed(0, 100);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean turnOff() {
        releaseCamera();
        return true;
    }

    @Override
    public FlashlightStatus getStatus() {
        return status;
    }
}
