/*
 * Wraps the device list screen in an object with typed references to six views: a banner with its
 * text and action button, an empty-state layout, a recycler list and a swipe-to-refresh layout.
 * Each inflate call ends in bind, which looks the six up by ID one at a time and fails on the
 * first missing one, so callers can use every field without null checks.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the fragment_devices layout.
 */
public final class FragmentDevicesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout banner;

  @NonNull
  public final Button bannerAction;

  @NonNull
  public final TextView bannerText;

  @NonNull
  public final LinearLayout empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final SwipeRefreshLayout swipe;

  private FragmentDevicesBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout banner,
      @NonNull Button bannerAction, @NonNull TextView bannerText, @NonNull LinearLayout empty,
      @NonNull RecyclerView list, @NonNull SwipeRefreshLayout swipe) {
    this.rootView = rootView;
    this.banner = banner;
    this.bannerAction = bannerAction;
    this.bannerText = bannerText;
    this.empty = empty;
    this.list = list;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDevicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent here only shapes the root's layout params; the root is attached by the
    // following addView, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_devices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDevicesBinding bind(@NonNull View rootView) {
    int id;
    // A break from this labeled block jumps straight to the error path, skipping the remaining
    // lookups and the constructor.
    missingId: {
      id = R.id.banner;
      LinearLayout banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.banner_action;
      Button bannerAction = ViewBindings.findChildViewById(rootView, id);
      if (bannerAction == null) {
        break missingId;
      }

      id = R.id.banner_text;
      TextView bannerText = ViewBindings.findChildViewById(rootView, id);
      if (bannerText == null) {
        break missingId;
      }

      id = R.id.empty;
      LinearLayout empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // ViewBindings.findChildViewById searches inside rootView, so swipe must be a descendant of
      // the root, not the root itself.
      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      // The layout's root has to be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentDevicesBinding((LinearLayout) rootView, banner, bannerAction, bannerText,
          empty, list, swipe);
    }
    // id still holds the ID that failed, so the message gives the resource name of the first
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
