/*
 * Holds typed references to the views of the activity_main layout: the bottom navigation, the menu
 * button and three screen containers. inflate inflates the layout unattached, adds it to the
 * parent when asked, and passes the root to bind. bind looks up each id in order and wraps each
 * screen container in that screen's own binding.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.quadetix.client.R;

/**
 * Binding for {@code activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final BottomNavigationView bottomNav;

    public final ImageButton menuButton;

    /**
     * Built by calling the screen's own bind on the container found by id, so that screen's views
     * are checked here too, and a missing one fails with its own id.
     */
    public final ScreenConnectionBinding screenConnection;

    public final ScreenLogBinding screenLog;

    public final ScreenNetworkBinding screenNetwork;

    private ActivityMainBinding(LinearLayout rootView, BottomNavigationView bottomNav,
            ImageButton menuButton, ScreenConnectionBinding screenConnection,
            ScreenLogBinding screenLog, ScreenNetworkBinding screenNetwork) {
        this.rootView = rootView;
        this.bottomNav = bottomNav;
        this.menuButton = menuButton;
        this.screenConnection = screenConnection;
        this.screenLog = screenLog;
        this.screenNetwork = screenNetwork;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view the layout root rather than
        // the parent; parent must be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        int id;
        // A failed lookup breaks out of this block with id still holding the missing id, so only
        // the first absent view is reported.
        missingId: {
            id = R.id.bottomNav;
            BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
            if (bottomNav == null) {
                break missingId;
            }

            id = R.id.menuButton;
            ImageButton menuButton = ViewBindings.findChildViewById(rootView, id);
            if (menuButton == null) {
                break missingId;
            }

            id = R.id.screenConnection;
            View screenConnection = ViewBindings.findChildViewById(rootView, id);
            if (screenConnection == null) {
                break missingId;
            }
            ScreenConnectionBinding binding_screenConnection = ScreenConnectionBinding.bind(screenConnection);

            id = R.id.screenLog;
            View screenLog = ViewBindings.findChildViewById(rootView, id);
            if (screenLog == null) {
                break missingId;
            }
            ScreenLogBinding binding_screenLog = ScreenLogBinding.bind(screenLog);

            id = R.id.screenNetwork;
            View screenNetwork = ViewBindings.findChildViewById(rootView, id);
            if (screenNetwork == null) {
                break missingId;
            }
            ScreenNetworkBinding binding_screenNetwork = ScreenNetworkBinding.bind(screenNetwork);

            // The cast requires the layout root to be a LinearLayout; any other root type fails
            // here with ClassCastException.
            return new ActivityMainBinding((LinearLayout) rootView, bottomNav, menuButton,
                    binding_screenConnection, binding_screenLog, binding_screenNetwork);
        }
        // getResourceName turns the numeric id into a readable package:type/entry name for the
        // exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
