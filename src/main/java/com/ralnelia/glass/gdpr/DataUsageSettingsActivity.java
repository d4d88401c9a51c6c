/*
 * A settings screen whose switch shows whether data-usage consent is accepted. The switch itself
 * is not clickable; taps on the surrounding cell drive it. Turning it on grants consent at once
 * through onCheckedChanged. Turning it off opens the confirm dialog, whose turn-off button revokes
 * consent, shows a restarting dialog and ends the process three seconds later.
 */
package com.ralnelia.glass.gdpr;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.iphonease.ledflashlight.button.R;
import com.tormerio.app.framework.GdprConsent;

public class DataUsageSettingsActivity extends SettingsBaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * It is made non-clickable in onCreate, so it changes only through cell taps and code.
     */
    private SwitchCompat toggleButton;
    private View usageCell;

    /**
     * Built lazily and set back to null whenever either button closes it, so the next opening
     * builds a new one.
     */
    private DataUsageConfirmDialog confirmDialog;
    /**
     * Non-null from showProgressDialog until dismissProgressDialog, even if the fragment manager
     * skipped showing it.
     */
    private RestartingProgressDialog progressDialog;

    private void showConfirmDialog() {
        dismissProgressDialog();

        if (null == confirmDialog) {
            confirmDialog = new DataUsageConfirmDialog(this);
            confirmDialog.setConfirmListener(new DataUsageConfirmDialog.ConfirmListener() {
                @Override
                public void onAction() {
                    // The null check and the reset keep a second tap from acting on a dialog that
                    // is already closed.
                    if (null != confirmDialog) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                    }
                }
            });
            confirmDialog.setCancelListener(new DataUsageConfirmDialog.ConfirmListener() {
                @Override
                public void onAction() {
                    if (null != confirmDialog) {
                        confirmDialog.dismiss();
                        confirmDialog = null;
                        // The event is logged before consent is revoked. The setChecked(false)
                        // below triggers onCheckedChanged, which ignores the off state.
                        AnalyticsLogger.logEvent("GDPR_Access_Closed_Settings");

                        GdprHelper.setConsentGranted(false);
                        toggleButton.setChecked(false);
                        // The restarting dialog then stays on screen for the three-second delay
                        // before System.exit ends the process.
                        showProgressDialog();

                        // Close the process
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        }, 3000);
                    }
                }
            });
        }

        confirmDialog.show();
    }

    private void showProgressDialog() {
        if (null == progressDialog) {
            progressDialog = RestartingProgressDialog.showDialog(getSupportFragmentManager());
        }
    }

    private void dismissProgressDialog() {
        // Skipped while the activity is finishing, and in that case the field keeps its value.
        if (null != progressDialog && !isFinishing()) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_data_usage_settings;
    }

    @Override
    protected int getTitleResId() {
        return R.string.gdpr_settings_cell;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the switch turning on writes consent; revoking happens in the confirm dialog's
        // turn-off action.
        if (buttonView == toggleButton && isChecked) {
            GdprHelper.setConsentGranted(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == usageCell) {
            if (toggleButton.isChecked()) {
                showConfirmDialog();
            } else {
                // performClick still toggles the switch even though it is not clickable. That
                // reaches onCheckedChanged, which grants consent.
                toggleButton.performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toggleButton = (SwitchCompat) findViewById(R.id.data_usage_toggle_button);
        // The listener is attached before the initial setChecked. So opening the screen when
        // consent is already accepted grants it again.
        toggleButton.setOnCheckedChangeListener(this);
        toggleButton.setFocusableInTouchMode(false);
        toggleButton.setClickable(false);
        boolean isChecked = GdprConsent.getConsentState() == GdprConsent.ConsentState.ACCEPTED;
        toggleButton.setChecked(isChecked);

        usageCell = findViewById(R.id.data_usage_cell);
        usageCell.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != confirmDialog) {
            // Closed here so the dialog window does not outlive the activity.
            confirmDialog.dismiss();
        }

        dismissProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

}
