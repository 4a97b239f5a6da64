/*
 * Binds the player screen's views to typed fields. inflate builds the view tree from
 * R.layout.activity_player and passes its root to bind. bind looks up each view by ID and either
 * returns a binding or throws, naming the first required view it could not find. rbOsdHolder,
 * rbPlayerError and rbPlayerView are required, while rbZapList and rbZapPanel may stay null, so
 * callers must check those two before use.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout rbOsdHolder;

  @NonNull
  public final TextView rbPlayerError;

  @NonNull
  public final PlayerView rbPlayerView;

  /**
   * Null when the layout has no view with this ID; bind does not fail for it.
   */
  @Nullable
  public final RecyclerView rbZapList;

  @Nullable
  public final LinearLayout rbZapPanel;

  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout rbOsdHolder,
      @NonNull TextView rbPlayerError, @NonNull PlayerView rbPlayerView,
      @Nullable RecyclerView rbZapList, @Nullable LinearLayout rbZapPanel) {
    this.rootView = rootView;
    this.rbOsdHolder = rbOsdHolder;
    this.rbPlayerError = rbPlayerError;
    this.rbPlayerView = rbPlayerView;
    this.rbZapList = rbZapList;
    this.rbZapPanel = rbZapPanel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the inflated root rather than the parent, while a
    // given parent still supplies the root's layout params; a true attachToParent needs a non-null
    // parent for the addView below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rbOsdHolder;
      FrameLayout rbOsdHolder = ViewBindings.findChildViewById(rootView, id);
      if (rbOsdHolder == null) {
        break missingId;
      }

      id = R.id.rbPlayerError;
      TextView rbPlayerError = ViewBindings.findChildViewById(rootView, id);
      if (rbPlayerError == null) {
        break missingId;
      }

      id = R.id.rbPlayerView;
      PlayerView rbPlayerView = ViewBindings.findChildViewById(rootView, id);
      if (rbPlayerView == null) {
        break missingId;
      }

      // The zapping views are optional in this layout
      id = R.id.rbZapList;
      RecyclerView rbZapList = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbZapPanel;
      LinearLayout rbZapPanel = ViewBindings.findChildViewById(rootView, id);

      // Requires rootView to be a FrameLayout; any other root type throws ClassCastException here.
      return new ActivityPlayerBinding((FrameLayout) rootView, rbOsdHolder, rbPlayerError,
          rbPlayerView, rbZapList, rbZapPanel);
    }
    // Reached only through a break, so id holds the first missing required ID in lookup order;
    // getResourceName turns it into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
