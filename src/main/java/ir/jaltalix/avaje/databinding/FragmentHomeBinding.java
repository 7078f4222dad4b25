/*
 * Wraps the fragment_home view tree, a ScrollView root, as eleven typed fields: five
 * MaterialButtons, the bubble hint LinearLayout, the crash MaterialCardView, the service
 * MaterialSwitch and three TextViews. Both inflate overloads end in bind. bind resolves every ID
 * once, throws on the first view it cannot find, and only then builds the binding through the
 * private constructor. Callers read the public fields directly; nothing here looks a view up
 * again, so the references stay those found at bind time.
 */
package ir.jaltalix.avaje.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import ir.jaltalix.avaje.R;

/** Generated View Binding wrapper for fragment_home.xml. */
public final class FragmentHomeBinding implements ViewBinding {
    /**
     * Typed as ScrollView because bind casts the bound root to it; getRoot hands back this same
     * object.
     */
    private final ScrollView rootView;

    public final MaterialButton btnAddCredit;

    public final MaterialButton btnLogout;

    public final MaterialButton btnManageBalance;

    public final MaterialButton btnShareCrash;

    public final MaterialButton btnUsageHistory;

    /**
     * Typed as LinearLayout; bind's lookup casts the found view to this class, so a layout change
     * to another view type throws ClassCastException.
     */
    public final LinearLayout cardBubbleHint;

    public final MaterialCardView crashCard;

    public final MaterialSwitch switchService;

    public final TextView txtAccount;

    public final TextView txtServiceStatus;

    public final TextView txtVersion;

    /**
     * Private, so each instance comes from bind, which passes only non-null views. Argument order
     * must match the fields, since several share a type and a swap would still compile.
     */
    private FragmentHomeBinding(
            ScrollView rootView,
            MaterialButton btnAddCredit,
            MaterialButton btnLogout,
            MaterialButton btnManageBalance,
            MaterialButton btnShareCrash,
            MaterialButton btnUsageHistory,
            LinearLayout cardBubbleHint,
            MaterialCardView crashCard,
            MaterialSwitch switchService,
            TextView txtAccount,
            TextView txtServiceStatus,
            TextView txtVersion) {
        this.rootView = rootView;
        this.btnAddCredit = btnAddCredit;
        this.btnLogout = btnLogout;
        this.btnManageBalance = btnManageBalance;
        this.btnShareCrash = btnShareCrash;
        this.btnUsageHistory = btnUsageHistory;
        this.cardBubbleHint = cardBubbleHint;
        this.crashCard = crashCard;
        this.switchService = switchService;
        this.txtAccount = txtAccount;
        this.txtServiceStatus = txtServiceStatus;
        this.txtVersion = txtVersion;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout_ attributes from the XML get no LayoutParams
     * and nothing is attached.
     */
    public static FragmentHomeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passes attachToRoot false to the inflater and attaches with addView afterwards when asked;
     * the parent still shapes the root's layout params. A null parent with attachToParent true
     * throws at addView.
     */
    public static FragmentHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Reads the eleven IDs into locals first, then looks each up under rootView in the same
     * alphabetical order, so the first missing view decides the error.
     */
    public static FragmentHomeBinding bind(View rootView) {
        int btnAddCreditId = R.id.btnAddCredit;
        int btnLogoutId = R.id.btnLogout;
        int btnManageBalanceId = R.id.btnManageBalance;
        int btnShareCrashId = R.id.btnShareCrash;
        int btnUsageHistoryId = R.id.btnUsageHistory;
        int cardBubbleHintId = R.id.cardBubbleHint;
        int crashCardId = R.id.crashCard;
        int switchServiceId = R.id.switchService;
        int txtAccountId = R.id.txtAccount;
        int txtServiceStatusId = R.id.txtServiceStatus;
        int txtVersionId = R.id.txtVersion;

        // Each check throws NullPointerException carrying the full resource name from
        // getResourceName. For example, a tree missing both btnLogout and txtVersion fails with a
        // message ending in id/btnLogout, and txtVersion is never checked. A found view of the
        // wrong class throws ClassCastException at its assignment instead.
        MaterialButton btnAddCredit = ViewBindings.findChildViewById(rootView, btnAddCreditId);
        if (btnAddCredit == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnAddCreditId));
        }

        MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, btnLogoutId);
        if (btnLogout == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnLogoutId));
        }

        MaterialButton btnManageBalance = ViewBindings.findChildViewById(rootView, btnManageBalanceId);
        if (btnManageBalance == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnManageBalanceId));
        }

        MaterialButton btnShareCrash = ViewBindings.findChildViewById(rootView, btnShareCrashId);
        if (btnShareCrash == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnShareCrashId));
        }

        MaterialButton btnUsageHistory = ViewBindings.findChildViewById(rootView, btnUsageHistoryId);
        if (btnUsageHistory == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnUsageHistoryId));
        }

        LinearLayout cardBubbleHint = ViewBindings.findChildViewById(rootView, cardBubbleHintId);
        if (cardBubbleHint == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(cardBubbleHintId));
        }

        MaterialCardView crashCard = ViewBindings.findChildViewById(rootView, crashCardId);
        if (crashCard == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(crashCardId));
        }

        MaterialSwitch switchService = ViewBindings.findChildViewById(rootView, switchServiceId);
        if (switchService == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(switchServiceId));
        }

        TextView txtAccount = ViewBindings.findChildViewById(rootView, txtAccountId);
        if (txtAccount == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(txtAccountId));
        }

        TextView txtServiceStatus = ViewBindings.findChildViewById(rootView, txtServiceStatusId);
        if (txtServiceStatus == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(txtServiceStatusId));
        }

        TextView txtVersion = ViewBindings.findChildViewById(rootView, txtVersionId);
        if (txtVersion == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(txtVersionId));
        }

        // The ScrollView cast fails with ClassCastException if bind is handed any other root type,
        // and only after all eleven lookups have passed.
        return new FragmentHomeBinding((ScrollView) rootView, btnAddCredit, btnLogout, btnManageBalance, btnShareCrash,
                btnUsageHistory, cardBubbleHint, crashCard, switchService, txtAccount, txtServiceStatus, txtVersion);
    }
}
