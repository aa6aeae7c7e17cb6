/*
 * Fills ViewActivity's three annotated view fields with views found by id under the given root,
 * and sets them back to null on unbind so the activity no longer holds those views.
 */
package com.velsarel.projectcamera.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velsarel.projectcamera.R;

public class ViewActivity_ViewBinding<T extends ViewActivity> implements Unbinder {
  protected T target;

  @UiThread
  public ViewActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws with the field name in its message when the id is missing or the view has
    // a different type.
    target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorLayout, "field 'coordinatorLayout'", CoordinatorLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.viewerRecyclerView, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind finds the target already cleared and throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.coordinatorLayout = null;
    target.mToolbar = null;
    target.mRecyclerView = null;

    this.target = null;
  }
}
