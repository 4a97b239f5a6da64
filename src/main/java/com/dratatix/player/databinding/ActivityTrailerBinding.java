/*
 * Binds the trailer layout: a FrameLayout root holding a WebView, a top bar with a title and three
 * buttons, and a panel with its own text. inflate produces the tree, and bind collects the eight
 * views by id, failing with a NullPointerException that names the first absent one. Only a full
 * set reaches the private constructor. The views are handed out as public final fields, and this
 * class changes none of their state, such as visibility.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityTrailerBinding implements ViewBinding {
  /**
   * getRoot returns this typed as FrameLayout, so callers need no cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button trailerBackButton;

  @NonNull
  public final Button trailerCloseButton;

  @NonNull
  public final LinearLayout trailerFallbackPanel;

  @NonNull
  public final TextView trailerFallbackText;

  @NonNull
  public final Button trailerOutsideButton;

  @NonNull
  public final TextView trailerTitle;

  @NonNull
  public final LinearLayout trailerTopBar;

  /**
   * Only looked up here; this class applies no settings, client or URL to the WebView.
   */
  @NonNull
  public final WebView trailerWebView;

  private ActivityTrailerBinding(@NonNull FrameLayout rootView, @NonNull Button trailerBackButton,
      @NonNull Button trailerCloseButton, @NonNull LinearLayout trailerFallbackPanel,
      @NonNull TextView trailerFallbackText, @NonNull Button trailerOutsideButton,
      @NonNull TextView trailerTitle, @NonNull LinearLayout trailerTopBar,
      @NonNull WebView trailerWebView) {
    this.rootView = rootView;
    this.trailerBackButton = trailerBackButton;
    this.trailerCloseButton = trailerCloseButton;
    this.trailerFallbackPanel = trailerFallbackPanel;
    this.trailerFallbackText = trailerFallbackText;
    this.trailerOutsideButton = trailerOutsideButton;
    this.trailerTitle = trailerTitle;
    this.trailerTopBar = trailerTopBar;
    this.trailerWebView = trailerWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrailerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_trailer, parent, false);
    // addView runs before bind, so if bind then throws, the inflated root stays attached to
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTrailerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // The checks run back, close, panel, panel text, outside button, title, top bar and WebView
    // last, so a layout missing both trailerTitle and trailerWebView reports trailerTitle.
    missingId: {
      id = R.id.trailerBackButton;
      Button trailerBackButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerBackButton == null) {
        break missingId;
      }

      id = R.id.trailerCloseButton;
      Button trailerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerCloseButton == null) {
        break missingId;
      }

      id = R.id.trailerFallbackPanel;
      LinearLayout trailerFallbackPanel = ViewBindings.findChildViewById(rootView, id);
      if (trailerFallbackPanel == null) {
        break missingId;
      }

      id = R.id.trailerFallbackText;
      TextView trailerFallbackText = ViewBindings.findChildViewById(rootView, id);
      if (trailerFallbackText == null) {
        break missingId;
      }

      id = R.id.trailerOutsideButton;
      Button trailerOutsideButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerOutsideButton == null) {
        break missingId;
      }

      id = R.id.trailerTitle;
      TextView trailerTitle = ViewBindings.findChildViewById(rootView, id);
      if (trailerTitle == null) {
        break missingId;
      }

      id = R.id.trailerTopBar;
      LinearLayout trailerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (trailerTopBar == null) {
        break missingId;
      }

      id = R.id.trailerWebView;
      WebView trailerWebView = ViewBindings.findChildViewById(rootView, id);
      if (trailerWebView == null) {
        break missingId;
      }

      // All eight views are non-null at this point, matching the @NonNull annotations on the
      // fields.
      return new ActivityTrailerBinding((FrameLayout) rootView, trailerBackButton,
          trailerCloseButton, trailerFallbackPanel, trailerFallbackText, trailerOutsideButton,
          trailerTitle, trailerTopBar, trailerWebView);
    }
    // id still holds the last id assigned, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
