/*
 * Binds the connect screen's layout to typed view references. inflate turns the layout resource
 * into views and passes the root to bind. bind looks up ten required children under the ScrollView
 * root and only then calls the private constructor, which stores them in final fields. Callers
 * reach the widgets through the public fields and the whole screen through getRoot. Every returned
 * instance has all fields set, because a missing view makes bind throw instead of returning a
 * partial binding.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityXtreamConnectBinding implements ViewBinding {
  /**
   * The layout's outermost view, kept private so callers reach it through getRoot; it is typed as
   * ScrollView because bind casts the root to that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button connectButton;

  @NonNull
  public final LinearLayout connectedCard;

  @NonNull
  public final TextView connectedDetails;

  @NonNull
  public final Button disconnectButton;

  @NonNull
  public final EditText passwordField;

  @NonNull
  public final EditText serverField;

  @NonNull
  public final EditText sourceNameField;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ImageButton togglePasswordButton;

  @NonNull
  public final EditText usernameField;

  /**
   * Private, so bind is the only way to build an instance; it copies references that bind has
   * already checked for null.
   */
  private ActivityXtreamConnectBinding(@NonNull ScrollView rootView, @NonNull Button connectButton,
      @NonNull LinearLayout connectedCard, @NonNull TextView connectedDetails,
      @NonNull Button disconnectButton, @NonNull EditText passwordField,
      @NonNull EditText serverField, @NonNull EditText sourceNameField,
      @NonNull TextView statusText, @NonNull ImageButton togglePasswordButton,
      @NonNull EditText usernameField) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.connectedCard = connectedCard;
    this.connectedDetails = connectedDetails;
    this.disconnectButton = disconnectButton;
    this.passwordField = passwordField;
    this.serverField = serverField;
    this.sourceNameField = sourceNameField;
    this.statusText = statusText;
    this.togglePasswordButton = togglePasswordButton;
    this.usernameField = usernameField;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityXtreamConnectBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the caller must place getRoot into a hierarchy
    // or set it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityXtreamConnectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the inflater returns the inflated root rather than the
    // parent; the parent, when given, only supplies layout params, and attaching is done by
    // addView below.
    View root = inflater.inflate(R.layout.activity_xtream_connect, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityXtreamConnectBinding bind(@NonNull View rootView) {
    // Each lookup breaks out on the first missing view so its ID can be reported.
    int id;
    missingId: {
      // The lookups run in this order, so if several views are missing the message names the first
      // one: with serverField and usernameField both absent, it reports serverField.
      id = R.id.connectButton;
      Button connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.connectedCard;
      LinearLayout connectedCard = ViewBindings.findChildViewById(rootView, id);
      if (connectedCard == null) {
        break missingId;
      }

      id = R.id.connectedDetails;
      TextView connectedDetails = ViewBindings.findChildViewById(rootView, id);
      if (connectedDetails == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      Button disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.passwordField;
      EditText passwordField = ViewBindings.findChildViewById(rootView, id);
      if (passwordField == null) {
        break missingId;
      }

      id = R.id.serverField;
      EditText serverField = ViewBindings.findChildViewById(rootView, id);
      if (serverField == null) {
        break missingId;
      }

      id = R.id.sourceNameField;
      EditText sourceNameField = ViewBindings.findChildViewById(rootView, id);
      if (sourceNameField == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.togglePasswordButton;
      ImageButton togglePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (togglePasswordButton == null) {
        break missingId;
      }

      id = R.id.usernameField;
      EditText usernameField = ViewBindings.findChildViewById(rootView, id);
      if (usernameField == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView, so bind only accepts a
      // root of this layout's type.
      return new ActivityXtreamConnectBinding((ScrollView) rootView, connectButton, connectedCard,
          connectedDetails, disconnectButton, passwordField, serverField, sourceNameField,
          statusText, togglePasswordButton, usernameField);
    }
    // Reached only through a break, so id still holds the ID of the view that was not found; it is
    // turned into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
