/*
 * Switches the flashlight through the system "hardware" service, which it reaches by reflection.
 * open() must run first: it looks up the binder with ServiceManager.getService, wraps it with the
 * Stub's asInterface and caches the setFlashlightEnabled(boolean) method. It sets status to OK
 * only when every step succeeds. turnOn() and turnOff() invoke that cached method on the cached
 * service, and close() drops both references so later calls invoke nothing.
 */
package com.tormerio.flashlight;

import android.os.IBinder;
import android.view.SurfaceView;

import java.lang.reflect.Method;

/**
 * Flashlight driven through the hidden IHardwareService via reflection.
 */
public class HardwareServiceFlashlight extends FlashlightDevice {
    private Object hardwareService = null;
    private Method setEnabledMethod = null;

    @Override
    public void setSurfaceView(SurfaceView surfaceView) {
        // Hardware service doesn't need surface view.
    }

    @Override
    public boolean open() {
        try {
            // Set up front so every early return below leaves NOT_EXIST.
            status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;

            Class serviceManagerClass = Class.forName("android.os.ServiceManager");
            if (null == serviceManagerClass) {
                return false;
            }

            Method getService = serviceManagerClass.getMethod("getService", new Class[]{String.class});
            Object iBinder = getService.invoke(null, new Object[]{"hardware"});
            if (null == iBinder) {
                return false;
            }

            Class stub = Class.forName("android.os.IHardwareService$Stub");
            if (null == stub) {
                return false;
            }

            Method asInterface = stub.getMethod("asInterface", new Class[]{IBinder.class});
            if (null == asInterface) {
                return false;
            }

            hardwareService = asInterface.invoke(null, new Object[]{iBinder});
            if (null == hardwareService) {
                return false;
            }

            Class oHardServiceClass = hardwareService.getClass();
            if (null == oHardServiceClass) {
                return false;
            }

            // getMethod searches public methods only, so a missing or non-public method throws
            // NoSuchMethodException and lands in the catch.
            setEnabledMethod = oHardServiceClass.getMethod("setFlashlightEnabled", new Class[]{boolean.class});
            if (null == setEnabledMethod) {
                return false;
            }

        } catch (Exception e) {
            // Any reflection failure, including a security or invocation error, reports the
            // flashlight as absent.
            status = FlashlightStatus.FLASHLIGHT_NOT_EXIST;
            return false;
        }
        status = FlashlightStatus.FLASHLIGHT_OK;
        return true;
    }

    @Override
    public void close() {
        hardwareService = null;
        setEnabledMethod = null;
    }

    @Override
    public boolean turnOn() {
        if (null != setEnabledMethod) {
            try {
                setEnabledMethod.invoke(hardwareService, new Object[]{true});
            } catch (Exception ex) {
                return false;
            }
        }
        // Returns false after close() or a failed open(), since nothing was invoked.
        return null != setEnabledMethod;
    }

    @Override
    public boolean turnOff() {
        if (null != setEnabledMethod) {
            try {
                setEnabledMethod.invoke(hardwareService, new Object[]{false});
            } catch (Exception ex) {
                return false;
            }
        }
        // Unlike turnOn(), this reports true even when no method was resolved, so turning off an
        // unopened device counts as success.
        return true;
    }

    @Override
    public FlashlightStatus getStatus() {
        return status;
    }

}
