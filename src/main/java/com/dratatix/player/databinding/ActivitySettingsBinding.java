/*
 * Binds the settings layout, whose root is a ScrollView, to five typed view fields: three text
 * views, a LinearLayout container and a button. Callers go through inflate or bind. inflate builds
 * the view tree, and bind checks every required id before the private constructor stores the
 * views.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Typed as ScrollView, so a caller of getRoot gets the scroll container without casting.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView deviceIdValue;

  @NonNull
  public final TextView deviceKeyValue;

  @NonNull
  public final TextView premiumStatus;

  /**
   * A LinearLayout rather than a leaf view; this class only holds it and adds no children.
   */
  @NonNull
  public final LinearLayout settingsSections;

  @NonNull
  public final Button toggleKeyButton;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView deviceIdValue,
      @NonNull TextView deviceKeyValue, @NonNull TextView premiumStatus,
      @NonNull LinearLayout settingsSections, @NonNull Button toggleKeyButton) {
    this.rootView = rootView;
    this.deviceIdValue = deviceIdValue;
    this.deviceKeyValue = deviceKeyValue;
    this.premiumStatus = premiumStatus;
    this.settingsSections = settingsSections;
    this.toggleKeyButton = toggleKeyButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true flag appends the root as the parent's last child; the binding is still built from the
    // inflated root, not from parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Lookups run in field order; if both premiumStatus and toggleKeyButton were absent, only
    // premiumStatus would be reported, because the block is left at the first miss.
    missingId: {
      id = R.id.deviceIdValue;
      TextView deviceIdValue = ViewBindings.findChildViewById(rootView, id);
      if (deviceIdValue == null) {
        break missingId;
      }

      id = R.id.deviceKeyValue;
      TextView deviceKeyValue = ViewBindings.findChildViewById(rootView, id);
      if (deviceKeyValue == null) {
        break missingId;
      }

      id = R.id.premiumStatus;
      TextView premiumStatus = ViewBindings.findChildViewById(rootView, id);
      if (premiumStatus == null) {
        break missingId;
      }

      id = R.id.settingsSections;
      LinearLayout settingsSections = ViewBindings.findChildViewById(rootView, id);
      if (settingsSections == null) {
        break missingId;
      }

      id = R.id.toggleKeyButton;
      Button toggleKeyButton = ViewBindings.findChildViewById(rootView, id);
      if (toggleKeyButton == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ScrollView.
      return new ActivitySettingsBinding((ScrollView) rootView, deviceIdValue, deviceKeyValue,
          premiumStatus, settingsSections, toggleKeyButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here means a caller never gets a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
