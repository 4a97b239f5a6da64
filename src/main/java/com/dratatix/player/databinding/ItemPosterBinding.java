/*
 * Binds the item_poster layout, a LinearLayout holding one ImageView and two TextViews, and
 * exposes those children as public final fields. The inflate overloads build the tree from the
 * layout resource and pass it to bind. bind resolves the three children in order and throws at the
 * first one that is absent. The binding holds no other state.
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

public final class ItemPosterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView posterImage;

  @NonNull
  public final TextView posterMeta;

  @NonNull
  public final TextView posterTitle;

  private ItemPosterBinding(@NonNull LinearLayout rootView, @NonNull ImageView posterImage,
      @NonNull TextView posterMeta, @NonNull TextView posterTitle) {
    this.rootView = rootView;
    this.posterImage = posterImage;
    this.posterMeta = posterMeta;
    this.posterTitle = posterTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPosterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, the root is returned unattached but sized with the parent's
    // layout params, so the caller (for example a list adapter) can add it later.
    View root = inflater.inflate(R.layout.item_poster, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPosterBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The stored id is what the error message reports, so it is always assigned before the
      // lookup it belongs to.
      id = R.id.posterImage;
      ImageView posterImage = ViewBindings.findChildViewById(rootView, id);
      if (posterImage == null) {
        break missingId;
      }

      id = R.id.posterMeta;
      TextView posterMeta = ViewBindings.findChildViewById(rootView, id);
      if (posterMeta == null) {
        break missingId;
      }

      id = R.id.posterTitle;
      TextView posterTitle = ViewBindings.findChildViewById(rootView, id);
      if (posterTitle == null) {
        break missingId;
      }

      // Built only after all three lookups succeed; a root that is not a LinearLayout fails this
      // cast with a ClassCastException.
      return new ItemPosterBinding((LinearLayout) rootView, posterImage, posterMeta, posterTitle);
    }
    // Reached only through a break, when id holds the first child id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
