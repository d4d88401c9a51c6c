package com.ralnelia.glass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.function.BooleanSupplier;

/** The host as a phone with an LED and without Play services. */
class HostPhone {

    static void withLed() {
        Application app = withoutPlayServices();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(characteristics)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
    }

    /** The host as a phone without Play services and without a camera. */
    static Application withoutPlayServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Binding to this action fails, as it does on a phone without Play services.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        return app;
    }

    static boolean torchOn() {
        // Camera "0" is the id withLed adds.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    /** Lets the app's worker threads run and the main looper handle what they post, until the condition holds (5 s at most). */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, which is 5 s. The condition is checked again after the
        // loop, so the last idle still counts.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }
}
