/*
 * Holds direct references to the ten views of layout activity_movie_detail under a ScrollView
 * root. These are four TextViews, four Buttons, one ImageView and one ProgressBar. inflate builds
 * that layout and hands the tree to bind, and bind can also be called on a tree that is already
 * inflated. bind checks every id in a fixed order, all of them required. It returns a binding only
 * when all ten are found and otherwise throws naming the first missing one.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityMovieDetailBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root it receives; getRoot returns this same object.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView detailMeta;

  @NonNull
  public final TextView detailPlot;

  @NonNull
  public final ImageView detailPoster;

  @NonNull
  public final TextView detailTitle;

  @NonNull
  public final Button downloadButton;

  @NonNull
  public final Button favoriteButton;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button playButton;

  @NonNull
  public final Button trailerButton;

  /**
   * Private so bind is the only caller; by then every argument has been checked non-null, and this
   * constructor only stores them.
   */
  private ActivityMovieDetailBinding(@NonNull ScrollView rootView, @NonNull TextView detailMeta,
      @NonNull TextView detailPlot, @NonNull ImageView detailPoster, @NonNull TextView detailTitle,
      @NonNull Button downloadButton, @NonNull Button favoriteButton,
      @NonNull ProgressBar loadingBar, @NonNull TextView messageText, @NonNull Button playButton,
      @NonNull Button trailerButton) {
    this.rootView = rootView;
    this.detailMeta = detailMeta;
    this.detailPlot = detailPlot;
    this.detailPoster = detailPoster;
    this.detailTitle = detailTitle;
    this.downloadButton = downloadButton;
    this.favoriteButton = favoriteButton;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.playButton = playButton;
    this.trailerButton = trailerButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the inflated root gets no layout params from one; the required-view checks
    // in bind still apply.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only provides layout params and the addView below does the
    // attaching. A true attachToParent needs a non-null parent, and a later failure in bind leaves
    // the root already attached.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out to the throw after this block, with id still naming the view
    // that failed. The order here is the order in which missing views get reported.
    missingId: {
      id = R.id.detailMeta;
      TextView detailMeta = ViewBindings.findChildViewById(rootView, id);
      if (detailMeta == null) {
        break missingId;
      }

      id = R.id.detailPlot;
      TextView detailPlot = ViewBindings.findChildViewById(rootView, id);
      if (detailPlot == null) {
        break missingId;
      }

      id = R.id.detailPoster;
      ImageView detailPoster = ViewBindings.findChildViewById(rootView, id);
      if (detailPoster == null) {
        break missingId;
      }

      id = R.id.detailTitle;
      TextView detailTitle = ViewBindings.findChildViewById(rootView, id);
      if (detailTitle == null) {
        break missingId;
      }

      id = R.id.downloadButton;
      Button downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.favoriteButton;
      Button favoriteButton = ViewBindings.findChildViewById(rootView, id);
      if (favoriteButton == null) {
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

      id = R.id.playButton;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.trailerButton;
      Button trailerButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerButton == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException if the root has another type, even when all
      // ten views were found.
      return new ActivityMovieDetailBinding((ScrollView) rootView, detailMeta, detailPlot,
          detailPoster, detailTitle, downloadButton, favoriteButton, loadingBar, messageText,
          playButton, trailerButton);
    }
    // Example: if messageText and playButton are both missing, the loop stops at messageText
    // because it is checked first, and only its full resource name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
