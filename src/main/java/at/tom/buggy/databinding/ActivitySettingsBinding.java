/*
 * Gives settings screen code typed access to the views of R.layout.activity_settings: five
 * buttons, four text inputs, two radio buttons, a switch and a summary text. inflate creates the
 * tree and passes it to bind. bind resolves the thirteen child views in declaration order and
 * builds the binding only if all are present. Otherwise it throws with the first absent ID, so a
 * caller either gets every view non-null or gets no binding at all.
 */
package at.tom.buggy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.tom.buggy.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;

/**
 * The fields hold views, not their values. Text typed into the inputs, or the switch and radio
 * button states, has to be read from these views each time it is needed.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot, and typed FrameLayout to match the cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnPickDevice;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSetupCheck;

  @NonNull
  public final MaterialButton btnTestConn;

  @NonNull
  public final MaterialButton btnTrackers;

  @NonNull
  public final TextInputEditText etApiKey;

  @NonNull
  public final TextInputEditText etBuggyMac;

  @NonNull
  public final TextInputEditText etBuggyName;

  @NonNull
  public final TextInputEditText etServerUrl;

  @NonNull
  public final RadioButton rbTobi;

  @NonNull
  public final RadioButton rbTom;

  @NonNull
  public final MaterialSwitch swAuto;

  @NonNull
  public final TextView tvTrackerSummary;

  /**
   * Private, so instances come only from bind, after all thirteen lookups have returned non-null
   * views.
   */
  private ActivitySettingsBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnPickDevice, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnSetupCheck, @NonNull MaterialButton btnTestConn,
      @NonNull MaterialButton btnTrackers, @NonNull TextInputEditText etApiKey,
      @NonNull TextInputEditText etBuggyMac, @NonNull TextInputEditText etBuggyName,
      @NonNull TextInputEditText etServerUrl, @NonNull RadioButton rbTobi,
      @NonNull RadioButton rbTom, @NonNull MaterialSwitch swAuto,
      @NonNull TextView tvTrackerSummary) {
    this.rootView = rootView;
    this.btnPickDevice = btnPickDevice;
    this.btnSave = btnSave;
    this.btnSetupCheck = btnSetupCheck;
    this.btnTestConn = btnTestConn;
    this.btnTrackers = btnTrackers;
    this.etApiKey = etApiKey;
    this.etBuggyMac = etBuggyMac;
    this.etBuggyName = etBuggyName;
    this.etServerUrl = etServerUrl;
    this.rbTobi = rbTobi;
    this.rbTom = rbTom;
    this.swAuto = swAuto;
    this.tvTrackerSummary = tvTrackerSummary;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the top view gets no LayoutParams from its XML attributes until the caller
    // adds it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that LayoutParams can be built. Attaching is left to addView so
    // that the inflater returns the layout's own top view, which bind then searches.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView. A view added
    // here stays attached even if bind later throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its ID for the error message.
    int id;
    // Reaching the code after this block is possible only through a break, because the block
    // itself always returns.
    missingId: {
      // Setting id before the lookup leaves it naming the view that failed when a break happens.
      id = R.id.btnPickDevice;
      MaterialButton btnPickDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnPickDevice == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnSetupCheck;
      MaterialButton btnSetupCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnSetupCheck == null) {
        break missingId;
      }

      id = R.id.btnTestConn;
      MaterialButton btnTestConn = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConn == null) {
        break missingId;
      }

      id = R.id.btnTrackers;
      MaterialButton btnTrackers = ViewBindings.findChildViewById(rootView, id);
      if (btnTrackers == null) {
        break missingId;
      }

      id = R.id.etApiKey;
      TextInputEditText etApiKey = ViewBindings.findChildViewById(rootView, id);
      if (etApiKey == null) {
        break missingId;
      }

      id = R.id.etBuggyMac;
      TextInputEditText etBuggyMac = ViewBindings.findChildViewById(rootView, id);
      if (etBuggyMac == null) {
        break missingId;
      }

      id = R.id.etBuggyName;
      TextInputEditText etBuggyName = ViewBindings.findChildViewById(rootView, id);
      if (etBuggyName == null) {
        break missingId;
      }

      id = R.id.etServerUrl;
      TextInputEditText etServerUrl = ViewBindings.findChildViewById(rootView, id);
      if (etServerUrl == null) {
        break missingId;
      }

      id = R.id.rbTobi;
      RadioButton rbTobi = ViewBindings.findChildViewById(rootView, id);
      if (rbTobi == null) {
        break missingId;
      }

      id = R.id.rbTom;
      RadioButton rbTom = ViewBindings.findChildViewById(rootView, id);
      if (rbTom == null) {
        break missingId;
      }

      id = R.id.swAuto;
      // The cast to MaterialSwitch happens on this assignment. A view with this ID of a different
      // class throws ClassCastException instead of reaching the null check.
      MaterialSwitch swAuto = ViewBindings.findChildViewById(rootView, id);
      if (swAuto == null) {
        break missingId;
      }

      id = R.id.tvTrackerSummary;
      TextView tvTrackerSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvTrackerSummary == null) {
        break missingId;
      }

      // The top view must be a FrameLayout. Any other type throws ClassCastException here after
      // all lookups have passed.
      return new ActivitySettingsBinding((FrameLayout) rootView, btnPickDevice, btnSave,
          btnSetupCheck, btnTestConn, btnTrackers, etApiKey, etBuggyMac, etBuggyName, etServerUrl,
          rbTobi, rbTom, swAuto, tvTrackerSummary);
    }
    // Turns the failing ID into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
