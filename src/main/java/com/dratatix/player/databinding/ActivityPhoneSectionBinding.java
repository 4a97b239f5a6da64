/*
 * Maps the activity_phone_section layout onto typed fields. inflate builds the views and calls
 * bind, which looks up seven required children by id. bind wraps the two included layouts, bottom
 * navigation and hero, in their own bindings, then passes everything with the root to the private
 * constructor. A missing child makes bind throw with that child's resource name, so no instance is
 * built with a gap.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

/**
 * Immutable after construction; the root is private and reached through getRoot.
 */
public final class ActivityPhoneSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LayoutPhoneBottomNavBinding bottomNavInclude;

  @NonNull
  public final TextView headerSettings;

  @NonNull
  public final TextView headerSourceName;

  /**
   * Holds the hero layout's binding, so its inner views come from its fields.
   */
  @NonNull
  public final IncludeHeroBinding heroInclude;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final LinearLayout railsContainer;

  private ActivityPhoneSectionBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutPhoneBottomNavBinding bottomNavInclude,
      @NonNull TextView headerSettings, @NonNull TextView headerSourceName,
      @NonNull IncludeHeroBinding heroInclude, @NonNull ProgressBar loadingBar,
      @NonNull TextView messageText, @NonNull LinearLayout railsContainer) {
    this.rootView = rootView;
    this.bottomNavInclude = bottomNavInclude;
    this.headerSettings = headerSettings;
    this.headerSourceName = headerSourceName;
    this.heroInclude = heroInclude;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.railsContainer = railsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with a null parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false here keeps the return value equal to the layout root; attaching happens in the next
    // step only when asked.
    View root = inflater.inflate(R.layout.activity_phone_section, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent; otherwise this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneSectionBinding bind(@NonNull View rootView) {
    // Tracks the id being looked up, for the error message when a lookup fails.
    int id;
    missingId: {
      id = R.id.bottomNavInclude;
      // Searches the children of rootView for the id and returns null if none matches.
      View bottomNavInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavInclude == null) {
        break missingId;
      }
      LayoutPhoneBottomNavBinding binding_bottomNavInclude = LayoutPhoneBottomNavBinding.bind(bottomNavInclude);

      id = R.id.headerSettings;
      TextView headerSettings = ViewBindings.findChildViewById(rootView, id);
      if (headerSettings == null) {
        break missingId;
      }

      id = R.id.headerSourceName;
      TextView headerSourceName = ViewBindings.findChildViewById(rootView, id);
      if (headerSourceName == null) {
        break missingId;
      }

      id = R.id.heroInclude;
      View heroInclude = ViewBindings.findChildViewById(rootView, id);
      if (heroInclude == null) {
        break missingId;
      }
      // Only the binding, not the raw hero view, is passed on to the constructor.
      IncludeHeroBinding binding_heroInclude = IncludeHeroBinding.bind(heroInclude);

      id = R.id.loadingBar;
      ProgressBar loadingBar = ViewBindings.findChildViewById(rootView, id);
      if (loadingBar == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.railsContainer;
      LinearLayout railsContainer = ViewBindings.findChildViewById(rootView, id);
      if (railsContainer == null) {
        break missingId;
      }

      // All seven lookups succeeded; the root must be a LinearLayout for this cast to pass.
      return new ActivityPhoneSectionBinding((LinearLayout) rootView, binding_bottomNavInclude,
          headerSettings, headerSourceName, binding_heroInclude, loadingBar, messageText,
          railsContainer);
    }
    // Example: if loadingBar is absent, id is R.id.loadingBar at the break, so the message ends
    // with that view's full resource name and messageText is never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
