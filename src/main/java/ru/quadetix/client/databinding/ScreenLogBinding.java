/*
 * Wraps the log screen layout in one object with typed fields for its two buttons, scroll
 * container and text view. Callers can use either inflate overload, both of which end in bind, or
 * pass an already inflated root straight to bind. bind looks up each child by id and builds an
 * instance only when all four are found. A returned binding therefore holds every view, and its
 * fields are final.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import ru.quadetix.client.R;

public final class ScreenLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton clearButton;

  @NonNull
  public final MaterialButton copyButton;

  @NonNull
  public final ScrollView logScroll;

  @NonNull
  public final TextView logText;

  /**
   * Private, so instances come only from bind, which has already checked that each view exists.
   */
  private ScreenLogBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton clearButton,
      @NonNull MaterialButton copyButton, @NonNull ScrollView logScroll,
      @NonNull TextView logText) {
    this.rootView = rootView;
    this.clearButton = clearButton;
    this.copyButton = copyButton;
    this.logScroll = logScroll;
    this.logText = logText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passing no parent means the root gets no layout params from a container and stays detached.
   */
  @NonNull
  public static ScreenLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here and the root is added by hand afterwards. This way the layout
    // root itself, not the parent, reaches bind. The parent is still passed so the root's layout
    // params are generated for it.
    View root = inflater.inflate(R.layout.screen_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenLogBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out of the labelled block and skips the return. id is left holding
    // the first missing view's id, which then becomes the exception message.
    missingId: {
      id = R.id.clearButton;
      MaterialButton clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.copyButton;
      MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
      if (copyButton == null) {
        break missingId;
      }

      id = R.id.logScroll;
      ScrollView logScroll = ViewBindings.findChildViewById(rootView, id);
      if (logScroll == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      // Reached only after all four lookups succeed; the cast requires the layout's root to be a
      // LinearLayout.
      return new ScreenLogBinding((LinearLayout) rootView, clearButton, copyButton, logScroll,
          logText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
