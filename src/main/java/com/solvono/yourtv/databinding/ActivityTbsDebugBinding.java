/*
 * Binds the layout used by the debug web screen. inflate creates the tree and bind pulls out its
 * single required WebView, pairing it with the FrameLayout root. If the WebView is absent, bind
 * throws rather than returning a binding.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;
import com.tencent.smtt.sdk.WebView;

public final class ActivityTbsDebugBinding {

   private final FrameLayout rootView;

   public final WebView webView;

   private ActivityTbsDebugBinding(FrameLayout rootView, WebView webView) {
      this.rootView = rootView;
      this.webView = webView;
   }

   public FrameLayout getRoot() {
      return rootView;
   }

   public static ActivityTbsDebugBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static ActivityTbsDebugBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // Inflated with attach false and added by hand below, so a null parent with attachToParent
      // true fails at addView.
      View root = inflater.inflate(R.layout.activity_tbs_debug, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ActivityTbsDebugBinding bind(View rootView) {
      int id;
      missingId: {
         id = R.id.webView;
         WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
         if (webView == null) {
            break missingId;
         }

         return new ActivityTbsDebugBinding((FrameLayout) rootView, webView);
      }
      // getResourceName turns the numeric ID into its package:type/name form, here ending in
      // id/webView, for the exception text.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
