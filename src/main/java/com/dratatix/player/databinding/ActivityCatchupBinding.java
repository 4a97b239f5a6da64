/*
 * Binds the activity_catchup layout to typed fields: a back control, a loading bar, message text,
 * a list, a step label and a title. inflate creates the tree unattached, optionally adds it to a
 * parent, and passes the root to bind. bind resolves all six views by ID and returns a binding
 * only if every one is found. Otherwise it throws a NullPointerException naming the first missing
 * ID.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityCatchupBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView rbCatchupBack;

  public final ProgressBar rbCatchupLoading;

  public final TextView rbCatchupMessage;

  public final RecyclerView rbCatchupRecycler;

  public final TextView rbCatchupStep;

  public final TextView rbCatchupTitle;

  /**
   * Private, so bind is the only way to get an instance, and every public field is non-null.
   */
  private ActivityCatchupBinding(LinearLayout rootView, TextView rbCatchupBack,
      ProgressBar rbCatchupLoading, TextView rbCatchupMessage, RecyclerView rbCatchupRecycler,
      TextView rbCatchupStep, TextView rbCatchupTitle) {
    this.rootView = rootView;
    this.rbCatchupBack = rbCatchupBack;
    this.rbCatchupLoading = rbCatchupLoading;
    this.rbCatchupMessage = rbCatchupMessage;
    this.rbCatchupRecycler = rbCatchupRecycler;
    this.rbCatchupStep = rbCatchupStep;
    this.rbCatchupTitle = rbCatchupTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCatchupBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent, since addView is called on it directly after
   * inflation.
   */
  public static ActivityCatchupBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_catchup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityCatchupBinding bind(View rootView) {
    int id;
    // The labeled block is the only exit path for lookup failures: returning inside it means
    // success, and falling out means id holds the view that was missing.
    missingId: {
      id = R.id.rbCatchupBack;
      TextView rbCatchupBack = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupBack == null) {
        break missingId;
      }

      id = R.id.rbCatchupLoading;
      ProgressBar rbCatchupLoading = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupLoading == null) {
        break missingId;
      }

      id = R.id.rbCatchupMessage;
      TextView rbCatchupMessage = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupMessage == null) {
        break missingId;
      }

      id = R.id.rbCatchupRecycler;
      RecyclerView rbCatchupRecycler = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupRecycler == null) {
        break missingId;
      }

      id = R.id.rbCatchupStep;
      TextView rbCatchupStep = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupStep == null) {
        break missingId;
      }

      id = R.id.rbCatchupTitle;
      TextView rbCatchupTitle = ViewBindings.findChildViewById(rootView, id);
      if (rbCatchupTitle == null) {
        break missingId;
      }

      // The root is cast without an instanceof check, so a root of another type ends in
      // ClassCastException rather than the missing-view message.
      return new ActivityCatchupBinding((LinearLayout) rootView, rbCatchupBack, rbCatchupLoading,
          rbCatchupMessage, rbCatchupRecycler, rbCatchupStep, rbCatchupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
