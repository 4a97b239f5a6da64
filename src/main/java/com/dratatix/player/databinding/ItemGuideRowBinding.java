/*
 * Inflates or wraps the item_guide_row layout and keeps typed references to its LinearLayout root
 * and six child views, so callers reach them without repeated lookups. Both inflate overloads end
 * in bind. bind resolves every child once and either returns a fully filled binding or throws,
 * naming the first id it could not find. All fields are final and set only in the private
 * constructor, so a binding stays tied to the one view tree it was built from.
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
import com.dratatix.player.ui.GuideTimelineView;

public final class ItemGuideRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView guideChannelArchive;

  @NonNull
  public final ImageView guideChannelLogo;

  @NonNull
  public final TextView guideChannelName;

  @NonNull
  public final TextView guideChannelNum;

  @NonNull
  public final TextView guideChannelProgram;

  /**
   * GuideTimelineView is the app's own view class; if the view under this id in the layout is of
   * another class, the typed assignment in bind fails with a ClassCastException.
   */
  @NonNull
  public final GuideTimelineView guideTimeline;

  private ItemGuideRowBinding(@NonNull LinearLayout rootView,
      @NonNull TextView guideChannelArchive, @NonNull ImageView guideChannelLogo,
      @NonNull TextView guideChannelName, @NonNull TextView guideChannelNum,
      @NonNull TextView guideChannelProgram, @NonNull GuideTimelineView guideTimeline) {
    this.rootView = rootView;
    this.guideChannelArchive = guideChannelArchive;
    this.guideChannelLogo = guideChannelLogo;
    this.guideChannelName = guideChannelName;
    this.guideChannelNum = guideChannelNum;
    this.guideChannelProgram = guideChannelProgram;
    this.guideTimeline = guideTimeline;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it; attaching is done by
    // hand below. When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.item_guide_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.guideChannelArchive;
      TextView guideChannelArchive = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelArchive == null) {
        break missingId;
      }

      id = R.id.guideChannelLogo;
      ImageView guideChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelLogo == null) {
        break missingId;
      }

      id = R.id.guideChannelName;
      TextView guideChannelName = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelName == null) {
        break missingId;
      }

      id = R.id.guideChannelNum;
      TextView guideChannelNum = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelNum == null) {
        break missingId;
      }

      id = R.id.guideChannelProgram;
      TextView guideChannelProgram = ViewBindings.findChildViewById(rootView, id);
      if (guideChannelProgram == null) {
        break missingId;
      }

      id = R.id.guideTimeline;
      GuideTimelineView guideTimeline = ViewBindings.findChildViewById(rootView, id);
      if (guideTimeline == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root type throws a
      // ClassCastException here, after all six children were already found.
      return new ItemGuideRowBinding((LinearLayout) rootView, guideChannelArchive, guideChannelLogo,
          guideChannelName, guideChannelNum, guideChannelProgram, guideTimeline);
    }
    // getResourceName turns the numeric id into its package:type/entry form, for example
    // "com.dratatix.player:id/guideTimeline" when the timeline was the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
