/*
 * Binds the item_library_entry layout: a LinearLayout root holding three TextViews and a
 * ProgressBar, each kept in a public final field. inflate builds the view tree and hands it to
 * bind. bind looks up each child by id in a fixed order and throws at the first one that is
 * absent. Callers that already hold an inflated view can call bind directly and skip inflation.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemLibraryEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView libraryEntryDetail;

  @NonNull
  public final ProgressBar libraryEntryProgress;

  @NonNull
  public final TextView libraryEntryState;

  @NonNull
  public final TextView libraryEntryTitle;

  private ItemLibraryEntryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView libraryEntryDetail, @NonNull ProgressBar libraryEntryProgress,
      @NonNull TextView libraryEntryState, @NonNull TextView libraryEntryTitle) {
    this.rootView = rootView;
    this.libraryEntryDetail = libraryEntryDetail;
    this.libraryEntryProgress = libraryEntryProgress;
    this.libraryEntryState = libraryEntryState;
    this.libraryEntryTitle = libraryEntryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed here because inflate with attachToRoot true returns the parent
    // instead of the layout's root, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.item_library_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryEntryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // Each id is stored before its lookup, so after a break the variable still names the absent
      // view. Lookups run detail, progress, state, then title, so if detail and title are both
      // absent, only detail is reported.
      id = R.id.libraryEntryDetail;
      TextView libraryEntryDetail = ViewBindings.findChildViewById(rootView, id);
      if (libraryEntryDetail == null) {
        break missingId;
      }

      id = R.id.libraryEntryProgress;
      ProgressBar libraryEntryProgress = ViewBindings.findChildViewById(rootView, id);
      if (libraryEntryProgress == null) {
        break missingId;
      }

      id = R.id.libraryEntryState;
      TextView libraryEntryState = ViewBindings.findChildViewById(rootView, id);
      if (libraryEntryState == null) {
        break missingId;
      }

      id = R.id.libraryEntryTitle;
      TextView libraryEntryTitle = ViewBindings.findChildViewById(rootView, id);
      if (libraryEntryTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups returned non-null, which is what lets every field carry
      // @NonNull.
      return new ItemLibraryEntryBinding((LinearLayout) rootView, libraryEntryDetail,
          libraryEntryProgress, libraryEntryState, libraryEntryTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
