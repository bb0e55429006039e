/*
 * Binds the list item layout. bind finds two images and a title text beneath a ConstraintLayout
 * root, which is also exposed as listItem. inflate builds the tree and passes it to bind, which
 * throws naming the first missing child.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ListItemBinding {

   private final ConstraintLayout rootView;

   public final AppCompatImageView heart;

   public final AppCompatImageView icon;

   public final ConstraintLayout listItem;

   public final AppCompatTextView title;

   private ListItemBinding(ConstraintLayout rootView, AppCompatImageView heart,
      AppCompatImageView icon, ConstraintLayout listItem,
      AppCompatTextView title) {
      this.rootView = rootView;
      this.heart = heart;
      this.icon = icon;
      this.listItem = listItem;
      this.title = title;
   }

   public ConstraintLayout getRoot() {
      return rootView;
   }

   public static ListItemBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ListItemBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // The parent only supplies layout params. Attaching happens below with addView, which needs
      // a non-null parent whenever attachToParent is true.
      View root = inflater.inflate(R.layout.list_item, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ListItemBinding bind(View rootView) {
      int id;
      // Searches run heart, icon, then title, and id holds the current one. So a layout missing
      // both icon and title reports R.id.icon.
      missingId: {
         id = R.id.heart;
         AppCompatImageView heart = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
         if (heart == null) {
            break missingId;
         }

         id = R.id.icon;
         AppCompatImageView icon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
         if (icon == null) {
            break missingId;
         }

         // Taken from the root rather than searched for, so listItem and rootView are the same
         // object. Placing it between lookups does not change which ID gets reported.
         ConstraintLayout listItem = (ConstraintLayout) rootView;

         id = R.id.title;
         AppCompatTextView title = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (title == null) {
            break missingId;
         }

         return new ListItemBinding((ConstraintLayout) rootView, heart, icon, listItem, title);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
