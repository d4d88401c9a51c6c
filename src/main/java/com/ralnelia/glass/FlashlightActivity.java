/*
 * A flashlight screen that lights the camera LED, or a full-screen white overlay on devices
 * without a flash, from a power button and a strobe slider. A background strobe thread loops while
 * the shared static `finished` flag is false. It reads the level fields in FlashConfig and either
 * switches the torch itself or posts codes 0, 1 and 2 to a main-thread Handler that starts, stops
 * or releases it. onCreate opens the torch controller and registers receivers and listeners, and
 * onResume rebuilds views, click handlers, the strobe thread, tips, remote quick-switch settings
 * and the banner ad. Global session events reopen or release the torch, and onDestroy sets
 * `finished` so the strobe loop ends.
 */
package com.ralnelia.glass;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.settings.Logger;
import com.tormerio.commons.settings.PreferenceManager;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.config.FlashConfig;
import com.ralnelia.glass.gdpr.GdprHelper;
import com.ralnelia.glass.sound.SoundPlayer;
import com.ralnelia.glass.util.DeviceUtils;
import com.ralnelia.glass.views.AdLoadingView;
import com.ralnelia.glass.views.StrobeThumb;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The anonymous Handler below is an inner class that refers to the activity, so its lint warning
 * is suppressed. The class also implements EventListener so that onEvent receives the session and
 * config events registered in onCreate.
 */
@SuppressLint("HandlerLeak")
public class FlashlightActivity extends com.tormerio.app.framework.activity.BaseActivity implements EventListener {
    /**
     * Static reference set in onCreate and read through getInstance by the animation listeners and
     * applyQuickSwitchConfig; it stays null until the first onCreate.
     */
    private static FlashlightActivity instance;
    private ImageView switchButton;
    private ImageView quickSwitchButton;
    private StrobeThumb strobeThumb;
    /**
     * Placeholder image whose on-screen position is measured once layout is done, so the real
     * strobe thumb can be placed there; it is hidden afterwards.
     */
    private ImageView strobeThumbProxy;
    /**
     * Track background of the strobe slider; its width sets FlashConfig.trackWidth in
     * positionStrobeThumb.
     */
    private View strobeBk;
    /**
     * Volatile because the strobe thread reads it in its loop while click handlers, touch handlers
     * and the Handler write it on the main thread.
     */
    private volatile boolean torchOn;
    private com.tormerio.flashlight.FlashlightManager torchController;
    /**
     * Loop condition of the strobe thread: cleared in onStart, set in onDestroy and on the
     * session-end event, so setting it stops the loop after its current pause.
     */
    public static volatile boolean finished = false;
    private View coverView;
    /**
     * True when the torch controller reports no flash support; the power button then fades in a
     * white overlay instead of lighting the LED.
     */
    private boolean lcdInUse;
    private SoundPlayer switchTracker;
    /**
     * True between onStart and onStop; it decides whether a session start also logs that the main
     * view opened.
     */
    private boolean inForeground;
    /**
     * Makes positionStrobeThumb run at most once for each initViews call on the layout-change
     * listener path.
     */
    private boolean thumbLaidOut = false;
    /**
     * Static, so it survives new instances; onResume sets it in its finally block, and initViews
     * only calls startTorch directly on resumes after the first.
     */
    private static boolean resumedOnce = false;
    /**
     * Records that setControlsHidden(true) hid a quick switch button that was visible, so unhiding
     * restores it only in that case.
     */
    private boolean quickSwitchHidden;
    private boolean quickSwitchFromIntent;
    /**
     * Kept so startStrobeThread can tell whether a loop is already alive and avoid starting a
     * second one.
     */
    private Thread strobeThread;

    /**
     * 整个屏幕覆盖的广告
     */
    private RelativeLayout fullscreenAdView;
    /**
     * 横幅广告
     */
    private net.vallara.ads.expressad.AcbExpressAdView bannerAd;

    private LinearLayout fullscreenLoadView;
    private RelativeLayout rootView;
    private AdLoadingView adLoadingView;

    private StartupFlow startupFlow;
    /**
     * Cleared by both startup flow outcomes and by the back key.
     */
    private boolean startupPending = false;

    /**
     * Set when a session-start event arrives; logNoSessionEnd checks it to decide whether to log.
     */
    private boolean sessionStarted = false;

    /**
     * Guards logNoSessionEnd so its event is logged at most once, even though onDestroy and the
     * session-end event both call it.
     */
    private boolean sessionEndLogged = false;
    /**
     * One-shot callback: the power button calls it the first time the LED is switched off, then
     * clears it.
     */
    private StopListener stopListener;
    /**
     * Lets other components close this screen by broadcasting this action; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_finish_flash_light".equals(intent.getAction()))
                finish();
        }
    };

    /**
     * Does nothing until initViews has created the sound player on the first resume.
     */
    public void playSound(int soundId) {
        if (switchTracker != null)
            switchTracker.playSound(soundId);
    }

    public void setStopListener(StopListener listener) {
        stopListener = listener;
    }

    /**
     * 闪关灯关闭之后的监听器
     */
    public interface StopListener {
        void onFinish();
    }

