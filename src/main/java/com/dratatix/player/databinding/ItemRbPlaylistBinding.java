/*
 * Exposes the views of the item_rb_playlist layout: a LinearLayout root with three TextViews and a
 * Button. Both inflate overloads create the tree and hand it to bind. bind resolves the four
 * children in field order and returns a complete binding, or throws on the first one that is
 * absent.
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

public final class ItemRbPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rbPlaylistActiveBadge;

  @NonNull
  public final Button rbPlaylistMenu;

  @NonNull
  public final TextView rbPlaylistMeta;

  @NonNull
  public final TextView rbPlaylistName;

  /**
   * Reachable only through bind, which has already checked that none of these arguments is null.
   */
  private ItemRbPlaylistBinding(@NonNull LinearLayout rootView,
      @NonNull TextView rbPlaylistActiveBadge, @NonNull Button rbPlaylistMenu,
      @NonNull TextView rbPlaylistMeta, @NonNull TextView rbPlaylistName) {
    this.rootView = rootView;
    this.rbPlaylistActiveBadge = rbPlaylistActiveBadge;
    this.rbPlaylistMenu = rbPlaylistMenu;
    this.rbPlaylistMeta = rbPlaylistMeta;
    this.rbPlaylistName = rbPlaylistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent is given to the inflater only for layout params. Attaching happens through addView,
   * which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ItemRbPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rb_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbPlaylistBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rbPlaylistActiveBadge;
      // The lookup searches the children of rootView, not rootView itself. It returns null when
      // rootView is not a ViewGroup or when no descendant has this id.
      TextView rbPlaylistActiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistActiveBadge == null) {
        break missingId;
      }

      id = R.id.rbPlaylistMenu;
      // A view with this id that is not a Button fails the assignment with ClassCastException and
      // never reaches the null check.
      Button rbPlaylistMenu = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistMenu == null) {
        break missingId;
      }

      id = R.id.rbPlaylistMeta;
      TextView rbPlaylistMeta = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistMeta == null) {
        break missingId;
      }

      id = R.id.rbPlaylistName;
      TextView rbPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistName == null) {
        break missingId;
      }

      return new ItemRbPlaylistBinding((LinearLayout) rootView, rbPlaylistActiveBadge,
          rbPlaylistMenu, rbPlaylistMeta, rbPlaylistName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
