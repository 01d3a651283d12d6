/*
 * Binds the dialog_loading layout, a LinearLayout root with one required ImageView, iv_ing.
 * inflate feeds the inflated tree to bind, which throws if that view is absent.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class DialogLoadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivIng;

  /**
   * The same object as rootView, under another name.
   */
  @NonNull
  public final LinearLayout llBody;

  private DialogLoadingBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivIng,
      @NonNull LinearLayout llBody) {
    this.rootView = rootView;
    this.ivIng = ivIng;
    this.llBody = llBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a true attachToParent relies on addView and a non-null parent.
    View root = inflater.inflate(R.layout.dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The snake-case ID iv_ing maps to the field ivIng.
      id = R.id.iv_ing;
      ImageView ivIng = ViewBindings.findChildViewById(rootView, id);
      if (ivIng == null) {
        break missingId;
      }

      // llBody is the root itself, taken by cast rather than lookup, so it can never be reported
      // missing.
      LinearLayout llBody = (LinearLayout) rootView;

      return new DialogLoadingBinding((LinearLayout) rootView, ivIng, llBody);
    }
    // Reached only when iv_ing is absent, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
