/*
 * Binds the googlesearchview layout into eleven typed fields: a ConstraintLayout root with a
 * search field, a search button, a close button, a WebView inside its own container, and two
 * loading images. Both inflate overloads end in bind, which can also wrap a tree that is already
 * inflated. bind resolves every child by id in a fixed order and constructs the binding only if
 * all are found. The fields are final and assigned once in the private constructor, so holders of
 * the binding see exactly the views present when bind ran, and getRoot returns that same root.
 */
package com.lorvefen.tmeme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorvefen.tmeme.R;

public final class GooglesearchviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton closeSearchViewButton;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final EditText editTextTextPersonName;

  @NonNull
  public final FrameLayout frameLayout;

  @NonNull
  public final WebView googleSearchWebView;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final RelativeLayout searchContain;

  @NonNull
  public final ImageView searchLoadingImageView;

  @NonNull
  public final ImageView searchloadingmask;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View view;

  @NonNull
  public final RelativeLayout webviewcontentLayout;

  private GooglesearchviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton closeSearchViewButton, @NonNull LinearLayout contentLayout,
      @NonNull EditText editTextTextPersonName, @NonNull FrameLayout frameLayout,
      @NonNull WebView googleSearchWebView, @NonNull Button searchButton,
      @NonNull RelativeLayout searchContain, @NonNull ImageView searchLoadingImageView,
      @NonNull ImageView searchloadingmask, @NonNull View view,
      @NonNull RelativeLayout webviewcontentLayout) {
    this.rootView = rootView;
    this.closeSearchViewButton = closeSearchViewButton;
    this.contentLayout = contentLayout;
    this.editTextTextPersonName = editTextTextPersonName;
    this.frameLayout = frameLayout;
    this.googleSearchWebView = googleSearchWebView;
    this.searchButton = searchButton;
    this.searchContain = searchContain;
    this.searchLoadingImageView = searchLoadingImageView;
    this.searchloadingmask = searchloadingmask;
    this.view = view;
    this.webviewcontentLayout = webviewcontentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GooglesearchviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached, letting the parent supply only layout parameters, then attaches the root by
   * hand when attachToParent is set, which requires a non-null parent. The one-argument overload
   * passes a null parent, so its root gets no parent layout parameters.
   */
  @NonNull
  public static GooglesearchviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.googlesearchview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GooglesearchviewBinding bind(@NonNull View rootView) {
    // id is reassigned before every lookup, so a failed lookup breaks out with id naming the
    // missing view. Lookups run in the order below, so when several views are absent only the
    // first is reported: a missing contentLayout is named even if view is missing too.
    int id;
    missingId: {
      id = R.id.closeSearchViewButton;
      ImageButton closeSearchViewButton = ViewBindings.findChildViewById(rootView, id);
      if (closeSearchViewButton == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.editTextTextPersonName;
      EditText editTextTextPersonName = ViewBindings.findChildViewById(rootView, id);
      if (editTextTextPersonName == null) {
        break missingId;
      }

      id = R.id.frameLayout;
      FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      id = R.id.googleSearchWebView;
      WebView googleSearchWebView = ViewBindings.findChildViewById(rootView, id);
      if (googleSearchWebView == null) {
        break missingId;
      }

      // The resource id is search_button while the field is searchButton.
      id = R.id.search_button;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchContain;
      RelativeLayout searchContain = ViewBindings.findChildViewById(rootView, id);
      if (searchContain == null) {
        break missingId;
      }

      id = R.id.searchLoadingImageView;
      ImageView searchLoadingImageView = ViewBindings.findChildViewById(rootView, id);
      if (searchLoadingImageView == null) {
        break missingId;
      }

      id = R.id.searchloadingmask;
      ImageView searchloadingmask = ViewBindings.findChildViewById(rootView, id);
      if (searchloadingmask == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.webviewcontentLayout;
      RelativeLayout webviewcontentLayout = ViewBindings.findChildViewById(rootView, id);
      if (webviewcontentLayout == null) {
        break missingId;
      }

      // The cast requires the root passed to bind to be a ConstraintLayout; any other root type
      // fails here after every child was found.
      return new GooglesearchviewBinding((ConstraintLayout) rootView, closeSearchViewButton,
          contentLayout, editTextTextPersonName, frameLayout, googleSearchWebView, searchButton,
          searchContain, searchLoadingImageView, searchloadingmask, view, webviewcontentLayout);
    }
    // getResourceName returns the full package:type/entry form, so the message reads like "Missing
    // required view with ID: com.lorvefen.tmeme:id/searchContain".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
