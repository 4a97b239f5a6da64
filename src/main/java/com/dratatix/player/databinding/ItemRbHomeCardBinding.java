/*
 * Binds the item_rb_home_card layout, a LinearLayout root with a title and a subtitle TextView.
 * Both inflate overloads end in bind. bind looks up the subtitle first, then the title, and throws
 * with the name of the first one missing. Each instance covers exactly one inflated card and never
 * changes its references after construction.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemRbHomeCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rbCardSubtitle;

  @NonNull
  public final TextView rbCardTitle;

  private ItemRbHomeCardBinding(@NonNull LinearLayout rootView, @NonNull TextView rbCardSubtitle,
      @NonNull TextView rbCardTitle) {
    this.rootView = rootView;
    this.rbCardSubtitle = rbCardSubtitle;
    this.rbCardTitle = rbCardTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbHomeCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRbHomeCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the card's own root because attaching is kept out of the inflater call; a true
    // attachToParent with a null parent throws a NullPointerException from addView.
    View root = inflater.inflate(R.layout.item_rb_home_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbHomeCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // The subtitle is checked before the title, so a layout missing both reports rbCardSubtitle.
      id = R.id.rbCardSubtitle;
      TextView rbCardSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (rbCardSubtitle == null) {
        break missingId;
      }

      id = R.id.rbCardTitle;
      TextView rbCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (rbCardTitle == null) {
        break missingId;
      }

      // The LinearLayout cast needs the card's root to be that type, or it throws a
      // ClassCastException.
      return new ItemRbHomeCardBinding((LinearLayout) rootView, rbCardSubtitle, rbCardTitle);
    }
    // Reached only by a break, with id holding the first child id that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
