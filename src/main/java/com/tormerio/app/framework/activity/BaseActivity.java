/*
 * Base activity that reports each lifecycle step to ApplicationState and keeps at most one dialog
 * on screen. The backPressed flag is cleared in onStart and on the first back key-down. It is set
 * after onBackPressed runs. onStop passes it to ApplicationState.onActivityStopped, so a stop that
 * follows a back press can be told apart from any other stop.
 */
package com.tormerio.app.framework.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.tormerio.app.analytics.EventLogger;
import com.tormerio.app.framework.ApplicationState;

public class BaseActivity extends AppCompatActivity {

    private boolean backPressed = false;

    private AlertDialog dialog;

    /**
     * Any dialog already shown is dismissed first. If the activity is finishing, the new dialog is
     * stored but not shown, and onDestroy later dismisses it.
     */
    public void showDialog(AlertDialog alertDialog) {
        dismissDialog();
        dialog = alertDialog;
        if (!isFinishing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // An exception from the framework back handling is logged as an event and swallowed.
            // The flag below is set either way.
            super.onBackPressed();
        } catch (Exception e) {
            EventLogger.logEvent("onBackPressedCrash");
            e.printStackTrace();
        }

        backPressed = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationState.onActivityCreated(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissDialog();
        ApplicationState.onActivityDestroyed(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press clears the flag. Auto-repeat events, which have
        // a nonzero repeat count, leave it unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            backPressed = false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        backPressed = false;
        ApplicationState.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ApplicationState.onActivityStopped(this, backPressed);
    }
}
