/*
 * Wraps the add-device screen layout in an object with typed references to its list and its scan
 * state text. Inflation passes the root to bind, which checks list before scan_state and
 * constructs the binding only when both are present under the root.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the fragment_add_device layout.
 */
public final class FragmentAddDeviceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView scanState;

  private FragmentAddDeviceBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView list,
      @NonNull TextView scanState) {
    this.rootView = rootView;
    this.list = list;
    this.scanState = scanState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the caller decides where the returned root is placed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.scan_state;
      TextView scanState = ViewBindings.findChildViewById(rootView, id);
      if (scanState == null) {
        break missingId;
      }

      // Casting fails with ClassCastException unless the layout's root is a LinearLayout.
      return new FragmentAddDeviceBinding((LinearLayout) rootView, list, scanState);
    }
    // Runs only after a break, and the exception message carries the resource name of whichever ID
    // was being looked up when the search stopped.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
