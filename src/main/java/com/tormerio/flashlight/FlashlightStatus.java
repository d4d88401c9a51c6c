/*
 * Outcome of the last attempt to open a flashlight backend, read through getStatus.
 */
package com.tormerio.flashlight;

public enum FlashlightStatus {
	FLASHLIGHT_OK, FLASHLIGHT_NOT_EXIST, FLASHLIGHT_USING, FLASHLIGHT_MARSHMALLOW_UNSUPPORTED
}
