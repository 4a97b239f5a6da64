/*
 * Holds typed references to the nine views of the series detail layout, whose root is a
 * LinearLayout, so an activity can reach them without doing its own lookups. The one-argument
 * inflate delegates to the three-argument inflate, which inflates the layout and hands the root to
 * bind. bind looks up each child id in a fixed order and calls the private constructor only when
 * all of them are found. Every field is final and set once, so a binding keeps pointing at the
 * views it was built with.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivitySeriesDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it typed as LinearLayout rather than
   * as the plain View of the ViewBinding interface.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailMeta;

  @NonNull
  public final TextView detailPlot;

  @NonNull
  public final ImageView detailPoster;

  @NonNull
  public final TextView detailTitle;

  /**
   * Only looked up and stored; this class sets neither an adapter nor a layout manager on it.
   */
  @NonNull
  public final RecyclerView episodesRecycler;

  @NonNull
  public final Button favoriteButton;

  @NonNull
  public final ProgressBar loadingBar;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final Button trailerButton;

  private ActivitySeriesDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView detailMeta, @NonNull TextView detailPlot, @NonNull ImageView detailPoster,
      @NonNull TextView detailTitle, @NonNull RecyclerView episodesRecycler,
      @NonNull Button favoriteButton, @NonNull ProgressBar loadingBar,
      @NonNull TextView messageText, @NonNull Button trailerButton) {
    this.rootView = rootView;
    this.detailMeta = detailMeta;
    this.detailPlot = detailPlot;
    this.detailPoster = detailPoster;
    this.detailTitle = detailTitle;
    this.episodesRecycler = episodesRecycler;
    this.favoriteButton = favoriteButton;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.trailerButton = trailerButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the returned root is not attached to any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachment so the inflater returns the layout's own root rather than
    // the parent, and bind therefore receives the right view in both cases; a non-null parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Each step sets id before searching, so a break leaves id naming exactly the view that
    // failed; e.g. if detailMeta through detailTitle are found but episodesRecycler is absent, the
    // error reports episodesRecycler and the later four views are never searched.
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

      id = R.id.episodesRecycler;
      RecyclerView episodesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (episodesRecycler == null) {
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

      id = R.id.trailerButton;
      Button trailerButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the cast needs the layout root to be a
      // LinearLayout, or a ClassCastException is thrown instead of returning a binding.
      return new ActivitySeriesDetailBinding((LinearLayout) rootView, detailMeta, detailPlot,
          detailPoster, detailTitle, episodesRecycler, favoriteButton, loadingBar, messageText,
          trailerButton);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
