/*
 * Binds the activity_browse layout to typed fields for the header buttons, search row, lists,
 * loading bar and message text. inflate creates the tree without attaching it and hands the root
 * to bind. bind looks up each view by ID in field order and builds the binding only when every
 * required view is present. The three recent-items views are looked up but never checked, so their
 * fields can be null, while every other field is non-null. The root must be a LinearLayout for the
 * final cast to succeed.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityBrowseBinding implements ViewBinding {
  /**
   * Root of the inflated layout, returned by getRoot; callers reach the children through the
   * public fields.
   */
  private final LinearLayout rootView;

  public final TextView browseBackButton;

  public final TextView browseSearchButton;

  public final Button browseSearchClose;

  public final TextView browseSearchCount;

  public final EditText browseSearchInput;

  public final LinearLayout browseSearchRow;

  public final TextView browseSortButton;

  public final TextView browseViewButton;

  public final RecyclerView listRecycler;

  public final ProgressBar loadingBar;

  public final TextView messageText;

  public final RecyclerView rbCategoryRecycler;

  public final EditText rbCategorySearch;

  /**
   * Null when the layout has no rbRecentContainer, so callers must check it before use; the same
   * holds for rbRecentRecycler and rbRecentTitle.
   */
  public final LinearLayout rbRecentContainer;

  public final RecyclerView rbRecentRecycler;

  public final TextView rbRecentTitle;

  public final TextView screenTitle;

  /**
   * Only bind calls this constructor, after it has resolved every required view, so no argument
   * checks happen here.
   */
  private ActivityBrowseBinding(LinearLayout rootView, TextView browseBackButton,
      TextView browseSearchButton, Button browseSearchClose, TextView browseSearchCount,
      EditText browseSearchInput, LinearLayout browseSearchRow, TextView browseSortButton,
      TextView browseViewButton, RecyclerView listRecycler, ProgressBar loadingBar,
      TextView messageText, RecyclerView rbCategoryRecycler, EditText rbCategorySearch,
      LinearLayout rbRecentContainer, RecyclerView rbRecentRecycler, TextView rbRecentTitle,
      TextView screenTitle) {
    this.rootView = rootView;
    this.browseBackButton = browseBackButton;
    this.browseSearchButton = browseSearchButton;
    this.browseSearchClose = browseSearchClose;
    this.browseSearchCount = browseSearchCount;
    this.browseSearchInput = browseSearchInput;
    this.browseSearchRow = browseSearchRow;
    this.browseSortButton = browseSortButton;
    this.browseViewButton = browseViewButton;
    this.listRecycler = listRecycler;
    this.loadingBar = loadingBar;
    this.messageText = messageText;
    this.rbCategoryRecycler = rbCategoryRecycler;
    this.rbCategorySearch = rbCategorySearch;
    this.rbRecentContainer = rbRecentContainer;
    this.rbRecentRecycler = rbRecentRecycler;
    this.rbRecentTitle = rbRecentTitle;
    this.screenTitle = screenTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityBrowseBinding inflate(LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root has no parent and its XML
    // root layout params are not applied.
    return inflate(inflater, null, false);
  }

  public static ActivityBrowseBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent, when given, lets the inflater build layout params from the root's XML
    // attributes; attachToRoot stays false so this method decides on attaching itself.
    View root = inflater.inflate(R.layout.activity_browse, parent, false);
    // A null parent with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityBrowseBinding bind(View rootView) {
    int id;
    // Each required lookup stores its ID in id before searching, and a null result breaks out of
    // this block so the code after it can report that ID. Views are looked up in this fixed order,
    // so only the first missing one is reported.
    missingId: {
      id = R.id.browseBackButton;
      TextView browseBackButton = ViewBindings.findChildViewById(rootView, id);
      if (browseBackButton == null) {
        break missingId;
      }

      id = R.id.browseSearchButton;
      TextView browseSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchButton == null) {
        break missingId;
      }

      id = R.id.browseSearchClose;
      Button browseSearchClose = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchClose == null) {
        break missingId;
      }

      id = R.id.browseSearchCount;
      TextView browseSearchCount = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchCount == null) {
        break missingId;
      }

      id = R.id.browseSearchInput;
      EditText browseSearchInput = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchInput == null) {
        break missingId;
      }

      id = R.id.browseSearchRow;
      LinearLayout browseSearchRow = ViewBindings.findChildViewById(rootView, id);
      if (browseSearchRow == null) {
        break missingId;
      }

      id = R.id.browseSortButton;
      TextView browseSortButton = ViewBindings.findChildViewById(rootView, id);
      if (browseSortButton == null) {
        break missingId;
      }

      id = R.id.browseViewButton;
      TextView browseViewButton = ViewBindings.findChildViewById(rootView, id);
      if (browseViewButton == null) {
        break missingId;
      }

      id = R.id.listRecycler;
      RecyclerView listRecycler = ViewBindings.findChildViewById(rootView, id);
      if (listRecycler == null) {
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

      id = R.id.rbCategoryRecycler;
      RecyclerView rbCategoryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (rbCategoryRecycler == null) {
        break missingId;
      }

      id = R.id.rbCategorySearch;
      EditText rbCategorySearch = ViewBindings.findChildViewById(rootView, id);
      if (rbCategorySearch == null) {
        break missingId;
      }

      // The recent-items views are optional and may be absent from this layout.
      id = R.id.rbRecentContainer;
      // id is still reassigned for these optional lookups, but a failure can only come from a
      // later required view, whose ID overwrites it first.
      LinearLayout rbRecentContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbRecentRecycler;
      RecyclerView rbRecentRecycler = ViewBindings.findChildViewById(rootView, id);

      id = R.id.rbRecentTitle;
      TextView rbRecentTitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.screenTitle;
      TextView screenTitle = ViewBindings.findChildViewById(rootView, id);
      if (screenTitle == null) {
        break missingId;
      }

      // Reached only after every checked lookup succeeded; the cast throws ClassCastException if
      // the bound root is not a LinearLayout.
      return new ActivityBrowseBinding((LinearLayout) rootView, browseBackButton,
          browseSearchButton, browseSearchClose, browseSearchCount, browseSearchInput,
          browseSearchRow, browseSortButton, browseViewButton, listRecycler, loadingBar,
          messageText, rbCategoryRecycler, rbCategorySearch, rbRecentContainer, rbRecentRecycler,
          rbRecentTitle, screenTitle);
    }
    // getResourceName gives the package:type/name form of the ID, so a missing screen title is
    // reported by its full resource name rather than the raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
