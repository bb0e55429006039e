/*
 * Binds the info layout. bind resolves six required children beneath a LinearLayout root and
 * returns them together: a FrameLayout container, two LinearLayouts, an image and two text views.
 * inflate only creates the tree and delegates to bind. Lookups stop at the first child that is not
 * found and throw with its resource name, so a returned binding has every field set.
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

public final class InfoBinding {

   private final LinearLayout rootView;

   public final FrameLayout container;

   public final AppCompatTextView desc;

   public final LinearLayout info;

   public final AppCompatImageView logo;

   public final LinearLayout main;

   public final AppCompatTextView title;

   private InfoBinding(LinearLayout rootView, FrameLayout container,
      AppCompatTextView desc, LinearLayout info, AppCompatImageView logo,
      LinearLayout main, AppCompatTextView title) {
      this.rootView = rootView;
      this.container = container;
      this.desc = desc;
      this.info = info;
      this.logo = logo;
      this.main = main;
      this.title = title;
   }

   public LinearLayout getRoot() {
      return rootView;
   }

   public static InfoBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static InfoBinding inflate(LayoutInflater inflater, ViewGroup parent,
       boolean attachToParent) {
      // The parent supplies layout params only. The root is added with addView below when
      // attachToParent is true, so parent must not be null then.
      View root = inflater.inflate(R.layout.info, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static InfoBinding bind(View rootView) {
      int id;
      // Lookup order is container, desc, info, logo, main, title, and id is set before each
      // search. For example, a layout with logo and title both missing reports R.id.logo and never
      // looks up title.
      missingId: {
         id = R.id.container;
         FrameLayout container = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
         if (container == null) {
            break missingId;
         }

         id = R.id.desc;
         AppCompatTextView desc = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (desc == null) {
            break missingId;
         }

         id = R.id.info;
         LinearLayout info = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
         if (info == null) {
            break missingId;
         }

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

         id = R.id.title;
         AppCompatTextView title = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (title == null) {
            break missingId;
         }

         // The cast requires a LinearLayout root; any other type throws ClassCastException.
         return new InfoBinding((LinearLayout) rootView, container, desc, info, logo, main, title);
      }
      String missingId = rootView.getResources().getResourceName(id);
      // A NullPointerException here signals a layout mismatch, not a null argument.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
