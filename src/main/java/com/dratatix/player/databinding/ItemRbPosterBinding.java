/*
 * Binds the six views of the item_rb_poster layout under a LinearLayout root: four TextViews, an
 * ImageView and a ProgressBar. inflate creates the tree and calls bind, which checks the children
 * one by one in declaration order. It builds the binding only once all six are present; the first
 * absent id stops the search and is reported in a NullPointerException.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemRbPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rbPosterFav;

  @NonNull
  public final ImageView rbPosterImage;

  @NonNull
  public final TextView rbPosterMeta;

  @NonNull
  public final ProgressBar rbPosterProgress;

  @NonNull
  public final TextView rbPosterRating;

  @NonNull
  public final TextView rbPosterTitle;

  /**
   * Stores the views that bind found. No validation happens here, which is why the constructor
   * stays private.
   */
  private ItemRbPosterBinding(@NonNull LinearLayout rootView, @NonNull TextView rbPosterFav,
      @NonNull ImageView rbPosterImage, @NonNull TextView rbPosterMeta,
      @NonNull ProgressBar rbPosterProgress, @NonNull TextView rbPosterRating,
      @NonNull TextView rbPosterTitle) {
    this.rootView = rootView;
    this.rbPosterFav = rbPosterFav;
    this.rbPosterImage = rbPosterImage;
    this.rbPosterMeta = rbPosterMeta;
    this.rbPosterProgress = rbPosterProgress;
    this.rbPosterRating = rbPosterRating;
    this.rbPosterTitle = rbPosterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, parent may be null and the returned root is detached. With it true,
   * the root is added to parent before bind runs. The lookups search only the root's own subtree,
   * so they behave the same either way.
   */
  @NonNull
  public static ItemRbPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rb_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbPosterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rbPosterFav;
      TextView rbPosterFav = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterFav == null) {
        break missingId;
      }

      id = R.id.rbPosterImage;
      ImageView rbPosterImage = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterImage == null) {
        break missingId;
      }

      id = R.id.rbPosterMeta;
      TextView rbPosterMeta = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterMeta == null) {
        break missingId;
      }

      id = R.id.rbPosterProgress;
      // The order of these checks decides which id is reported. If both rbPosterProgress and
      // rbPosterTitle are missing, only the rbPosterProgress id appears in the exception.
      ProgressBar rbPosterProgress = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterProgress == null) {
        break missingId;
      }

      id = R.id.rbPosterRating;
      TextView rbPosterRating = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterRating == null) {
        break missingId;
      }

      id = R.id.rbPosterTitle;
      TextView rbPosterTitle = ViewBindings.findChildViewById(rootView, id);
      if (rbPosterTitle == null) {
        break missingId;
      }

      return new ItemRbPosterBinding((LinearLayout) rootView, rbPosterFav, rbPosterImage,
          rbPosterMeta, rbPosterProgress, rbPosterRating, rbPosterTitle);
    }
    // Reached only via break, so id holds the id assigned just before the failed lookup.
    // getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
