/*
 * Gives home screen code typed access to the views of R.layout.activity_home, so it can read them
 * through final fields instead of repeated ID lookups. inflate builds the view tree and passes its
 * top view to bind. bind looks up each required child by ID in a fixed order and stops at the
 * first one it cannot find. It calls the private constructor only after every lookup succeeds, so
 * a binding that exists never holds a null view. Callers inflate once, attach getRoot() where the
 * layout belongs, and then work with the fields.
 */
package at.tom.buggy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.tom.buggy.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Holds one reference per required child view plus the FrameLayout at the top of the tree. Every
 * field is final, so a binding always points at the views of the single tree it was built from.
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is typed FrameLayout because bind casts the
   * top view to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public view field is assigned exactly once in the constructor, from a lookup that bind
   * has already checked for null.
   */
  @NonNull
  public final MaterialButton btnCalNext;

  @NonNull
  public final MaterialButton btnCalPrev;

  @NonNull
  public final MaterialCardView btnGast;

  @NonNull
  public final ImageButton btnHeader3d;

  @NonNull
  public final ImageButton btnHeaderSettings;

  @NonNull
  public final MaterialButton btnLocationMap;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final MaterialCardView btnTobi;

  @NonNull
  public final MaterialCardView btnTom;

  @NonNull
  public final MaterialButton btnUndo;

  @NonNull
  public final MaterialButton btnZones;

  @NonNull
  public final MaterialCardView cardLocation;

  @NonNull
  public final MaterialCardView cardZones;

  @NonNull
  public final GridLayout gridDays;

  @NonNull
  public final LinearLayout layoutMonthEntries;

  @NonNull
  public final TextView tvCalMonth;

  @NonNull
  public final TextView tvDriverNow;

  @NonNull
  public final TextView tvDriverNowMeta;

  @NonNull
  public final TextView tvLocation;

  @NonNull
  public final TextView tvLocationMeta;

  @NonNull
  public final TextView tvMonthEntriesTitle;

  @NonNull
  public final TextView tvStat210Detail;

  @NonNull
  public final TextView tvStat210Total;

  @NonNull
  public final TextView tvStat30Detail;

  @NonNull
  public final TextView tvStat30Total;

  @NonNull
  public final TextView tvStat90Detail;

  @NonNull
  public final TextView tvStat90Total;

  @NonNull
  public final TextView tvSyncStatus;

  @NonNull
  public final TextView tvZoneMeta;

  @NonNull
  public final TextView tvZoneState;

  @NonNull
  public final WebView webLocMap;

  /**
   * Private, so bind is the only way to create an instance, and all 31 child views have been found
   * before any field is set.
   */
  private ActivityHomeBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnCalNext,
      @NonNull MaterialButton btnCalPrev, @NonNull MaterialCardView btnGast,
      @NonNull ImageButton btnHeader3d, @NonNull ImageButton btnHeaderSettings,
      @NonNull MaterialButton btnLocationMap, @NonNull Button btnLogout,
      @NonNull MaterialCardView btnTobi, @NonNull MaterialCardView btnTom,
      @NonNull MaterialButton btnUndo, @NonNull MaterialButton btnZones,
      @NonNull MaterialCardView cardLocation, @NonNull MaterialCardView cardZones,
      @NonNull GridLayout gridDays, @NonNull LinearLayout layoutMonthEntries,
      @NonNull TextView tvCalMonth, @NonNull TextView tvDriverNow,
      @NonNull TextView tvDriverNowMeta, @NonNull TextView tvLocation,
      @NonNull TextView tvLocationMeta, @NonNull TextView tvMonthEntriesTitle,
      @NonNull TextView tvStat210Detail, @NonNull TextView tvStat210Total,
      @NonNull TextView tvStat30Detail, @NonNull TextView tvStat30Total,
      @NonNull TextView tvStat90Detail, @NonNull TextView tvStat90Total,
      @NonNull TextView tvSyncStatus, @NonNull TextView tvZoneMeta, @NonNull TextView tvZoneState,
      @NonNull WebView webLocMap) {
    this.rootView = rootView;
    this.btnCalNext = btnCalNext;
    this.btnCalPrev = btnCalPrev;
    this.btnGast = btnGast;
    this.btnHeader3d = btnHeader3d;
    this.btnHeaderSettings = btnHeaderSettings;
    this.btnLocationMap = btnLocationMap;
    this.btnLogout = btnLogout;
    this.btnTobi = btnTobi;
    this.btnTom = btnTom;
    this.btnUndo = btnUndo;
    this.btnZones = btnZones;
    this.cardLocation = cardLocation;
    this.cardZones = cardZones;
    this.gridDays = gridDays;
    this.layoutMonthEntries = layoutMonthEntries;
    this.tvCalMonth = tvCalMonth;
    this.tvDriverNow = tvDriverNow;
    this.tvDriverNowMeta = tvDriverNowMeta;
    this.tvLocation = tvLocation;
    this.tvLocationMeta = tvLocationMeta;
    this.tvMonthEntriesTitle = tvMonthEntriesTitle;
    this.tvStat210Detail = tvStat210Detail;
    this.tvStat210Total = tvStat210Total;
    this.tvStat30Detail = tvStat30Detail;
    this.tvStat30Total = tvStat30Total;
    this.tvStat90Detail = tvStat90Detail;
    this.tvStat90Total = tvStat90Total;
    this.tvSyncStatus = tvSyncStatus;
    this.tvZoneMeta = tvZoneMeta;
    this.tvZoneState = tvZoneState;
    this.webLocMap = webLocMap;
  }

  /**
   * Returns the view that was passed to bind, which is the top of the inflated tree and the one
   * view to add to a container.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build LayoutParams from, so the layout_
   * attributes on the top element are not applied until the caller attaches the view somewhere.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout and then binds it. The parent supplies layout parameters, and it is used
   * as a container only when attachToParent is true.
   */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when the caller asks to attach. With true,
    // LayoutInflater returns the parent instead of the new view, and bind would then search and
    // cast the wrong view.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    // A true attachToParent needs a non-null parent, otherwise addView throws NullPointerException
    // before bind runs. The view is added before bind, so if bind then throws, the view stays
    // attached to the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view whose tree contains all the required IDs. The view must be a FrameLayout, or
   * the final cast throws ClassCastException. The lookup order decides only which ID is reported
   * when more than one is absent.
   */
  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its ID for the error message.
    int id;
    // The block ends in a return, so control reaches the code after it only through a break. That
    // code therefore runs on failure only.
    missingId: {
      // id is set before each lookup rather than after, so at a break it names the view that
      // failed and not the one found before it.
      id = R.id.btnCalNext;
      // findChildViewById is generic, and the cast to the declared type happens at this
      // assignment. A view that has this ID but a different class throws ClassCastException here
      // instead of taking the null branch.
      MaterialButton btnCalNext = ViewBindings.findChildViewById(rootView, id);
      if (btnCalNext == null) {
        break missingId;
      }

      id = R.id.btnCalPrev;
      MaterialButton btnCalPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnCalPrev == null) {
        break missingId;
      }

      id = R.id.btnGast;
      MaterialCardView btnGast = ViewBindings.findChildViewById(rootView, id);
      if (btnGast == null) {
        break missingId;
      }

      id = R.id.btnHeader3d;
      ImageButton btnHeader3d = ViewBindings.findChildViewById(rootView, id);
      if (btnHeader3d == null) {
        break missingId;
      }

      id = R.id.btnHeaderSettings;
      ImageButton btnHeaderSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderSettings == null) {
        break missingId;
      }

      id = R.id.btnLocationMap;
      MaterialButton btnLocationMap = ViewBindings.findChildViewById(rootView, id);
      if (btnLocationMap == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnTobi;
      MaterialCardView btnTobi = ViewBindings.findChildViewById(rootView, id);
      if (btnTobi == null) {
        break missingId;
      }

      id = R.id.btnTom;
      MaterialCardView btnTom = ViewBindings.findChildViewById(rootView, id);
      if (btnTom == null) {
        break missingId;
      }

      id = R.id.btnUndo;
      MaterialButton btnUndo = ViewBindings.findChildViewById(rootView, id);
      if (btnUndo == null) {
        break missingId;
      }

      id = R.id.btnZones;
      MaterialButton btnZones = ViewBindings.findChildViewById(rootView, id);
      if (btnZones == null) {
        break missingId;
      }

      id = R.id.cardLocation;
      MaterialCardView cardLocation = ViewBindings.findChildViewById(rootView, id);
      if (cardLocation == null) {
        break missingId;
      }

      id = R.id.cardZones;
      MaterialCardView cardZones = ViewBindings.findChildViewById(rootView, id);
      if (cardZones == null) {
        break missingId;
      }

      id = R.id.gridDays;
      GridLayout gridDays = ViewBindings.findChildViewById(rootView, id);
      // For example, if the layout lacks gridDays, the lookups through cardZones succeed and id
      // becomes R.id.gridDays. The break then skips every later lookup and the constructor, and
      // the message names gridDays.
      if (gridDays == null) {
        break missingId;
      }

      id = R.id.layoutMonthEntries;
      LinearLayout layoutMonthEntries = ViewBindings.findChildViewById(rootView, id);
      if (layoutMonthEntries == null) {
        break missingId;
      }

      id = R.id.tvCalMonth;
      TextView tvCalMonth = ViewBindings.findChildViewById(rootView, id);
      if (tvCalMonth == null) {
        break missingId;
      }

      id = R.id.tvDriverNow;
      TextView tvDriverNow = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverNow == null) {
        break missingId;
      }

      id = R.id.tvDriverNowMeta;
      TextView tvDriverNowMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverNowMeta == null) {
        break missingId;
      }

      id = R.id.tvLocation;
      TextView tvLocation = ViewBindings.findChildViewById(rootView, id);
      if (tvLocation == null) {
        break missingId;
      }

      id = R.id.tvLocationMeta;
      TextView tvLocationMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvLocationMeta == null) {
        break missingId;
      }

      id = R.id.tvMonthEntriesTitle;
      TextView tvMonthEntriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthEntriesTitle == null) {
        break missingId;
      }

      id = R.id.tvStat210Detail;
      TextView tvStat210Detail = ViewBindings.findChildViewById(rootView, id);
      if (tvStat210Detail == null) {
        break missingId;
      }

      id = R.id.tvStat210Total;
      TextView tvStat210Total = ViewBindings.findChildViewById(rootView, id);
      if (tvStat210Total == null) {
        break missingId;
      }

      id = R.id.tvStat30Detail;
      TextView tvStat30Detail = ViewBindings.findChildViewById(rootView, id);
      if (tvStat30Detail == null) {
        break missingId;
      }

      id = R.id.tvStat30Total;
      TextView tvStat30Total = ViewBindings.findChildViewById(rootView, id);
      if (tvStat30Total == null) {
        break missingId;
      }

      id = R.id.tvStat90Detail;
      TextView tvStat90Detail = ViewBindings.findChildViewById(rootView, id);
      if (tvStat90Detail == null) {
        break missingId;
      }

      id = R.id.tvStat90Total;
      TextView tvStat90Total = ViewBindings.findChildViewById(rootView, id);
      if (tvStat90Total == null) {
        break missingId;
      }

      id = R.id.tvSyncStatus;
      TextView tvSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSyncStatus == null) {
        break missingId;
      }

      id = R.id.tvZoneMeta;
      TextView tvZoneMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvZoneMeta == null) {
        break missingId;
      }

      id = R.id.tvZoneState;
      TextView tvZoneState = ViewBindings.findChildViewById(rootView, id);
      if (tvZoneState == null) {
        break missingId;
      }

      id = R.id.webLocMap;
      // This is the last lookup, so passing it means all 31 child views are non-null.
      WebView webLocMap = ViewBindings.findChildViewById(rootView, id);
      if (webLocMap == null) {
        break missingId;
      }

      // The top element of activity_home must be a FrameLayout, because a different type fails on
      // this cast rather than with the missing-view message.
      return new ActivityHomeBinding((FrameLayout) rootView, btnCalNext, btnCalPrev, btnGast,
          btnHeader3d, btnHeaderSettings, btnLocationMap, btnLogout, btnTobi, btnTom, btnUndo,
          btnZones, cardLocation, cardZones, gridDays, layoutMonthEntries, tvCalMonth, tvDriverNow,
          tvDriverNowMeta, tvLocation, tvLocationMeta, tvMonthEntriesTitle, tvStat210Detail,
          tvStat210Total, tvStat30Detail, tvStat30Total, tvStat90Detail, tvStat90Total,
          tvSyncStatus, tvZoneMeta, tvZoneState, webLocMap);
    }
    // getResourceName turns the numeric ID into the package:type/entry form, such as
    // <package>:id/gridDays, so the message names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws before any binding is created, so the caller of inflate or bind gets no partly filled
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
