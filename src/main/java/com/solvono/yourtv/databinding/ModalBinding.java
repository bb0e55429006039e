/*
 * Binds the modal layout, whose ConstraintLayout root holds an image view and a text view. inflate
 * builds the tree from R.layout.modal and passes it to bind. bind checks both children and returns
 * an immutable holder, or throws naming the first id it cannot find.
 */
package com.solvono.yourtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

import com.solvono.yourtv.R;

public final class ModalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, which getRoot also returns.
   */
  @NonNull
  public final ConstraintLayout modal;

  @NonNull
  public final AppCompatImageView modalImage;

  @NonNull
  public final AppCompatTextView modalText;

  private ModalBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout modal,
      @NonNull AppCompatImageView modalImage, @NonNull AppCompatTextView modalText) {
    this.rootView = rootView;
    this.modal = modal;
    this.modalImage = modalImage;
    this.modalText = modalText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ModalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ModalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The view is inflated detached and then added to parent by hand. A null parent with
    // attachToParent true therefore fails at addView.
    View root = inflater.inflate(R.layout.modal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ModalBinding bind(@NonNull View rootView) {
    // Every required child view must exist; otherwise the first missing id is reported.
    int id;
    missingId: {
      // The root cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before id is assigned.
      ConstraintLayout modal = (ConstraintLayout) rootView;

      id = R.id.modal_image;
      AppCompatImageView modalImage =
          (AppCompatImageView) ViewBindings.findChildViewById(rootView, id);
      if (modalImage == null) {
        break missingId;
      }

      // modal_image is checked before modal_text, so if both are absent the exception names
      // modal_image.
      id = R.id.modal_text;
      AppCompatTextView modalText = (AppCompatTextView) ViewBindings.findChildViewById(rootView, id);
      if (modalText == null) {
        break missingId;
      }

      return new ModalBinding((ConstraintLayout) rootView, modal, modalImage, modalText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
