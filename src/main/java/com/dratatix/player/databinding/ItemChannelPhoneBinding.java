/*
 * Binds a channel row variant with a logo, a name, program text and a progress bar under a
 * LinearLayout root. It uses the same channelLogo and channelName IDs as ItemChannelBinding but
 * inflates the item_channel_phone layout. inflate creates the views, and bind looks up all four
 * children before the private constructor stores them. A single missing view makes bind throw.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemChannelPhoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelProgram;

  @NonNull
  public final ProgressBar channelProgress;

  /**
   * Private; only bind calls it, after every lookup has succeeded.
   */
  private ItemChannelPhoneBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView channelLogo, @NonNull TextView channelName,
      @NonNull TextView channelProgram, @NonNull ProgressBar channelProgress) {
    this.rootView = rootView;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelProgram = channelProgram;
    this.channelProgress = channelProgress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent to supply layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflated root is always returned unattached; attaching to parent is a separate step that
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.item_channel_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelPhoneBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // The lookup order logo, name, program, progress decides the reported ID: with program and
      // progress both missing, the message names channelProgram.
      id = R.id.channelLogo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channelProgram;
      TextView channelProgram = ViewBindings.findChildViewById(rootView, id);
      if (channelProgram == null) {
        break missingId;
      }

      id = R.id.channelProgress;
      ProgressBar channelProgress = ViewBindings.findChildViewById(rootView, id);
      if (channelProgress == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a LinearLayout.
      return new ItemChannelPhoneBinding((LinearLayout) rootView, channelLogo, channelName,
          channelProgram, channelProgress);
    }
    // id still holds the ID of the first view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
