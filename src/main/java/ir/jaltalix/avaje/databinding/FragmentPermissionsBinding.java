/*
 * Wraps the fragment_permissions view tree, a ScrollView root, as four MaterialButtons and four
 * TextViews. Callers get an instance from an inflate overload or from bind on an existing tree.
 * Both paths run the same lookups and throw on the first absent view, so every public field is
 * non-null once a binding exists. The fields keep the views found at bind time and are never
 * refreshed.
 */
package ir.jaltalix.avaje.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.jaltalix.avaje.R;

/** Generated View Binding wrapper for fragment_permissions.xml. */
public final class FragmentPermissionsBinding implements ViewBinding {
    /**
     * The bound root itself, cast to ScrollView in bind and returned by getRoot.
     */
    private final ScrollView rootView;

    public final MaterialButton btnGrantAccessibility;

    public final MaterialButton btnGrantMic;

    public final MaterialButton btnLogout;

    public final MaterialButton btnStart;

    public final TextView statusAccessibility;

    public final TextView statusMic;

    public final TextView txtWaiting;

    public final TextView txtWarningA11y;

    /**
     * Private, so only bind creates instances. Four buttons and four text views share types, so
     * argument order, not type, ties each view to its field.
     */
    private FragmentPermissionsBinding(
            ScrollView rootView,
            MaterialButton btnGrantAccessibility,
            MaterialButton btnGrantMic,
            MaterialButton btnLogout,
            MaterialButton btnStart,
            TextView statusAccessibility,
            TextView statusMic,
            TextView txtWaiting,
            TextView txtWarningA11y) {
        this.rootView = rootView;
        this.btnGrantAccessibility = btnGrantAccessibility;
        this.btnGrantMic = btnGrantMic;
        this.btnLogout = btnLogout;
        this.btnStart = btnStart;
        this.statusAccessibility = statusAccessibility;
        this.statusMic = statusMic;
        this.txtWaiting = txtWaiting;
        this.txtWarningA11y = txtWarningA11y;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with a null parent and no attach, so the root's layout_ attributes in the XML
     * produce no LayoutParams.
     */
    public static FragmentPermissionsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Keeps attachToRoot false in the inflater call so the parent only supplies layout params.
     * When attachToParent is true the root is added by addView, which throws if parent is null.
     */
    public static FragmentPermissionsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_permissions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Reads all eight IDs first, then finds each view under rootView in the order declared below.
     */
    public static FragmentPermissionsBinding bind(View rootView) {
        int btnGrantAccessibilityId = R.id.btnGrantAccessibility;
        int btnGrantMicId = R.id.btnGrantMic;
        int btnLogoutId = R.id.btnLogout;
        int btnStartId = R.id.btnStart;
        int statusAccessibilityId = R.id.statusAccessibility;
        int statusMicId = R.id.statusMic;
        int txtWaitingId = R.id.txtWaiting;
        int txtWarningA11yId = R.id.txtWarningA11y;

        // Each missing view throws NullPointerException naming its resource. A tree without both
        // btnGrantMic and statusMic stops at btnGrantMic, the earlier check. A view of the wrong
        // class throws ClassCastException at its assignment instead.
        MaterialButton btnGrantAccessibility = ViewBindings.findChildViewById(rootView, btnGrantAccessibilityId);
        if (btnGrantAccessibility == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnGrantAccessibilityId));
        }

        MaterialButton btnGrantMic = ViewBindings.findChildViewById(rootView, btnGrantMicId);
        if (btnGrantMic == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnGrantMicId));
        }

        MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, btnLogoutId);
        if (btnLogout == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnLogoutId));
        }

        MaterialButton btnStart = ViewBindings.findChildViewById(rootView, btnStartId);
        if (btnStart == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnStartId));
        }

        TextView statusAccessibility = ViewBindings.findChildViewById(rootView, statusAccessibilityId);
        if (statusAccessibility == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(statusAccessibilityId));
        }

        TextView statusMic = ViewBindings.findChildViewById(rootView, statusMicId);
        if (statusMic == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(statusMicId));
        }

        TextView txtWaiting = ViewBindings.findChildViewById(rootView, txtWaitingId);
        if (txtWaiting == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(txtWaitingId));
        }

        TextView txtWarningA11y = ViewBindings.findChildViewById(rootView, txtWarningA11yId);
        if (txtWarningA11y == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(txtWarningA11yId));
        }

        // The ScrollView cast runs last, so a wrong root type is reported only after all eight
        // lookups succeed.
        return new FragmentPermissionsBinding((ScrollView) rootView, btnGrantAccessibility, btnGrantMic, btnLogout,
                btnStart, statusAccessibility, statusMic, txtWaiting, txtWarningA11y);
    }
}
