/*
 * Binds the activity_add_source layout to typed fields: inflate builds the view tree, and bind
 * looks up the two card containers under the root by ID. The resulting object gives access to the
 * root and to both cards. If either card is missing, bind throws instead of returning a partial
 * binding.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityAddSourceBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final LinearLayout m3uCard;

  public final LinearLayout xtreamCard;

  private ActivityAddSourceBinding(LinearLayout rootView, LinearLayout m3uCard,
      LinearLayout xtreamCard) {
    this.rootView = rootView;
    this.m3uCard = m3uCard;
    this.xtreamCard = xtreamCard;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityAddSourceBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityAddSourceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so the inflater can create matching layout params; attaching is
    // left to the next step, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_add_source, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityAddSourceBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.m3uCard;
      LinearLayout m3uCard = ViewBindings.findChildViewById(rootView, id);
      if (m3uCard == null) {
        break missingId;
      }

      id = R.id.xtreamCard;
      LinearLayout xtreamCard = ViewBindings.findChildViewById(rootView, id);
      if (xtreamCard == null) {
        break missingId;
      }

      return new ActivityAddSourceBinding((LinearLayout) rootView, m3uCard, xtreamCard);
    }
    // id always holds the last ID tried, so the message names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
