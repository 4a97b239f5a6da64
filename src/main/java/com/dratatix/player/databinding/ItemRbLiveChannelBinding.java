/*
 * Gives typed access to the views of the item_rb_live_channel layout: a LinearLayout root holding
 * four TextViews and one ImageView. Both inflate overloads build the view tree and pass its root
 * to bind. bind looks up each child once and either returns a binding with every field set or
 * throws, so a returned binding never holds a null view.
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

public final class ItemRbLiveChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rbChArchive;

  @NonNull
  public final TextView rbChFav;

  @NonNull
  public final ImageView rbChLogo;

  @NonNull
  public final TextView rbChName;

  @NonNull
  public final TextView rbChNum;

  /**
   * Private, so instances come only from bind after every child has been found.
   */
  private ItemRbLiveChannelBinding(@NonNull LinearLayout rootView,
      @NonNull TextView rbChArchive, @NonNull TextView rbChFav, @NonNull ImageView rbChLogo,
      @NonNull TextView rbChName, @NonNull TextView rbChNum) {
    this.rootView = rootView;
    this.rbChArchive = rbChArchive;
    this.rbChFav = rbChFav;
    this.rbChLogo = rbChLogo;
    this.rbChName = rbChName;
    this.rbChNum = rbChNum;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbLiveChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing parent with attach set to false lets the inflater give the root layout params from
   * parent. The view is then added by hand, so parent must be non-null whenever attachToParent is
   * true.
   */
  @NonNull
  public static ItemRbLiveChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rb_live_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbLiveChannelBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.rbChArchive;
      TextView rbChArchive = ViewBindings.findChildViewById(rootView, id);
      if (rbChArchive == null) {
        break missingId;
      }

      id = R.id.rbChFav;
      TextView rbChFav = ViewBindings.findChildViewById(rootView, id);
      if (rbChFav == null) {
        break missingId;
      }

      id = R.id.rbChLogo;
      ImageView rbChLogo = ViewBindings.findChildViewById(rootView, id);
      if (rbChLogo == null) {
        break missingId;
      }

      id = R.id.rbChName;
      TextView rbChName = ViewBindings.findChildViewById(rootView, id);
      if (rbChName == null) {
        break missingId;
      }

      id = R.id.rbChNum;
      TextView rbChNum = ViewBindings.findChildViewById(rootView, id);
      if (rbChNum == null) {
        break missingId;
      }

      // The cast needs the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ItemRbLiveChannelBinding((LinearLayout) rootView, rbChArchive, rbChFav, rbChLogo,
          rbChName, rbChNum);
    }
    // Resolves the int id to its resource name for the message. For example, if rbChArchive is
    // present but rbChFav is absent, the message names the rbChFav id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
