/*
 * Gives typed access to the network widget layout: a root LinearLayout that also serves as the
 * background, three image views and two text views. Both inflate overloads inflate the layout and
 * pass its root to bind, which can also take a root inflated elsewhere. bind checks the five
 * children in a fixed order and throws a NullPointerException naming the first absent one. Only
 * when all are present does it build the binding.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quadetix.client.R;

public final class WidgetNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout background;

  @NonNull
  public final ImageView widgetButton;

  @NonNull
  public final ImageView widgetMap;

  @NonNull
  public final ImageView widgetSpark;

  @NonNull
  public final TextView widgetStatus;

  @NonNull
  public final TextView widgetSub;

  private WidgetNetworkBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout background,
      @NonNull ImageView widgetButton, @NonNull ImageView widgetMap, @NonNull ImageView widgetSpark,
      @NonNull TextView widgetStatus, @NonNull TextView widgetSub) {
    this.rootView = rootView;
    this.background = background;
    this.widgetButton = widgetButton;
    this.widgetMap = widgetMap;
    this.widgetSpark = widgetSpark;
    this.widgetStatus = widgetStatus;
    this.widgetSub = widgetSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used only for layout params during inflation. Attaching happens
   * afterwards, so bind always receives the layout root.
   */
  @NonNull
  public static WidgetNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNetworkBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    missingId: {
      // background is the root itself, not a looked-up child, so background and getRoot return the
      // same object. A root of another type fails here with a ClassCastException before any id is
      // recorded.
      LinearLayout background = (LinearLayout) rootView;

      // The ids are written with underscores while the fields are camelCase. Each lookup pairs one
      // id with one field.
      id = R.id.widget_button;
      ImageView widgetButton = ViewBindings.findChildViewById(rootView, id);
      if (widgetButton == null) {
        break missingId;
      }

      id = R.id.widget_map;
      ImageView widgetMap = ViewBindings.findChildViewById(rootView, id);
      if (widgetMap == null) {
        break missingId;
      }

      id = R.id.widget_spark;
      ImageView widgetSpark = ViewBindings.findChildViewById(rootView, id);
      if (widgetSpark == null) {
        break missingId;
      }

      id = R.id.widget_status;
      TextView widgetStatus = ViewBindings.findChildViewById(rootView, id);
      if (widgetStatus == null) {
        break missingId;
      }

      id = R.id.widget_sub;
      TextView widgetSub = ViewBindings.findChildViewById(rootView, id);
      if (widgetSub == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field, which holds the same object as
      // background.
      return new WidgetNetworkBinding((LinearLayout) rootView, background, widgetButton, widgetMap,
          widgetSpark, widgetStatus, widgetSub);
    }
    // id still holds whichever lookup failed last before the break. For example, if only the
    // status text is absent, the message names widget_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
