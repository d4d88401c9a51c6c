/*
 * A dialog fragment that shows a fixed layout inside an AlertDialog. showDialog creates one and
 * shows it under a fixed tag unless the manager has already saved its state. It returns the
 * instance either way.
 */
package com.ralnelia.glass.gdpr;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.iphonease.ledflashlight.button.R;

public class RestartingProgressDialog extends DialogFragment {

    public static RestartingProgressDialog showDialog(FragmentManager manager) {
        RestartingProgressDialog dialog = new RestartingProgressDialog();
        dialog.showSafely(manager, "RestartingAppProgressDialog");
        return dialog;
    }

    public void showSafely(FragmentManager manager, String tag) {
        // Showing after state is saved would make the fragment commit throw IllegalStateException,
        // so the call is skipped.
        if (!manager.isStateSaved()) {
            show(manager, tag);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the builder attaches the view.
        View content = View.inflate(getContext(), R.layout.layout_restarting_progress_dialog, null);

        return new AlertDialog.Builder(getContext())
                .setView(content)
                .create();
    }

}
