/*
 * Binds the source selection fragment layout. bind resolves three TextViews, a LinearLayout and a
 * RecyclerView beneath a LinearLayout root, and that root is also exposed as sourceSelectRoot.
 * inflate builds the tree and hands it to bind. A missing child makes bind throw with that child's
 * resource name.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class FragmentSourceSelectBinding {

   private final LinearLayout rootView;

   public final TextView channelName;

   public final LinearLayout content;

   public final TextView currentSource;

   public final TextView sourceCount;

   public final RecyclerView sourceList;

   public final LinearLayout sourceSelectRoot;

   private FragmentSourceSelectBinding(LinearLayout rootView,
      TextView channelName, LinearLayout content,
      TextView currentSource, TextView sourceCount,
      RecyclerView sourceList, LinearLayout sourceSelectRoot) {
      this.rootView = rootView;
      this.channelName = channelName;
      this.content = content;
      this.currentSource = currentSource;
      this.sourceCount = sourceCount;
      this.sourceList = sourceList;
      this.sourceSelectRoot = sourceSelectRoot;
   }

   public LinearLayout getRoot() {
      return rootView;
   }

   public static FragmentSourceSelectBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static FragmentSourceSelectBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // The parent, if given, only supplies layout params here. Attachment happens through addView
      // below, which needs a non-null parent when attachToParent is true.
      View root = inflater.inflate(R.layout.fragment_source_select, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static FragmentSourceSelectBinding bind(View rootView) {
      int id;
      // Five lookups run in the order channel_name, content, current_source, source_count,
      // source_list. id always holds the one being searched, so a break reports it; for example, a
      // missing list reports R.id.source_list.
      missingId: {
         id = R.id.channel_name;
         TextView channelName = (TextView) ViewBindings.findChildViewById(rootView, id);
         if (channelName == null) {
            break missingId;
         }

         id = R.id.content;
         LinearLayout content = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
         if (content == null) {
            break missingId;
         }

         id = R.id.current_source;
         TextView currentSource = (TextView) ViewBindings.findChildViewById(rootView, id);
         if (currentSource == null) {
            break missingId;
         }

         id = R.id.source_count;
         TextView sourceCount = (TextView) ViewBindings.findChildViewById(rootView, id);
         if (sourceCount == null) {
            break missingId;
         }

         id = R.id.source_list;
         RecyclerView sourceList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
         if (sourceList == null) {
            break missingId;
         }

         // Not looked up, because the root is itself the sourceSelectRoot view. Both fields hold
         // the same object, and it is taken only after every child is found.
         LinearLayout sourceSelectRoot = (LinearLayout) rootView;

         return new FragmentSourceSelectBinding((LinearLayout) rootView, channelName, content,
             currentSource, sourceCount, sourceList, sourceSelectRoot);
      }
      // getResourceName turns the int ID into package:type/name text for the message.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
