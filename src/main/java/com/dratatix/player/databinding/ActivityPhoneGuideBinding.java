/*
 * Gives typed, non-null references to the views of the activity_phone_guide layout. Either inflate
 * overload builds the view tree and passes its root to bind. bind looks up eight required children
 * by id, wraps the included bottom-nav layout in its own binding, and passes everything to the
 * private constructor. If any lookup fails, bind throws instead of returning, so an instance
 * exists only when every field has a view.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

/**
 * Every field is final and set once in the private constructor, so bind and the inflate methods
 * that call it are the only ways to get an instance.
 */
public final class ActivityPhoneGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * A nested binding, not a View: children of the included layout are reached through its fields.
   */
  @NonNull
  public final LayoutPhoneBottomNavBinding bottomNavInclude;

  @NonNull
  public final TextView guideNextButton;

  @NonNull
  public final TextView guideNowButton;

  @NonNull
  public final TextView guidePrevButton;

  @NonNull
  public final TextView guideWindowLabel;

  @NonNull
  public final ProgressBar phoneGuideLoading;

  @NonNull
  public final TextView phoneGuideMessage;

  @NonNull
  public final RecyclerView phoneGuideRecycler;

  private ActivityPhoneGuideBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutPhoneBottomNavBinding bottomNavInclude, @NonNull TextView guideNextButton,
      @NonNull TextView guideNowButton, @NonNull TextView guidePrevButton,
      @NonNull TextView guideWindowLabel, @NonNull ProgressBar phoneGuideLoading,
      @NonNull TextView phoneGuideMessage, @NonNull RecyclerView phoneGuideRecycler) {
    this.rootView = rootView;
    this.bottomNavInclude = bottomNavInclude;
    this.guideNextButton = guideNextButton;
    this.guideNowButton = guideNowButton;
    this.guidePrevButton = guidePrevButton;
    this.guideWindowLabel = guideWindowLabel;
    this.phoneGuideLoading = phoneGuideLoading;
    this.phoneGuideMessage = phoneGuideMessage;
    this.phoneGuideRecycler = phoneGuideRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no parent layout params, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater build layout params for the root, while false keeps it
    // detached until the explicit addView below.
    View root = inflater.inflate(R.layout.activity_phone_guide, parent, false);
    if (attachToParent) {
      // This needs a non-null parent; attachToParent true with a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneGuideBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so after a break it still holds the id that was not found.
    int id;
    missingId: {
      id = R.id.bottomNavInclude;
      // findChildViewById searches the children of rootView rather than rootView itself and yields
      // null when nothing matches.
      View bottomNavInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavInclude == null) {
        break missingId;
      }
      // The included root is handed to its own binding so its inner views are resolved there.
      LayoutPhoneBottomNavBinding binding_bottomNavInclude = LayoutPhoneBottomNavBinding.bind(bottomNavInclude);

      id = R.id.guideNextButton;
      TextView guideNextButton = ViewBindings.findChildViewById(rootView, id);
      if (guideNextButton == null) {
        break missingId;
      }

      id = R.id.guideNowButton;
      TextView guideNowButton = ViewBindings.findChildViewById(rootView, id);
      if (guideNowButton == null) {
        break missingId;
      }

      id = R.id.guidePrevButton;
      TextView guidePrevButton = ViewBindings.findChildViewById(rootView, id);
      if (guidePrevButton == null) {
        break missingId;
      }

      id = R.id.guideWindowLabel;
      TextView guideWindowLabel = ViewBindings.findChildViewById(rootView, id);
      if (guideWindowLabel == null) {
        break missingId;
      }

      id = R.id.phoneGuideLoading;
      ProgressBar phoneGuideLoading = ViewBindings.findChildViewById(rootView, id);
      if (phoneGuideLoading == null) {
        break missingId;
      }

      id = R.id.phoneGuideMessage;
      TextView phoneGuideMessage = ViewBindings.findChildViewById(rootView, id);
      if (phoneGuideMessage == null) {
        break missingId;
      }

      id = R.id.phoneGuideRecycler;
      RecyclerView phoneGuideRecycler = ViewBindings.findChildViewById(rootView, id);
      if (phoneGuideRecycler == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast requires the root to be a LinearLayout,
      // otherwise ClassCastException.
      return new ActivityPhoneGuideBinding((LinearLayout) rootView, binding_bottomNavInclude,
          guideNextButton, guideNowButton, guidePrevButton, guideWindowLabel, phoneGuideLoading,
          phoneGuideMessage, phoneGuideRecycler);
    }
    // Example: if guideNowButton is absent, the break leaves id at R.id.guideNowButton, so the
    // message names that view and the later lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
