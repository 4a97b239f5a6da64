/*
 * Holds direct references to the four required views of layout activity_multiview under a
 * FrameLayout root. inflate builds that layout and passes the tree to bind, which can also be
 * called on its own. bind looks up each id in a fixed order and returns a binding only when all
 * four exist. Otherwise it throws naming the first id it could not find.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Typed as FrameLayout because bind casts the root it receives to that type; getRoot returns
   * this same object.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button multiviewAddButton;

  @NonNull
  public final Button multiviewFullscreenButton;

  @NonNull
  public final LinearLayout multiviewGrid;

  @NonNull
  public final TextView multiviewHint;

  /**
   * Private so bind is the only caller; it stores the four views as given, already checked
   * non-null.
   */
  private ActivityMultiviewBinding(@NonNull FrameLayout rootView,
      @NonNull Button multiviewAddButton, @NonNull Button multiviewFullscreenButton,
      @NonNull LinearLayout multiviewGrid, @NonNull TextView multiviewHint) {
    this.rootView = rootView;
    this.multiviewAddButton = multiviewAddButton;
    this.multiviewFullscreenButton = multiviewFullscreenButton;
    this.multiviewGrid = multiviewGrid;
    this.multiviewHint = multiviewHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params and addView does the attaching;
    // a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw below with id still set to the failed id; reaching the
    // return means all four views were found.
    missingId: {
      id = R.id.multiviewAddButton;
      Button multiviewAddButton = ViewBindings.findChildViewById(rootView, id);
      if (multiviewAddButton == null) {
        break missingId;
      }

      id = R.id.multiviewFullscreenButton;
      Button multiviewFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (multiviewFullscreenButton == null) {
        break missingId;
      }

      id = R.id.multiviewGrid;
      LinearLayout multiviewGrid = ViewBindings.findChildViewById(rootView, id);
      if (multiviewGrid == null) {
        break missingId;
      }

      id = R.id.multiviewHint;
      TextView multiviewHint = ViewBindings.findChildViewById(rootView, id);
      if (multiviewHint == null) {
        break missingId;
      }

      // The FrameLayout cast throws ClassCastException when the root is of another type.
      return new ActivityMultiviewBinding((FrameLayout) rootView, multiviewAddButton,
          multiviewFullscreenButton, multiviewGrid, multiviewHint);
    }
    // Example: if only multiviewGrid is missing, the first two checks pass and the message names
    // multiviewGrid's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
