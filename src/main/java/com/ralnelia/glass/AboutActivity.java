/*
 * Shows the About screen: a toolbar whose back arrow closes the screen, plus rows that open the
 * privacy policy, start a feedback email, and, when GdprHelper allows it, open the data-usage
 * settings screen. onCreate attaches each row's click listener. The policy and data-usage rows
 * launch through IntentLauncher. The feedback row goes through sendEmail, which builds a mailto
 * SENDTO intent and logs any launch error instead of throwing it. onOptionsItemSelected treats the
 * toolbar's up button as a request to finish the activity.
 */
package com.ralnelia.glass;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.tormerio.app.framework.activity.BaseActivity;
import com.tormerio.commons.settings.Logger;
import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.gdpr.DataUsageSettingsActivity;
import com.ralnelia.glass.gdpr.GdprHelper;
import com.selvivo.util.DisplayUtils;
import com.selvivo.util.IntentLauncher;

public class AboutActivity extends BaseActivity {

    /**
     * Does nothing when emailTo is null or empty, so no intent is sent with a bare "mailto:"
     * address. Any exception from building or starting the intent is caught and logged, so the
     * screen keeps running if no app can handle SENDTO.
     */
    private void sendEmail(String emailTo, String subject, String body) {

        if (!TextUtils.isEmpty(emailTo)) {
            try {
                Uri uri = Uri.parse("mailto:" + emailTo);
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                Logger.debug("emailTo(url) email to is " + uri.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Builds a VIEW intent for the URL held in the policy_url string resource. How the intent is
     * started is left to the caller.
     */
    public Intent getPolicyIntent() {
        String url = getString(R.string.policy_url);
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_settings);
        toolbar.setTitle(R.string.about);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.settings_activity_toolbar_bgn));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The left-pointing arrow is the default. Right-to-left layouts swap in the mirrored
        // drawable so the arrow still points back.
        Drawable backDrawable = getResources().getDrawable(
                R.drawable.toolbar_back_arrow);
        if (DisplayUtils.isRtl()) {
            backDrawable = getResources().getDrawable(
                    R.drawable.back_arrow_rtl);
        }
        // Whichever arrow was chosen is tinted white with SRC_ATOP, so only its opaque pixels take
        // the colour.
        backDrawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backDrawable);

        findViewById(R.id.privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.launch(AboutActivity.this, getPolicyIntent());
            }
        });

        findViewById(R.id.feed_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailTo = "feedback@mail.example";
                sendEmail(emailTo, "Feedback", "");
            }
        });
        // When the data-usage entry is not shown, the row is set to GONE so it takes no layout
        // space, and no listener is attached to it.
        if (GdprHelper.isDataUsageVisible()) {
            findViewById(R.id.data_usage_cell).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent dataUsageActivityIntent = new Intent(AboutActivity.this, DataUsageSettingsActivity.class);
                    IntentLauncher.launch(AboutActivity.this, dataUsageActivityIntent);
                }
            });
        } else {
            findViewById(R.id.data_usage_cell).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives the up indicator enabled in onCreate.
        // Finishing returns to the previous screen; any other item falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