    /**
     * Builds a dialog that the back key cannot dismiss, with a single OK button that cancels it,
     * and shows it through the base activity's showDialog.
     */
    public void showAlert(String message) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog ad = alertDialogBuilder.create();
        ad.setTitle(android.R.string.dialog_alert_title);
        ad.setIcon(android.R.drawable.ic_dialog_info);
        showDialog(ad);
    }

    /**
     * Every key is stored in its own SharedPreferences file named after that key, opened in
     * private mode (0); commit writes synchronously on the calling thread.
     */
    public void setIntPref(String key, int value) {
        SharedPreferences sp = getSharedPreferences(key, 0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * 动画渐入或渐出quick switch按钮
     *
     * @param fadeIn true时渐入，false时渐出
     */
    private void animateQuickSwitch(final boolean fadeIn) {

        // Returns early when the button is already in the target state, visible for a fade-in or
        // invisible for a fade-out. A button in GONE state still runs the fade-in.
        if (quickSwitchButton != null && quickSwitchButton.getVisibility() == View.VISIBLE && fadeIn)
            return;
        if (quickSwitchButton != null && quickSwitchButton.getVisibility() == View.INVISIBLE && !fadeIn)
            return;

        AlphaAnimation animation;
        if (fadeIn) {
            animation = new AlphaAnimation(0.0f, 1.0f);

        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
        }
        // The fade takes 700 ms. With fill-after off, the view falls back to full alpha when the
        // animation ends, so onAnimationEnd sets the final visibility itself.
        animation.setDuration(700);
        animation.setFillAfter(false);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (fadeIn) {
                    quickSwitchButton.setVisibility(View.VISIBLE);
                } else {
                    quickSwitchButton.setVisibility(View.INVISIBLE);
                }
            }

        });
        quickSwitchButton.setAnimation(animation);
        quickSwitchButton.startAnimation(animation);
    }

    /**
     * Reads the key from its own file and returns -1 when the key was never written; callers
     * compare with 1, so both -1 and 0 mean "not yet".
     */
    private int getIntPref(String key) {
        SharedPreferences sharedPreferences = getSharedPreferences(key, 0);
        if (sharedPreferences != null) {
            return sharedPreferences.getInt(key, -1);
        }
        return -1;
    }

    public static FlashlightActivity getInstance() {
        return instance;
    }

    /**
     * Field initializer, so the Handler binds to the main thread's looper that creates the
     * activity. Code 0 lights the torch, 1 switches it off, and 2 releases it, hides the LCD
     * cover, shows the off image and clears torchOn.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    startTorch();
                    break;
                case 1:
                    stopTorch();
                    break;
                case 2:
                    releaseTorch();
                    // Code 2 is posted when the LCD overlay's fade-out ends, so the screen returns
                    // to its off state.
                    getCoverView().setVisibility(View.INVISIBLE);
                    switchButton.setImageResource(R.drawable.button_off);
                    torchOn = false;
                    break;
            }
        }
    };

    /**
     * The strobe thread uses this when FlashConfig.directTorchSwitch is false, so the torch calls
     * run on the main thread in queue order instead of on the strobe thread.
     */
    private void sendUiMessage(int msgId) {
        Message msg = uiHandler.obtainMessage();
        msg.what = msgId;
        uiHandler.sendMessage(msg);
    }

    /**
     * Scans installed applications on a new thread and counts matches against a fixed list of
     * package names, stopping once three have been counted. When animateShow is true, it then
     * posts a fade-in of the quick switch button to the main thread, so the button appears only
     * after the scan ends.
     */
    private void countOtherFlashlightApps(boolean animateShow) {
        new Thread() {
            String[] packageNames = {"com.intellectualflame.ledflashlight.washer",
                    "com.surpax.ledflashlight.panel", "com.ralnelia.glass",
                    "com.ihandysoft.flashlight.led.free"};
            int count = 0;

            @Override
            public void run() {
                super.run();
                count = 0;
                PackageManager pm = getPackageManager();
                List<ApplicationInfo> lpinfo = pm.getInstalledApplications(
                        PackageManager.GET_META_DATA);
                Logger.debug("ihsan", lpinfo.toString());
                for (ApplicationInfo pinfo : lpinfo) {
                    if (count >= 3) {
                        break;
                    }
                    if (packageNames[0].equalsIgnoreCase(pinfo.packageName)
                            || packageNames[1].equalsIgnoreCase(pinfo.packageName)
                            || packageNames[3].equalsIgnoreCase(pinfo.packageName)) {
                        count++;
                    }
                }
                // The fade-in has to run on the main thread because it touches a view; this block
                // runs on the worker thread.
                if (animateShow) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animateQuickSwitch(true);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Blocks the calling thread for the delay FlashConfig gives for the level. If interrupted, it
     * prints the trace and returns early, which shortens that phase.
     */
    private void pauseStrobe(int level) {
        try {
            Thread.sleep(FlashConfig.getStrobeDelay(level)
            );
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * LCD模式下，白色蒙层渐入或渐出的动画
     *
     * @param fadeIn true时渐入，false时渐出
     */
    private void animateLcdOverlay(final boolean fadeIn) {
        Log.d("Beam App", "showlcdadnimation entrance ***********");
        // The set shares its interpolator with the single alpha animation it holds. Its listener,
        // not the alpha's, drives the follow-up messages.
        AnimationSet animationset = new AnimationSet(true);
        AlphaAnimation alphaanimation = null;
        if (fadeIn) {
            alphaanimation = new AlphaAnimation(0.0f, 1.0f);
        } else {
            alphaanimation = new AlphaAnimation(1.0f, 0.0f);
        }
        alphaanimation.setDuration(700);
        // Fill-after keeps the final alpha, so the cover stays fully white after the fade-in
        // instead of snapping back.
        alphaanimation.setFillAfter(true);
        alphaanimation.setInterpolator(new AccelerateInterpolator());
        animationset.addAnimation(alphaanimation);
        animationset.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The cover is made white when the fade begins, so the fade-in goes from clear to
                // white rather than from whatever color it had.
                FlashlightActivity.getInstance().getCoverView().setBackgroundColor(0xffffffff);
                Log.d("Beam App", "animationstart************************");

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After a fade-out the cover is hidden, so the restored controls can be touched
                // again.
                if (!fadeIn) FlashlightActivity.getInstance().getCoverView().setVisibility(View.INVISIBLE);
                Message msg = new Message();
                // The fade-in end posts 0 to light the torch path, and the fade-out end posts 2 to
                // release it and reset the button.
                if (fadeIn) {
                    msg.what = 0;
                } else {
                    msg.what = 2;
                }
                uiHandler.sendMessage(msg);
                Log.d("Beam App", "animationend************************");

            }

        });
        // The cover must be visible before the animation starts, otherwise the fade would run on a
        // hidden view.
        FlashlightActivity.getInstance().getCoverView().setVisibility(View.VISIBLE);
        FlashlightActivity.getInstance().getCoverView().startAnimation(animationset);
    }

    /**
     * LCD mode hides the switch holder, strobe track, thumb, background and power button so the
     * white overlay covers an empty screen; passing false restores them all.
     */
    private void setControlsHidden(boolean hide) {
        if (!hide) {
            findViewById(R.id.switch_holder).setVisibility(View.VISIBLE);
            strobeBk.setVisibility(View.VISIBLE);
            strobeThumb.setVisibility(View.VISIBLE);

            // Only restores the quick switch button if this method hid it, so a button that config
            // had hidden stays hidden.
            if (quickSwitchButton != null && quickSwitchHidden) {
                quickSwitchButton.setVisibility(View.VISIBLE);
                quickSwitchHidden = false;
            }
            findViewById(R.id.root_bg).setVisibility(View.VISIBLE);

            switchButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.switch_holder).setVisibility(View.INVISIBLE);
            strobeBk.setVisibility(View.INVISIBLE);
            strobeThumb.setVisibility(View.INVISIBLE);

            if (quickSwitchButton != null
                    && quickSwitchButton.getVisibility() == View.VISIBLE) {
                quickSwitchButton.setVisibility(View.INVISIBLE);
                quickSwitchHidden = true;
            }

            findViewById(R.id.root_bg).setVisibility(View.INVISIBLE);

            switchButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * onResume calls this on every resume. The ad view is created only once, and it is attached to
     * the banner container only while it has no parent, so it is never added twice.
     */
    private void setupBannerAd() {
        if (bannerAd == null) {
            bannerAd = new net.vallara.ads.expressad.AcbExpressAdView(this, "Banner");
            bannerAd.setCustomUiAssetsPath("uiStyle_banner");
            bannerAd.setExpressAdViewListener(new net.vallara.ads.expressad.AcbExpressAdView.ExpressAdViewListener() {
                @Override
                public void onAdSwitching(net.vallara.ads.expressad.AcbExpressAdView expressAdView) {
                }

                @Override
                public void onAdShown(net.vallara.ads.expressad.AcbExpressAdView expressAdView) {
                }
            });

        }

        if (bannerAd.getParent() == null) {
            FrameLayout adview = (FrameLayout) findViewById(R.id.ad_banner);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            adview.addView(bannerAd, params);
        }
        bannerAd.setAutoSwitchAd(3);

    }

    /**
     * Releases the torch, shows the off image, clears torchOn and the widget-start marker, and
     * redraws the home-screen widgets as off. The startup flow callbacks and the back key call it.
     */
    private void resetTorchState() {
        releaseTorch();
        switchButton.setImageResource(R.drawable.button_off);
        torchOn = false;
        FlashConfig.startedByWidget = 0;
        updateWidgets();
    }

    /**
     * Runs on every onResume. Views are looked up once and kept, except the quick switch button
     * and strobe track, which are looked up again each time.
     */
    private void initViews() {
        // Resets per-resume flags so the thumb is placed again and the quick switch's hidden
        // marker starts clean.
        quickSwitchHidden = false;
        thumbLaidOut = false;

        if (switchButton == null)
            switchButton = (ImageView) findViewById(R.id.btn_switch);

        if (strobeThumb == null) {
            strobeThumb = (StrobeThumb) findViewById(R.id.strobe_thumb);
            strobeThumb.setVisibility(View.INVISIBLE);
        }

        if (strobeThumbProxy == null) {
            strobeThumbProxy = (ImageView) findViewById(R.id.strobe_thumb_persudo);
        }

        // From API 11 a one-time layout-change listener places the thumb and then removes itself.
        // Older versions use a global layout listener that stays registered and places the thumb
        // again on every layout pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            strobeThumbProxy.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (!thumbLaidOut) {
                        positionStrobeThumb();
                        thumbLaidOut = true;
                    }
                    v.removeOnLayoutChangeListener(this);
                }

            });
        } else {
            strobeThumbProxy.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    positionStrobeThumb();
                }
            });
        }

        strobeBk = findViewById(R.id.strobe_bk);


        // The quick switch starts hidden each resume; loadRemoteConfig later decides whether it
        // fades in.
        quickSwitchButton = (ImageView) findViewById(R.id.bt_quickswitch);
        quickSwitchButton.setVisibility(View.INVISIBLE);
        switchTracker = new SoundPlayer(this);

        // Does nothing when the cover already exists, so repeated resumes keep a single cover.
        addCoverView();

        // The torch is treated as on whenever the keyguard is unlocked. On the first resume only
        // the button image changes, and later resumes also light the LED.
        torchOn = !DeviceUtils.isKeyguardLocked(this);
        if (torchOn) {
            switchButton.setImageResource(R.drawable.button_on);
            if (resumedOnce)
                startTorch();
        }

        //支持lcd打开,不支持led打开的手机
        lcdInUse = !torchController.isFlashSupported();
        if (lcdInUse) {
            torchOn = false;
            switchButton.setImageResource(R.drawable.button_off);

            addCoverView();
            Logger.debug("delay rate alert because is using LCD");
            com.tormerio.app.alerts.AlertManager.postpone();
        }
    }

    /**
     * Sets the window's hardware button backlight to full (1.0). The field exists from API 8,
     * hence the version check.
     */
    @SuppressLint("NewApi")
    private void setMaxBrightness() {
        if (Build.VERSION.SDK_INT >= 8) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.buttonBrightness = 1.0f;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Starts at most one strobe loop: a live thread means the call returns, while a thread that
     * ended because finished was set gets replaced.
     */
    private void startStrobeThread() {
        if (strobeThread != null && strobeThread.isAlive()) return;
        strobeThread = new Thread() {
            // Lets the off branch switch the torch off once when torchOn turns false, then only
            // sleep on later passes.
            private boolean idle = false;

            @Override
            public void run() {

                while (!finished) {
                    if (torchOn) {
                        idle = false;
                        // Level 10 is the SOS pattern. Counter values 0–2 and 6–8 keep the torch
                        // on for the level-9 delay, values 3–5 for the level-5 delay, and each
                        // flash is followed by a level-9 off pause. After the ninth flash the
                        // counter wraps to 0 and an extra level-3 pause is added.
                        if (10 == FlashConfig.currentLevel) {//sos信号
                            int counter = 0;
                            while (10 == FlashConfig.currentLevel
                                    && torchOn) {
                                if (FlashConfig.directTorchSwitch) {
                                    startTorch();
                                } else {
                                    sendUiMessage(0);
                                }

                                // Keeps lastLevel in step, so leaving SOS for steady mode (level
                                // 0) sends a start message in the branch below.
                                FlashConfig.lastLevel = FlashConfig.currentLevel;
                                if (counter / 3 == 1) {
                                    pauseStrobe(5);
                                } else {
                                    pauseStrobe(9);
                                }
                                counter++;
                                counter %= 9;
                                if (FlashConfig.directTorchSwitch) {
                                    stopTorch();
                                } else {
                                    sendUiMessage(1);
                                }

                                pauseStrobe(9);
                                if (counter == 0) {
                                    pauseStrobe(3);
                                }
                            }
                            // Goes back to the outer loop once the level leaves 10 or the torch is
                            // switched off.
                            continue;
                        }
                        // 模拟闪烁,这里用线程的睡眠来实现，直接操作硬件的部分就是start与stop两个部分
                        if (FlashConfig.directTorchSwitch) {
                            if (FlashConfig.currentLevel == 0) {
                                if (FlashConfig.lastLevel != 0) {
                                    sendUiMessage(0);
                                }
                            } else {
                                startTorch();
                            }

                        } else {
                            if (FlashConfig.currentLevel != 0 || FlashConfig.lastLevel != 0) sendUiMessage(0);
                        }
                        FlashConfig.lastLevel = FlashConfig.currentLevel;
                        // On and off phases use the same delay. At level 3, for example, the torch
                        // stays on for delay(3), goes off, then waits delay(3) more; at level 0 it
                        // only sleeps delay(0) and stays lit.
                        pauseStrobe(FlashConfig.currentLevel);
                        if (FlashConfig.currentLevel != 0) {
                            if (FlashConfig.directTorchSwitch) {
                                stopTorch();
                            } else {
                                sendUiMessage(1);
                            }

                            pauseStrobe(FlashConfig.currentLevel);

                        }
                    } else {
                        // When the torch is off the loop never exits early: it switches off once
                        // in direct mode, then sleeps the level-9 delay on each pass so it does
                        // not spin.
                        if (idle) {
                            pauseStrobe(9);
                        } else {
                            idle = true;
                            if (FlashConfig.directTorchSwitch) {
                                stopTorch();
                            }
                        }
                    }
                }
                super.run();
            }
        };

        strobeThread.start();
    }

    /**
     * 初始化配置
     */
    private void loadRemoteConfig() {
        // The whole body is guarded, so a missing or wrongly typed config entry skips the rest of
        // the quick switch setup and leaves the button hidden.
        try {
            Map<String, Object> myConfig = com.tormerio.commons.config.ConfigManager.getConfigMap();
            applyConfig(myConfig);
            com.tormerio.quickswitch.QuickSwitchConfig.loadDescriptions();
            com.tormerio.quickswitch.QuickSwitchConfig.initItems(getApplicationContext());
            com.tormerio.quickswitch.QuickSwitchConfig.checkInstalledApps(getApplicationContext());
            // A true extra means another screen asked for the button to show, and this bypasses
            // the remote conditions.
            quickSwitchFromIntent = false;
            Intent intent = getIntent();
            if (intent != null) {
                quickSwitchFromIntent = intent.getBooleanExtra("QuickSwitchButtonShoulShow", false);
            }
            // Shows the button through the background scan, logs the first appearance once, and
            // clears the extra on this activity's intent so later resumes use the config path. The
            // from-others flag makes that path show it without conditions.
            if (quickSwitchFromIntent) {
                countOtherFlashlightApps(true);
                if (1 != getIntPref("quickswitch_first_show")) {
                    com.tormerio.app.analytics.EventLogger.logEvent(
                            "SwitchButton_First_Appear", "By", "QuickSwitch");
                    setIntPref("quickswitch_first_show", 1);
                }
                com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_Appeared", "By", "QuickSwitch");
                getIntent().putExtra("QuickSwitchButtonShoulShow", false);
                setIntPref("surpax_quickswitch_from_others", 1);
                setIntPref("quickswitch_have_showed", 1);
            } else {
                // animate is false, so the config path shows the button through the background
                // scan or hides it without a fade.
                applyQuickSwitchConfig(myConfig, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加手电筒开关蒙层
     */
    @SuppressLint({"InlinedApi", "InflateParams"})
    private void addCoverView() {
        // Creates the cover once: the halftrans layout is inflated without a parent, added full
        // size to root_view, and the cover view inside it starts hidden.
        if (coverView != null)
            return;
        RelativeLayout rlRoot = (RelativeLayout) FlashlightActivity.this.findViewById(R.id.root_view);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ABOVE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View parent = inflater.inflate(R.layout.halftrans, null);
        rlRoot.addView(parent, params);
        coverView = parent.findViewById(R.id.cover_view);
        coverView.setVisibility(View.INVISIBLE);
    }

    /**
     * 强制调整strobe拉动块的位置
     */
    private void positionStrobeThumb() {
        // Screen coordinates of the placeholder are copied into FlashConfig. The top of the
        // visible display frame is then subtracted, so thumbTop is measured from the top of the
        // app's visible area instead of the screen.
        int[] loc = new int[2];
        strobeThumbProxy.getLocationOnScreen(loc);

        FlashConfig.thumbLeft = loc[0];
        FlashConfig.thumbTop = loc[1];

        Logger.debug("ihsbutton", "Strobebk x=" + FlashConfig.thumbLeft + ", y is:" + FlashConfig.thumbTop);

        Rect frame = new Rect();
        FlashlightActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        FlashConfig.thumbTop -= frame.top;

        // A width under 10 means the track has not been laid out yet, so the fixed fallback of 968
        // is used. The track is split into twelve steps, so 968 gives steps of about 80.
        FlashConfig.trackWidth = (strobeBk.getRight() - strobeBk.getLeft());
        if (FlashConfig.trackWidth < 10) {
            FlashConfig.trackWidth = 968;
        }
        FlashConfig.stepWidth = (FlashConfig.trackWidth / 12);

        // Shows the real thumb at its reset position, redraws it from any thread, and hides the
        // placeholder it replaces.
        strobeThumb.setVisibility(View.VISIBLE);
        strobeThumb.reset();
        strobeThumb.postInvalidate();
        strobeThumbProxy.setVisibility(View.INVISIBLE);

        Logger.debug("ihsbutton", "thumb view's height =" + FlashConfig.thumbHeight + ", y=" + FlashConfig.thumbTop);
    }

    /**
     * Pushes the off image to both widget providers; updating by ComponentName replaces the views
     * of every instance of that provider.
     */
    private void updateWidgets() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.button_widget_layout);
        remoteViews.setImageViewResource(R.id.widgetbtnsmall, R.drawable.off_normal);
        AppWidgetManager awm = AppWidgetManager.getInstance(this);
        final ComponentName cn = new ComponentName(this, ButtonWidget.class);
        awm.updateAppWidget(cn, remoteViews);

        RemoteViews remoteViewss = new RemoteViews(getPackageName(),
                R.layout.button_widget_layout_small);
        remoteViewss.setImageViewResource(R.id.widgetbtnsmall, R.drawable.off_w);
        ComponentName comp = new ComponentName(this, ButtonWidgetSmall.class);

        awm.updateAppWidget(comp, remoteViewss);
    }

    /**
     * Called on every resume; setting a click listener replaces the previous one, so handlers
     * never pile up.
     */
    private void setClickListeners() {
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In LCD mode a tap always means "on": it hides the controls and fades in the
                // white cover, whose end posts the start message. A later touch on the screen
                // reverses this through onTouchEvent.
                if (lcdInUse) {
                    torchOn = true;
                    setControlsHidden(true);
                    animateLcdOverlay(true);

                } else {
                    // In LED mode the tap flips the state and drives the torch directly; the
                    // strobe thread then reads torchOn to blink or hold it.
                    torchOn = !torchOn;
                    if (torchOn) {
                        switchButton.setImageResource(R.drawable.button_on);
                        startTorch();
                    } else {
                        switchButton.setImageResource(R.drawable.button_off);
                        stopTorch();

                        // The stop listener runs once and is then dropped, so later switch-offs
                        // don't call it again.
                        if (stopListener != null) {
                            stopListener.onFinish();
                            stopListener = null;
                        }
                    }
                }

                // Plays sound 1 on every tap, in both modes.
                switchTracker.playSound(1);
            }
        });

        quickSwitchButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The first click is logged once, with a preference recording it, and
                        // every click is logged. It then opens the quick switch screen with the
                        // show flag and a fade transition.
                        if (1 != getIntPref("quickswitch_first_click")) {
                            com.tormerio.app.analytics.EventLogger
                                    .logEvent("SwitchButton_First_Click");
                            setIntPref(
                                    "quickswitch_first_click",
                                    1);
                        }
                        com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_Clicked");

                        Intent in = new Intent(FlashlightActivity.this, com.ralnelia.glass.QuickSwitchActivity.class);
                        in.putExtra("QuickSwitchButtonShoulShow", true);
                        startActivity(in);
                        overridePendingTransition(R.anim.enteralpha, R.anim.outalphs);
                    }
                });
    }

    /**
     * Logs once when the activity ends without a session having started.
     */
    private void logNoSessionEnd() {
        // The flag is set before the check, so the second caller does nothing, whether or not a
        // session started.
        if (!sessionEndLogged) {
            sessionEndLogged = true;
            if (!sessionStarted) {
                com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_NoSessionStartWhenEnd");
            }
        }
    }

    @Override
    protected void onActivityResult(int arg0, int arg1, Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs an event when the application state reports that a session has already started at
        // creation time.
        if (com.tormerio.app.framework.ApplicationState.isSessionStarted()) {
            com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_NoSessionStart");
        }

        // This registration is paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_flash_light");
        registerReceiver(finishReceiver, filter);

        // Turn the screen on and keep it on while running
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.flashlight);
        fullscreenLoadView = (LinearLayout) findViewById(R.id.fullscreen_load_view);
        rootView = (RelativeLayout) findViewById(R.id.root_view);
        fullscreenAdView = (RelativeLayout) findViewById(R.id.fullscreen_load_ad_view);

        adLoadingView = (AdLoadingView) findViewById(R.id.adProgressWheel);

        Button settingsButton = (Button) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_setting_clicked");
                Intent intent = new Intent(FlashlightActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });


        // Both startup flow outcomes clear the pending flag and reset the torch and widgets to
        // off.
        GdprHelper.register(this);
        startupFlow = new StartupFlow(this);
        startupFlow.setListener(new StartupFlow.Listener() {
            @Override
            public void onComplete() {
                startupPending = false;
                resetTorchState();
            }

            @Override
            public void onFailure() {
                startupPending = false;
                resetTorchState();
            }
        });
        startupFlow.start();

        // The thumb bitmap and its size are stored in FlashConfig for the strobe thumb view and
        // positionStrobeThumb to read.
        FlashConfig.thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.switch_thumb);
        FlashConfig.thumbHeight = FlashConfig.thumbBitmap.getHeight();
        FlashConfig.thumbWidth = FlashConfig.thumbBitmap.getWidth();

        // These three listeners are removed in onDestroy with the same names.
        com.tormerio.commons.events.GlobalEventCenter.addListener("hs.app.session.SESSION_START", this);
        com.tormerio.commons.events.GlobalEventCenter.addListener("hs.app.session.SESSION_END", this);
        com.tormerio.commons.events.GlobalEventCenter.addListener("hs.commons.config.CONFIG_CHANGED", this);

        // Must be set before the animation listeners or applyQuickSwitchConfig call getInstance.
        instance = this;

        // The controller must exist before onResume, because initViews calls isFlashSupported on
        // it.
        torchController = com.tormerio.flashlight.FlashlightManager.getInstance();
        torchController.openFlashlight();

    }

    @Override
    protected void onDestroy() {

        // Setting finished first lets the strobe loop see it after its current pause. The 300 ms
        // sleep on the main thread gives that loop a chance to leave before teardown goes on.
        unregisterReceiver(finishReceiver);
        finished = true;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (bannerAd != null) {
            bannerAd.destroy();
            bannerAd = null;
        }

        // Stops the startup flow and drops the event listeners added in onCreate before the base
        // class tears down.
        startupFlow.stop();
        com.tormerio.commons.events.GlobalEventCenter.removeListener("hs.app.session.SESSION_START", this);
        com.tormerio.commons.events.GlobalEventCenter.removeListener("hs.app.session.SESSION_END", this);
        com.tormerio.commons.events.GlobalEventCenter.removeListener("hs.commons.config.CONFIG_CHANGED", this);
        super.onDestroy();

        // Logs only if no session started and nothing was logged on session end.
        logNoSessionEnd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key resets the torch and widgets to off, then the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startupPending = false;
            resetTorchState();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {

            // Each resume starts in steady mode (level 0), so the strobe loop lights a steady
            // torch until the slider changes the level.
            FlashConfig.currentLevel = 0;

            // Order matters: initViews finds the views and sets lcdInUse before the click
            // listeners attach to them, and before the tips and config below read them.
            initViews();

            setClickListeners();

            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            setMaxBrightness();
            startStrobeThread();

            // -1 means the LCD tip was never shown; it is shown once, on the first resume that
            // finds LCD mode.
            FlashConfig.lcdTipsState = getIntPref(FlashConfig.lcdTipsKey);

            if (FlashConfig.showCameraTip) {
                Resources res = getResources();
                showAlert(res.getString(R.string.camera_tip));
            }
            if (-1 == FlashConfig.lcdTipsState
                    && lcdInUse) {
                setIntPref(FlashConfig.lcdTipsKey, 1);
                com.tormerio.app.analytics.EventLogger.logEvent("No_LED_Alert_Viewed");

                Resources res = getResources();
                showAlert(res.getString(R.string.lcd_tips));
            }
            // Needs quickSwitchButton from initViews, because the config path may hide it
            // directly.
            loadRemoteConfig();

            setupBannerAd();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set even when a step above threw, so later resumes light the torch in initViews.
            resumedOnce = true;
        }

    }

    @Override
    protected void onStart() {

        // Cleared before the strobe thread starts in onResume, so a loop started after a stop
        // keeps running. The start time is kept for the session-start delay log.
        finished = false;
        inForeground = true;
        super.onStart();
        sessionStartTime = System.currentTimeMillis();
    }

    /**
     * -1 means no start time is recorded; the session-start log then reports 0.
     */
    private long sessionStartTime = -1;

    @Override
    protected void onStop() {
        Logger.info("on stop.");
        inForeground = false;
        long currentTime = System.currentTimeMillis();
        // Stores the stop time under widgetRestartTimeKey, in a preference file of the same name.
        PreferenceManager.createWithName(this, FlashConfig.widgetRestartTimeKey).setLong(FlashConfig.widgetRestartTimeKey, currentTime);
        super.onStop();
        sessionStartTime = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // In LCD mode with the cover lit, any touch-down restores the controls and fades
                // the cover out. The fade's end posts code 2, which releases the torch and clears
                // torchOn, and the root turns mid-gray.
                if (lcdInUse) {
                    if (torchOn) {
                        setControlsHidden(false);
                        animateLcdOverlay(false);
                        getInstance().getRootView().setBackgroundColor(0xff888888);
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onEvent(String eventName, com.tormerio.commons.settings.ParamBundle bundle) {
        // Reopens the torch and logs whole seconds since onStart, so 4500 ms is reported as 4. The
        // main-view log is sent only while the activity is in the foreground.
        if ("hs.app.session.SESSION_START".equals(eventName)) {
            com.tormerio.flashlight.FlashlightManager.getInstance().openFlashlight();

            // User behavior logs
            com.tormerio.app.analytics.EventLogger.logEvent("Flashlight_SessionStartDelay", "time", String
                    .valueOf(sessionStartTime == -1 ? 0 : (System.currentTimeMillis() - sessionStartTime) / 1000));
            if (inForeground) {
                com.tormerio.app.analytics.EventLogger.logEvent("App_MainView_Open");
            }
            sessionStarted = true;
        }
        // Pending start and stop messages are dropped first so none run after release. Setting
        // finished then ends the strobe loop, and both the activity's torch and the shared manager
        // are released.
        if ("hs.app.session.SESSION_END".equals(eventName)) {
            uiHandler.removeCallbacksAndMessages(null);
            finished = true;
            releaseTorch();
            com.tormerio.flashlight.FlashlightManager.getInstance().release();

            // User behavior logs
            logNoSessionEnd();
        }
        if ("hs.commons.config.CONFIG_CHANGED".equals(eventName)) {
        }

    }

    public void applyConfig(Map<String, Object> myConfig) {

        // Walks Application, then FlashlightQuickSwitch, then FlashlightWebsite. A null config,
        // application or quick switch entry leaves the settings unchanged, and a wrongly typed
        // value throws ClassCastException.
        if (myConfig != null) {
            Map<String, Object> application = (Map<String, Object>) myConfig.get("Application");
            if (application != null) {
                Map<String, Object> quickswitch = (Map<String, Object>) application.get("FlashlightQuickSwitch");
                if (quickswitch != null) {

                    Map<String, Object> website = (Map<String, Object>) quickswitch.get("FlashlightWebsite");

                    FlashConfig.showWebsite = (Boolean) website.get("Show");
                    FlashConfig.websiteDescription = (String) website.get("Description");
                    FlashConfig.websiteUrl = (String) website.get("WebsiteURL");

                    com.tormerio.quickswitch.QuickSwitchConfig.appDescription = (Map<String, Object>) quickswitch.get("Apps");

                    com.tormerio.quickswitch.QuickSwitchConfig.appName = com.tormerio.quickswitch.QuickSwitchConfig.getLocalizedString(quickswitch, "Title");
                }
            }
        }
    }

    public void applyQuickSwitchConfig(Map<String, Object> myConfig, boolean animate) {
        // There are no null checks; the only shown caller wraps it in a try block, so a missing
        // entry ends the method with the button left as initViews set it.
        Map<String, Object> application = (Map<String, Object>) myConfig.get("Application");
        Map<String, Object> quickswitch = (Map<String, Object>) application.get("FlashlightQuickSwitch");
        Map<String, Object> website = (Map<String, Object>) quickswitch.get("FlashlightWebsite");
        FlashConfig.showWebsite = (Boolean) website.get("Show");
        FlashConfig.websiteDescription = (String) website.get("Description");
        FlashConfig.websiteUrl = (String) website.get("WebsiteURL");
        Map<String, Object> conditions = com.tormerio.quickswitch.QuickSwitchConfig.getRegionalConfig(quickswitch);
        Logger.debug("ihsquickswitch", "contitions is" + conditions.toString());
        Logger.debug("ihsquickswitch", "title is:" + com.tormerio.quickswitch.QuickSwitchConfig.getLocalizedString(quickswitch, "Title"));
        com.tormerio.quickswitch.QuickSwitchConfig.appDescription = (Map<String, Object>) quickswitch.get("Apps");

        // CanShowQuickSwitch is the master switch. When it is false the button is hidden and both
        // show flags are cleared.
        boolean canshowquickswitch = (Boolean) conditions.get("CanShowQuickSwitch");

        if (canshowquickswitch) {
            Logger.debug("ihsquickswitch", "canshowquickswitch is true");
            // Once another screen has requested the button, it is shown without checking the
            // conditions below.
            if (1 == getIntPref("surpax_quickswitch_from_others")) {
                countOtherFlashlightApps(true);
                if (1 != getIntPref("quickswitch_first_show")) {
                    com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_First_Appear", "By", "Plist");
                    setIntPref("quickswitch_first_show", 1);

                }

                if (1 != getIntPref("quickswitch_have_showed")) {
                    com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_Appear", "By", "Plist");
                }
                setIntPref("quickswitch_have_showed", 1);
            } else {
                Logger.debug("ihsquickswitch", "get condition first.");
                int accumulateUseTime = (Integer) conditions.get("AccumulateUseTime");
                int daysFromFirstUse = (Integer) conditions.get("DaysFromFirstUse");
                int useCount = (Integer) conditions.get("UseCount");
                int limitProbability = (Integer) conditions.get("Probability");
                boolean showByRestrictedUser = (Boolean) conditions.get("ShowByRestrictedUser");
                Logger.debug("ihsquickswitch", "AccumulateUseTime=" + accumulateUseTime + ",DaysFromFirstUse" + daysFromFirstUse
                        + ",UseCount=" + useCount + ",Probability" + limitProbability
                        + ",ShowByRestrictedUser=" + showByRestrictedUser);

                //Restricted user
                boolean isRestrictedUser = com.tormerio.commons.config.ConfigManager.isRestrictedUser();
                // Picks 0–99 and passes when it is at most Probability, so a Probability of 30
                // passes for 31 of the 100 values.
                int randomNumber = new Random().nextInt(100);
                Logger.debug("ihsquickswitch", "remoteconfig,restricted user=" + isRestrictedUser + ",randomNumber=" + randomNumber);
                Logger.debug("ihsquickswitch", "app,limit1=" + com.tormerio.app.framework.ApplicationState.getUsageTime() / 60.0f + ",randomNumber" + randomNumber);
                Logger.debug("ihsquickswitch", "app,limit2=" + (System.currentTimeMillis() - com.tormerio.app.framework.ApplicationState.getFirstUseTime()) / 86400000L);
                Logger.debug("ihsquickswitch", "app,limit3=" + com.tormerio.app.framework.ApplicationState.getUseCount());
                // All limits must hold: usage time divided by 60, whole days since first use, and
                // use count must each reach their thresholds. Restricted users pass only when
                // ShowByRestrictedUser is true.
                if (accumulateUseTime <= (com.tormerio.app.framework.ApplicationState.getUsageTime() / 60.0f)
                        && daysFromFirstUse <= (System.currentTimeMillis() - com.tormerio.app.framework.ApplicationState.getFirstUseTime()) / 86400000L
                        && useCount <= com.tormerio.app.framework.ApplicationState.getUseCount()
                        && randomNumber <= limitProbability
                        && (!isRestrictedUser || (isRestrictedUser && showByRestrictedUser))
                        ) {
                    Logger.debug("ihsquickswitch", "show quick switch now...");
                    // With animate the button fades in at once. Otherwise it fades in after the
                    // installed-app scan finishes.
                    if (animate) {
                        getInstance().animateQuickSwitch(true);
                    } else {
                        countOtherFlashlightApps(true);
                    }
                    if (1 != getIntPref("quickswitch_first_show")) {
                        com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_First_Appear",
                                "By", "Plist");
                        setIntPref("quickswitch_first_show", 1);
                    }

                    if (1 != getIntPref("quickswitch_have_showed")) {
                        com.tormerio.app.analytics.EventLogger.logEvent(
                                "SwitchButton_Appear", "By", "Plist");
                    }
                    setIntPref("quickswitch_have_showed", 1);

                } else {
                    Logger.debug("ihsquickswitch", "not match the conditions");
                    // The disappear event is logged only when the button had been shown, and the
                    // flag is then cleared so it is not logged twice.
                    if (1 == getIntPref("quickswitch_have_showed")) {
                        com.tormerio.app.analytics.EventLogger
                                .logEvent("SwitchButton_Disappear");
                    }
                    setIntPref("quickswitch_have_showed", 0);

                    if (animate) {
                        getInstance().animateQuickSwitch(false);
                    } else {
                        quickSwitchButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } else {
            if (1 == getIntPref("quickswitch_have_showed")) {
                com.tormerio.app.analytics.EventLogger.logEvent("SwitchButton_Disappear");
            }
            setIntPref("quickswitch_have_showed", 0);
            // Clearing the from-others flag means that once showing is allowed again, the
            // conditions decide instead of the earlier request.
            setIntPref("surpax_quickswitch_from_others", 0);

            if (animate) {
                getInstance().animateQuickSwitch(false);
            } else {
                quickSwitchButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean isLedAvailable() {
        return isLedSupported();
    }

    /**
     * LED闪光灯是否可用：未使用LCD模式，且不是已知不支持的机型
     */
    public boolean isLedSupported() {
        // Returns false in LCD mode or on a fixed list of manufacturer and model pairs. The
        // manufacturer is compared ignoring case, the model exactly.
        return !lcdInUse
                && !("samsung".equalsIgnoreCase(Build.MANUFACTURER) && "SPH-M820-BST"
                .equals(Build.MODEL))
                && !("samsung".equalsIgnoreCase(Build.MANUFACTURER) && "SGH-T679"
                .equals(Build.MODEL))
                && !("samsung".equalsIgnoreCase(Build.MANUFACTURER) && "SPH-D710"
                .equals(Build.MODEL))
                && !("ZTE".equalsIgnoreCase(Build.MANUFACTURER) && "N860"
                .equals(Build.MODEL))
                && !("ZTE".equalsIgnoreCase(Build.MANUFACTURER) && "ZTE-SKATE"
                .equals(Build.MODEL))
                && !("LGE".equalsIgnoreCase(Build.MANUFACTURER) && "LG-LS855"
                .equals(Build.MODEL))
                && !("Motorola".equalsIgnoreCase(Build.MANUFACTURER) && "A854"
                .equals(Build.MODEL));
    }

    /**
     * Null until addCoverView has run in initViews.
     */
    public View getCoverView() {
        return coverView;
    }

    public View getRootView() {
        return findViewById(R.id.root_view);
    }

    public void stopTorch() {
        if (torchController != null)
            torchController.turnOff();
    }

    public void startTorch() {
        // Skips the call when the LED is already on, so steady mode can ask for a start on every
        // pass without switching it again.
        if (torchController != null && !torchController.isOn()) {
            torchController.turnOn();
        }
    }

    public void releaseTorch() {
        if (torchController != null)
            torchController.release();
    }

    public void clearStopListener() {
        stopListener = null;
    }
}
