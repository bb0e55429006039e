/*
 * Binds the group item layout. The LinearLayout root serves as groupItem, and bind looks up one
 * required title text beneath it, throwing if it is absent.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class GroupItemBinding {
  private final LinearLayout rootView;

  public final LinearLayout groupItem;

  public final AppCompatTextView title;

  private GroupItemBinding(LinearLayout rootView, LinearLayout groupItem,
      AppCompatTextView title) {
    this.rootView = rootView;
    this.groupItem = groupItem;
    this.title = title;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static GroupItemBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static GroupItemBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    // Inflated unattached. With attachToParent true the root is added below, which requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static GroupItemBinding bind(View rootView) {
    int id;
    missingId: {
      // The root itself is the groupItem view, so no search is needed; rootView and groupItem end
      // up as the same object.
      LinearLayout groupItem = (LinearLayout) rootView;

      id = R.id.title;
      AppCompatTextView title = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new GroupItemBinding((LinearLayout) rootView, groupItem, title);
    }
    // Only title can reach here, so the message always names R.id.title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
