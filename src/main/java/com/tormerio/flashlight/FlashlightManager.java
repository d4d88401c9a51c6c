/*
 * Process-wide singleton that picks a flashlight backend for the device, opens and switches it,
 * and notifies the listeners in its copy-on-write list of each change. openFlashlight runs
 * initDevice once to choose a backend by SDK level and device strings, then opens it. turnOn opens
 * on demand. release turns the light off, closes the backend and forgets it, so the next open
 * chooses again. A 1x1 float window supplies the preview surface that camera backends need.
 */
package com.tormerio.flashlight;

import android.os.Build;
import android.util.Log;

import com.tormerio.commons.settings.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlashlightManager {
    private static final String TAG = FlashlightManager.class.getName();

    private static FlashlightManager instance = null;
    private FlashlightDevice device = null;

    /**
     * Cleared when no backend could be opened, and never set back to true here.
     */
    private boolean flashSupported = true;
    private boolean turnedOn = false;

    private FloatWindow floatWindow;
    private boolean opened = false;

    private final List<FlashlightListener> listeners = new CopyOnWriteArrayList<FlashlightListener>();

    /**
     * On incompatible devices the float window is created at once. Elsewhere getSurfaceView
     * creates it on first use.
     */
    private FlashlightManager() {
        floatWindow = new FloatWindow();

        if (!isDeviceCompatible()) {
            floatWindow.createFloatWindow();
        }
    }

    public static synchronized FlashlightManager getInstance() {
        if (instance == null) {
            instance = new FlashlightManager();
        }
        return instance;
    }

    private void notifyListeners(boolean on) {
        for (FlashlightListener l: listeners) {
            l.onFlashStateChanged(on);
        }
    }

    /**
     * Code 0 tries the torch backend, then the flash-mode-on camera backend. Codes 1 to 3 create a
     * specific backend without opening it. Code 10 creates the Camera2 backend and opens it at
     * once. Any other code leaves device unchanged and returns true.
     */
    private boolean loadDevice(int type) {
        Log.d(TAG, "loadDevice deviceType is " + type);
        boolean result = true;
        switch (type) {
        case 0:
            result = initTorchDevice();
            break;
        case 1:
            device = new HardwareServiceFlashlight();
            break;
        case 2:
            device = new SamsungCameraFlashlight();
            break;
        case 3:
            device = new SurfaceViewFlashlight();
            device.setSurfaceView(floatWindow.getSurfaceView());
            break;
        case 10:
            device = new Camera2Flashlight();
            if (!device.open()) {
                flashSupported = false;
                result = false;
            }
            break;
        }

        return result;
    }

    private boolean initDevice() {
        int sdkVersion = Build.VERSION.SDK_INT;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String model = Build.MODEL;
        Logger.debug(TAG, "System SDK version: " + sdkVersion);
        Logger.debug(TAG, "Manufacturer: " + manufacturer);
        Logger.debug(TAG, "Brand: " + brand);
        Logger.debug(TAG, "Model: " + model);

        boolean result;

        // The checks run in order. SDK M or later on a compatible device uses type 10. Otherwise,
        // exact manufacturer and model matches select type 2, 3 or 1, and every other device uses
        // type 0.
        if (sdkVersion >= Build.VERSION_CODES.M && isDeviceCompatible()) {
            result = loadDevice(10);
        }
        else if ("samsung".equalsIgnoreCase(manufacturer) && ("GT-S5830".equalsIgnoreCase(model) || "GT-P1000".equalsIgnoreCase(model))) {
            result = loadDevice(2);
        }
        else if ("samsung".equalsIgnoreCase(manufacturer) && "SCH-I500".equalsIgnoreCase(model)) {
            result = loadDevice(3);
        }
        else if ("motorola".equalsIgnoreCase(manufacturer) && "droid".equalsIgnoreCase(model)) {
            result = loadDevice(1);
        }
        else {
            result = loadDevice(0);
        }

        return result;
    }

    private boolean isDeviceCompatible() {
        // A device is incompatible only when the brand check matches and the SDK is exactly M.
        // Such devices skip type 10 and get the float window early.
        return !isHuaweiDevice() || Build.VERSION.SDK_INT != Build.VERSION_CODES.M;
    }

    private boolean isHuaweiDevice() {
        // The && binds before the ||. The brand alone can match, or the manufacturer can match
        // when the brand is not the excluded one.
        return "huawei".equalsIgnoreCase(Build.BRAND) || !"google".equalsIgnoreCase(Build.BRAND) && "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private boolean initTorchDevice() {
        Logger.debug(TAG, "getFlashlight");
        device = new TorchFlashlight();
        // The new device holds no camera yet, so this close does nothing.
        device.close();
        device.setSurfaceView(floatWindow.getSurfaceView());
        // If torch mode fails, that camera is released before the flash-mode-on backend tries to
        // acquire one.
        if (!device.open()) {
            Logger.debug(TAG, "Trying to get flashlight supporting FLASH_MODE_ON");
            device.close();
            device = new CameraFlashlight();
            device.setSurfaceView(floatWindow.getSurfaceView());
            if (!device.open()) {
                flashSupported = false;
                device.close();
                return false;
            }
        }

        return true;
    }

    public boolean openFlashlight() {
        boolean result = false;

        // An existing device is reopened without calling initDevice. Only a freshly chosen torch
        // backend gets initSurfaceView, which hooks it to surface callbacks.
        if (opened) {
            result = true;
        }
        else if (device != null) {
            opened = device.open();
            result = opened;
        }
        else if (initDevice() && device.open()) {
            if (device instanceof TorchFlashlight) {
                ((TorchFlashlight)device).initSurfaceView();
            }

            opened = true;
            result = opened;
        }

        return result;
    }

    public FlashlightStatus getStatus() {
        return device != null ? device.getStatus() : FlashlightStatus.FLASHLIGHT_NOT_EXIST;
    }

    @Override
    protected Object clone() {
        return new CloneNotSupportedException();
    }

    public boolean turnOn() {
        if (device == null) {
            openFlashlight();
        }

        // turnedOn and the listeners change only when the backend reports success.
        boolean result = device.turnOn();
        if (result) {
            turnedOn = true;
            notifyListeners(turnedOn);
        }
        return result;
    }

    public boolean turnOff() {
        boolean result = true;
        if (device != null) {
            result = device.turnOff();
        }
        // With no device, the state is still reset and listeners are told the light is off.
        if (result) {
            turnedOn = false;
            notifyListeners(turnedOn);
        }
        return result;
    }

    public boolean isOn() {
        return turnedOn;
    }

    public boolean isFlashSupported() {
        return flashSupported;
    }

    public void release() {
        // Turning off first means listeners are notified before the device is closed and dropped.
        turnOff();
        opened = false;

        if (device != null) {
            device.close();
            device = null;
        }
    }
}
