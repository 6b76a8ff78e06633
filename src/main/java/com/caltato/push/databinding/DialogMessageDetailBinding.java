/*
 * Binds the dialog_message_detail layout, whose root is a ScrollView, to five TextView fields.
 * inflate builds the tree and delegates to bind. bind looks up each text view in turn and throws
 * NullPointerException naming the first one it cannot find, so a constructed instance always has
 * all five. The private constructor only stores the references.
 */
package com.caltato.push.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltato.push.R;

public final class DialogMessageDetailBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView textData;

  @NonNull
  public final TextView textDataLabel;

  @NonNull
  public final TextView textMessage;

  @NonNull
  public final TextView textTime;

  @NonNull
  public final TextView textTitle;

  private DialogMessageDetailBinding(@NonNull ScrollView rootView, @NonNull TextView textData,
      @NonNull TextView textDataLabel, @NonNull TextView textMessage, @NonNull TextView textTime,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.textData = textData;
    this.textDataLabel = textDataLabel;
    this.textMessage = textMessage;
    this.textTime = textTime;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // The root ScrollView is returned detached and without layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView instead of by the inflater, so the parent still shapes
    // the root's layout params. A true flag with a null parent throws NullPointerException on
    // addView.
    View root = inflater.inflate(R.layout.dialog_message_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogMessageDetailBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so if only textTime is missing, the exception message
    // carries the resource name for R.id.textTime.
    missingId: {
      id = R.id.textData;
      TextView textData = ViewBindings.findChildViewById(rootView, id);
      if (textData == null) {
        break missingId;
      }

      id = R.id.textDataLabel;
      TextView textDataLabel = ViewBindings.findChildViewById(rootView, id);
      if (textDataLabel == null) {
        break missingId;
      }

      id = R.id.textMessage;
      TextView textMessage = ViewBindings.findChildViewById(rootView, id);
      if (textMessage == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      id = R.id.textTitle;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the supplied root is not a ScrollView.
      return new DialogMessageDetailBinding((ScrollView) rootView, textData, textDataLabel,
          textMessage, textTime, textTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
