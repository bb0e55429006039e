/*
 * Binds the menu layout: a LinearLayout root with two RecyclerViews and a set of source-switcher
 * controls (four ImageButtons, a TextView and their LinearLayout container). inflate creates the
 * view tree from R.layout.menu and passes it to bind. bind resolves every child id in a fixed
 * order and either builds the binding or throws on the first id not found. All fields are final,
 * so the binding keeps the views that were found when it was built.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class MenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView group;

  @NonNull
  public final RecyclerView list;

  /**
   * Refers to the same LinearLayout as rootView, so this field and getRoot return the same view.
   */
  @NonNull
  public final LinearLayout menu;

  @NonNull
  public final ImageButton sourceSwitcherAdd;

  @NonNull
  public final LinearLayout sourceSwitcherContainer;

  @NonNull
  public final ImageButton sourceSwitcherDelete;

  @NonNull
  public final ImageButton sourceSwitcherPrev;

  @NonNull
  public final ImageButton sourceSwitcherRefresh;

  @NonNull
  public final TextView sourceSwitcherText;

  private MenuBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView group,
      @NonNull RecyclerView list, @NonNull LinearLayout menu,
      @NonNull ImageButton sourceSwitcherAdd, @NonNull LinearLayout sourceSwitcherContainer,
      @NonNull ImageButton sourceSwitcherDelete, @NonNull ImageButton sourceSwitcherPrev,
      @NonNull ImageButton sourceSwitcherRefresh, @NonNull TextView sourceSwitcherText) {
    this.rootView = rootView;
    this.group = group;
    this.list = list;
    this.menu = menu;
    this.sourceSwitcherAdd = sourceSwitcherAdd;
    this.sourceSwitcherContainer = sourceSwitcherContainer;
    this.sourceSwitcherDelete = sourceSwitcherDelete;
    this.sourceSwitcherPrev = sourceSwitcherPrev;
    this.sourceSwitcherRefresh = sourceSwitcherRefresh;
    this.sourceSwitcherText = sourceSwitcherText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached anywhere and gets no layout
    // parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MenuBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false resolves layout parameters against it without adding the view. The
    // addView below does the attaching, so parent must be non-null when attachToParent is true, or
    // that call throws NullPointerException.
    View root = inflater.inflate(R.layout.menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MenuBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the first missing id is reported.
    int id;
    // The labeled block lets each failed lookup jump straight to the error path while id still
    // holds the failing resource. For example, if both list and source_switcher_text are absent,
    // id is R.id.list when the break happens, because list is checked first.
    missingId: {
      id = R.id.group;
      RecyclerView group = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (group == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root doubles as the menu view. A root of another type throws ClassCastException here,
      // but only after group and list have been found.
      LinearLayout menu = (LinearLayout) rootView;

      id = R.id.source_switcher_add;
      ImageButton sourceSwitcherAdd = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherAdd == null) {
        break missingId;
      }

      id = R.id.source_switcher_container;
      LinearLayout sourceSwitcherContainer =
          (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherContainer == null) {
        break missingId;
      }

      id = R.id.source_switcher_delete;
      ImageButton sourceSwitcherDelete = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherDelete == null) {
        break missingId;
      }

      id = R.id.source_switcher_prev;
      ImageButton sourceSwitcherPrev = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherPrev == null) {
        break missingId;
      }

      id = R.id.source_switcher_refresh;
      ImageButton sourceSwitcherRefresh = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherRefresh == null) {
        break missingId;
      }

      id = R.id.source_switcher_text;
      TextView sourceSwitcherText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sourceSwitcherText == null) {
        break missingId;
      }

      return new MenuBinding((LinearLayout) rootView, group, list, menu, sourceSwitcherAdd,
          sourceSwitcherContainer, sourceSwitcherDelete, sourceSwitcherPrev, sourceSwitcherRefresh,
          sourceSwitcherText);
    }
    // Turns the numeric id back into its resource name, so the exception message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
