/*
 * Binds the activity_language_selection layout: inflate builds the tree, and bind requires the
 * englishCard and spanishCard containers inside a LinearLayout root. It returns an instance
 * holding both, or throws with the resource name of the first one missing.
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

public final class ActivityLanguageSelectionBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout englishCard;

  @NonNull
  public final LinearLayout spanishCard;

  private ActivityLanguageSelectionBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout englishCard, @NonNull LinearLayout spanishCard) {
    this.rootView = rootView;
    this.englishCard = englishCard;
    this.spanishCard = spanishCard;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanguageSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, attached below only on
    // request.
    View root = inflater.inflate(R.layout.activity_language_selection, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLanguageSelectionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.englishCard;
      // englishCard is checked before spanishCard, so if both are absent the error names
      // englishCard.
      LinearLayout englishCard = ViewBindings.findChildViewById(rootView, id);
      if (englishCard == null) {
        break missingId;
      }

      id = R.id.spanishCard;
      LinearLayout spanishCard = ViewBindings.findChildViewById(rootView, id);
      if (spanishCard == null) {
        break missingId;
      }

      // Casts the root only after both cards are found; a non-LinearLayout root throws
      // ClassCastException.
      return new ActivityLanguageSelectionBinding((LinearLayout) rootView, englishCard,
          spanishCard);
    }
    // Converts the failed int id into its full resource name, ending in id/spanishCard when only
    // that card is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
