package com.tormerio.flashlight;

/**
 * Torch through a preview on the float window's SurfaceView (Samsung SCH-I500).
 */
public class SurfaceViewFlashlight extends TorchFlashlight {
}
