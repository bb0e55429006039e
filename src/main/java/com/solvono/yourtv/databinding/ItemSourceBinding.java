/*
 * Binds the source list item layout, a LinearLayout root holding one required SwitchCompat, which
 * bind finds after inflate builds the tree.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ItemSourceBinding {

   private final LinearLayout rootView;

   public final SwitchCompat sourceSwitch;

   private ItemSourceBinding(LinearLayout rootView, SwitchCompat sourceSwitch) {
      this.rootView = rootView;
      this.sourceSwitch = sourceSwitch;
   }

   public LinearLayout getRoot() {
      return rootView;
   }

   public static ItemSourceBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ItemSourceBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // Inflated with attach false. When attachToParent is true the root is added by hand, so
      // parent must be non-null in that case.
      View root = inflater.inflate(R.layout.item_source, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ItemSourceBinding bind(View rootView) {
      int id;
      missingId: {
         // This is the only required view. If it is absent, the break leaves id as
         // R.id.source_switch, which the message names.
         id = R.id.source_switch;
         SwitchCompat sourceSwitch = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
         if (sourceSwitch == null) {
            break missingId;
         }

         // The root must be a LinearLayout, or this cast throws.
         return new ItemSourceBinding((LinearLayout) rootView, sourceSwitch);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
