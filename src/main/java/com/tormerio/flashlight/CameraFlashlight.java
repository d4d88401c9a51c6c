/*
 * Flashlight backend on the legacy Camera API that lights the LED with flash mode ON while a
 * preview runs. open acquires a camera and checks that it supports that mode, and close releases
 * it. turnOn sets the mode and starts a background thread that restarts preview and autofocus
 * every 50 ms. The thread runs until turnOff clears the shared volatile previewing flag. The
 * status field records why opening failed.
 */
package com.tormerio.flashlight;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.view.SurfaceView;

import java.util.List;

public class CameraFlashlight extends FlashlightDevice {
	private Camera camera = null;
	/**
	 * Read by the restart thread and written by turnOn, turnOff and that thread, so it is
	 * volatile.
	 */
	private volatile boolean previewing = true;
	
	private boolean openCamera() {
		// A camera that is already held is not checked again, and open returns true.
		if(camera == null) {
			status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
			try {
				camera = Camera.open();
				// When the no-argument open yields null, each camera index is tried in turn and
				// the first one that opens is kept.
				if (camera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					int numberOfCameras = Camera.getNumberOfCameras();
					for (int i = 0; i < numberOfCameras; ++i) {
						camera = Camera.open(i);
						if (camera != null) {
							break;
						}
					}
				}
			} catch (RuntimeException re) {
				// An open that fails with a RuntimeException is reported as the camera being in
				// use.
				status = FlashlightStatus.FLASHLIGHT_USING;
				re.printStackTrace();
				return false;
			}
			
			if(camera == null)
			{
				status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
				return false;
			}
			
			try {
				Parameters p = camera.getParameters();
				// A camera without flash mode ON stays held while open returns false with status
				// still NOT_EXIST, and close releases it. Null parameters leave open returning
				// true without setting status to OK.
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					if (null == flashModes || !flashModes.contains(Parameters.FLASH_MODE_ON)) {
						return false;
					}
					status = FlashlightStatus.FLASHLIGHT_OK;
				}
			}
			catch(RuntimeException re) {
				re.printStackTrace();
				return false;
			}
		}

		return true;
	}
	
	private boolean enableTorch() {
		if(camera != null) {
			try {
				Parameters p = camera.getParameters();
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					if (null == flashModes || !flashModes.contains(Parameters.FLASH_MODE_ON)) {
						return false;
					}
					p.setFlashMode(Parameters.FLASH_MODE_ON);
					camera.setParameters(p);
					camera.startPreview();
				}
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void disableTorch() {
		if(camera != null) {
			try {
				Parameters p = camera.getParameters();
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					if (null == flashModes || !flashModes.contains(Parameters.FLASH_MODE_OFF)) {
						return;
					}
					p.setFlashMode(Parameters.FLASH_MODE_OFF);
					camera.setParameters(p);
					camera.stopPreview();
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void releaseCamera() {
		if(camera != null) {
			try {
				camera.release();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			camera = null;
		}
	}
	
	@Override
	public void setSurfaceView(SurfaceView surfaceView) {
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
		boolean success = enableTorch();
		// The thread starts even if enabling failed. In that case previewing is false and its loop
		// exits at once.
		previewing = success;
		
		new Thread() {
			public void run() {
				while(previewing) {
					// keep restarting the preview until turned off or an error occurs
					try {
						camera.startPreview();
						camera.autoFocus(null);
						Thread.sleep(50);
					}
					catch (Exception e)
					{
						// Any failure, including the camera having been released by close, ends
						// the loop until the next turnOn.
						previewing = false;
						e.printStackTrace();
						break;
					}
				}
			}
		}.start();
		
		return success;
	}

	@Override
	public boolean turnOff() {
		previewing = false;
		disableTorch();
		return true;
	}

	@Override
	public FlashlightStatus getStatus() {
		return status;
	}
}
