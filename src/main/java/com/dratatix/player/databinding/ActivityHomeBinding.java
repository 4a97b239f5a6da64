/*
 * Binds the activity_home layout, with a FrameLayout root and 21 named child views. inflate builds
 * the tree and passes the root to bind. bind looks up each view by id in declaration order and
 * leaves the labeled block at the first miss. Otherwise it hands all 21 views to the private
 * constructor. The result exposes every view as a public final field that is never null, so
 * callers can use them directly without checking for null.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Private and returned by getRoot as a FrameLayout, so callers never cast it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The four bar entries are typed as LinearLayout containers, not text views, so callers get only
   * ViewGroup methods on them without a cast.
   */
  @NonNull
  public final LinearLayout rbHomeBarExit;

  @NonNull
  public final LinearLayout rbHomeBarParental;

  @NonNull
  public final LinearLayout rbHomeBarPlayer;

  @NonNull
  public final LinearLayout rbHomeBarRefresh;

  /**
   * Four text views: clock, current list, date and expiry; like every field here, each is checked
   * by bind before construction.
   */
  @NonNull
  public final TextView rbHomeClock;

  @NonNull
  public final TextView rbHomeCurrentList;

  @NonNull
  public final TextView rbHomeDate;

  @NonNull
  public final TextView rbHomeExpiry;

  /**
   * The single ImageView in this binding.
   */
  @NonNull
  public final ImageView rbHomeLogo;

  /**
   * The four pill entries are also LinearLayout containers.
   */
  @NonNull
  public final LinearLayout rbHomePillCatchup;

  @NonNull
  public final LinearLayout rbHomePillFavorites;

  @NonNull
  public final LinearLayout rbHomePillLists;

  @NonNull
  public final LinearLayout rbHomePillSupport;

  /**
   * The three tile entries, again LinearLayout containers.
   */
  @NonNull
  public final LinearLayout rbHomeTileLive;

  @NonNull
  public final LinearLayout rbHomeTileMovies;

  @NonNull
  public final LinearLayout rbHomeTileSeries;

  /**
   * Four more LinearLayout entries, looked up right after the tiles.
   */
  @NonNull
  public final LinearLayout rbHomeTvAccount;

  @NonNull
  public final LinearLayout rbHomeTvNotices;

  @NonNull
  public final LinearLayout rbHomeTvSearch;

  @NonNull
  public final LinearLayout rbHomeTvSettings;

  /**
   * The last view bind checks, so it is reported only when all 20 earlier lookups have succeeded.
   */
  @NonNull
  public final TextView rbHomeVersion;

  /**
   * Private, so an instance can only come from bind, directly or through inflate, which ensures no
   * argument is null.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout rbHomeBarExit,
      @NonNull LinearLayout rbHomeBarParental, @NonNull LinearLayout rbHomeBarPlayer,
      @NonNull LinearLayout rbHomeBarRefresh, @NonNull TextView rbHomeClock,
      @NonNull TextView rbHomeCurrentList, @NonNull TextView rbHomeDate,
      @NonNull TextView rbHomeExpiry, @NonNull ImageView rbHomeLogo,
      @NonNull LinearLayout rbHomePillCatchup, @NonNull LinearLayout rbHomePillFavorites,
      @NonNull LinearLayout rbHomePillLists, @NonNull LinearLayout rbHomePillSupport,
      @NonNull LinearLayout rbHomeTileLive, @NonNull LinearLayout rbHomeTileMovies,
      @NonNull LinearLayout rbHomeTileSeries, @NonNull LinearLayout rbHomeTvAccount,
      @NonNull LinearLayout rbHomeTvNotices, @NonNull LinearLayout rbHomeTvSearch,
      @NonNull LinearLayout rbHomeTvSettings, @NonNull TextView rbHomeVersion) {
    this.rootView = rootView;
    this.rbHomeBarExit = rbHomeBarExit;
    this.rbHomeBarParental = rbHomeBarParental;
    this.rbHomeBarPlayer = rbHomeBarPlayer;
    this.rbHomeBarRefresh = rbHomeBarRefresh;
    this.rbHomeClock = rbHomeClock;
    this.rbHomeCurrentList = rbHomeCurrentList;
    this.rbHomeDate = rbHomeDate;
    this.rbHomeExpiry = rbHomeExpiry;
    this.rbHomeLogo = rbHomeLogo;
    this.rbHomePillCatchup = rbHomePillCatchup;
    this.rbHomePillFavorites = rbHomePillFavorites;
    this.rbHomePillLists = rbHomePillLists;
    this.rbHomePillSupport = rbHomePillSupport;
    this.rbHomeTileLive = rbHomeTileLive;
    this.rbHomeTileMovies = rbHomeTileMovies;
    this.rbHomeTileSeries = rbHomeTileSeries;
    this.rbHomeTvAccount = rbHomeTvAccount;
    this.rbHomeTvNotices = rbHomeTvNotices;
    this.rbHomeTvSearch = rbHomeTvSearch;
    this.rbHomeTvSettings = rbHomeTvSettings;
    this.rbHomeVersion = rbHomeVersion;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the FrameLayout root itself, and a non-null
    // parent only contributes layout parameters.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // Attaching is done by hand after inflating, and a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    // Lookups run in the field order of the class, and id is overwritten before each one. After a
    // break it names exactly the view that was missing, and only the first of several missing
    // views is reported.
    missingId: {
      id = R.id.rbHomeBarExit;
      // ViewBindings.findChildViewById searches the descendants of rootView, so an id on the root
      // itself would not count.
      LinearLayout rbHomeBarExit = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeBarExit == null) {
        break missingId;
      }

      id = R.id.rbHomeBarParental;
      LinearLayout rbHomeBarParental = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeBarParental == null) {
        break missingId;
      }

      id = R.id.rbHomeBarPlayer;
      LinearLayout rbHomeBarPlayer = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeBarPlayer == null) {
        break missingId;
      }

      id = R.id.rbHomeBarRefresh;
      LinearLayout rbHomeBarRefresh = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeBarRefresh == null) {
        break missingId;
      }

      id = R.id.rbHomeClock;
      TextView rbHomeClock = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeClock == null) {
        break missingId;
      }

      id = R.id.rbHomeCurrentList;
      TextView rbHomeCurrentList = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeCurrentList == null) {
        break missingId;
      }

      id = R.id.rbHomeDate;
      TextView rbHomeDate = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeDate == null) {
        break missingId;
      }

      id = R.id.rbHomeExpiry;
      TextView rbHomeExpiry = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeExpiry == null) {
        break missingId;
      }

      id = R.id.rbHomeLogo;
      // The only lookup typed as ImageView; a view with this id but another class would fail at
      // this assignment.
      ImageView rbHomeLogo = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeLogo == null) {
        break missingId;
      }

      id = R.id.rbHomePillCatchup;
      LinearLayout rbHomePillCatchup = ViewBindings.findChildViewById(rootView, id);
      if (rbHomePillCatchup == null) {
        break missingId;
      }

      id = R.id.rbHomePillFavorites;
      LinearLayout rbHomePillFavorites = ViewBindings.findChildViewById(rootView, id);
      if (rbHomePillFavorites == null) {
        break missingId;
      }

      id = R.id.rbHomePillLists;
      LinearLayout rbHomePillLists = ViewBindings.findChildViewById(rootView, id);
      if (rbHomePillLists == null) {
        break missingId;
      }

      id = R.id.rbHomePillSupport;
      LinearLayout rbHomePillSupport = ViewBindings.findChildViewById(rootView, id);
      if (rbHomePillSupport == null) {
        break missingId;
      }

      id = R.id.rbHomeTileLive;
      LinearLayout rbHomeTileLive = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTileLive == null) {
        break missingId;
      }

      id = R.id.rbHomeTileMovies;
      LinearLayout rbHomeTileMovies = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTileMovies == null) {
        break missingId;
      }

      id = R.id.rbHomeTileSeries;
      LinearLayout rbHomeTileSeries = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTileSeries == null) {
        break missingId;
      }

      id = R.id.rbHomeTvAccount;
      LinearLayout rbHomeTvAccount = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTvAccount == null) {
        break missingId;
      }

      id = R.id.rbHomeTvNotices;
      LinearLayout rbHomeTvNotices = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTvNotices == null) {
        break missingId;
      }

      id = R.id.rbHomeTvSearch;
      LinearLayout rbHomeTvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTvSearch == null) {
        break missingId;
      }

      id = R.id.rbHomeTvSettings;
      LinearLayout rbHomeTvSettings = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeTvSettings == null) {
        break missingId;
      }

      // Reaching this point means all 20 earlier views were found.
      id = R.id.rbHomeVersion;
      TextView rbHomeVersion = ViewBindings.findChildViewById(rootView, id);
      if (rbHomeVersion == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after all 21 lookups succeed; a root of another type
      // throws ClassCastException here.
      return new ActivityHomeBinding((FrameLayout) rootView, rbHomeBarExit, rbHomeBarParental,
          rbHomeBarPlayer, rbHomeBarRefresh, rbHomeClock, rbHomeCurrentList, rbHomeDate,
          rbHomeExpiry, rbHomeLogo, rbHomePillCatchup, rbHomePillFavorites, rbHomePillLists,
          rbHomePillSupport, rbHomeTileLive, rbHomeTileMovies, rbHomeTileSeries, rbHomeTvAccount,
          rbHomeTvNotices, rbHomeTvSearch, rbHomeTvSettings, rbHomeVersion);
    }
    // For example, if only rbHomeTileMovies is absent, the 15 lookups before it pass and id stays
    // R.id.rbHomeTileMovies. The thrown message then ends with id/rbHomeTileMovies.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
