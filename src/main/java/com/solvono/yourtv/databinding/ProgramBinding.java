/*
 * Binds the program layout: a RelativeLayout root with one RecyclerView. inflate builds the tree
 * from R.layout.program and passes it to bind. bind confirms that the list child exists and
 * returns a holder whose final fields keep the root and the list.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ProgramBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView list;

  /**
   * Same object as rootView, which getRoot also returns.
   */
  @NonNull
  public final RelativeLayout program;

  private ProgramBinding(@NonNull RelativeLayout rootView, @NonNull RecyclerView list,
      @NonNull RelativeLayout program) {
    this.rootView = rootView;
    this.list = list;
    this.program = program;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgramBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated detached and then added with addView, so a null parent with
    // attachToParent true fails at that call.
    View root = inflater.inflate(R.layout.program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgramBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the first missing id is reported.
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root cast comes after the list lookup, so a missing list is reported even if the root
      // type is also wrong.
      RelativeLayout program = (RelativeLayout) rootView;

      return new ProgramBinding((RelativeLayout) rootView, list, program);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
