/*
 * Binds the activity_device layout to typed fields: continue, premium and reload buttons, text
 * views for the device ID, key, MAC, pairing URL and plan, and a QR image view. inflate builds the
 * tree without attaching it, then hands the root to bind. bind fetches all nine views by ID and
 * fails fast on the first absent one. The root is held as a plain View with no cast, so any root
 * view type is accepted.
 */
package com.dratatix.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dratatix.player.R;

public final class ActivityDeviceBinding implements ViewBinding {
  /**
   * Typed as View rather than a layout class, so getRoot returns View and bind needs no cast.
   */
  private final View rootView;

  public final Button rbDeviceContinueButton;

  public final TextView rbDeviceId;

  public final TextView rbDeviceKey;

  public final TextView rbDeviceMac;

  public final TextView rbDevicePairUrl;

  public final TextView rbDevicePlan;

  public final Button rbDevicePremiumButton;

  public final ImageView rbDeviceQr;

  public final Button rbDeviceReloadButton;

  /**
   * Argument order must match the call in bind; the types alone do not catch a swap between views
   * of the same type, such as the three buttons or the five text views.
   */
  private ActivityDeviceBinding(View rootView, Button rbDeviceContinueButton, TextView rbDeviceId,
      TextView rbDeviceKey, TextView rbDeviceMac, TextView rbDevicePairUrl, TextView rbDevicePlan,
      Button rbDevicePremiumButton, ImageView rbDeviceQr, Button rbDeviceReloadButton) {
    this.rootView = rootView;
    this.rbDeviceContinueButton = rbDeviceContinueButton;
    this.rbDeviceId = rbDeviceId;
    this.rbDeviceKey = rbDeviceKey;
    this.rbDeviceMac = rbDeviceMac;
    this.rbDevicePairUrl = rbDevicePairUrl;
    this.rbDevicePlan = rbDevicePlan;
    this.rbDevicePremiumButton = rbDevicePremiumButton;
    this.rbDeviceQr = rbDeviceQr;
    this.rbDeviceReloadButton = rbDeviceReloadButton;
  }

  @Override
  public View getRoot() {
    return rootView;
  }

  public static ActivityDeviceBinding inflate(LayoutInflater inflater) {
    // The returned root has no parent until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  public static ActivityDeviceBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflated root as the returned view; with true, inflate would return
    // the parent instead, and bind would search the wrong tree.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityDeviceBinding bind(View rootView) {
    int id;
    // Lookups run in field order, and a null result breaks out with id still set to that lookup's
    // ID. For example, a missing QR view is reported under rbDeviceQr's resource name even if the
    // reload button after it is also missing.
    missingId: {
      id = R.id.rbDeviceContinueButton;
      Button rbDeviceContinueButton = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceContinueButton == null) {
        break missingId;
      }

      id = R.id.rbDeviceId;
      TextView rbDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceId == null) {
        break missingId;
      }

      id = R.id.rbDeviceKey;
      TextView rbDeviceKey = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceKey == null) {
        break missingId;
      }

      id = R.id.rbDeviceMac;
      TextView rbDeviceMac = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceMac == null) {
        break missingId;
      }

      id = R.id.rbDevicePairUrl;
      TextView rbDevicePairUrl = ViewBindings.findChildViewById(rootView, id);
      if (rbDevicePairUrl == null) {
        break missingId;
      }

      id = R.id.rbDevicePlan;
      TextView rbDevicePlan = ViewBindings.findChildViewById(rootView, id);
      if (rbDevicePlan == null) {
        break missingId;
      }

      id = R.id.rbDevicePremiumButton;
      Button rbDevicePremiumButton = ViewBindings.findChildViewById(rootView, id);
      if (rbDevicePremiumButton == null) {
        break missingId;
      }

      id = R.id.rbDeviceQr;
      ImageView rbDeviceQr = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceQr == null) {
        break missingId;
      }

      id = R.id.rbDeviceReloadButton;
      Button rbDeviceReloadButton = ViewBindings.findChildViewById(rootView, id);
      if (rbDeviceReloadButton == null) {
        break missingId;
      }

      return new ActivityDeviceBinding(rootView, rbDeviceContinueButton, rbDeviceId, rbDeviceKey,
          rbDeviceMac, rbDevicePairUrl, rbDevicePlan, rbDevicePremiumButton, rbDeviceQr,
          rbDeviceReloadButton);
    }
    // getResourceName turns the integer ID into a readable name for the message; an ID absent from
    // the resources would throw Resources.NotFoundException here instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
