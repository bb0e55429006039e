/*
 * Binds the help layout, a ScrollView root holding one required TextView. inflate builds the tree
 * and bind looks up that TextView, throwing if it is missing.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class HelpBinding {
  private final ScrollView rootView;

  public final TextView helpText;

  private HelpBinding(ScrollView rootView, TextView helpText) {
    this.rootView = rootView;
    this.helpText = helpText;
  }

  public ScrollView getRoot() {
    return rootView;
  }

  public static HelpBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static HelpBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Attaching is done separately below, so a null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.help, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static HelpBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.helpText;
      TextView helpText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (helpText == null) {
        break missingId;
      }

      // The root must be a ScrollView; a different root type makes this cast throw.
      return new HelpBinding((ScrollView) rootView, helpText);
    }
    // The only lookup is helpText, so the thrown message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
