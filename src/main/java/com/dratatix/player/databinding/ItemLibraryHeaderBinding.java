/*
 * Wraps the item_library_header layout, whose root is a single TextView with no children to
 * resolve, so bind only checks and casts the root.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.dratatix.player.R;

public final class ItemLibraryHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemLibraryHeaderBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryHeaderBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so this check turns null into a NullPointerException
    // with the message "rootView"; without it, null would pass the cast and be stored as the root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws a ClassCastException if the inflated root is not a TextView.
    return new ItemLibraryHeaderBinding((TextView) rootView);
  }
}
