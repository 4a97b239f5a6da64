/*
 * Holds direct references to the six views of layout activity_m3u_connect, whose root is a
 * ScrollView. inflate builds the tree from that layout and passes it to bind, and bind can also be
 * called on a tree already inflated. Every view here is required: bind checks them in a fixed
 * order and returns a binding only when all six exist. Otherwise it throws an exception that names
 * the first id it could not find.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityM3uConnectBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root it is given; a root of any other type fails
   * with ClassCastException instead of producing a binding.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox m3uAudioCheck;

  @NonNull
  public final Button m3uConnectButton;

  @NonNull
  public final EditText m3uEpgField;

  @NonNull
  public final EditText m3uNameField;

  @NonNull
  public final TextView m3uStatusText;

  @NonNull
  public final EditText m3uUrlField;

  /**
   * Private so instances come only from bind, which has already rejected null for each argument.
   */
  private ActivityM3uConnectBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox m3uAudioCheck, @NonNull Button m3uConnectButton,
      @NonNull EditText m3uEpgField, @NonNull EditText m3uNameField,
      @NonNull TextView m3uStatusText, @NonNull EditText m3uUrlField) {
    this.rootView = rootView;
    this.m3uAudioCheck = m3uAudioCheck;
    this.m3uConnectButton = m3uConnectButton;
    this.m3uEpgField = m3uEpgField;
    this.m3uNameField = m3uNameField;
    this.m3uStatusText = m3uStatusText;
    this.m3uUrlField = m3uUrlField;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityM3uConnectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityM3uConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only provides layout params and the explicit addView does
    // the attaching; a true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_m3u_connect, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityM3uConnectBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the throw below, with id left set to the id that
    // failed.
    missingId: {
      id = R.id.m3uAudioCheck;
      CheckBox m3uAudioCheck = ViewBindings.findChildViewById(rootView, id);
      if (m3uAudioCheck == null) {
        break missingId;
      }

      id = R.id.m3uConnectButton;
      Button m3uConnectButton = ViewBindings.findChildViewById(rootView, id);
      if (m3uConnectButton == null) {
        break missingId;
      }

      id = R.id.m3uEpgField;
      EditText m3uEpgField = ViewBindings.findChildViewById(rootView, id);
      if (m3uEpgField == null) {
        break missingId;
      }

      id = R.id.m3uNameField;
      EditText m3uNameField = ViewBindings.findChildViewById(rootView, id);
      if (m3uNameField == null) {
        break missingId;
      }

      id = R.id.m3uStatusText;
      TextView m3uStatusText = ViewBindings.findChildViewById(rootView, id);
      if (m3uStatusText == null) {
        break missingId;
      }

      id = R.id.m3uUrlField;
      EditText m3uUrlField = ViewBindings.findChildViewById(rootView, id);
      if (m3uUrlField == null) {
        break missingId;
      }

      return new ActivityM3uConnectBinding((ScrollView) rootView, m3uAudioCheck, m3uConnectButton,
          m3uEpgField, m3uNameField, m3uStatusText, m3uUrlField);
    }
    // Example: if only m3uEpgField is missing, the first two checks pass, the third breaks, and
    // the message names m3uEpgField's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
