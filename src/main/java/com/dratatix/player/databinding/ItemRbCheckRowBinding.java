/*
 * Binds the item_rb_check_row layout, a LinearLayout root holding a CheckBox and a TextView, and
 * exposes both as fields. inflate builds the view and passes it to bind, which finds each child by
 * id and throws when one is absent. The binding only references these views; their checked state
 * lives in the CheckBox itself.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemRbCheckRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox rbCheckBox;

  @NonNull
  public final TextView rbCheckText;

  private ItemRbCheckRowBinding(@NonNull LinearLayout rootView, @NonNull CheckBox rbCheckBox,
      @NonNull TextView rbCheckText) {
    this.rootView = rootView;
    this.rbCheckBox = rbCheckBox;
    this.rbCheckText = rbCheckText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRbCheckRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRbCheckRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so that the layout's root and not the parent comes back for
    // bind; attaching happens through addView.
    View root = inflater.inflate(R.layout.item_rb_check_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRbCheckRowBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing child view.
    int id;
    missingId: {
      // If the CheckBox is absent, the search stops here and the error names rbCheckBox, whether
      // or not the text view exists.
      id = R.id.rbCheckBox;
      CheckBox rbCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (rbCheckBox == null) {
        break missingId;
      }

      id = R.id.rbCheckText;
      TextView rbCheckText = ViewBindings.findChildViewById(rootView, id);
      if (rbCheckText == null) {
        break missingId;
      }

      // Both children were found; the root must be a LinearLayout, or this cast throws a
      // ClassCastException.
      return new ItemRbCheckRowBinding((LinearLayout) rootView, rbCheckBox, rbCheckText);
    }
    // Converts the stored integer id into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
