/*
 * Wraps the activity_webview view tree as typed fields: a LinearLayout root holding a toolbar, a
 * progress bar and a web view. Both inflate overloads end in bind. bind looks each view up once by
 * ID and throws before construction if any is missing, so every field is non-null and stays fixed
 * for the life of the binding.
 */
package ir.jaltalix.avaje.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.jaltalix.avaje.R;

/** Generated View Binding wrapper for activity_webview.xml. */
public final class ActivityWebviewBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ProgressBar progress;

    public final Toolbar toolbar;

    public final WebView webView;

    private ActivityWebviewBinding(
            LinearLayout rootView,
            ProgressBar progress,
            Toolbar toolbar,
            WebView webView) {
        this.rootView = rootView;
        this.progress = progress;
        this.toolbar = toolbar;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityWebviewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when attaching, so the parent only supplies layout
     * params and the add is done explicitly. attachToParent true with a null parent fails at
     * addView.
     */
    public static ActivityWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_webview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks progress, then toolbar, then webView; the first absent one throws
     * NullPointerException naming its resource. A tree lacking both toolbar and webView therefore
     * reports only toolbar.
     */
    public static ActivityWebviewBinding bind(View rootView) {
        int progressId = R.id.progress;
        int toolbarId = R.id.toolbar;
        int webViewId = R.id.webView;

        ProgressBar progress = ViewBindings.findChildViewById(rootView, progressId);
        if (progress == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(progressId));
        }

        Toolbar toolbar = ViewBindings.findChildViewById(rootView, toolbarId);
        if (toolbar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(toolbarId));
        }

        WebView webView = ViewBindings.findChildViewById(rootView, webViewId);
        if (webView == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + rootView.getResources().getResourceName(webViewId));
        }

        // The cast needs a LinearLayout root; any other view type throws ClassCastException here.
        return new ActivityWebviewBinding((LinearLayout) rootView, progress, toolbar, webView);
    }
}
