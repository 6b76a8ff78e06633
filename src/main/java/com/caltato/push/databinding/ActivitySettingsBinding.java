/*
 * Resolves twenty-one views of the activity_settings layout once and keeps them in public final
 * fields, with the LinearLayout root held privately and exposed through getRoot. Both inflate
 * overloads build the tree from the layout resource and end in bind, which can also be called on
 * an existing tree. bind walks the ids in a fixed order, stops at the first view it cannot find
 * and throws, so an instance exists only when every field is filled.
 */
package com.caltato.push.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.caltato.push.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * This is the top of the inflated tree. It is kept private so callers reach it through getRoot,
   * which narrows the ViewBinding return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The copy and new-token actions are MaterialButton, while buttonSendPending is a plain Button.
   * The generic lookup in bind is assigned to the declared type, so a widget of another class
   * under the same id raises ClassCastException at that assignment rather than the missing-view
   * error.
   */
  @NonNull
  public final MaterialButton buttonCopyToken;

  @NonNull
  public final MaterialButton buttonNewToken;

  @NonNull
  public final Button buttonSendPending;

  /**
   * Each field is public final, so callers can read the views but cannot replace the references
   * after bind.
   */
  @NonNull
  public final MaterialCardView cardFcmToken;

  @NonNull
  public final MaterialCardView cardInterval;

  @NonNull
  public final MaterialCardView cardUpdateAvailable;

  @NonNull
  public final LinearLayout layoutPendingChanges;

  @NonNull
  public final LinearLayout layoutRegistrationStatus;

  @NonNull
  public final Spinner spinnerInterval;

  /**
   * Both toggles are stored as SwitchMaterial. Their checked state is neither read nor set here;
   * only the references are kept.
   */
  @NonNull
  public final SwitchMaterial switchFcm;

  @NonNull
  public final SwitchMaterial switchWorkManager;

  @NonNull
  public final TextView textAbout;

  @NonNull
  public final TextView textFcmToken;

  @NonNull
  public final TextView textNetworkStatus;

  @NonNull
  public final TextView textPendingChanges;

  @NonNull
  public final TextView textRegistrationStatus;

  @NonNull
  public final TextView textToken;

  @NonNull
  public final TextView textUpdateNotes;

  @NonNull
  public final TextView textUpdateTitle;

  @NonNull
  public final TextView textUpdateVersion;

  @NonNull
  public final Toolbar toolbar;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton buttonCopyToken, @NonNull MaterialButton buttonNewToken,
      @NonNull Button buttonSendPending, @NonNull MaterialCardView cardFcmToken,
      @NonNull MaterialCardView cardInterval, @NonNull MaterialCardView cardUpdateAvailable,
      @NonNull LinearLayout layoutPendingChanges, @NonNull LinearLayout layoutRegistrationStatus,
      @NonNull Spinner spinnerInterval, @NonNull SwitchMaterial switchFcm,
      @NonNull SwitchMaterial switchWorkManager, @NonNull TextView textAbout,
      @NonNull TextView textFcmToken, @NonNull TextView textNetworkStatus,
      @NonNull TextView textPendingChanges, @NonNull TextView textRegistrationStatus,
      @NonNull TextView textToken, @NonNull TextView textUpdateNotes,
      @NonNull TextView textUpdateTitle, @NonNull TextView textUpdateVersion,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.buttonCopyToken = buttonCopyToken;
    this.buttonNewToken = buttonNewToken;
    this.buttonSendPending = buttonSendPending;
    this.cardFcmToken = cardFcmToken;
    this.cardInterval = cardInterval;
    this.cardUpdateAvailable = cardUpdateAvailable;
    this.layoutPendingChanges = layoutPendingChanges;
    this.layoutRegistrationStatus = layoutRegistrationStatus;
    this.spinnerInterval = spinnerInterval;
    this.switchFcm = switchFcm;
    this.switchWorkManager = switchWorkManager;
    this.textAbout = textAbout;
    this.textFcmToken = textFcmToken;
    this.textNetworkStatus = textNetworkStatus;
    this.textPendingChanges = textPendingChanges;
    this.textRegistrationStatus = textRegistrationStatus;
    this.textToken = textToken;
    this.textUpdateNotes = textUpdateNotes;
    this.textUpdateTitle = textUpdateTitle;
    this.textUpdateVersion = textUpdateVersion;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received, not a copy or a fresh lookup.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params derived from a container and is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced false so the inflater uses the parent only to generate layout
    // params for the root. Attaching is done by addView below, which needs a non-null parent
    // whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation alone does not verify the ids; bind does, so a layout missing any required view
    // throws from here.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // This is a labeled block: any lookup that returns null breaks out to the error path below,
    // skipping the remaining lookups and the constructor.
    missingId: {
      // id is assigned before each lookup and still holds the failing id on break. With
      // buttonCopyToken and buttonNewToken present but buttonSendPending absent, the error path
      // receives R.id.buttonSendPending, even if later views are also missing.
      id = R.id.buttonCopyToken;
      MaterialButton buttonCopyToken = ViewBindings.findChildViewById(rootView, id);
      if (buttonCopyToken == null) {
        break missingId;
      }

      id = R.id.buttonNewToken;
      MaterialButton buttonNewToken = ViewBindings.findChildViewById(rootView, id);
      if (buttonNewToken == null) {
        break missingId;
      }

      id = R.id.buttonSendPending;
      Button buttonSendPending = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendPending == null) {
        break missingId;
      }

      id = R.id.cardFcmToken;
      MaterialCardView cardFcmToken = ViewBindings.findChildViewById(rootView, id);
      if (cardFcmToken == null) {
        break missingId;
      }

      id = R.id.cardInterval;
      MaterialCardView cardInterval = ViewBindings.findChildViewById(rootView, id);
      if (cardInterval == null) {
        break missingId;
      }

      id = R.id.cardUpdateAvailable;
      MaterialCardView cardUpdateAvailable = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdateAvailable == null) {
        break missingId;
      }

      id = R.id.layoutPendingChanges;
      LinearLayout layoutPendingChanges = ViewBindings.findChildViewById(rootView, id);
      if (layoutPendingChanges == null) {
        break missingId;
      }

      id = R.id.layoutRegistrationStatus;
      LinearLayout layoutRegistrationStatus = ViewBindings.findChildViewById(rootView, id);
      if (layoutRegistrationStatus == null) {
        break missingId;
      }

      id = R.id.spinnerInterval;
      Spinner spinnerInterval = ViewBindings.findChildViewById(rootView, id);
      if (spinnerInterval == null) {
        break missingId;
      }

      id = R.id.switchFcm;
      SwitchMaterial switchFcm = ViewBindings.findChildViewById(rootView, id);
      if (switchFcm == null) {
        break missingId;
      }

      id = R.id.switchWorkManager;
      SwitchMaterial switchWorkManager = ViewBindings.findChildViewById(rootView, id);
      if (switchWorkManager == null) {
        break missingId;
      }

      id = R.id.textAbout;
      TextView textAbout = ViewBindings.findChildViewById(rootView, id);
      if (textAbout == null) {
        break missingId;
      }

      id = R.id.textFcmToken;
      TextView textFcmToken = ViewBindings.findChildViewById(rootView, id);
      if (textFcmToken == null) {
        break missingId;
      }

      id = R.id.textNetworkStatus;
      TextView textNetworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (textNetworkStatus == null) {
        break missingId;
      }

      id = R.id.textPendingChanges;
      TextView textPendingChanges = ViewBindings.findChildViewById(rootView, id);
      if (textPendingChanges == null) {
        break missingId;
      }

      id = R.id.textRegistrationStatus;
      TextView textRegistrationStatus = ViewBindings.findChildViewById(rootView, id);
      if (textRegistrationStatus == null) {
        break missingId;
      }

      id = R.id.textToken;
      TextView textToken = ViewBindings.findChildViewById(rootView, id);
      if (textToken == null) {
        break missingId;
      }

      id = R.id.textUpdateNotes;
      TextView textUpdateNotes = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateNotes == null) {
        break missingId;
      }

      id = R.id.textUpdateTitle;
      TextView textUpdateTitle = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateTitle == null) {
        break missingId;
      }

      id = R.id.textUpdateVersion;
      TextView textUpdateVersion = ViewBindings.findChildViewById(rootView, id);
      if (textUpdateVersion == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // toolbar is checked last, so it is reported only when every earlier view was found.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when bind is handed a tree whose top view is not a
      // LinearLayout, even when every child id is found.
      return new ActivitySettingsBinding((LinearLayout) rootView, buttonCopyToken, buttonNewToken,
          buttonSendPending, cardFcmToken, cardInterval, cardUpdateAvailable, layoutPendingChanges,
          layoutRegistrationStatus, spinnerInterval, switchFcm, switchWorkManager, textAbout,
          textFcmToken, textNetworkStatus, textPendingChanges, textRegistrationStatus, textToken,
          textUpdateNotes, textUpdateTitle, textUpdateVersion, toolbar);
    }
    // getResourceName returns the full package:type/entry form, for example
    // "com.caltato.push:id/toolbar" when the toolbar is missing. The failure surfaces as
    // NullPointerException, so callers catching that type also catch a layout mismatch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
