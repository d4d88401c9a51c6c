/*
 * Settings screen with a toolbar up button, a smart-lock switch and a link to AboutActivity. The
 * switch starts from DeviceUtils.isChargingModuleEnabled. Tapping its row flips it, stores the new
 * state through DeviceUtils.setChargingModuleEnabled and logs an on or off event.
 */
package com.ralnelia.glass;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.tormerio.app.analytics.EventLogger;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.util.DeviceUtils;

public class SettingsActivity extends BaseActivity {

    private SwitchCompat smartLockSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        toolbar.setTitle(R.string.settings_activity_toolbar_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.settings_activity_toolbar_bgn));

        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow. Its clicks arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Tints the arrow white with SRC_ATOP so it matches the white title on the coloured
        // toolbar.
        Drawable drawable = getResources().getDrawable(R.drawable.toolbar_back_arrow);
        drawable.setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);

        smartLockSwitch = (SwitchCompat) findViewById(R.id.smart_lock_switch_compat);
        // Reflects the stored setting each time the screen is created.
        smartLockSwitch.setChecked(DeviceUtils.isChargingModuleEnabled());
        RelativeLayout smartLockSwitchHolder = (RelativeLayout) findViewById(R.id.smart_lock_settings_holder);
        smartLockSwitchHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are handled on the whole row. The switch is flipped first, so the new
                // checked state is the value that gets stored and logged.
                smartLockSwitch.setChecked(!smartLockSwitch.isChecked());
                DeviceUtils.setChargingModuleEnabled(smartLockSwitch.isChecked());

                if (smartLockSwitch.isChecked()) {
                    EventLogger.logEvent("Flashlight_setting_charger_clicked", "action", "on");
                } else {
                    EventLogger.logEvent("Flashlight_setting_charger_clicked", "action", "off");
                }
            }
        });

        RelativeLayout about = (RelativeLayout) findViewById(R.id.about_settings_holder);
        about.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
                startActivity(intent);

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this screen and returns to whatever lies beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
