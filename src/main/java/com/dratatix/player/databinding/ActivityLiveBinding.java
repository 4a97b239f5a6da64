/*
 * Holds direct references to the views of layout activity_live so callers avoid repeated id
 * lookups. An instance comes either from inflate, which builds the tree from that layout and hands
 * it to bind, or from calling bind on a tree that is already inflated. bind looks up each id under
 * the root in a fixed order. It returns a binding only when all 13 required views exist, and
 * otherwise throws naming the first missing one. The six @Nullable fields (rbBtnExpand, rbBtnPip,
 * rbCatList, rbCatSearch, rbChipContainer, rbChipRow) can be null on a successful bind, so code
 * using them must check first.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

/**
 * Immutable once built: every field is final and set only by the private constructor, so a binding
 * always points at the same views for its whole life.
 */
public final class ActivityLiveBinding implements ViewBinding {
  /**
   * Kept as a LinearLayout because bind casts the view it receives to that type; getRoot hands
   * back this same object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button rbBtnBack;

  @NonNull
  public final Button rbBtnCatchUp;

  @Nullable
  public final Button rbBtnExpand;

  @NonNull
  public final Button rbBtnFavorite;

  @Nullable
  public final Button rbBtnPip;

  @Nullable
  public final RecyclerView rbCatList;

  @Nullable
  public final EditText rbCatSearch;

  @NonNull
  public final RecyclerView rbChanList;

  @NonNull
  public final EditText rbChannelSearch;

  @Nullable
  public final LinearLayout rbChipContainer;

  @Nullable
  public final HorizontalScrollView rbChipRow;

  @NonNull
  public final LinearLayout rbEpgContainer;

  @NonNull
  public final TextView rbLiveEmpty;

  @NonNull
  public final TextView rbPreviewLock;

  @NonNull
  public final TextView rbPreviewName;

  @NonNull
  public final TextView rbPreviewNext;

  @NonNull
  public final TextView rbPreviewNow;

  @NonNull
  public final ProgressBar rbPreviewProgress;

  @NonNull
  public final PlayerView rbPreviewView;

  private ActivityLiveBinding(@NonNull LinearLayout rootView, @NonNull Button rbBtnBack,
      @NonNull Button rbBtnCatchUp, @Nullable Button rbBtnExpand, @NonNull Button rbBtnFavorite,
      @Nullable Button rbBtnPip, @Nullable RecyclerView rbCatList, @Nullable EditText rbCatSearch,
      @NonNull RecyclerView rbChanList, @NonNull EditText rbChannelSearch,
      @Nullable LinearLayout rbChipContainer, @Nullable HorizontalScrollView rbChipRow,
      @NonNull LinearLayout rbEpgContainer, @NonNull TextView rbLiveEmpty,
      @NonNull TextView rbPreviewLock, @NonNull TextView rbPreviewName,
      @NonNull TextView rbPreviewNext, @NonNull TextView rbPreviewNow,
      @NonNull ProgressBar rbPreviewProgress, @NonNull PlayerView rbPreviewView) {
    this.rootView = rootView;
    this.rbBtnBack = rbBtnBack;
    this.rbBtnCatchUp = rbBtnCatchUp;
    this.rbBtnExpand = rbBtnExpand;
    this.rbBtnFavorite = rbBtnFavorite;
    this.rbBtnPip = rbBtnPip;
    this.rbCatList = rbCatList;
    this.rbCatSearch = rbCatSearch;
    this.rbChanList = rbChanList;
    this.rbChannelSearch = rbChannelSearch;
    this.rbChipContainer = rbChipContainer;
    this.rbChipRow = rbChipRow;
    this.rbEpgContainer = rbEpgContainer;
    this.rbLiveEmpty = rbLiveEmpty;
    this.rbPreviewLock = rbPreviewLock;
    this.rbPreviewName = rbPreviewName;
    this.rbPreviewNext = rbPreviewNext;
    this.rbPreviewNow = rbPreviewNow;
    this.rbPreviewProgress = rbPreviewProgress;
    this.rbPreviewView = rbPreviewView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view bind received, so the binding and its view tree always stay paired.
    return rootView;
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attaching, so the inflated root gets no layout params from a parent;
    // bind still applies the same required-view checks.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout params and attaching is
    // left to the addView below. When attachToParent is true, parent must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_live, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a required view is missing this throws, and by then the root may already have been added
    // to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLiveBinding bind(@NonNull View rootView) {
    // Views not present in every layout variant are looked up without a null check.
    int id;
    // Labeled block: each failed required lookup breaks to the throw after it, and reaching the
    // return inside means every required view was found.
    missingId: {
      // Lookups run in this order, so when several required views are missing only the first one
      // met, starting from rbBtnBack, is named in the error.
      id = R.id.rbBtnBack;
      Button rbBtnBack = ViewBindings.findChildViewById(rootView, id);
      if (rbBtnBack == null) {
        break missingId;
      }

      id = R.id.rbBtnCatchUp;
      Button rbBtnCatchUp = ViewBindings.findChildViewById(rootView, id);
      if (rbBtnCatchUp == null) {
        break missingId;
      }

      id = R.id.rbBtnExpand;
      Button rbBtnExpand = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbBtnFavorite;
      Button rbBtnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (rbBtnFavorite == null) {
        break missingId;
      }

      id = R.id.rbBtnPip;
      Button rbBtnPip = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbCatList;
      RecyclerView rbCatList = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbCatSearch;
      EditText rbCatSearch = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbChanList;
      RecyclerView rbChanList = ViewBindings.findChildViewById(rootView, id);
      if (rbChanList == null) {
        break missingId;
      }

      id = R.id.rbChannelSearch;
      EditText rbChannelSearch = ViewBindings.findChildViewById(rootView, id);
      if (rbChannelSearch == null) {
        break missingId;
      }

      id = R.id.rbChipContainer;
      LinearLayout rbChipContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbChipRow;
      HorizontalScrollView rbChipRow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbEpgContainer;
      LinearLayout rbEpgContainer = ViewBindings.findChildViewById(rootView, id);
      if (rbEpgContainer == null) {
        break missingId;
      }

      id = R.id.rbLiveEmpty;
      TextView rbLiveEmpty = ViewBindings.findChildViewById(rootView, id);
      if (rbLiveEmpty == null) {
        break missingId;
      }

      id = R.id.rbPreviewLock;
      TextView rbPreviewLock = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewLock == null) {
        break missingId;
      }

      id = R.id.rbPreviewName;
      TextView rbPreviewName = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewName == null) {
        break missingId;
      }

      id = R.id.rbPreviewNext;
      TextView rbPreviewNext = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewNext == null) {
        break missingId;
      }

      id = R.id.rbPreviewNow;
      TextView rbPreviewNow = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewNow == null) {
        break missingId;
      }

      id = R.id.rbPreviewProgress;
      ProgressBar rbPreviewProgress = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewProgress == null) {
        break missingId;
      }

      id = R.id.rbPreviewView;
      PlayerView rbPreviewView = ViewBindings.findChildViewById(rootView, id);
      if (rbPreviewView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout; the optional views
      // are passed on as found, possibly null.
      return new ActivityLiveBinding((LinearLayout) rootView, rbBtnBack, rbBtnCatchUp,
          rbBtnExpand, rbBtnFavorite, rbBtnPip, rbCatList, rbCatSearch, rbChanList, rbChannelSearch,
          rbChipContainer, rbChipRow, rbEpgContainer, rbLiveEmpty, rbPreviewLock, rbPreviewName,
          rbPreviewNext, rbPreviewNow, rbPreviewProgress, rbPreviewView);
    }
    // id still holds the lookup that failed. Example: if rbChanList is absent, id equals
    // R.id.rbChanList, and getResourceName expands it to the package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing with an exception means bind never returns a binding whose @NonNull fields are null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
