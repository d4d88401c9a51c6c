/*
 * Builds a 1x1-pixel overlay window at the bottom-left corner that holds a SurfaceView, giving
 * camera backends a preview surface with no visible UI. The window manager is fetched lazily once.
 * getSurfaceView creates the window on first use, and each createFloatWindow call builds and adds
 * a new layout.
 */
package com.tormerio.flashlight;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.settings.Logger;

public class FloatWindow {
	private static final String TAG = FloatWindow.class.getName();

	private WindowManager windowManager;

	private final int windowWidth = 1;
	private final int windowHeight = 1;

	private RelativeLayout layout = null;
	private SurfaceView surfaceView = null;

	private synchronized WindowManager getWindowManager() {
		if(windowManager == null) {
			windowManager = (WindowManager)AppFramework.getContext().getSystemService(Context.WINDOW_SERVICE);
		}
		return windowManager;
	}

	public SurfaceView getSurfaceView() {
		if(layout == null) {
			createFloatWindow();
		}
		return surfaceView;
	}

	public void createFloatWindow() {
		Logger.debug(TAG, "createFloatWindow");

		WindowManager wManager = getWindowManager();
		// layout for SurfaceView and its parent
        layout = new RelativeLayout(AppFramework.getContext());
        surfaceView = new SurfaceView(AppFramework.getContext());
        layout.addView(surfaceView, new RelativeLayout.LayoutParams(windowWidth, windowHeight));
        // set properties for WindowManager
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_PHONE places the window above other apps. It is not focusable and not touch modal,
        // so input passes to whatever lies beneath.
        params.type = WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        params.width = windowWidth;
        params.height = windowHeight;
        params.x = 0;
        params.y = 0;
        layout.setLayoutParams(params);
        try {
        	// If adding fails, the error is printed but the layout and surface view are kept, so
        	// getSurfaceView returns a surface that is not on screen.
        	wManager.addView(layout, params);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
