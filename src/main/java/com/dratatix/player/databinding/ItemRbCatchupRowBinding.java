/*
 * Binds the item_rb_catchup_row layout: a LinearLayout root with two ImageViews and three
 * TextViews, held in public final fields. inflate creates the tree and bind resolves the five
 * children by id. bind throws with the name of the first id it cannot find, so a partly filled
 * binding is never returned. Callers set content through these fields; the class keeps no other
 * state.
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

public final class ItemRbCatchupRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView rbRowArchive;

  /**
   * rbRowFav is a TextView, not an image, so whatever it shows is set as text or text styling.
   */
  @NonNull
  public final TextView rbRowFav;

  @NonNull
  public final ImageView rbRowIcon;

  @NonNull
  public final TextView rbRowSubtitle;

  @NonNull
  public final TextView rbRowTitle;

  private ItemRbCatchupRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView rbRowArchive,
      @NonNull TextView rbRowFav, @NonNull ImageView rbRowIcon, @NonNull TextView rbRowSubtitle,
      @NonNull TextView rbRowTitle) {
    this.rootView = rootView;
    this.rbRowArchive = rbRowArchive;
    this.rbRowFav = rbRowFav;
    this.rbRowIcon = rbRowIcon;
    this.rbRowSubtitle = rbRowSubtitle;
    this.rbRowTitle = rbRowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbCatchupRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRbCatchupRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned view is the row root that bind expects; with
    // attachToParent true and a null parent, addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_rb_catchup_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbCatchupRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Lookups run archive, fav, icon, subtitle, then title, and the first null stops the search,
      // so only one missing id is ever reported per call.
      id = R.id.rbRowArchive;
      ImageView rbRowArchive = ViewBindings.findChildViewById(rootView, id);
      if (rbRowArchive == null) {
        break missingId;
      }

      id = R.id.rbRowFav;
      TextView rbRowFav = ViewBindings.findChildViewById(rootView, id);
      if (rbRowFav == null) {
        break missingId;
      }

      id = R.id.rbRowIcon;
      ImageView rbRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (rbRowIcon == null) {
        break missingId;
      }

      id = R.id.rbRowSubtitle;
      TextView rbRowSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rbRowSubtitle == null) {
        break missingId;
      }

      id = R.id.rbRowTitle;
      TextView rbRowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rbRowTitle == null) {
        break missingId;
      }

      // The LinearLayout cast happens only after all five children are found; a differently typed
      // root throws a ClassCastException.
      return new ItemRbCatchupRowBinding((LinearLayout) rootView, rbRowArchive, rbRowFav, rbRowIcon,
          rbRowSubtitle, rbRowTitle);
    }
    // The resource name, for example "com.dratatix.player:id/rbRowIcon", makes the message
    // readable instead of showing a raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
