/*
 * Binds an episode tile whose FrameLayout root holds number, title and duration text plus a
 * progress bar. inflate builds the views from the layout resource and hands the root to bind. bind
 * finds the four children and then calls the private constructor. A returned binding always has
 * all four views; otherwise bind throws and names the first view not found.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView episodeDuration;

  @NonNull
  public final TextView episodeNumber;

  @NonNull
  public final ProgressBar episodeProgress;

  @NonNull
  public final TextView episodeTitle;

  /**
   * Private; reached only from bind once all four views are known to exist.
   */
  private ItemEpisodeBinding(@NonNull FrameLayout rootView, @NonNull TextView episodeDuration,
      @NonNull TextView episodeNumber, @NonNull ProgressBar episodeProgress,
      @NonNull TextView episodeTitle) {
    this.rootView = rootView;
    this.episodeDuration = episodeDuration;
    this.episodeNumber = episodeNumber;
    this.episodeProgress = episodeProgress;
    this.episodeTitle = episodeTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so the tile root comes back; the parent, if given, only shapes
    // its layout params.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    // Attaching needs a non-null parent; with a null parent, addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // Lookups go duration, number, progress, title, so with episodeNumber and episodeTitle both
      // missing, the message names episodeNumber.
      id = R.id.episodeDuration;
      TextView episodeDuration = ViewBindings.findChildViewById(rootView, id);
      if (episodeDuration == null) {
        break missingId;
      }

      id = R.id.episodeNumber;
      TextView episodeNumber = ViewBindings.findChildViewById(rootView, id);
      if (episodeNumber == null) {
        break missingId;
      }

      id = R.id.episodeProgress;
      ProgressBar episodeProgress = ViewBindings.findChildViewById(rootView, id);
      if (episodeProgress == null) {
        break missingId;
      }

      id = R.id.episodeTitle;
      TextView episodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (episodeTitle == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a FrameLayout.
      return new ItemEpisodeBinding((FrameLayout) rootView, episodeDuration, episodeNumber,
          episodeProgress, episodeTitle);
    }
    // id is the ID whose lookup failed, turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
