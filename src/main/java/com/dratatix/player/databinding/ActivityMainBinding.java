/*
 * Holds direct references to the six views of layout activity_main, rooted in a LinearLayout.
 * inflate builds the tree from that layout and passes it to bind, and bind can also wrap a tree
 * inflated elsewhere. bind looks up every id in a fixed order, and all six are required. A binding
 * is returned only when each one is present; otherwise bind throws naming the first missing id.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Typed as LinearLayout to match the cast in bind; getRoot returns this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addSourceButton;

  @NonNull
  public final LinearLayout emptyStateCard;

  @NonNull
  public final TextView premiumHint;

  @NonNull
  public final LinearLayout railContainer;

  @NonNull
  public final TextView sectionEmptyText;

  @NonNull
  public final LinearLayout sectionsRow;

  /**
   * Private so bind is the only caller; it stores references as given and performs no checks of
   * its own.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull Button addSourceButton,
      @NonNull LinearLayout emptyStateCard, @NonNull TextView premiumHint,
      @NonNull LinearLayout railContainer, @NonNull TextView sectionEmptyText,
      @NonNull LinearLayout sectionsRow) {
    this.rootView = rootView;
    this.addSourceButton = addSourceButton;
    this.emptyStateCard = emptyStateCard;
    this.premiumHint = premiumHint;
    this.railContainer = railContainer;
    this.sectionEmptyText = sectionEmptyText;
    this.sectionsRow = sectionsRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only shapes layout params and the addView below does the
    // attaching; that call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out to the throw below with id still naming the failed view;
    // falling through to the return means all six were found.
    missingId: {
      id = R.id.addSourceButton;
      Button addSourceButton = ViewBindings.findChildViewById(rootView, id);
      if (addSourceButton == null) {
        break missingId;
      }

      id = R.id.emptyStateCard;
      LinearLayout emptyStateCard = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateCard == null) {
        break missingId;
      }

      id = R.id.premiumHint;
      TextView premiumHint = ViewBindings.findChildViewById(rootView, id);
      if (premiumHint == null) {
        break missingId;
      }

      id = R.id.railContainer;
      LinearLayout railContainer = ViewBindings.findChildViewById(rootView, id);
      if (railContainer == null) {
        break missingId;
      }

      id = R.id.sectionEmptyText;
      TextView sectionEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (sectionEmptyText == null) {
        break missingId;
      }

      id = R.id.sectionsRow;
      LinearLayout sectionsRow = ViewBindings.findChildViewById(rootView, id);
      if (sectionsRow == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the given root is not a LinearLayout, even when
      // every child view was found.
      return new ActivityMainBinding((LinearLayout) rootView, addSourceButton, emptyStateCard,
          premiumHint, railContainer, sectionEmptyText, sectionsRow);
    }
    // Example: if addSourceButton is missing, the very first check breaks and the message carries
    // its full resource name, whatever else is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
