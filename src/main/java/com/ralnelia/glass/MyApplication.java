/*
 * Application object that sets up multidex, ads, GDPR state, notifications, an optional
 * lock-screen controller and WidgetService, then drives a custom rate dialog from session events.
 * At session start, rateAlertListener becomes FlashlightActivity's stop listener only if the
 * activity exists, its LED is available, the guide-shown preference is true and no alert is
 * showing. At session end that preference is written true and the stop listener is cleared. When
 * the activity reports onFinish, rateAlertListener installs an AlertManager handler that draws
 * "RateAlert" as an animated bottom dialog, then flushes pending alerts.
 */
package com.ralnelia.glass;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormerio.app.alerts.AlertManager;
import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.events.GlobalEventCenter;
import com.tormerio.commons.settings.ParamBundle;
import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.gdpr.GdprManager;
import com.ralnelia.glass.lockscreen.LockScreenController;
import com.ralnelia.glass.util.DeviceUtils;
import com.ralnelia.glass.util.EventBatch;

import net.vallara.AcbAdsManager;
import net.vallara.ads.expressad.ExpressAdManager;

import java.util.List;

public class MyApplication extends AppFramework {
    /**
     * Created only when the app may draw overlays, so it stays null otherwise.
     */
    private LockScreenController lockScreenController;
    /**
     * The private preferences file named after the package. It is assigned in onCreate before
     * sessionListener is registered, and sessionListener reads it.
     */
    private SharedPreferences sharedPrefs;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can be loaded.
        MultiDex.install(this);
    }

    @Override
    protected String getConfigName() {
        // Name of the config file that the framework base class loads.
        return "config-r.ya";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AcbAdsManager.getInstance().init(this);
        ExpressAdManager.getInstance().activatePlacements("Banner");

        sharedPrefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

        GdprManager.getInstance().init(this);

        // The notification helper, the overlay controller and the preference-gated WidgetService
        // start run only on API 14 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NotificationHelper.getInstance(this);

            if (DeviceUtils.canDrawOverlays(getAppContext())) {
                lockScreenController  = new LockScreenController(this);
            }

            // Reads the same file as sharedPrefs, and is false when the key was never written.
            boolean widgetOn = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("pref_lock_screen_float_icon_on", false);
            if (widgetOn) {
                Intent startIntent = new Intent(this, WidgetService.class);
                DeviceUtils.startServiceSafely(this, startIntent);
            }
        }

        // One listener instance serves both events. onTerminate detaches it from every event with
        // removeListenerFromAll.
        GlobalEventCenter.addListener("hs.app.session.SESSION_START", sessionListener);
        GlobalEventCenter.addListener("hs.app.session.SESSION_END", sessionListener);

        Intent startIntent = new Intent(this, WidgetService.class);
        DeviceUtils.startServiceSafely(this, startIntent);
    }

    @Override
    public void onTerminate() {
        GlobalEventCenter.removeListenerFromAll(sessionListener);
        super.onTerminate();
    }

    private EventListener sessionListener = new EventListener() {
        @Override
        public void onEvent(String eventName, ParamBundle args) {

            if ("hs.app.session.SESSION_START".equals(eventName)) {
                if (Build.VERSION.SDK_INT >= 14) {
                }

                // These two calls run on every session start, before the FlashlightActivity
                // checks, so they still happen when the activity is absent.
                EventBatch.flushAll();
                AlertManager.prepare();

                // With no live FlashlightActivity there is nothing to attach the rate listener to,
                // so the handling stops here.
                if (FlashlightActivity.getInstance() == null) {
                    return;
                }
                // The guide-shown flag is only written true at a session end that finds the
                // activity alive. So in the first such session the listener is not attached; from
                // the next session on, it is attached unless the LED is unavailable or an alert is
                // already showing.
                if (!FlashlightActivity.getInstance().isLedAvailable()) {
                    Logger.debug("delay rate alert because should not show rate alert");
                } else if (sharedPrefs.getBoolean("pref_is_lock_screen_float_icon_switch_guide_shown", false) &&
                        !AlertManager.isShowing()) {
                    FlashlightActivity.getInstance().setStopListener(rateAlertListener);
                }
            }
            if ("hs.app.session.SESSION_END".equals(eventName)) {

                if (FlashlightActivity.getInstance() != null) {
                    // apply saves asynchronously. The true value is what the next session start
                    // checks before attaching rateAlertListener.
                    getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("pref_is_lock_screen_float_icon_switch_guide_shown", true).apply();
                    FlashlightActivity.getInstance().clearStopListener();
                }
            }
        }
    };

    /**
     * FlashlightActivity calls onFinish on this listener. It installs the custom alert handler,
     * then AlertManager.flush gives any pending alert a chance to pass through it.
     */
    private FlashlightActivity.StopListener rateAlertListener = new FlashlightActivity.StopListener() {

        @Override
        public void onFinish() {
            AlertManager.setHandler(new AlertManager.AlertHandler() {
                @Override
                public boolean handle(final Activity activity, String alertName, String title,
                                      String message, final List<String> buttonTitles, final List<DialogInterface.OnClickListener> buttonListeners) {
                    // Returning false leaves every other alert name to AlertManager's own
                    // handling.
                    if (!alertName.equalsIgnoreCase("RateAlert")) {
                        return false;
                    }

                    // When the activity is null or finishing, returning true marks the alert as
                    // handled even though no dialog is shown.
                    if (activity == null || activity.isFinishing()) {
                        return true;
                    }
                    final View view = LayoutInflater.from(activity).inflate(R.layout.custom_rate_alert, null);
                    // Because the dialog cannot be cancelled, it closes only through one of the
                    // two buttons below, which dismiss it.
                    final Dialog dialog = new Dialog(activity, R.style.DialogSlideAnim);
                    dialog.setCancelable(false);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.setContentView(view);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                    Button rateLater = (Button) view.findViewById(R.id.rate_later);
                    // buttonTitles and buttonListeners are read in parallel: index 1 is the later
                    // button and index 0 is the rate-now button. Each click dismisses the dialog
                    // first, then calls the listener at the same index with that index as the
                    // which argument, then logs an event.
                    rateLater.setText(buttonTitles.get(1));
                    rateLater.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            buttonListeners.get(1).onClick(dialog, 1);
                            EventLogger.logEvent("custom_rate_alert_later_clicked");
                        }
                    });
                    Button rateNow = (Button) view.findViewById(R.id.rate_now);
                    rateNow.setText(buttonTitles.get(0));
                    rateNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            buttonListeners.get(0).onClick(dialog, 0);
                            EventLogger.logEvent("custom_rate_alert_ratenow_clicked");
                        }
                    });

                    TextView rateAlertTitle = (TextView) view.findViewById(R.id.rate_alert_title);
                    rateAlertTitle.setText(title);
                    TextView rateAlertBody = (TextView) view.findViewById(R.id.rate_alert_body);
                    rateAlertBody.setText(message);

                    // screenSize[0] is used as the width and screenSize[1] as the height. The
                    // window is moved up by a tenth of the height; for example, a 1920 px height
                    // gives y = -192.
                    int[] screenSize = DeviceUtils.getScreenSize(activity, view);
                    WindowManager.LayoutParams layout = dialog.getWindow().getAttributes();
                    layout.gravity = Gravity.CENTER_HORIZONTAL;
                    layout.y = (-screenSize[1]) / 10;
                    dialog.show();

                    EventLogger.logEvent("custom_rate_alert_showed");

                    // The width is 80% of the screen width; for example, 1080 px gives 864. The
                    // height wraps the content. setLayout is applied after show, to the window
                    // that show produced.
                    int width = (int) (screenSize[0] * 0.80f);
                    dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                    final ImageView monster = (ImageView) view.findViewById(R.id.rate_alert_monster);

                    // Chained animation: the monster plays first. When it ends, and after a 200 ms
                    // delay, the first star plays the big animation and turns orange as that
                    // starts. When each star's big animation ends, that star plays the small
                    // animation and the next star starts its big one, up to the fifth star.
                    Animation monsterAnim = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_monster);
                    monsterAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation arg0) {
                            final Animation oneStarbig = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_big);
                            final ImageView oneStar = (ImageView) view.findViewById(R.id.first_star);
                            oneStarbig.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    oneStar.setBackgroundResource(R.drawable.rate_alert_star_orange);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    final Animation oneStarSmall = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_small);
                                    oneStar.startAnimation(oneStarSmall);

                                    final ImageView twoStar = (ImageView) view.findViewById(R.id.second_star);
                                    final Animation twoStarbig = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_big);
                                    twoStarbig.setAnimationListener(new Animation.AnimationListener() {

                                        @Override
                                        public void onAnimationStart(Animation animation) {
                                            twoStar.setBackgroundResource(R.drawable.rate_alert_star_orange);
                                        }


                                        @Override
                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation arg0) {
                                            Animation twoStarSmall = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_small);
                                            twoStar.startAnimation(twoStarSmall);
                                            final ImageView threeStar = (ImageView) view.findViewById(R.id.third_star);
                                            Animation threeStarbig = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_big);
                                            threeStarbig.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {
                                                    threeStar.setBackgroundResource(R.drawable.rate_alert_star_orange);
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation arg0) {
                                                    Animation threStarSmall = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_small);
                                                    threeStar.startAnimation(threStarSmall);
                                                    final ImageView fouStar = (ImageView) view.findViewById(R.id.fourth_star);
                                                    Animation fouStarbig = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_big);
                                                    fouStarbig.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {
                                                            fouStar.setBackgroundResource(R.drawable.rate_alert_star_orange);
                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {
                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation arg0) {
                                                            Animation fouStarSmall = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_small);
                                                            fouStar.startAnimation(fouStarSmall);
                                                            final ImageView fivStar = (ImageView) view.findViewById(R.id.fifth_star);
                                                            Animation fivStarbig = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_big);
                                                            fivStarbig.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {
                                                                    fivStar.setBackgroundResource(R.drawable.rate_alert_star_orange);
                                                                }
                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {
                                                                    // Only the fifth star's big animation is cancelled
                                                                    // when it repeats, so it runs through one cycle at
                                                                    // most.
                                                                    animation.cancel();
                                                                }
                                                                @Override
                                                                public void onAnimationEnd(Animation arg0) {
                                                                    Animation fivStarSmall = AnimationUtils.loadAnimation(activity, R.anim.rate_alert_star_small);
                                                                    fivStar.startAnimation(fivStarSmall);
                                                                }
                                                            });
                                                            fivStar.startAnimation(fivStarbig);
                                                        }
                                                    });
                                                    fouStar.startAnimation(fouStarbig);
                                                }
                                            });
                                            threeStar.startAnimation(threeStarbig);
                                        }
                                    });
                                    twoStar.startAnimation(twoStarbig);
                                }
                            });
                            // Waits 200 ms after the monster animation ends before the first star
                            // starts.
                            oneStar.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    oneStar.startAnimation(oneStarbig);
                                }
                            }, 200);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    monster.startAnimation(monsterAnim);
                    // Returning true tells AlertManager that RateAlert was shown by this handler.
                    return true;
                }
            });
            // Delivers any alert already queued, so it reaches the handler installed just above.
            AlertManager.flush();
        }
    };

}
