/*
 * Binds the views of the externalpage layout, a ConstraintLayout root with a close button, a
 * WebView and a navigation bar image, into typed fields. Both inflate overloads end in bind, which
 * can also wrap a tree that is already inflated. bind looks up each child by id and builds the
 * object only when all three exist. The fields are final and set once in the private constructor,
 * so a binding always refers to the views found when bind ran.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class ExternalpageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton externalclosebtn;

  @NonNull
  public final WebView externalpagewebview;

  @NonNull
  public final ImageView navigationbar;

  private ExternalpageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton externalclosebtn, @NonNull WebView externalpagewebview,
      @NonNull ImageView navigationbar) {
    this.rootView = rootView;
    this.externalclosebtn = externalclosebtn;
    this.externalpagewebview = externalpagewebview;
    this.navigationbar = navigationbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExternalpageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToParent false so the parent only supplies layout parameters, then adds
   * the root by hand when asked; a true flag therefore needs a non-null parent.
   */
  @NonNull
  public static ExternalpageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.externalpage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExternalpageBinding bind(@NonNull View rootView) {
    // Each lookup stores its id before searching, so when one fails and the labelled block is
    // left, id still names the first missing view for the error message.
    int id;
    missingId: {
      id = R.id.externalclosebtn;
      ImageButton externalclosebtn = ViewBindings.findChildViewById(rootView, id);
      if (externalclosebtn == null) {
        break missingId;
      }

      id = R.id.externalpagewebview;
      WebView externalpagewebview = ViewBindings.findChildViewById(rootView, id);
      if (externalpagewebview == null) {
        break missingId;
      }

      id = R.id.navigationbar;
      ImageView navigationbar = ViewBindings.findChildViewById(rootView, id);
      if (navigationbar == null) {
        break missingId;
      }

      // The cast needs the root passed to bind to be a ConstraintLayout, even after all three
      // children were found.
      return new ExternalpageBinding((ConstraintLayout) rootView, externalclosebtn,
          externalpagewebview, navigationbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
