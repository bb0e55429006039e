/*
 * Binds the channel row layout. inflate creates the tree, and bind resolves four required children
 * beneath a LinearLayout root: a RelativeLayout, a FrameLayout and two text views. Lookups run in
 * a fixed order, and the first one that returns null ends the search with an exception naming that
 * ID.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ChannelBinding {

   private final LinearLayout rootView;

   public final RelativeLayout channel;

   public final AppCompatTextView content;

   public final FrameLayout main;

   public final AppCompatTextView time;

   private ChannelBinding(LinearLayout rootView, RelativeLayout channel,
      AppCompatTextView content, FrameLayout main,
      AppCompatTextView time) {
      this.rootView = rootView;
      this.channel = channel;
      this.content = content;
      this.main = main;
      this.time = time;
   }

   public LinearLayout getRoot() {
      return rootView;
   }

   public static ChannelBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ChannelBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // The parent is passed only so that it supplies layout params. Attaching is done by hand
      // below, so attachToParent with a null parent throws.
      View root = inflater.inflate(R.layout.channel, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ChannelBinding bind(View rootView) {
      int id;
      // Example: if both content and time are missing, the search stops at content and id still
      // holds R.id.content, so the message names that ID. time is never looked up.
      missingId: {
         id = R.id.channel;
         RelativeLayout channel = (RelativeLayout) ViewBindings.findChildViewById(rootView, id);
         if (channel == null) {
            break missingId;
         }

         id = R.id.content;
         AppCompatTextView content = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (content == null) {
            break missingId;
         }

         id = R.id.main;
         FrameLayout main = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
         if (main == null) {
            break missingId;
         }

         id = R.id.time;
         AppCompatTextView time = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
         if (time == null) {
            break missingId;
         }

         // The root must be a LinearLayout; any other type makes this cast throw.
         return new ChannelBinding((LinearLayout) rootView, channel, content, main, time);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
