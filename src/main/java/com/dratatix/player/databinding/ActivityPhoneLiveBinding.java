/*
 * Binds the activity_phone_live layout, turning twenty-one required views into typed final fields,
 * including a media3 PlayerView and the included bottom navigation. inflate creates the tree and
 * defers to bind, which looks each child up by id in the same order as the fields. bind stops at
 * the first absent child and throws an exception that names it. Only when every lookup succeeds
 * does bind cast the root to LinearLayout and call the private constructor, so callers can use any
 * field without null checks. The binding only holds references and sets no listeners.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

/**
 * Many fields share a type, so the constructor's parameter order must match the order bind passes
 * the views; a swap would still compile and silently cross the references.
 */
public final class ActivityPhoneLiveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LayoutPhoneBottomNavBinding bottomNavInclude;

  @NonNull
  public final LinearLayout chipsRow;

  @NonNull
  public final HorizontalScrollView chipsScroll;

  @NonNull
  public final Button fullscreenButton;

  @NonNull
  public final FrameLayout fullscreenOsdHolder;

  @NonNull
  public final TextView headerGuide;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final TextView headerSearch;

  @NonNull
  public final TextView headerSettings;

  @NonNull
  public final TextView headerSourceName;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final FrameLayout portraitOsdHolder;

  @NonNull
  public final FrameLayout previewFrame;

  @NonNull
  public final TextView previewHint;

  /**
   * bind only finds this view; no player is set on it here.
   */
  @NonNull
  public final PlayerView previewPlayer;

  @NonNull
  public final TextView pvChannelName;

  @NonNull
  public final Button pvPlayPause;

  @NonNull
  public final LinearLayout railsContainer;

  @NonNull
  public final FrameLayout railsFrame;

  @NonNull
  public final FrameLayout videoHolder;

  /**
   * Private: bind is the only caller, and it calls only after every argument has passed its null
   * check.
   */
  private ActivityPhoneLiveBinding(@NonNull LinearLayout rootView,
      @NonNull LayoutPhoneBottomNavBinding bottomNavInclude, @NonNull LinearLayout chipsRow,
      @NonNull HorizontalScrollView chipsScroll, @NonNull Button fullscreenButton,
      @NonNull FrameLayout fullscreenOsdHolder, @NonNull TextView headerGuide,
      @NonNull LinearLayout headerRow, @NonNull TextView headerSearch,
      @NonNull TextView headerSettings, @NonNull TextView headerSourceName,
      @NonNull ProgressBar loadingBar, @NonNull TextView messageText,
      @NonNull FrameLayout portraitOsdHolder, @NonNull FrameLayout previewFrame,
      @NonNull TextView previewHint, @NonNull PlayerView previewPlayer,
      @NonNull TextView pvChannelName, @NonNull Button pvPlayPause,
      @NonNull LinearLayout railsContainer, @NonNull FrameLayout railsFrame,
      @NonNull FrameLayout videoHolder) {
    // Pure assignment; no view is modified or checked here.
    this.rootView = rootView;
    this.bottomNavInclude = bottomNavInclude;
    this.chipsRow = chipsRow;
    this.chipsScroll = chipsScroll;
    this.fullscreenButton = fullscreenButton;
    this.fullscreenOsdHolder = fullscreenOsdHolder;
    this.headerGuide = headerGuide;
    this.headerRow = headerRow;
    this.headerSearch = headerSearch;
    this.headerSettings = headerSettings;
    this.headerSourceName = headerSourceName;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.portraitOsdHolder = portraitOsdHolder;
    this.previewFrame = previewFrame;
    this.previewHint = previewHint;
    this.previewPlayer = previewPlayer;
    this.pvChannelName = pvChannelName;
    this.pvPlayPause = pvPlayPause;
    this.railsContainer = railsContainer;
    this.railsFrame = railsFrame;
    this.videoHolder = videoHolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoneLiveBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root is inflated without parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoneLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the call return the layout root itself, which bind needs; with true the
    // inflater would return the parent instead.
    View root = inflater.inflate(R.layout.activity_phone_live, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException on this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPhoneLiveBinding bind(@NonNull View rootView) {
    // Set just before each lookup; after a break it identifies the view that was not found.
    int id;
    // Any break skips the constructor call at the end of the block and lands on the exception path
    // below.
    missingId: {
      id = R.id.bottomNavInclude;
      // Returns null when no child of rootView carries the id; rootView itself is not matched.
      View bottomNavInclude = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavInclude == null) {
        break missingId;
      }
      // The included layout gets its own binding object, which is what the field stores.
      LayoutPhoneBottomNavBinding binding_bottomNavInclude = LayoutPhoneBottomNavBinding.bind(bottomNavInclude);

      id = R.id.chipsRow;
      LinearLayout chipsRow = ViewBindings.findChildViewById(rootView, id);
      if (chipsRow == null) {
        break missingId;
      }

      id = R.id.chipsScroll;
      HorizontalScrollView chipsScroll = ViewBindings.findChildViewById(rootView, id);
      if (chipsScroll == null) {
        break missingId;
      }

      id = R.id.fullscreenButton;
      Button fullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenButton == null) {
        break missingId;
      }

      id = R.id.fullscreenOsdHolder;
      FrameLayout fullscreenOsdHolder = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenOsdHolder == null) {
        break missingId;
      }

      id = R.id.headerGuide;
      TextView headerGuide = ViewBindings.findChildViewById(rootView, id);
      if (headerGuide == null) {
        break missingId;
      }

      id = R.id.headerRow;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.headerSearch;
      TextView headerSearch = ViewBindings.findChildViewById(rootView, id);
      if (headerSearch == null) {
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

      id = R.id.portraitOsdHolder;
      FrameLayout portraitOsdHolder = ViewBindings.findChildViewById(rootView, id);
      if (portraitOsdHolder == null) {
        break missingId;
      }

      id = R.id.previewFrame;
      FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
      if (previewFrame == null) {
        break missingId;
      }

      id = R.id.previewHint;
      TextView previewHint = ViewBindings.findChildViewById(rootView, id);
      if (previewHint == null) {
        break missingId;
      }

      id = R.id.previewPlayer;
      // The generic lookup casts to the variable's type, so a view with this id that is not a
      // PlayerView throws ClassCastException instead of reaching the null check.
      PlayerView previewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayer == null) {
        break missingId;
      }

      id = R.id.pvChannelName;
      TextView pvChannelName = ViewBindings.findChildViewById(rootView, id);
      if (pvChannelName == null) {
        break missingId;
      }

      id = R.id.pvPlayPause;
      Button pvPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (pvPlayPause == null) {
        break missingId;
      }

      id = R.id.railsContainer;
      LinearLayout railsContainer = ViewBindings.findChildViewById(rootView, id);
      if (railsContainer == null) {
        break missingId;
      }

      id = R.id.railsFrame;
      FrameLayout railsFrame = ViewBindings.findChildViewById(rootView, id);
      if (railsFrame == null) {
        break missingId;
      }

      id = R.id.videoHolder;
      FrameLayout videoHolder = ViewBindings.findChildViewById(rootView, id);
      if (videoHolder == null) {
        break missingId;
      }

      // Reached only if all twenty-one lookups succeeded; the cast means a root other than a
      // LinearLayout throws ClassCastException.
      return new ActivityPhoneLiveBinding((LinearLayout) rootView, binding_bottomNavInclude,
          chipsRow, chipsScroll, fullscreenButton, fullscreenOsdHolder, headerGuide, headerRow,
          headerSearch, headerSettings, headerSourceName, loadingBar, messageText,
          portraitOsdHolder, previewFrame, previewHint, previewPlayer, pvChannelName, pvPlayPause,
          railsContainer, railsFrame, videoHolder);
    }
    // Example: if previewHint is missing, id still equals R.id.previewHint because later
    // assignments never ran, so the message names previewHint even if other views are missing too.
    String missingId = rootView.getResources().getResourceName(id);
    // The text is the fixed prefix followed by the full resource name of the absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
