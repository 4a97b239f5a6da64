/*
 * Wraps the item_rb_search_rail layout: a LinearLayout root holding a TextView and a RecyclerView.
 * inflate builds the tree and bind resolves both children. bind returns the binding or throws with
 * the name of the first child that is missing.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemRbSearchRailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The RecyclerView is only located here; bind sets neither its adapter nor its layout manager,
   * so the caller must set them.
   */
  @NonNull
  public final RecyclerView rbRailRecycler;

  @NonNull
  public final TextView rbRailTitle;

  private ItemRbSearchRailBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView rbRailRecycler, @NonNull TextView rbRailTitle) {
    this.rootView = rootView;
    this.rbRailRecycler = rbRailRecycler;
    this.rbRailTitle = rbRailTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbSearchRailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRbSearchRailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rb_search_rail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbSearchRailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rbRailRecycler;
      // The recycler is checked before the title, so when both are missing the exception names
      // rbRailRecycler.
      RecyclerView rbRailRecycler = ViewBindings.findChildViewById(rootView, id);
      if (rbRailRecycler == null) {
        break missingId;
      }

      id = R.id.rbRailTitle;
      TextView rbRailTitle = ViewBindings.findChildViewById(rootView, id);
      if (rbRailTitle == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout; otherwise the cast throws
      // ClassCastException.
      return new ItemRbSearchRailBinding((LinearLayout) rootView, rbRailRecycler, rbRailTitle);
    }
    // Runs only when a lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
