/*
 * Binds the views of R.layout.activity_playlists to typed fields, one per view ID. inflate builds
 * the view tree and hands the root to bind. bind looks up 21 IDs in a fixed order and stops at the
 * first one that is not found, throwing a NullPointerException that names it. Otherwise it returns
 * a binding in which every view field is non-null, so callers need no null checks. The root is
 * stored as a plain View and never cast, so any root view type is accepted.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityPlaylistsBinding implements ViewBinding {
  /**
   * Returned by getRoot; typed as View because bind accepts any root and does not cast it.
   */
  @NonNull
  private final View rootView;

  /**
   * Every public field below is required: bind throws rather than leave any of them null.
   */
  @NonNull
  public final Button rbAddButton;

  @NonNull
  public final TextView rbAddError;

  @NonNull
  public final RadioGroup rbAddModeGroup;

  /**
   * rbAddModeM3u and rbAddModeXtream are found by their own IDs, independent of rbAddModeGroup;
   * bind checks only that each exists, not that they sit inside the group.
   */
  @NonNull
  public final RadioButton rbAddModeM3u;

  @NonNull
  public final RadioButton rbAddModeXtream;

  @NonNull
  public final EditText rbFieldName;

  @NonNull
  public final EditText rbFieldPassword;

  @NonNull
  public final EditText rbFieldServer;

  @NonNull
  public final EditText rbFieldUrl;

  @NonNull
  public final EditText rbFieldUsername;

  @NonNull
  public final TextView rbPairKey;

  @NonNull
  public final TextView rbPairMac;

  @NonNull
  public final TextView rbPairPlan;

  @NonNull
  public final ImageView rbPairQr;

  @NonNull
  public final Button rbPairReload;

  @NonNull
  public final TextView rbPairUrl;

  @NonNull
  public final TextView rbPlaylistsBack;

  @NonNull
  public final TextView rbPlaylistsEmpty;

  @NonNull
  public final RecyclerView rbPlaylistsList;

  @NonNull
  public final ImageButton rbTogglePassword;

  @NonNull
  public final LinearLayout rbXtreamFields;

  /**
   * Private, so instances come only from bind, and only after all 21 views were found; the
   * parameter order must match the call at the end of bind.
   */
  private ActivityPlaylistsBinding(@NonNull View rootView, @NonNull Button rbAddButton,
      @NonNull TextView rbAddError, @NonNull RadioGroup rbAddModeGroup,
      @NonNull RadioButton rbAddModeM3u, @NonNull RadioButton rbAddModeXtream,
      @NonNull EditText rbFieldName, @NonNull EditText rbFieldPassword,
      @NonNull EditText rbFieldServer, @NonNull EditText rbFieldUrl,
      @NonNull EditText rbFieldUsername, @NonNull TextView rbPairKey, @NonNull TextView rbPairMac,
      @NonNull TextView rbPairPlan, @NonNull ImageView rbPairQr, @NonNull Button rbPairReload,
      @NonNull TextView rbPairUrl, @NonNull TextView rbPlaylistsBack,
      @NonNull TextView rbPlaylistsEmpty, @NonNull RecyclerView rbPlaylistsList,
      @NonNull ImageButton rbTogglePassword, @NonNull LinearLayout rbXtreamFields) {
    this.rootView = rootView;
    this.rbAddButton = rbAddButton;
    this.rbAddError = rbAddError;
    this.rbAddModeGroup = rbAddModeGroup;
    this.rbAddModeM3u = rbAddModeM3u;
    this.rbAddModeXtream = rbAddModeXtream;
    this.rbFieldName = rbFieldName;
    this.rbFieldPassword = rbFieldPassword;
    this.rbFieldServer = rbFieldServer;
    this.rbFieldUrl = rbFieldUrl;
    this.rbFieldUsername = rbFieldUsername;
    this.rbPairKey = rbPairKey;
    this.rbPairMac = rbPairMac;
    this.rbPairPlan = rbPairPlan;
    this.rbPairQr = rbPairQr;
    this.rbPairReload = rbPairReload;
    this.rbPairUrl = rbPairUrl;
    this.rbPlaylistsBack = rbPlaylistsBack;
    this.rbPlaylistsEmpty = rbPlaylistsEmpty;
    this.rbPlaylistsList = rbPlaylistsList;
    this.rbTogglePassword = rbTogglePassword;
    this.rbXtreamFields = rbXtreamFields;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is left for the caller
    // to attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed as false here so the inflater returns the inflated root rather than
    // the parent; a given parent still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_playlists, parent, false);
    // Attaching is done by hand instead, which needs a non-null parent, since addView is called on
    // it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistsBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after any break it still holds the ID that failed.
    int id;
    // Labeled block: a break jumps past the return straight to the throw after the block, so the
    // successful path ends inside it.
    missingId: {
      // Lookups run in declaration order and the first failure wins; if both rbAddError and
      // rbPairQr were absent, only rbAddError would be reported.
      id = R.id.rbAddButton;
      Button rbAddButton = ViewBindings.findChildViewById(rootView, id);
      if (rbAddButton == null) {
        break missingId;
      }

      id = R.id.rbAddError;
      TextView rbAddError = ViewBindings.findChildViewById(rootView, id);
      if (rbAddError == null) {
        break missingId;
      }

      id = R.id.rbAddModeGroup;
      RadioGroup rbAddModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (rbAddModeGroup == null) {
        break missingId;
      }

      id = R.id.rbAddModeM3u;
      RadioButton rbAddModeM3u = ViewBindings.findChildViewById(rootView, id);
      if (rbAddModeM3u == null) {
        break missingId;
      }

      id = R.id.rbAddModeXtream;
      RadioButton rbAddModeXtream = ViewBindings.findChildViewById(rootView, id);
      if (rbAddModeXtream == null) {
        break missingId;
      }

      id = R.id.rbFieldName;
      EditText rbFieldName = ViewBindings.findChildViewById(rootView, id);
      if (rbFieldName == null) {
        break missingId;
      }

      id = R.id.rbFieldPassword;
      EditText rbFieldPassword = ViewBindings.findChildViewById(rootView, id);
      if (rbFieldPassword == null) {
        break missingId;
      }

      id = R.id.rbFieldServer;
      EditText rbFieldServer = ViewBindings.findChildViewById(rootView, id);
      if (rbFieldServer == null) {
        break missingId;
      }

      id = R.id.rbFieldUrl;
      EditText rbFieldUrl = ViewBindings.findChildViewById(rootView, id);
      if (rbFieldUrl == null) {
        break missingId;
      }

      id = R.id.rbFieldUsername;
      EditText rbFieldUsername = ViewBindings.findChildViewById(rootView, id);
      if (rbFieldUsername == null) {
        break missingId;
      }

      id = R.id.rbPairKey;
      TextView rbPairKey = ViewBindings.findChildViewById(rootView, id);
      if (rbPairKey == null) {
        break missingId;
      }

      id = R.id.rbPairMac;
      TextView rbPairMac = ViewBindings.findChildViewById(rootView, id);
      if (rbPairMac == null) {
        break missingId;
      }

      id = R.id.rbPairPlan;
      TextView rbPairPlan = ViewBindings.findChildViewById(rootView, id);
      if (rbPairPlan == null) {
        break missingId;
      }

      id = R.id.rbPairQr;
      ImageView rbPairQr = ViewBindings.findChildViewById(rootView, id);
      if (rbPairQr == null) {
        break missingId;
      }

      id = R.id.rbPairReload;
      Button rbPairReload = ViewBindings.findChildViewById(rootView, id);
      if (rbPairReload == null) {
        break missingId;
      }

      id = R.id.rbPairUrl;
      TextView rbPairUrl = ViewBindings.findChildViewById(rootView, id);
      if (rbPairUrl == null) {
        break missingId;
      }

      id = R.id.rbPlaylistsBack;
      TextView rbPlaylistsBack = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistsBack == null) {
        break missingId;
      }

      id = R.id.rbPlaylistsEmpty;
      TextView rbPlaylistsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistsEmpty == null) {
        break missingId;
      }

      id = R.id.rbPlaylistsList;
      RecyclerView rbPlaylistsList = ViewBindings.findChildViewById(rootView, id);
      if (rbPlaylistsList == null) {
        break missingId;
      }

      id = R.id.rbTogglePassword;
      ImageButton rbTogglePassword = ViewBindings.findChildViewById(rootView, id);
      if (rbTogglePassword == null) {
        break missingId;
      }

      // Last lookup; a missing rbXtreamFields is reported only when all 20 views before it were
      // found.
      id = R.id.rbXtreamFields;
      LinearLayout rbXtreamFields = ViewBindings.findChildViewById(rootView, id);
      if (rbXtreamFields == null) {
        break missingId;
      }

      // Reached only when all 21 lookups found a view, so every argument is non-null.
      return new ActivityPlaylistsBinding(rootView, rbAddButton, rbAddError, rbAddModeGroup,
          rbAddModeM3u, rbAddModeXtream, rbFieldName, rbFieldPassword, rbFieldServer, rbFieldUrl,
          rbFieldUsername, rbPairKey, rbPairMac, rbPairPlan, rbPairQr, rbPairReload, rbPairUrl,
          rbPlaylistsBack, rbPlaylistsEmpty, rbPlaylistsList, rbTogglePassword, rbXtreamFields);
    }
    // getResourceName maps the numeric ID to its package:type/entry name, so the message shows the
    // layout's ID name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown instead of returning null, so no caller receives a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
