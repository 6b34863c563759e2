/*
 * Binds one row of R.layout.row_session, whose top view is a MaterialCardView holding two buttons
 * and four text views. inflate creates the row and passes it to bind. bind finds the six child
 * views in order and throws, naming the first absent ID, unless all of them are present. The
 * parent and flag arguments let a container size the row from its own LayoutParams while deciding
 * for itself whether and when the row is added.
 */
package at.tom.buggy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.tom.buggy.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class RowSessionBinding implements ViewBinding {
  /**
   * Typed MaterialCardView, so getRoot returns the card without a cast. bind requires the top view
   * of the row to be that type.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnEdit;

  @NonNull
  public final TextView tvNote;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvTimes;

  @NonNull
  public final TextView tvUser;

  /**
   * Private, so bind is the only way to create an instance, and each of the six child views has
   * been checked for null first.
   */
  private RowSessionBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnDelete,
      @NonNull MaterialButton btnEdit, @NonNull TextView tvNote, @NonNull TextView tvSource,
      @NonNull TextView tvTimes, @NonNull TextView tvUser) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.tvNote = tvNote;
    this.tvSource = tvSource;
    this.tvTimes = tvTimes;
    this.tvUser = tvUser;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the card itself is returned and bound, not the parent. The
    // parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.row_session, parent, false);
    // Requires a non-null parent whenever attachToParent is true. The row is added before bind, so
    // it stays in the parent if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowSessionBinding bind(@NonNull View rootView) {
    // Each missing view breaks out with its ID for the error message.
    int id;
    // The block always returns, so the code after it runs only when a break reports an absent
    // view.
    missingId: {
      // id is updated before each lookup, so at a break it holds the ID of the view that was not
      // found.
      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.tvNote;
      TextView tvNote = ViewBindings.findChildViewById(rootView, id);
      if (tvNote == null) {
        break missingId;
      }

      id = R.id.tvSource;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tvTimes;
      TextView tvTimes = ViewBindings.findChildViewById(rootView, id);
      if (tvTimes == null) {
        break missingId;
      }

      id = R.id.tvUser;
      TextView tvUser = ViewBindings.findChildViewById(rootView, id);
      if (tvUser == null) {
        break missingId;
      }

      // Casting the top view to MaterialCardView throws ClassCastException if the row's top
      // element has another type.
      return new RowSessionBinding((MaterialCardView) rootView, btnDelete, btnEdit, tvNote,
          tvSource, tvTimes, tvUser);
    }
    // Converts the ID into its resource name so the message says which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
