/*
 * Binds the activity_day_detail layout to typed fields for the three add buttons, the session list
 * container and the date title. inflate inflates the layout, optionally adds it to the given
 * parent, and then delegates to bind. bind resolves every required child by ID in a fixed order
 * and returns the binding only if all five are found. The fields are final and public, so callers
 * read the views directly from the binding after construction.
 */
package at.tom.buggy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.tom.buggy.R;

import com.google.android.material.button.MaterialButton;

/**
 * Minimales binding fuer activity_day_detail.
 */
public final class ActivityDayDetailBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final MaterialButton btnAddGast;
    public final MaterialButton btnAddTobi;
    public final MaterialButton btnAddTom;
    public final LinearLayout listSessions;
    public final TextView tvDateTitle;

    private ActivityDayDetailBinding(FrameLayout rootView, MaterialButton btnAddGast,
                                     MaterialButton btnAddTobi, MaterialButton btnAddTom,
                                     LinearLayout listSessions, TextView tvDateTitle) {
        this.rootView = rootView;
        this.btnAddGast = btnAddGast;
        this.btnAddTobi = btnAddTobi;
        this.btnAddTom = btnAddTom;
        this.listSessions = listSessions;
        this.tvDateTitle = tvDateTitle;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityDayDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDayDetailBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                   boolean attachToParent) {
        // attachToRoot is false here even when attaching is requested, so the view is added to
        // parent by the explicit addView call instead. With the single-argument inflate, parent is
        // null and attachToParent is false, so nothing is added.
        View root = inflater.inflate(R.layout.activity_day_detail, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDayDetailBinding bind(View rootView) {
        int id;
        // Lookups run in the order btnAddGast, btnAddTobi, btnAddTom, listSessions, tvDateTitle
        // and stop at the first null. The break skips the constructor, so a partially filled
        // binding is never created.
        missingId: {
            id = R.id.btnAddGast;
            MaterialButton btnAddGast = ViewBindings.findChildViewById(rootView, id);
            if (btnAddGast == null) {
                break missingId;
            }

            id = R.id.btnAddTobi;
            MaterialButton btnAddTobi = ViewBindings.findChildViewById(rootView, id);
            if (btnAddTobi == null) {
                break missingId;
            }

            id = R.id.btnAddTom;
            MaterialButton btnAddTom = ViewBindings.findChildViewById(rootView, id);
            if (btnAddTom == null) {
                break missingId;
            }

            id = R.id.listSessions;
            LinearLayout listSessions = ViewBindings.findChildViewById(rootView, id);
            if (listSessions == null) {
                break missingId;
            }

            id = R.id.tvDateTitle;
            TextView tvDateTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvDateTitle == null) {
                break missingId;
            }

            return new ActivityDayDetailBinding((FrameLayout) rootView, btnAddGast, btnAddTobi,
                    btnAddTom, listSessions, tvDateTitle);
        }
        // getResourceName turns the failing ID held in id into its resource name for the message;
        // for example, a missing list yields a message naming listSessions.
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
