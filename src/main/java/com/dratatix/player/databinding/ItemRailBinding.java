/*
 * Wraps the item_rail layout, whose root is a single TextView, so there are no child lookups and
 * getRoot is the only view exposed.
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

public final class ItemRailBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemRailBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRailBinding bind(@NonNull View rootView) {
    // The annotation alone does not stop null at run time; this check makes a null argument fail
    // here with the message "rootView" instead of producing a binding with no root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any type other than TextView throws a ClassCastException.
    return new ItemRailBinding((TextView) rootView);
  }
}
