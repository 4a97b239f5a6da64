/*
 * Binds the views of R.layout.activity_premium to typed fields. inflate builds the view tree and
 * hands its root to bind. bind looks up 12 required IDs in order, from premiumActivateButton to
 * premiumToggleKeyButton, and throws a NullPointerException naming the first one missing. A
 * returned binding therefore holds non-null references for every view, and its root is stored
 * uncast as a plain View.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityPremiumBinding implements ViewBinding {
  /**
   * Handed back by getRoot; any view type is accepted because bind never casts it.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final Button premiumActivateButton;

  @NonNull
  public final Button premiumCheckButton;

  @NonNull
  public final TextView premiumDetailText;

  @NonNull
  public final TextView premiumDeviceIdValue;

  @NonNull
  public final TextView premiumDeviceKeyValue;

  @NonNull
  public final EditText premiumKeyField;

  @NonNull
  public final TextView premiumLastCheckText;

  @NonNull
  public final TextView premiumMessageText;

  @NonNull
  public final ImageView premiumPairQr;

  @NonNull
  public final TextView premiumPairUrl;

  @NonNull
  public final TextView premiumStatusText;

  /**
   * Typed as Button; a view with this ID of another type fails at the lookup's assignment with
   * ClassCastException rather than being reported as missing.
   */
  @NonNull
  public final Button premiumToggleKeyButton;

  /**
   * Private; bind is the only caller and passes the views in the same order as the fields are
   * declared.
   */
  private ActivityPremiumBinding(@NonNull View rootView, @NonNull Button premiumActivateButton,
      @NonNull Button premiumCheckButton, @NonNull TextView premiumDetailText,
      @NonNull TextView premiumDeviceIdValue, @NonNull TextView premiumDeviceKeyValue,
      @NonNull EditText premiumKeyField, @NonNull TextView premiumLastCheckText,
      @NonNull TextView premiumMessageText, @NonNull ImageView premiumPairQr,
      @NonNull TextView premiumPairUrl, @NonNull TextView premiumStatusText,
      @NonNull Button premiumToggleKeyButton) {
    this.rootView = rootView;
    this.premiumActivateButton = premiumActivateButton;
    this.premiumCheckButton = premiumCheckButton;
    this.premiumDetailText = premiumDetailText;
    this.premiumDeviceIdValue = premiumDeviceIdValue;
    this.premiumDeviceKeyValue = premiumDeviceKeyValue;
    this.premiumKeyField = premiumKeyField;
    this.premiumLastCheckText = premiumLastCheckText;
    this.premiumMessageText = premiumMessageText;
    this.premiumPairQr = premiumPairQr;
    this.premiumPairUrl = premiumPairUrl;
    this.premiumStatusText = premiumStatusText;
    this.premiumToggleKeyButton = premiumToggleKeyButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent and no attaching, so the root has no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching and makes it return the inflated root; a non-null
    // parent still shapes the root's layout params.
    View root = inflater.inflate(R.layout.activity_premium, parent, false);
    // Attaching is done by hand, so calling with attachToParent true requires a non-null parent
    // for addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPremiumBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up, so the code after the block knows which one was missing.
    int id;
    // Every break leaves this block and skips the return, landing on the throw below.
    missingId: {
      // Checked first, so when it and any later view are both absent, premiumActivateButton is the
      // one named in the error.
      id = R.id.premiumActivateButton;
      Button premiumActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumActivateButton == null) {
        break missingId;
      }

      id = R.id.premiumCheckButton;
      Button premiumCheckButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumCheckButton == null) {
        break missingId;
      }

      id = R.id.premiumDetailText;
      TextView premiumDetailText = ViewBindings.findChildViewById(rootView, id);
      if (premiumDetailText == null) {
        break missingId;
      }

      id = R.id.premiumDeviceIdValue;
      TextView premiumDeviceIdValue = ViewBindings.findChildViewById(rootView, id);
      if (premiumDeviceIdValue == null) {
        break missingId;
      }

      id = R.id.premiumDeviceKeyValue;
      TextView premiumDeviceKeyValue = ViewBindings.findChildViewById(rootView, id);
      if (premiumDeviceKeyValue == null) {
        break missingId;
      }

      id = R.id.premiumKeyField;
      EditText premiumKeyField = ViewBindings.findChildViewById(rootView, id);
      if (premiumKeyField == null) {
        break missingId;
      }

      id = R.id.premiumLastCheckText;
      TextView premiumLastCheckText = ViewBindings.findChildViewById(rootView, id);
      if (premiumLastCheckText == null) {
        break missingId;
      }

      id = R.id.premiumMessageText;
      TextView premiumMessageText = ViewBindings.findChildViewById(rootView, id);
      if (premiumMessageText == null) {
        break missingId;
      }

      id = R.id.premiumPairQr;
      ImageView premiumPairQr = ViewBindings.findChildViewById(rootView, id);
      if (premiumPairQr == null) {
        break missingId;
      }

      id = R.id.premiumPairUrl;
      TextView premiumPairUrl = ViewBindings.findChildViewById(rootView, id);
      if (premiumPairUrl == null) {
        break missingId;
      }

      id = R.id.premiumStatusText;
      TextView premiumStatusText = ViewBindings.findChildViewById(rootView, id);
      if (premiumStatusText == null) {
        break missingId;
      }

      id = R.id.premiumToggleKeyButton;
      Button premiumToggleKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (premiumToggleKeyButton == null) {
        break missingId;
      }

      // Only reachable once all 12 lookups succeeded, which is what lets the constructor's
      // parameters be non-null.
      return new ActivityPremiumBinding(rootView, premiumActivateButton, premiumCheckButton,
          premiumDetailText, premiumDeviceIdValue, premiumDeviceKeyValue, premiumKeyField,
          premiumLastCheckText, premiumMessageText, premiumPairQr, premiumPairUrl, premiumStatusText,
          premiumToggleKeyButton);
    }
    // getResourceName gives the ID's package:type/entry name, so a missing premiumKeyField is
    // reported by that name rather than by its integer value.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means bind never returns a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
