/*
 * Wraps the fragment_login view tree as typed fields: a LinearLayout root holding a continue
 * button, a progress bar and a web view. Every inflate path routes through bind, which finds each
 * view once by ID and throws on the first missing one. The constructor therefore only ever
 * receives non-null views.
 */
package ir.jaltalix.avaje.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ir.jaltalix.avaje.R;

/** Generated View Binding wrapper for fragment_login.xml. */
public final class FragmentLoginBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnContinue;

    public final ProgressBar progress;

    public final WebView webView;

    /**
     * Private, so bind is the only place instances are made.
     */
    private FragmentLoginBinding(
            LinearLayout rootView,
            MaterialButton btnContinue,
            ProgressBar progress,
            WebView webView) {
        this.rootView = rootView;
        this.btnContinue = btnContinue;
        this.progress = progress;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentLoginBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates without attaching, then calls addView itself when attachToParent is true; with a
     * null parent that call throws. The one-argument overload always passes null and false.
     */
    public static FragmentLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks btnContinue, then progress, then webView. A tree missing both progress and webView
     * fails with a NullPointerException naming only progress, and the LinearLayout cast at the end
     * throws for any other root type.
     */
    public static FragmentLoginBinding bind(View rootView) {
        int btnContinueId = R.id.btnContinue;
        int progressId = R.id.progress;
        int webViewId = R.id.webView;

        MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, btnContinueId);
        if (btnContinue == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(btnContinueId));
        }

        ProgressBar progress = ViewBindings.findChildViewById(rootView, progressId);
        if (progress == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(progressId));
        }

        WebView webView = ViewBindings.findChildViewById(rootView, webViewId);
        if (webView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(webViewId));
        }

        return new FragmentLoginBinding((LinearLayout) rootView, btnContinue, progress, webView);
    }
}
