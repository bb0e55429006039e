/*
 * Gives typed access to the views of the loading layout, a FrameLayout root holding a ProgressBar
 * and a LinearLayout. Either inflate method builds the view tree and passes it to bind, which
 * looks up each required child and stores it in a final field, so callers reach the views through
 * one immutable object.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class LoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar bar;

  /**
   * Same object as rootView, so this field and getRoot return the same view.
   */
  @NonNull
  public final FrameLayout loading;

  @NonNull
  public final LinearLayout main;

  private LoadingBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar bar,
      @NonNull FrameLayout loading, @NonNull LinearLayout main) {
    this.rootView = rootView;
    this.bar = bar;
    this.loading = loading;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false takes layout parameters from it without adding the view. The
    // addView below does the attaching, so parent must be non-null whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the first missing id is reported.
    int id;
    missingId: {
      id = R.id.bar;
      ProgressBar bar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (bar == null) {
        break missingId;
      }

      // The root itself serves as the loading view. If the root is not a FrameLayout, this cast
      // throws ClassCastException instead of the missing-id error.
      FrameLayout loading = (FrameLayout) rootView;

      id = R.id.main;
      LinearLayout main = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }

      return new LoadingBinding((FrameLayout) rootView, bar, loading, main);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
