/*
 * Gives typed access to the views of the fragment_settings layout. inflate builds the view tree,
 * adds it to the parent only when asked, and hands the root to bind. bind looks up all eight child
 * views by id in a fixed order. The first lookup that returns null ends the search, so a layout
 * missing several views reports only the earliest one in that order. The root is cast to
 * LinearLayout before the private constructor stores the references, which never change
 * afterwards.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the fragment_settings layout.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * The layout's root, handed back by getRoot; every other field is a view found beneath it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SwitchCompat collect;

  @NonNull
  public final SwitchCompat metered;

  @NonNull
  public final EditText samplePeriod;

  @NonNull
  public final Button save;

  @NonNull
  public final EditText serverUrl;

  @NonNull
  public final EditText token;

  @NonNull
  public final Button uploadNow;

  @NonNull
  public final EditText uploadPeriod;

  private FragmentSettingsBinding(@NonNull LinearLayout rootView, @NonNull SwitchCompat collect,
      @NonNull SwitchCompat metered, @NonNull EditText samplePeriod, @NonNull Button save,
      @NonNull EditText serverUrl, @NonNull EditText token, @NonNull Button uploadNow,
      @NonNull EditText uploadPeriod) {
    this.rootView = rootView;
    this.collect = collect;
    this.metered = metered;
    this.samplePeriod = samplePeriod;
    this.save = save;
    this.serverUrl = serverUrl;
    this.token = token;
    this.uploadNow = uploadNow;
    this.uploadPeriod = uploadPeriod;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout parameters from the XML are not applied, and the view is
    // left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is still passed so the inflater can build layout parameters for the root.
    // Attaching is done below with addView, so bind always receives the inflated root and not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the id it looked for; only
    // a full set of views reaches the return inside it.
    missingId: {
      id = R.id.collect;
      SwitchCompat collect = ViewBindings.findChildViewById(rootView, id);
      if (collect == null) {
        break missingId;
      }

      id = R.id.metered;
      SwitchCompat metered = ViewBindings.findChildViewById(rootView, id);
      if (metered == null) {
        break missingId;
      }

      id = R.id.sample_period;
      EditText samplePeriod = ViewBindings.findChildViewById(rootView, id);
      if (samplePeriod == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.server_url;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.token;
      EditText token = ViewBindings.findChildViewById(rootView, id);
      if (token == null) {
        break missingId;
      }

      id = R.id.upload_now;
      Button uploadNow = ViewBindings.findChildViewById(rootView, id);
      if (uploadNow == null) {
        break missingId;
      }

      id = R.id.upload_period;
      EditText uploadPeriod = ViewBindings.findChildViewById(rootView, id);
      if (uploadPeriod == null) {
        break missingId;
      }

      // The cast holds only if the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here, after every lookup has succeeded.
      return new FragmentSettingsBinding((LinearLayout) rootView, collect, metered, samplePeriod,
          save, serverUrl, token, uploadNow, uploadPeriod);
    }
    // getResourceName gives the package:type/name form, so for the save button the name ends in
    // id/save and the message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
