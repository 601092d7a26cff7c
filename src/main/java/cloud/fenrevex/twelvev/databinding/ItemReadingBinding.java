/*
 * Gives typed access to the eight text views of the item_reading row. Both inflate variants end in
 * bind; the single-argument one inflates with no parent and never attaches. bind looks up detail,
 * model, name, primary, secondary, seen, signal and status in that order. It leaves the labeled
 * block at the first null, so the exception names only that view's resource. When all eight are
 * present, it casts the root to LinearLayout and stores the references.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the item_reading layout.
 */
public final class ItemReadingBinding implements ViewBinding {
  /**
   * The row as a whole, returned by getRoot, holding every view below.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView model;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView primary;

  @NonNull
  public final TextView secondary;

  @NonNull
  public final TextView seen;

  @NonNull
  public final TextView signal;

  @NonNull
  public final TextView status;

  private ItemReadingBinding(@NonNull LinearLayout rootView, @NonNull TextView detail,
      @NonNull TextView model, @NonNull TextView name, @NonNull TextView primary,
      @NonNull TextView secondary, @NonNull TextView seen, @NonNull TextView signal,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.detail = detail;
    this.model = model;
    this.name = name;
    this.primary = primary;
    this.secondary = secondary;
    this.seen = seen;
    this.signal = signal;
    this.status = status;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReadingBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflater does not apply the root's XML layout parameters, so a row
    // meant for a list needs the three-argument form.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, which keeps its return value the row itself; the
    // explicit addView below does any attaching.
    View root = inflater.inflate(R.layout.item_reading, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true fails here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReadingBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block standing in for a chain of early returns: each failed lookup breaks out with
    // id set to the view it wanted.
    missingId: {
      id = R.id.detail;
      TextView detail = ViewBindings.findChildViewById(rootView, id);
      if (detail == null) {
        break missingId;
      }

      id = R.id.model;
      TextView model = ViewBindings.findChildViewById(rootView, id);
      if (model == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.primary;
      TextView primary = ViewBindings.findChildViewById(rootView, id);
      if (primary == null) {
        break missingId;
      }

      id = R.id.secondary;
      TextView secondary = ViewBindings.findChildViewById(rootView, id);
      if (secondary == null) {
        break missingId;
      }

      id = R.id.seen;
      TextView seen = ViewBindings.findChildViewById(rootView, id);
      if (seen == null) {
        break missingId;
      }

      id = R.id.signal;
      TextView signal = ViewBindings.findChildViewById(rootView, id);
      if (signal == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      return new ItemReadingBinding((LinearLayout) rootView, detail, model, name, primary,
          secondary, seen, signal, status);
    }
    // Resolves the failing id to its full resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
