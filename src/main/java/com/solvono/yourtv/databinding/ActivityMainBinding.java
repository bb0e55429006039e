/*
 * Binds the main activity layout. inflate builds the view tree and hands it to bind, which looks
 * up two required FrameLayout containers by ID and wraps them with the root in one holder. If the
 * layout lacks either container, bind throws instead of returning a partial binding.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ActivityMainBinding {

   private final FrameLayout rootView;

   public final FrameLayout mainBrowseFragment;

   public final FrameLayout sourceSelectContainer;

   private ActivityMainBinding(FrameLayout rootView,
      FrameLayout mainBrowseFragment, FrameLayout sourceSelectContainer) {
      this.rootView = rootView;
      this.mainBrowseFragment = mainBrowseFragment;
      this.sourceSelectContainer = sourceSelectContainer;
   }

   public FrameLayout getRoot() {
      return rootView;
   }

   public static ActivityMainBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   /**
    * The tree is always inflated unattached and then added by hand. So parent must be non-null
    * whenever attachToParent is true, or addView throws.
    */
   public static ActivityMainBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.activity_main, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static ActivityMainBinding bind(View rootView) {
      int id;
      // Each lookup stores its ID in id before searching, so breaking out of this block leaves id
      // naming the first missing view. The order of lookups here decides which one is reported
      // when several are absent.
      missingId: {
         id = R.id.main_browse_fragment;
         FrameLayout mainBrowseFragment = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
         if (mainBrowseFragment == null) {
            break missingId;
         }

         id = R.id.source_select_container;
         FrameLayout sourceSelectContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
         if (sourceSelectContainer == null) {
            break missingId;
         }

         // rootView must itself be a FrameLayout, or this cast throws ClassCastException.
         return new ActivityMainBinding((FrameLayout) rootView, mainBrowseFragment,
             sourceSelectContainer);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
