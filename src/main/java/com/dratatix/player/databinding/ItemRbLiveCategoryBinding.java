/*
 * Wraps the item_rb_live_category layout, whose root is a single TextView that also serves as the
 * category name, so bind performs no child lookup.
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

public final class ItemRbLiveCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * rbCatName refers to the same view object as the root, so text set through it changes the root
   * itself.
   */
  @NonNull
  public final TextView rbCatName;

  private ItemRbLiveCategoryBinding(@NonNull TextView rootView, @NonNull TextView rbCatName) {
    this.rootView = rootView;
    this.rbCatName = rbCatName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbLiveCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRbLiveCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rb_live_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbLiveCategoryBinding bind(@NonNull View rootView) {
    // A runtime check behind the @NonNull annotation: without it, null would pass both casts and
    // produce a binding with null fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is reused as the name view instead of being looked up by id; a root that is not a
    // TextView throws a ClassCastException here.
    TextView rbCatName = (TextView) rootView;

    return new ItemRbLiveCategoryBinding((TextView) rootView, rbCatName);
  }
}
