/*
 * Gives typed access to the three text views of the item_discovered row, under a LinearLayout
 * root. inflate builds the row, attaches it itself when asked, and passes it to bind. bind finds
 * mac, name and state in that order; the first one missing stops the search and is named in the
 * thrown exception.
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
 * Binds the views of the item_discovered layout.
 */
public final class ItemDiscoveredBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mac;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView state;

  private ItemDiscoveredBinding(@NonNull LinearLayout rootView, @NonNull TextView mac,
      @NonNull TextView name, @NonNull TextView state) {
    this.rootView = rootView;
    this.mac = mac;
    this.name = name;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDiscoveredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDiscoveredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, so the value handed to bind is always the row's own
    // root and never the parent.
    View root = inflater.inflate(R.layout.item_discovered, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDiscoveredBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id on the view that was not found, for the message built after the block.
    missingId: {
      id = R.id.mac;
      TextView mac = ViewBindings.findChildViewById(rootView, id);
      if (mac == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // Binding any root that is not a LinearLayout fails here with ClassCastException.
      return new ItemDiscoveredBinding((LinearLayout) rootView, mac, name, state);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
