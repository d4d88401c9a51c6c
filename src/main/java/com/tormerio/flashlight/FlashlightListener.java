/*
 * Callback that receives the new on/off state after a successful FlashlightManager turnOn or
 * turnOff.
 */
package com.tormerio.flashlight;

public interface FlashlightListener {
    public void onFlashStateChanged(boolean on);
}
