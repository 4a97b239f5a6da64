/*
 * Binds the item_poster_phone layout: an image, a rating line and a title inside a LinearLayout
 * root. inflate builds the tree and passes it to bind. bind resolves the three children by id and
 * throws, naming the first one it cannot find. The ids posterImage and posterTitle are the same
 * R.id constants used by item_poster, so both layouts must declare them with the view types
 * expected here.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemPosterPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView posterRating;

  @NonNull
  public final TextView posterTitle;

  private ItemPosterPhoneBinding(@NonNull LinearLayout rootView, @NonNull ImageView posterImage,
      @NonNull TextView posterRating, @NonNull TextView posterTitle) {
    this.rootView = rootView;
    this.posterImage = posterImage;
    this.posterRating = posterRating;
    this.posterTitle = posterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The flag is applied through addView below rather than given to the inflater, so the value
    // returned is always the layout's own root, which bind needs.
    View root = inflater.inflate(R.layout.item_poster_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterPhoneBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run image, rating, title; if the rating view is absent, the message names
      // posterRating even when the title is absent too.
      id = R.id.posterImage;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.posterRating;
      // The rating is a TextView, so any rating value must be set as text by the caller.
      TextView posterRating = ViewBindings.findChildViewById(rootView, id);
      if (posterRating == null) {
        break missingId;
      }

      id = R.id.posterTitle;
      TextView posterTitle = ViewBindings.findChildViewById(rootView, id);
      if (posterTitle == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a different root type in the layout throws a
      // ClassCastException here.
      return new ItemPosterPhoneBinding((LinearLayout) rootView, posterImage, posterRating,
          posterTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is NullPointerException, not a resource error, so callers catching a
    // NullPointerException will also catch this missing-view case.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
