/*
 * Holds direct references to the launch screen's root ConstraintLayout and its four required child
 * views. inflate builds the view tree from activity_launch and hands it to bind. bind looks each
 * child up by ID and either returns a filled binding or throws, naming the first ID it could not
 * find.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class ActivityLaunchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout launchContain;

  @NonNull
  public final ImageView launchLoadingImageView;

  @NonNull
  public final TextView launchLoadingtextView;

  @NonNull
  public final ImageView loadingmask;

  private ActivityLaunchBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout launchContain, @NonNull ImageView launchLoadingImageView,
      @NonNull TextView launchLoadingtextView, @NonNull ImageView loadingmask) {
    this.rootView = rootView;
    this.launchContain = launchContain;
    this.launchLoadingImageView = launchLoadingImageView;
    this.launchLoadingtextView = launchLoadingtextView;
    this.loadingmask = loadingmask;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has nothing to resolve the root's layout params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the root by hand, so a true attachToParent needs a
    // non-null parent or addView throws.
    View root = inflater.inflate(R.layout.activity_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLaunchBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before searching, so after a break id holds the first missing one;
    // lookups run in the order shown.
    missingId: {
      id = R.id.launchContain;
      RelativeLayout launchContain = ViewBindings.findChildViewById(rootView, id);
      if (launchContain == null) {
        break missingId;
      }

      id = R.id.launchLoadingImageView;
      ImageView launchLoadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (launchLoadingImageView == null) {
        break missingId;
      }

      id = R.id.launchLoadingtextView;
      TextView launchLoadingtextView = ViewBindings.findChildViewById(rootView, id);
      if (launchLoadingtextView == null) {
        break missingId;
      }

      id = R.id.loadingmask;
      ImageView loadingmask = ViewBindings.findChildViewById(rootView, id);
      if (loadingmask == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityLaunchBinding((ConstraintLayout) rootView, launchContain,
          launchLoadingImageView, launchLoadingtextView, loadingmask);
    }
    // Turns the numeric ID into its full resource name for the error message, in package:id/name
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
