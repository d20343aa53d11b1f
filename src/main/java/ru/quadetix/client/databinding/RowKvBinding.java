/*
 * Holds typed references to the label and value text views of one row_kv row. inflate inflates the
 * row, optionally adds it to the parent, and passes the root to bind. bind finds both views by id
 * and throws a NullPointerException naming the first id it cannot find.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.quadetix.client.R;

/**
 * Binding for {@code row_kv.xml}.
 */
public final class RowKvBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView label;

    public final TextView value;

    private RowKvBinding(LinearLayout rootView, TextView label, TextView value) {
        this.rootView = rootView;
        this.label = label;
        this.value = value;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static RowKvBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static RowKvBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The row is inflated unattached so bind always receives the row root, which must be a
        // LinearLayout for the cast below.
        View root = inflater.inflate(R.layout.row_kv, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RowKvBinding bind(View rootView) {
        int id;
        missingId: {
            id = R.id.label;
            TextView label = ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = R.id.value;
            TextView value = ViewBindings.findChildViewById(rootView, id);
            if (value == null) {
                break missingId;
            }

            // ScreenConnectionBinding calls this method for each of its four included rows, so
            // each row's label and value are looked up under that row's root only.
            return new RowKvBinding((LinearLayout) rootView, label, value);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
