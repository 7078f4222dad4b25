/*
 * Wraps the bubble layout's views in typed final fields so callers reach each child without their
 * own lookups. inflate builds the layout from its resource, optionally adds it to a parent, then
 * passes the root to bind. bind looks up each required child by id and either builds the binding
 * or throws, naming the first id it could not find. The root must be a FrameLayout, and both
 * rootView and rootOverlay hold that same root object.
 */
package ir.jaltalix.avaje.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ir.jaltalix.avaje.R;
import ir.jaltalix.avaje.ui.WaveformView;

public final class ViewBubbleBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; it is the same object as rootOverlay.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnCancelRecord;

  @NonNull
  public final ImageButton btnCancelUpload;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final FrameLayout bubbleIdle;

  @NonNull
  public final ImageView ivMic;

  @NonNull
  public final ImageView ivMsgIcon;

  @NonNull
  public final LinearLayout panelMessage;

  @NonNull
  public final LinearLayout panelRecord;

  @NonNull
  public final LinearLayout panelUpload;

  /**
   * Not found by id: bind fills it by casting the root view itself.
   */
  @NonNull
  public final FrameLayout rootOverlay;

  @NonNull
  public final TextView txtMessage;

  @NonNull
  public final TextView txtTimer;

  @NonNull
  public final TextView txtUploadStatus;

  @NonNull
  public final WaveformView waveform;

  /**
   * Only bind calls this, after every required child has been found, so no field is ever null.
   */
  private ViewBubbleBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnCancelRecord,
      @NonNull ImageButton btnCancelUpload, @NonNull ImageButton btnSend,
      @NonNull FrameLayout bubbleIdle, @NonNull ImageView ivMic, @NonNull ImageView ivMsgIcon,
      @NonNull LinearLayout panelMessage, @NonNull LinearLayout panelRecord,
      @NonNull LinearLayout panelUpload, @NonNull FrameLayout rootOverlay,
      @NonNull TextView txtMessage, @NonNull TextView txtTimer, @NonNull TextView txtUploadStatus,
      @NonNull WaveformView waveform) {
    this.rootView = rootView;
    this.btnCancelRecord = btnCancelRecord;
    this.btnCancelUpload = btnCancelUpload;
    this.btnSend = btnSend;
    this.bubbleIdle = bubbleIdle;
    this.ivMic = ivMic;
    this.ivMsgIcon = ivMsgIcon;
    this.panelMessage = panelMessage;
    this.panelRecord = panelRecord;
    this.panelUpload = panelUpload;
    this.rootOverlay = rootOverlay;
    this.txtMessage = txtMessage;
    this.txtTimer = txtTimer;
    this.txtUploadStatus = txtUploadStatus;
    this.waveform = waveform;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the exact view that was passed to bind, not a copy.
    return rootView;
  }

  @NonNull
  public static ViewBubbleBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root's layout parameters from the XML get no parent to apply
    // them to, and the view stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBubbleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attaching, so the returned view is always the
    // layout's own root rather than the parent; the manual addView below does the attaching.
    View root = inflater.inflate(R.layout.view_bubble, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with a NullPointerException before bind
      // runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBubbleBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id for the error message below.
    int id;
    // Lookups run in a fixed order and the first failure wins. For example, if both btnSend and
    // waveform are absent, the error names btnSend.
    missingId: {
      id = R.id.btnCancelRecord;
      ImageButton btnCancelRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelRecord == null) {
        break missingId;
      }

      id = R.id.btnCancelUpload;
      ImageButton btnCancelUpload = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelUpload == null) {
        break missingId;
      }

      id = R.id.btnSend;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.bubbleIdle;
      FrameLayout bubbleIdle = ViewBindings.findChildViewById(rootView, id);
      if (bubbleIdle == null) {
        break missingId;
      }

      id = R.id.ivMic;
      ImageView ivMic = ViewBindings.findChildViewById(rootView, id);
      if (ivMic == null) {
        break missingId;
      }

      id = R.id.ivMsgIcon;
      ImageView ivMsgIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMsgIcon == null) {
        break missingId;
      }

      id = R.id.panelMessage;
      LinearLayout panelMessage = ViewBindings.findChildViewById(rootView, id);
      if (panelMessage == null) {
        break missingId;
      }

      id = R.id.panelRecord;
      LinearLayout panelRecord = ViewBindings.findChildViewById(rootView, id);
      if (panelRecord == null) {
        break missingId;
      }

      id = R.id.panelUpload;
      LinearLayout panelUpload = ViewBindings.findChildViewById(rootView, id);
      if (panelUpload == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout; id is not updated
      // because no lookup happens here.
      FrameLayout rootOverlay = (FrameLayout) rootView;

      id = R.id.txtMessage;
      TextView txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      id = R.id.txtTimer;
      TextView txtTimer = ViewBindings.findChildViewById(rootView, id);
      if (txtTimer == null) {
        break missingId;
      }

      id = R.id.txtUploadStatus;
      TextView txtUploadStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtUploadStatus == null) {
        break missingId;
      }

      id = R.id.waveform;
      WaveformView waveform = ViewBindings.findChildViewById(rootView, id);
      if (waveform == null) {
        break missingId;
      }

      // Reached only when all thirteen id lookups returned a view.
      return new ViewBubbleBinding((FrameLayout) rootView, btnCancelRecord, btnCancelUpload, btnSend,
          bubbleIdle, ivMic, ivMsgIcon, panelMessage, panelRecord, panelUpload, rootOverlay,
          txtMessage, txtTimer, txtUploadStatus, waveform);
    }
    // Turns the numeric id into its resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning a partial binding, so callers never see a binding with missing
    // views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
