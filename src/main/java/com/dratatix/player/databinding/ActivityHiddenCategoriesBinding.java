/*
 * Binds the activity_hidden_categories layout, whose root is a ScrollView. inflate builds the tree
 * and hands it to bind, which requires both hiddenContainer and hiddenMessage among the root's
 * descendants. It returns an instance holding them, or throws naming the first id it could not
 * find.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityHiddenCategoriesBinding implements ViewBinding {
  /**
   * Typed as ScrollView so getRoot can return the concrete class without a cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout hiddenContainer;

  @NonNull
  public final TextView hiddenMessage;

  private ActivityHiddenCategoriesBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout hiddenContainer, @NonNull TextView hiddenMessage) {
    this.rootView = rootView;
    this.hiddenContainer = hiddenContainer;
    this.hiddenMessage = hiddenMessage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHiddenCategoriesBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout parameters
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHiddenCategoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_hidden_categories, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHiddenCategoriesBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.hiddenContainer;
      // hiddenContainer is checked first, so when both views are absent only its id is reported.
      LinearLayout hiddenContainer = ViewBindings.findChildViewById(rootView, id);
      if (hiddenContainer == null) {
        break missingId;
      }

      id = R.id.hiddenMessage;
      TextView hiddenMessage = ViewBindings.findChildViewById(rootView, id);
      if (hiddenMessage == null) {
        break missingId;
      }

      // The root must really be a ScrollView; otherwise this cast throws ClassCastException after
      // both lookups have passed.
      return new ActivityHiddenCategoriesBinding((ScrollView) rootView, hiddenContainer,
          hiddenMessage);
    }
    // Turns the numeric id into its full resource name, so the exception reads something like
    // Missing required view with ID: …:id/hiddenMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
