/*
 * Wraps a layout whose root is a lone TextView: inflate builds it from the layout resource, and
 * bind checks the root and casts it, with no child views to look up.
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

public final class ItemGuideGroupBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemGuideGroupBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGuideGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the TextView root itself is returned; the flag then decides
    // whether addView puts it into parent.
    View root = inflater.inflate(R.layout.item_guide_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGuideGroupBinding bind(@NonNull View rootView) {
    // With no child lookups to touch rootView first, this check is the only thing that rejects a
    // null argument before the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root must be a TextView, or the cast throws ClassCastException.
    return new ItemGuideGroupBinding((TextView) rootView);
  }
}
