/*
 * Flashlight backend on the legacy Camera API that uses flash mode TORCH and draws the preview
 * onto the SurfaceView given to setSurfaceView. open acquires the camera, checks torch support and
 * starts preview on that surface. Once initSurfaceView registers this class as the holder
 * callback, surface creation and changes restart the preview and surface destruction releases the
 * camera. turnOn reopens a released camera, then sets torch mode and starts preview. turnOff only
 * sets the mode back to off.
 */
package com.tormerio.flashlight;

import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tormerio.commons.settings.Logger;

import java.io.IOException;
import java.util.List;

public class TorchFlashlight extends FlashlightDevice implements SurfaceHolder.Callback {

	private static final String TAG = TorchFlashlight.class.getName();

	private Camera camera = null;
	private SurfaceView surfaceView;

	/**
	 * Failures while stopping are logged and ignored, so the display can still be reattached and
	 * the preview restarted.
	 */
	public void restartPreview(SurfaceHolder holder) {
		Logger.debug(TAG, "restartPreview");

		try {
			camera.stopPreview();
		}
		catch (Exception e) {
			Logger.debug(TAG, "Error stopping camera preview: " + e.getMessage());
		}

		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch (Exception e) {
			Logger.debug("com.tormerio.flashlight", "Error starting camera preview: " + e.getMessage());
		}
	}

	public void setSurfaceView(SurfaceView _surfaceView) {
		Logger.debug(TAG, "setSurfaceView");

		surfaceView = _surfaceView;

		// Without a camera the surface is only stored. open attaches it later through
		// restartPreview.
		if (camera != null) {
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean open() {
		Logger.debug(TAG, "openCamera");

		// setSurfaceView must be called first, because a successful open reads
		// surfaceView.getHolder().
		if(camera == null) {
			status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
			try {
				camera = Camera.open(); // attempt to get a Camera instance
			}
			catch (RuntimeException e) {
	            // Camera is in use by another application
				status = FlashlightStatus.FLASHLIGHT_USING;
				e.printStackTrace();
				return false;
			}

			try {
				Parameters p = camera.getParameters();
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					// Without torch support the camera stays held and open returns false. The
					// manager then closes it before falling back.
					if (null == flashModes || !flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
						return false;
					}
					
					status = FlashlightStatus.FLASHLIGHT_OK;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}

			restartPreview(surfaceView.getHolder());
		}

		return true;
	}

	@Override
	public void close() {
		Logger.debug(TAG, "closeCamera");

		if (camera != null) {

			if(surfaceView != null && surfaceView.getHolder() != null) {
				surfaceView.getHolder().removeCallback(this);
			}
			camera.setPreviewCallback(null);
			camera.stopPreview();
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
	public boolean turnOn() {
		Logger.debug(TAG, "turnOn");

		// the camera is released when the preview surface is destroyed: open it again
		if (camera == null && open()) {
			initSurfaceView();
		}

		boolean success = false;
		if (camera != null) {
			try {
				Parameters p = camera.getParameters();
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					// Without torch support the flash mode is left untouched, yet success is still
					// set to true.
					if (null != flashModes && flashModes.contains(Parameters.FLASH_MODE_TORCH)) {
						p.setFlashMode(Parameters.FLASH_MODE_TORCH);
						camera.setParameters(p);
						long beginTime = System.nanoTime();
						camera.startPreview();
						Logger.debug(TAG, "Start preview time: " + (System.nanoTime() - beginTime) / 1000000f + " ms");
					}
				}
				success = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
		}
		
		return success;
	}

	@Override
	public boolean turnOff() {
		Logger.debug(TAG, "turnOff");

		// a camera released with the preview surface leaves the light off
		boolean success = camera == null;
		if (camera != null) {
			try {
				// With a camera, success means none of the calls threw, even when off mode is
				// unsupported.
				Parameters p = camera.getParameters();
				if (p != null) {
					List<String> flashModes = p.getSupportedFlashModes();
					if (null != flashModes && flashModes.contains(Parameters.FLASH_MODE_OFF)) {
						p.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(p);
					}
				}
				success = true;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return success;
	}

	@Override
	public FlashlightStatus getStatus() {
		return status;
	}

	public void initSurfaceView() {
		if (surfaceView != null) {
			Logger.debug(TAG, "initSurfaceView");

			surfaceView.getHolder().addCallback(this);
			// The push-buffer type lets the camera draw preview frames into the surface on older
			// SDKs.
			surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			Logger.debug(TAG, "initSurfaceView end");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Logger.debug(TAG, "surfaceChanged");

		// Below Honeycomb, a surface change does not restart the preview.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			restartPreview(holder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceCreated");

		try {
			// If the camera is null here, the call throws inside the try and the error is printed.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.debug(TAG, "surfaceDestroyed");

		// Releasing here leaves camera null. turnOn treats that as a cue to reopen, and turnOff
		// treats it as already off.
		if (camera != null) {
			if(surfaceView != null && surfaceView.getHolder() != null) {
				surfaceView.getHolder().removeCallback(this);
			}
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
