/*
 * Binds a row for an archive program, a LinearLayout root with a time text view and a title text
 * view. inflate turns the layout resource into views, and bind looks up both children before the
 * private constructor keeps them. A returned binding always holds both views; if one is absent,
 * bind throws instead.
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

public final class ItemArchiveProgramBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView archiveProgramTime;

  @NonNull
  public final TextView archiveProgramTitle;

  private ItemArchiveProgramBinding(@NonNull LinearLayout rootView,
      @NonNull TextView archiveProgramTime, @NonNull TextView archiveProgramTitle) {
    this.rootView = rootView;
    this.archiveProgramTime = archiveProgramTime;
    this.archiveProgramTitle = archiveProgramTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArchiveProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemArchiveProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When a parent is given with attachToParent false, the row gets layout params from it but
    // stays detached; true attaches it at once through addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_archive_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArchiveProgramBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // Time is looked up before title, so with both missing the message names archiveProgramTime.
      id = R.id.archiveProgramTime;
      TextView archiveProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (archiveProgramTime == null) {
        break missingId;
      }

      id = R.id.archiveProgramTitle;
      TextView archiveProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (archiveProgramTitle == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, otherwise the cast throws ClassCastException.
      return new ItemArchiveProgramBinding((LinearLayout) rootView, archiveProgramTime,
          archiveProgramTitle);
    }
    // id holds the ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
