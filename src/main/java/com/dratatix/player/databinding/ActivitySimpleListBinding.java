/*
 * Gives typed access to the four views of a simple list layout: a LinearLayout container plus
 * three text views, all under a ScrollView root. inflate creates the views and passes the root to
 * bind. bind verifies each id in turn and throws on the first one absent, so a returned binding
 * never holds a null view.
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

public final class ActivitySimpleListBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout simpleContainer;

  @NonNull
  public final TextView simpleMessage;

  @NonNull
  public final TextView simpleSubtitle;

  @NonNull
  public final TextView simpleTitle;

  private ActivitySimpleListBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout simpleContainer, @NonNull TextView simpleMessage,
      @NonNull TextView simpleSubtitle, @NonNull TextView simpleTitle) {
    this.rootView = rootView;
    this.simpleContainer = simpleContainer;
    this.simpleMessage = simpleMessage;
    this.simpleSubtitle = simpleSubtitle;
    this.simpleTitle = simpleTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimpleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimpleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against a non-null parent lets the root pick up that parent's layout params even
    // though it is not attached yet.
    View root = inflater.inflate(R.layout.activity_simple_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimpleListBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // With four lookups there are four exits; e.g. a layout lacking only simpleTitle passes the
    // first three checks and breaks with id set to R.id.simpleTitle.
    missingId: {
      id = R.id.simpleContainer;
      LinearLayout simpleContainer = ViewBindings.findChildViewById(rootView, id);
      if (simpleContainer == null) {
        break missingId;
      }

      id = R.id.simpleMessage;
      TextView simpleMessage = ViewBindings.findChildViewById(rootView, id);
      if (simpleMessage == null) {
        break missingId;
      }

      id = R.id.simpleSubtitle;
      TextView simpleSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (simpleSubtitle == null) {
        break missingId;
      }

      id = R.id.simpleTitle;
      TextView simpleTitle = ViewBindings.findChildViewById(rootView, id);
      if (simpleTitle == null) {
        break missingId;
      }

      // Arguments must follow the private constructor's parameter order; three of them are
      // TextViews, so a swap would still compile but put views in the wrong fields.
      return new ActivitySimpleListBinding((ScrollView) rootView, simpleContainer, simpleMessage,
          simpleSubtitle, simpleTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
