/*
 * Wraps the diagnostics screen in an object with typed references to two buttons, clear queue and
 * self-test, and two text views, the report and the self-test result. Inflation hands the root to
 * bind, which finds each child by ID and builds the instance only when all four exist.
 */
package cloud.fenrevex.twelvev.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cloud.fenrevex.twelvev.R;

/**
 * Binds the views of the fragment_diagnostics layout.
 */
public final class FragmentDiagnosticsBinding implements ViewBinding {
  /**
   * Unlike the other screens, this root is a ScrollView, which getRoot returns as that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button clearQueue;

  @NonNull
  public final TextView report;

  @NonNull
  public final Button selftest;

  @NonNull
  public final TextView selftestResult;

  private FragmentDiagnosticsBinding(@NonNull ScrollView rootView, @NonNull Button clearQueue,
      @NonNull TextView report, @NonNull Button selftest, @NonNull TextView selftestResult) {
    this.rootView = rootView;
    this.clearQueue = clearQueue;
    this.report = report;
    this.selftest = selftest;
    this.selftestResult = selftestResult;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiagnosticsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach set to false the parent only lends layout params; the root is attached
    // afterwards when asked, which requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_diagnostics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiagnosticsBinding bind(@NonNull View rootView) {
    // Updated before every lookup so that the error path can name the view that was absent.
    int id;
    missingId: {
      id = R.id.clear_queue;
      Button clearQueue = ViewBindings.findChildViewById(rootView, id);
      if (clearQueue == null) {
        break missingId;
      }

      id = R.id.report;
      TextView report = ViewBindings.findChildViewById(rootView, id);
      if (report == null) {
        break missingId;
      }

      id = R.id.selftest;
      Button selftest = ViewBindings.findChildViewById(rootView, id);
      if (selftest == null) {
        break missingId;
      }

      id = R.id.selftest_result;
      TextView selftestResult = ViewBindings.findChildViewById(rootView, id);
      if (selftestResult == null) {
        break missingId;
      }

      // bind accepts only a ScrollView root, and any other type fails this cast.
      return new FragmentDiagnosticsBinding((ScrollView) rootView, clearQueue, report, selftest,
          selftestResult);
    }
    // Reached only by breaking out of the block above; getResourceName turns the numeric ID into
    // its readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
