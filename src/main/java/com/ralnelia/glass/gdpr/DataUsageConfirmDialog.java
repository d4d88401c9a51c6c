/*
 * An AlertDialog with custom content that has two views, ok and turn-off, and each forwards its
 * click to an optional listener. The dialog never dismisses itself, so each listener must close
 * it. A click with no listener set does nothing.
 */
package com.ralnelia.glass.gdpr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.iphonease.ledflashlight.button.R;
import com.selvivo.util.DisplayUtils;
import com.selvivo.util.ShapeDrawableFactory;

public final class DataUsageConfirmDialog extends AlertDialog {
    /**
     * Runs when tv_ok is clicked; it may stay null.
     */
    private ConfirmListener confirmListener;
    /**
     * Runs when tv_turn_off is clicked; it has the same listener type as the confirm one.
     */
    private ConfirmListener cancelListener;

    public DataUsageConfirmDialog(Context context) {
        super(context);
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(ConfirmListener listener) {
        cancelListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content must be set before findViewById, or the tv_ok and tv_turn_off lookups return
        // null.
        setContentView(R.layout.layout_data_usage_confirm_dialog);

        // Only the ok view gets this generated background; the turn-off view keeps whatever the
        // layout gives it.
        Drawable background = ShapeDrawableFactory.createDrawable(Color.parseColor("#2b84ff"), Color.parseColor("#33000000"),
                DisplayUtils.dpToPx(2.3f), true, true);
        View okLayout = findViewById(R.id.tv_ok);
        okLayout.setBackgroundDrawable(background);
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != confirmListener) {
                    confirmListener.onAction();
                }
            }

        });
        View cancelLayout = findViewById(R.id.tv_turn_off);
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != cancelListener) {
                    cancelListener.onAction();
                }
            }
        });
    }

    /**
     * A package-private callback with no arguments, used for both buttons.
     */
    interface ConfirmListener {
        void onAction();
    }
}
