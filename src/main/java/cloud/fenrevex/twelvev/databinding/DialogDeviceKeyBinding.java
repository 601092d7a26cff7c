/*
 * Wraps the device key dialog layout in an object with typed references to its two text inputs,
 * key and label, and its subject text. Inflation feeds bind, which fetches each child by ID in the
 * order key, label, subject and builds the instance only if all three were found.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the dialog_device_key layout.
 */
public final class DialogDeviceKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText key;

  @NonNull
  public final EditText label;

  @NonNull
  public final TextView subject;

  private DialogDeviceKeyBinding(@NonNull LinearLayout rootView, @NonNull EditText key,
      @NonNull EditText label, @NonNull TextView subject) {
    this.rootView = rootView;
    this.key = key;
    this.label = label;
    this.subject = subject;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogDeviceKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogDeviceKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies layout params here; attaching happens on the next lines,
    // which require a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_device_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogDeviceKeyBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the constructor call, and id then still holds the
    // ID of the first child that was not found.
    missingId: {
      id = R.id.key;
      EditText key = ViewBindings.findChildViewById(rootView, id);
      if (key == null) {
        break missingId;
      }

      id = R.id.label;
      EditText label = ViewBindings.findChildViewById(rootView, id);
      if (label == null) {
        break missingId;
      }

      id = R.id.subject;
      TextView subject = ViewBindings.findChildViewById(rootView, id);
      if (subject == null) {
        break missingId;
      }

      // The root view must be a LinearLayout, or this cast throws ClassCastException.
      return new DialogDeviceKeyBinding((LinearLayout) rootView, key, label, subject);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
