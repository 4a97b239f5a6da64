/*
 * Wraps the inflated activity_library tree: inflate builds it and bind finds four views beneath
 * the LinearLayout root. These are a Button, an empty-state TextView, a RecyclerView list and a
 * TextView for space. bind stops at the first view it cannot find and throws with its resource
 * name. Otherwise it returns an instance whose public final fields are all non-null. getRoot
 * returns the root so a caller can set it as the content view.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

/**
 * View binding for {@code activity_library.xml}.
 */
public final class ActivityLibraryBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as Button, so a view with this id of another class fails at the lookup below.
   */
  @NonNull
  public final Button libraryCapButton;

  @NonNull
  public final TextView libraryEmptyText;

  /**
   * The list container; this binding only holds it, and any adapter or layout manager is set
   * elsewhere.
   */
  @NonNull
  public final RecyclerView libraryList;

  @NonNull
  public final TextView librarySpaceText;

  /**
   * Private, so instances come only from bind, with every view already checked for null.
   */
  private ActivityLibraryBinding(@NonNull LinearLayout rootView,
      @NonNull Button libraryCapButton, @NonNull TextView libraryEmptyText,
      @NonNull RecyclerView libraryList, @NonNull TextView librarySpaceText) {
    this.rootView = rootView;
    this.libraryCapButton = libraryCapButton;
    this.libraryEmptyText = libraryEmptyText;
    this.libraryList = libraryList;
    this.librarySpaceText = librarySpaceText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the result is the layout root; a non-null parent only lends layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_library, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLibraryBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below with its id.
    int id;
    missingId: {
      // Checked in field order, so with several views missing, only libraryCapButton, the earliest
      // one, is named.
      id = R.id.libraryCapButton;
      Button libraryCapButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryCapButton == null) {
        break missingId;
      }

      id = R.id.libraryEmptyText;
      TextView libraryEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (libraryEmptyText == null) {
        break missingId;
      }

      id = R.id.libraryList;
      RecyclerView libraryList = ViewBindings.findChildViewById(rootView, id);
      if (libraryList == null) {
        break missingId;
      }

      id = R.id.librarySpaceText;
      TextView librarySpaceText = ViewBindings.findChildViewById(rootView, id);
      if (librarySpaceText == null) {
        break missingId;
      }

      // The root cast runs last; a root that is not a LinearLayout throws ClassCastException even
      // when all four views exist.
      return new ActivityLibraryBinding((LinearLayout) rootView, libraryCapButton,
          libraryEmptyText, libraryList, librarySpaceText);
    }
    // If only librarySpaceText is absent, three lookups pass, id is R.id.librarySpaceText, and the
    // message ends with id/librarySpaceText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
