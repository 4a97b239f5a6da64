/*
 * Holds the views of the activity_favorites layout. Both inflate overloads build the tree from
 * R.layout.activity_favorites and pass its root to bind. bind looks up four child views by id and
 * stops at the first one it cannot find. If all four are found, it wraps them with the root in an
 * instance whose fields never change. Callers reach the views through the public final fields and
 * the root through getRoot.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityFavoritesBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, which returns LinearLayout rather than View so
   * callers need no cast.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView favoritesBack;

  @NonNull
  public final TextView favoritesMessage;

  @NonNull
  public final RecyclerView favoritesRecycler;

  @NonNull
  public final TextView favoritesTitle;

  private ActivityFavoritesBinding(@NonNull LinearLayout rootView, @NonNull TextView favoritesBack,
      @NonNull TextView favoritesMessage, @NonNull RecyclerView favoritesRecycler,
      @NonNull TextView favoritesTitle) {
    this.rootView = rootView;
    this.favoritesBack = favoritesBack;
    this.favoritesMessage = favoritesMessage;
    this.favoritesRecycler = favoritesRecycler;
    this.favoritesTitle = favoritesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout root itself rather
    // than the parent; a non-null parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.activity_favorites, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoritesBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.favoritesBack;
      TextView favoritesBack = ViewBindings.findChildViewById(rootView, id);
      if (favoritesBack == null) {
        break missingId;
      }

      id = R.id.favoritesMessage;
      TextView favoritesMessage = ViewBindings.findChildViewById(rootView, id);
      if (favoritesMessage == null) {
        break missingId;
      }

      id = R.id.favoritesRecycler;
      RecyclerView favoritesRecycler = ViewBindings.findChildViewById(rootView, id);
      if (favoritesRecycler == null) {
        break missingId;
      }

      id = R.id.favoritesTitle;
      TextView favoritesTitle = ViewBindings.findChildViewById(rootView, id);
      if (favoritesTitle == null) {
        break missingId;
      }

      // The cast runs only after all four lookups succeed, and a root that is not a LinearLayout
      // fails here with ClassCastException.
      return new ActivityFavoritesBinding((LinearLayout) rootView, favoritesBack, favoritesMessage,
          favoritesRecycler, favoritesTitle);
    }
    // id still holds the lookup that failed. If favoritesBack is found but favoritesMessage is
    // not, id is R.id.favoritesMessage and the message ends with id/favoritesMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
