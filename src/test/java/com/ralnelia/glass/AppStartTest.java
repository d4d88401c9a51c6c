/*
 * Runs a Robolectric startup test of the app on a simulated phone. It launches the manifest's
 * launcher activity, lets the main looper run for one second, prints the visible view tree and
 * saves a screenshot. Then it checks that the switch button is shown. LcdModeTest reuses launch
 * and idleFor.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.iphonease.ledflashlight.button.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as the host does: MyApplication from the manifest, then the launcher activity. Prints what the
 * screen shows and writes it to target/app-start.png. Run: mvn -q test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /** The host as on a phone with an LED and without Play services; hasLed false: a phone without a camera. */
    static ActivityController<Activity> launch(boolean hasLed) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (hasLed) {
            // withLed adds camera "0" with a flash unit. Setting its torch off here makes the
            // start state explicit.
            HostPhone.withLed();
            app.getSystemService(CameraManager.class).setTorchMode("0", false);
        } else {
            // Without the LED branch the device has no camera at all.
            HostPhone.withoutPlayServices();
        }
        // The activity class comes from the manifest's launch intent, not a fixed class, so the
        // test follows whatever the manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, resume and makes the window visible.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Runs the main looper for ms of its clock, in real time too, so that the strobe thread's messages arrive. */
    static void idleFor(long ms) throws InterruptedException {
        // Works in 10 ms steps, each advancing the looper clock and sleeping in real time.
        // idleFor(1000) makes 100 steps. A value such as 15 rounds up to two steps, or 20 ms.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch(true).get();
        idleFor(1000);
        View decor = activity.getWindow().getDecorView();
        // Reads the torch state of camera "0" from the CameraManager shadow.
        boolean led = shadowOf(activity.getSystemService(CameraManager.class)).getTorchMode("0");
        System.out.println(activity.getClass().getName() + " shows (LED " + (led ? "on" : "off") + "):");
        print(decor, "  ");

        // The native graphics mode on the class is what lets draw produce real pixels in this
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory. The target directory must already exist,
        // or FileOutputStream throws.
        File png = new File("target/app-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        // isShown also requires every ancestor to be visible and attached.
        assertTrue(activity.findViewById(R.id.btn_switch).isShown());
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only views with an id get a "#name" suffix.
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // The guard skips drawables that were not created from a resource, which report no
            // positive id.
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            if (res > 0) {
                line.append(" image=").append(view.getResources().getResourceEntryName(res));
            }
        }
        System.out.println(line);
        // Walks depth-first, indenting each level by two more spaces.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
