/*
 * Binds the error layout. bind treats the FrameLayout root itself as the error view and looks up a
 * logo image, a LinearLayout and a message text beneath it. inflate only builds the tree and
 * delegates to bind, which throws if any of the three children is absent.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ErrorBinding {

   private final FrameLayout rootView;

   public final FrameLayout error;

   public final AppCompatImageView logo;

   public final LinearLayout main;

   public final AppCompatTextView msg;

   private ErrorBinding(FrameLayout rootView, FrameLayout error,
      AppCompatImageView logo, LinearLayout main, AppCompatTextView msg) {
      this.rootView = rootView;
      this.error = error;
      this.logo = logo;
      this.main = main;
      this.msg = msg;
   }

   public FrameLayout getRoot() {
      return rootView;
   }

   public static ErrorBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ErrorBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.error, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ErrorBinding bind(View rootView) {
      int id;
      missingId: {
         // No lookup is done for error because it is the root view. rootView and error therefore
         // refer to the same object, and this cast throws if the root is not a FrameLayout.
         FrameLayout error = (FrameLayout) rootView;

         // From here id tracks the current lookup, so a break leaves it naming the missing child;
         // for example, a layout without msg reports R.id.msg.
         id = R.id.logo;
         AppCompatImageView logo = (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
         if (logo == null) {
            break missingId;
         }

         id = R.id.main;
         LinearLayout main = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
         if (main == null) {
            break missingId;
         }

         id = R.id.msg;
         AppCompatTextView msg = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (msg == null) {
            break missingId;
         }

         return new ErrorBinding((FrameLayout) rootView, error, logo, main, msg);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
