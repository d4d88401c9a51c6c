/*
 * Abstract flashlight backend. open acquires the hardware, turnOn and turnOff switch the light,
 * close releases it, and subclasses keep their state in the shared status field.
 */
package com.tormerio.flashlight;

import android.view.SurfaceView;

public abstract class FlashlightDevice {
    protected FlashlightStatus status;

    public abstract void setSurfaceView(SurfaceView surfaceView);

    public abstract boolean open();

    public abstract void close();

    public abstract boolean turnOn();

    public abstract boolean turnOff();

    public abstract FlashlightStatus getStatus();

}
