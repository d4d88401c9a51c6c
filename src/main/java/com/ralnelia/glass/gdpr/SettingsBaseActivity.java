/*
 * Base class for settings screens: a subclass supplies a layout and a title. onCreate sets that
 * layout, colours its toolbar and makes it the action bar with an up arrow. Pressing that arrow
 * finishes the screen.
 */
package com.ralnelia.glass.gdpr;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.facebook.ads.R;
import com.tormerio.app.framework.activity.BaseActivity;

public abstract class SettingsBaseActivity extends BaseActivity {

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain a view with id toolbar, or the calls below throw
        // NullPointerException.
        setContentView(getLayoutResId());

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getTitleResId());
        toolbar.setTitleTextColor(ContextCompat.getColor(this, com.iphonease.ledflashlight.button.R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this,
                com.iphonease.ledflashlight.button.R.color.settings_activity_toolbar_bgn));

        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar was just called.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            // Any other item goes to the base activity.
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }
}
