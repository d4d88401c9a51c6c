/*
 * A LinearLayout that keeps a listener supplied by its owner. Once inflated, it also keeps a
 * reference to its child gif_loading_circle.
 */
package com.ralnelia.glass.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.iphonease.ledflashlight.button.R;

public final class AdLoadingView extends LinearLayout {

  private OnLoadingListener loadingListener;

  private View loadingCircle;

  private static final String TAG = AdLoadingView.class.getSimpleName();

  public AdLoadingView(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // Looked up here because the children exist only after inflation finishes.
    loadingCircle = findViewById(R.id.gif_loading_circle);
  }

  public void setOnLoadingListener(OnLoadingListener loadingListener) {
    this.loadingListener = loadingListener;
  }

  /**
   * Declares no methods.
   */
  public interface OnLoadingListener {
  }

}
