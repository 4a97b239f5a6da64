/*
 * Binds the search screen layout, R.layout.activity_search, to typed fields. inflate builds the
 * view tree and passes its root to bind. bind finds searchField, searchLoading, searchMessage and
 * searchRecycler in that order and throws, naming the first one absent. The root must be a
 * LinearLayout, since bind casts it.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivitySearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText searchField;

  @NonNull
  public final ProgressBar searchLoading;

  @NonNull
  public final TextView searchMessage;

  @NonNull
  public final RecyclerView searchRecycler;

  /**
   * Private, so only bind constructs it, after all four views were found non-null.
   */
  private ActivitySearchBinding(@NonNull LinearLayout rootView, @NonNull EditText searchField,
      @NonNull ProgressBar searchLoading, @NonNull TextView searchMessage,
      @NonNull RecyclerView searchRecycler) {
    this.rootView = rootView;
    this.searchField = searchField;
    this.searchLoading = searchLoading;
    this.searchMessage = searchMessage;
    this.searchRecycler = searchRecycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated unattached and returned itself; a given parent only supplies layout
    // params, and attachToParent true needs it non-null for addView.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    // Holds the current lookup's ID so the throw after the block can name the view that failed.
    int id;
    missingId: {
      id = R.id.searchField;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.searchLoading;
      ProgressBar searchLoading = ViewBindings.findChildViewById(rootView, id);
      if (searchLoading == null) {
        break missingId;
      }

      id = R.id.searchMessage;
      TextView searchMessage = ViewBindings.findChildViewById(rootView, id);
      if (searchMessage == null) {
        break missingId;
      }

      id = R.id.searchRecycler;
      RecyclerView searchRecycler = ViewBindings.findChildViewById(rootView, id);
      if (searchRecycler == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout throws ClassCastException for any other root type, even
      // when all four views were found.
      return new ActivitySearchBinding((LinearLayout) rootView, searchField, searchLoading,
          searchMessage, searchRecycler);
    }
    // Reached only by break; if searchLoading were missing, id would be R.id.searchLoading and its
    // resource name would appear in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
