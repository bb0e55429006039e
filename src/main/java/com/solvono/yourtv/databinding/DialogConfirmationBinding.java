/*
 * Binds the confirmation dialog layout. bind looks up three buttons and a message TextView under a
 * LinearLayout root and returns them in one holder, while inflate builds the tree first and then
 * defers to bind. All four views are required, so a layout lacking any of them yields an
 * exception, not a binding.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class DialogConfirmationBinding {

   private final LinearLayout rootView;

   public final Button cancelButton;

   public final Button confirmButton;

   public final TextView message;

   public final Button okButton;

   private DialogConfirmationBinding(LinearLayout rootView,
      Button cancelButton, Button confirmButton, TextView message,
      Button okButton) {
      this.rootView = rootView;
      this.cancelButton = cancelButton;
      this.confirmButton = confirmButton;
      this.message = message;
      this.okButton = okButton;
   }

   public LinearLayout getRoot() {
      return rootView;
   }

   public static DialogConfirmationBinding inflate(LayoutInflater inflater) {
      return inflate(inflater, null, false);
   }

   public static DialogConfirmationBinding inflate(LayoutInflater inflater,
       ViewGroup parent, boolean attachToParent) {
      // Always inflated detached. When attachToParent is true the root is added with addView, so
      // parent must be non-null in that case.
      View root = inflater.inflate(R.layout.dialog_confirmation, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return bind(root);
   }

   public static DialogConfirmationBinding bind(View rootView) {
      int id;
      // id is reassigned before each search so that, on break, it names the view that was not
      // found. The checks run cancel, confirm, message, ok.
      missingId: {
         id = R.id.cancel_button;
         Button cancelButton = (Button) ViewBindings.findChildViewById(rootView, id);
         if (cancelButton == null) {
            break missingId;
         }

         id = R.id.confirm_button;
         Button confirmButton = (Button) ViewBindings.findChildViewById(rootView, id);
         if (confirmButton == null) {
            break missingId;
         }

         id = R.id.message;
         TextView message = (TextView) ViewBindings.findChildViewById(rootView, id);
         if (message == null) {
            break missingId;
         }

         id = R.id.ok_button;
         Button okButton = (Button) ViewBindings.findChildViewById(rootView, id);
         if (okButton == null) {
            break missingId;
         }

         return new DialogConfirmationBinding((LinearLayout) rootView, cancelButton, confirmButton,
             message, okButton);
      }
      // Turns the integer ID into its resource name, such as one ending in id/ok_button, so the
      // thrown message is readable.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
   }
}
