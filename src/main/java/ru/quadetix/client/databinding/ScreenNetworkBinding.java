/*
 * Binds the network screen layout, a detail text view and a NetworkMapView, into typed fields
 * reached from one root. Both inflate overloads build the view tree and hand its root to bind.
 * bind throws a NullPointerException naming the first child id it cannot find, so a returned
 * binding holds both views.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quadetix.client.R;
import ru.quadetix.client.ui.NetworkMapView;

public final class ScreenNetworkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final NetworkMapView map;

  private ScreenNetworkBinding(@NonNull LinearLayout rootView, @NonNull TextView detailText,
      @NonNull NetworkMapView map) {
    this.rootView = rootView;
    this.detailText = detailText;
    this.map = map;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenNetworkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenNetworkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is attached by hand rather than by the inflater. Inflating with attach set to true
    // would return the parent instead of the layout root that bind needs.
    View root = inflater.inflate(R.layout.screen_network, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenNetworkBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so a missing view can be reported by name.
    int id;
    // The block is left at the first failure, so lookup order decides the message. If both views
    // are missing, it names detailText's id.
    missingId: {
      id = R.id.detailText;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.map;
      NetworkMapView map = ViewBindings.findChildViewById(rootView, id);
      if (map == null) {
        break missingId;
      }

      // The root is cast only here, after both children were found; a root that is not a
      // LinearLayout fails with a ClassCastException.
      return new ScreenNetworkBinding((LinearLayout) rootView, detailText, map);
    }
    // getResourceName turns the recorded numeric id into its full resource name, so the message
    // reads as a readable id rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
