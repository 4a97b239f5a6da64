/*
 * Provides typed fields for the item_section_card layout: a LinearLayout root with two TextViews.
 * The inflate overloads create the tree and defer to bind, which finds sectionCount and then
 * sectionName. It returns a binding only if both exist; otherwise it throws with the missing
 * view's resource name.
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

public final class ItemSectionCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView sectionCount;

  @NonNull
  public final TextView sectionName;

  private ItemSectionCardBinding(@NonNull LinearLayout rootView, @NonNull TextView sectionCount,
      @NonNull TextView sectionName) {
    this.rootView = rootView;
    this.sectionCount = sectionCount;
    this.sectionName = sectionName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSectionCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates against parent without attaching, then calls addView itself when attachToParent is
   * true. That step needs parent to be non-null.
   */
  @NonNull
  public static ItemSectionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_section_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSectionCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.sectionCount;
      // If sectionCount is absent, the block is left before sectionName is looked up, so only the
      // first missing id is reported.
      TextView sectionCount = ViewBindings.findChildViewById(rootView, id);
      if (sectionCount == null) {
        break missingId;
      }

      id = R.id.sectionName;
      TextView sectionName = ViewBindings.findChildViewById(rootView, id);
      if (sectionName == null) {
        break missingId;
      }

      return new ItemSectionCardBinding((LinearLayout) rootView, sectionCount, sectionName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException. For example, a root that has
    // sectionCount but lacks sectionName produces a message ending in the sectionName resource
    // name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
