/*
 * Binds the hero layout, a FrameLayout holding an image, title, rating and meta text plus two
 * buttons. inflate creates the views from the layout resource, and bind finds the six children by
 * ID under the root before the private constructor stores them. Either all six are found and a
 * complete binding is returned, or bind throws and names the first missing view.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class IncludeHeroBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button heroFavorite;

  @NonNull
  public final ImageView heroImage;

  @NonNull
  public final TextView heroMeta;

  @NonNull
  public final Button heroMoreInfo;

  @NonNull
  public final TextView heroRating;

  @NonNull
  public final TextView heroTitle;

  /**
   * Private constructor; bind is the only caller, so the fields are set once and are never null.
   */
  private IncludeHeroBinding(@NonNull FrameLayout rootView, @NonNull Button heroFavorite,
      @NonNull ImageView heroImage, @NonNull TextView heroMeta, @NonNull Button heroMoreInfo,
      @NonNull TextView heroRating, @NonNull TextView heroTitle) {
    this.rootView = rootView;
    this.heroFavorite = heroFavorite;
    this.heroImage = heroImage;
    this.heroMeta = heroMeta;
    this.heroMoreInfo = heroMoreInfo;
    this.heroRating = heroRating;
    this.heroTitle = heroTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeHeroBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeHeroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is the hero root; attachment, when asked
    // for, is a separate addView on a parent that must be non-null.
    View root = inflater.inflate(R.layout.include_hero, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeHeroBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // heroFavorite is checked first, so it is the ID reported when it and any later view are
      // both missing.
      id = R.id.heroFavorite;
      Button heroFavorite = ViewBindings.findChildViewById(rootView, id);
      if (heroFavorite == null) {
        break missingId;
      }

      id = R.id.heroImage;
      ImageView heroImage = ViewBindings.findChildViewById(rootView, id);
      if (heroImage == null) {
        break missingId;
      }

      id = R.id.heroMeta;
      TextView heroMeta = ViewBindings.findChildViewById(rootView, id);
      if (heroMeta == null) {
        break missingId;
      }

      id = R.id.heroMoreInfo;
      Button heroMoreInfo = ViewBindings.findChildViewById(rootView, id);
      if (heroMoreInfo == null) {
        break missingId;
      }

      id = R.id.heroRating;
      TextView heroRating = ViewBindings.findChildViewById(rootView, id);
      if (heroRating == null) {
        break missingId;
      }

      id = R.id.heroTitle;
      TextView heroTitle = ViewBindings.findChildViewById(rootView, id);
      if (heroTitle == null) {
        break missingId;
      }

      // Throws ClassCastException unless rootView is a FrameLayout.
      return new IncludeHeroBinding((FrameLayout) rootView, heroFavorite, heroImage, heroMeta,
          heroMoreInfo, heroRating, heroTitle);
    }
    // id names the failed lookup; getResourceName turns it into the package:type/entry form used
    // in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
