/*
 * Binds the archive dialog layout, whose LinearLayout root holds a list, a loading indicator and
 * three text views. inflate builds the views from the layout resource and passes the root to bind.
 * bind looks up the five required children and only then calls the private constructor. Every
 * returned binding therefore has all fields set; if any view is absent, bind throws instead.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class DialogArchiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView archiveDialogList;

  @NonNull
  public final ProgressBar archiveDialogLoading;

  @NonNull
  public final TextView archiveDialogMessage;

  @NonNull
  public final TextView archiveDialogSubtitle;

  @NonNull
  public final TextView archiveDialogTitle;

  private DialogArchiveBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView archiveDialogList, @NonNull ProgressBar archiveDialogLoading,
      @NonNull TextView archiveDialogMessage, @NonNull TextView archiveDialogSubtitle,
      @NonNull TextView archiveDialogTitle) {
    this.rootView = rootView;
    this.archiveDialogList = archiveDialogList;
    this.archiveDialogLoading = archiveDialogLoading;
    this.archiveDialogMessage = archiveDialogMessage;
    this.archiveDialogSubtitle = archiveDialogSubtitle;
    this.archiveDialogTitle = archiveDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogArchiveBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogArchiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the dialog root itself is returned; the parent, if any, only
    // supplies layout params, and attaching is done by addView below.
    View root = inflater.inflate(R.layout.dialog_archive, parent, false);
    // A true flag with a null parent fails at addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogArchiveBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // Lookup order decides which ID is reported: if both the list and the title are missing, the
      // message names archiveDialogList.
      id = R.id.archiveDialogList;
      RecyclerView archiveDialogList = ViewBindings.findChildViewById(rootView, id);
      if (archiveDialogList == null) {
        break missingId;
      }

      id = R.id.archiveDialogLoading;
      ProgressBar archiveDialogLoading = ViewBindings.findChildViewById(rootView, id);
      if (archiveDialogLoading == null) {
        break missingId;
      }

      id = R.id.archiveDialogMessage;
      TextView archiveDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (archiveDialogMessage == null) {
        break missingId;
      }

      id = R.id.archiveDialogSubtitle;
      TextView archiveDialogSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveDialogSubtitle == null) {
        break missingId;
      }

      id = R.id.archiveDialogTitle;
      TextView archiveDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveDialogTitle == null) {
        break missingId;
      }

      // The cast requires rootView to be a LinearLayout; any other view type throws
      // ClassCastException.
      return new DialogArchiveBinding((LinearLayout) rootView, archiveDialogList,
          archiveDialogLoading, archiveDialogMessage, archiveDialogSubtitle, archiveDialogTitle);
    }
    // id still holds the ID from the failed lookup, since each break leaves the block straight
    // after that lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
