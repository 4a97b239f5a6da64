/*
 * Binds the item_poster_row layout, a LinearLayout root with one image and two text views, and
 * keeps each as a public final field. Both inflate overloads produce the view tree and call bind.
 * bind looks up the children in a fixed order and either builds the binding or throws with the
 * resource name of the first missing id. Nothing is shared between instances; each binding covers
 * one inflated row.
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

public final class ItemPosterRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView posterRowImage;

  @NonNull
  public final TextView posterRowMeta;

  @NonNull
  public final TextView posterRowTitle;

  private ItemPosterRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView posterRowImage,
      @NonNull TextView posterRowMeta, @NonNull TextView posterRowTitle) {
    this.rootView = rootView;
    this.posterRowImage = posterRowImage;
    this.posterRowMeta = posterRowMeta;
    this.posterRowTitle = posterRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value equal to the row's root; if attachToParent is true,
    // parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_poster_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The id is assigned first so that a break leaves it naming this view.
      id = R.id.posterRowImage;
      ImageView posterRowImage = ViewBindings.findChildViewById(rootView, id);
      if (posterRowImage == null) {
        break missingId;
      }

      id = R.id.posterRowMeta;
      TextView posterRowMeta = ViewBindings.findChildViewById(rootView, id);
      if (posterRowMeta == null) {
        break missingId;
      }

      id = R.id.posterRowTitle;
      TextView posterRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (posterRowTitle == null) {
        break missingId;
      }

      // All three children were found at this point; the cast still requires the layout root to be
      // a LinearLayout, and any other type throws a ClassCastException.
      return new ItemPosterRowBinding((LinearLayout) rootView, posterRowImage, posterRowMeta,
          posterRowTitle);
    }
    // For a missing title, for example, this yields "com.dratatix.player:id/posterRowTitle", which
    // is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
