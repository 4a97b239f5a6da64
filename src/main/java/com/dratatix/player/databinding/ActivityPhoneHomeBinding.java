/*
 * Resolves the activity_phone_home layout into typed, non-null view references. The inflate
 * overloads create the view tree and call bind, which finds ten required children by id in a fixed
 * order. Two of those children are included layouts, bottom navigation and hero, and each is
 * turned into its own binding before use. The first missing view aborts bind with an exception
 * naming it, so a returned instance never holds a null field.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityPhoneHomeBinding implements ViewBinding {
  /**
   * Root of the inflated layout; returned by getRoot and also the view whose children the lookups
   * below search.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button addSourceButton;

  @NonNull
  public final LayoutPhoneBottomNavBinding bottomNavInclude;

  @NonNull
  public final LinearLayout emptyStateCard;

  @NonNull
  public final TextView headerSettings;

  @NonNull
  public final TextView headerSourceName;

  /**
   * Binding for the included hero layout; its own fields give access to the views inside it.
   */
  @NonNull
  public final IncludeHeroBinding heroInclude;

  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final LinearLayout railsContainer;

  private ActivityPhoneHomeBinding(@NonNull LinearLayout rootView, @NonNull Button addSourceButton,
      @NonNull LayoutPhoneBottomNavBinding bottomNavInclude,
      @NonNull LinearLayout emptyStateCard, @NonNull TextView headerSettings,
      @NonNull TextView headerSourceName, @NonNull IncludeHeroBinding heroInclude,
      @NonNull ScrollView homeScroll, @NonNull ProgressBar loadingBar, @NonNull TextView messageText,
      @NonNull LinearLayout railsContainer) {
    this.rootView = rootView;
    this.addSourceButton = addSourceButton;
    this.bottomNavInclude = bottomNavInclude;
    this.emptyStateCard = emptyStateCard;
    this.headerSettings = headerSettings;
    this.headerSourceName = headerSourceName;
    this.heroInclude = heroInclude;
    this.homeScroll = homeScroll;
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
  public static ActivityPhoneHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which bind needs; attaching is then done by hand.
    View root = inflater.inflate(R.layout.activity_phone_home, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneHomeBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup, so the error path after the block can report which view
    // was absent.
    int id;
    missingId: {
      id = R.id.addSourceButton;
      // The result type is inferred from the variable, so a view with this id that is not a Button
      // fails with ClassCastException here rather than returning null.
      Button addSourceButton = ViewBindings.findChildViewById(rootView, id);
      if (addSourceButton == null) {
        break missingId;
      }

      id = R.id.bottomNavInclude;
      View bottomNavInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavInclude == null) {
        break missingId;
      }
      LayoutPhoneBottomNavBinding binding_bottomNavInclude = LayoutPhoneBottomNavBinding.bind(bottomNavInclude);

      id = R.id.emptyStateCard;
      LinearLayout emptyStateCard = ViewBindings.findChildViewById(rootView, id);
      if (emptyStateCard == null) {
        break missingId;
      }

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
      // The hero root is wrapped in its own binding; the field stores that binding, not the raw
      // view.
      IncludeHeroBinding binding_heroInclude = IncludeHeroBinding.bind(heroInclude);

      id = R.id.homeScroll;
      ScrollView homeScroll = ViewBindings.findChildViewById(rootView, id);
      if (homeScroll == null) {
        break missingId;
      }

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

      // Only reached after all ten lookups succeed; the root must be a LinearLayout or the cast
      // throws.
      return new ActivityPhoneHomeBinding((LinearLayout) rootView, addSourceButton,
          binding_bottomNavInclude, emptyStateCard, headerSettings, headerSourceName,
          binding_heroInclude, homeScroll, loadingBar, messageText, railsContainer);
    }
    // Example: with emptyStateCard absent from the layout, id equals R.id.emptyStateCard at the
    // break, and getResourceName turns it into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
