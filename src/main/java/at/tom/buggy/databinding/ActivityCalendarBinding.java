/*
 * Binds the activity_calendar layout to typed fields for its month-navigation buttons, day grid
 * and month title. Callers use inflate, which builds the view tree and hands it to bind, or they
 * call bind directly on an existing tree. bind looks up each required child by ID and either
 * returns a binding holding all four views or throws if any of them is absent.
 */
package at.tom.buggy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import at.tom.buggy.R;

import com.google.android.material.button.MaterialButton;

/**
 * Minimales binding fuer activity_calendar.
 */
public final class ActivityCalendarBinding implements ViewBinding {

    private final FrameLayout rootView;

    public final MaterialButton btnNext;
    public final MaterialButton btnPrev;
    public final GridLayout gridDays;
    public final TextView tvMonth;

    private ActivityCalendarBinding(FrameLayout rootView, MaterialButton btnNext,
                                    MaterialButton btnPrev, GridLayout gridDays,
                                    TextView tvMonth) {
        this.rootView = rootView;
        this.btnNext = btnNext;
        this.btnPrev = btnPrev;
        this.gridDays = gridDays;
        this.tvMonth = tvMonth;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static ActivityCalendarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityCalendarBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
        // The inflater never attaches the view itself. Passing parent only supplies layout
        // parameters, and the view is attached by the explicit addView below when requested.
        View root = inflater.inflate(R.layout.activity_calendar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCalendarBinding bind(View rootView) {
        // id always holds the last ID looked up, so when a lookup fails and control breaks out of
        // the labeled block, the exception names exactly that view. For example, if btnPrev is
        // absent, the message carries its resource name and gridDays and tvMonth are never
        // searched.
        int id;
        missingId: {
            id = R.id.btnNext;
            MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
            if (btnNext == null) {
                break missingId;
            }

            id = R.id.btnPrev;
            MaterialButton btnPrev = ViewBindings.findChildViewById(rootView, id);
            if (btnPrev == null) {
                break missingId;
            }

            id = R.id.gridDays;
            GridLayout gridDays = ViewBindings.findChildViewById(rootView, id);
            if (gridDays == null) {
                break missingId;
            }

            id = R.id.tvMonth;
            TextView tvMonth = ViewBindings.findChildViewById(rootView, id);
            if (tvMonth == null) {
                break missingId;
            }

            // rootView must be a FrameLayout; any other root type makes this cast throw
            // ClassCastException.
            return new ActivityCalendarBinding((FrameLayout) rootView, btnNext, btnPrev, gridDays,
                    tvMonth);
        }
        throw new NullPointerException("Missing required view with ID: "
                .concat(rootView.getResources().getResourceName(id)));
    }
}
