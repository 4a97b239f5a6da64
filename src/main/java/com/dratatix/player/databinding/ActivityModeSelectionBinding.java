/*
 * Holds the two required views of layout activity_mode_selection, both LinearLayouts, under a
 * LinearLayout root. inflate builds that layout and passes it to bind, and bind checks phoneCard
 * and then tvCard. It returns a binding only when both are found and throws naming the first one
 * missing.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityModeSelectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout phoneCard;

  @NonNull
  public final LinearLayout tvCard;

  private ActivityModeSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout phoneCard, @NonNull LinearLayout tvCard) {
    this.rootView = rootView;
    this.phoneCard = phoneCard;
    this.tvCard = tvCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here because attachToRoot is false; attaching is done by
    // addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_mode_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModeSelectionBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw below with id still set to that view's id; if both views
    // are missing, only phoneCard is reported.
    missingId: {
      id = R.id.phoneCard;
      LinearLayout phoneCard = ViewBindings.findChildViewById(rootView, id);
      if (phoneCard == null) {
        break missingId;
      }

      id = R.id.tvCard;
      LinearLayout tvCard = ViewBindings.findChildViewById(rootView, id);
      if (tvCard == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout.
      return new ActivityModeSelectionBinding((LinearLayout) rootView, phoneCard, tvCard);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
