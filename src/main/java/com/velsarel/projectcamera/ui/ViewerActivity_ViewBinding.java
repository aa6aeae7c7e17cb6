/*
 * Assigns ViewerActivity's four view fields from its layout by id and sets them back to null on
 * unbind; a second unbind then throws.
 */
package com.velsarel.projectcamera.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velsarel.projectcamera.R;

/**
 * Binds the four views ViewerActivity uses.
 */
public class ViewerActivity_ViewBinding<T extends ViewerActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ViewerActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Every lookup is required, so a missing id or a view of another class throws at bind time.
    // The toolbar is found by appbar_toolbar, not by toolbar.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.appbar_toolbar, "field 'mToolbar'", Toolbar.class);
    target.mImage = Utils.findRequiredViewAsType(source, R.id.image, "field 'mImage'", ImageView.class);
    target.mProgress = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgress'", ProgressBar.class);
    target.textViewStatus = Utils.findRequiredViewAsType(source, R.id.textViewStatus, "field 'textViewStatus'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mToolbar = null;
    target.mImage = null;
    target.mProgress = null;
    target.textViewStatus = null;

    this.target = null;
  }
}
