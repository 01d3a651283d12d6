/*
 * Binds the adopter_widget layout, a RelativeLayout root with one required ImageView child; bind
 * either returns the binding or throws, naming the missing ID.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class AdopterWidgetBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView imageView;

  /**
   * Refers to the same object as rootView, exposed under its own name.
   */
  @NonNull
  public final RelativeLayout widgetlayout;

  private AdopterWidgetBinding(@NonNull RelativeLayout rootView, @NonNull ImageView imageView,
      @NonNull RelativeLayout widgetlayout) {
    this.rootView = rootView;
    this.imageView = imageView;
    this.widgetlayout = widgetlayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdopterWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdopterWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached; when attachToParent is true the root is added with addView, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.adopter_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdopterWidgetBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.imageView;
      ImageView imageView = ViewBindings.findChildViewById(rootView, id);
      if (imageView == null) {
        break missingId;
      }

      // widgetlayout is the root itself, so it comes from a cast rather than a lookup and can
      // never be missing. The cast throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout widgetlayout = (RelativeLayout) rootView;

      return new AdopterWidgetBinding((RelativeLayout) rootView, imageView, widgetlayout);
    }
    // Only reachable when imageView is absent, so the message always names that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
