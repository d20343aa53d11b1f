/*
 * Holds typed references to the views of the screen_connection layout: status labels, the
 * enrollment code field and error text, the connect button, latency chip, traffic sparkline and
 * four key-value rows. inflate inflates the layout unattached, adds it to the parent when asked,
 * then calls bind. bind looks up sixteen ids in a fixed order and turns the four row containers
 * into RowKvBinding objects. It stops at the first absent id with a NullPointerException naming
 * it.
 */
package ru.quadetix.client.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import ru.quadetix.client.R;
import ru.quadetix.client.ui.ConnectButtonView;
import ru.quadetix.client.ui.LatencyChipView;
import ru.quadetix.client.ui.TrafficSparklineView;

/**
 * Binding for {@code screen_connection.xml}.
 */
public final class ScreenConnectionBinding implements ViewBinding {

    /**
     * Root of the screen; bind requires the layout root to be a ScrollView, so a different root
     * type fails with ClassCastException only after every id has been found.
     */
    private final ScrollView rootView;

    /**
     * Text view for enrollment errors, looked up by its id like every other field and never null
     * once construction succeeds.
     */
    public final TextView bindErrorText;

    /**
     * The editable code field and the TextInputLayout that wraps it are separate fields, so the
     * wrapper and the inner text field can each be reached directly.
     */
    public final TextInputEditText codeInput;

    public final TextInputLayout codeLayout;

    /**
     * Custom view classes from the ui package; the lookup's generic return type is inferred from
     * these declared types, so a view of another class under this id fails with ClassCastException
     * in bind.
     */
    public final ConnectButtonView connectButton;

    /** Enrollment block. */
    public final LinearLayout enrollBlock;

    public final MaterialButton enrollButton;

    /** Info block. */
    public final LinearLayout infoBlock;

    /** Latency chip. */
    public final LatencyChipView latencyChip;

    /**
     * Each row field is a RowKvBinding over an included row_kv layout, so its views are reached as
     * rowAddress.label and rowAddress.value; the rows differ only through these container ids.
     */
    public final RowKvBinding rowAddress;

    public final RowKvBinding rowRadio;

    public final RowKvBinding rowServer;

    public final RowKvBinding rowTraffic;

    /** Status sub-label. */
    public final TextView statusSub;

    /** Status label. */
    public final TextView statusText;

    /** Status sub-row. */
    public final LinearLayout subRow;

    /** Traffic sparkline. */
    public final TrafficSparklineView traffic;

    /**
     * Private so instances come only from bind, which passes every argument non-null.
     */
    private ScreenConnectionBinding(ScrollView rootView, TextView bindErrorText,
            TextInputEditText codeInput, TextInputLayout codeLayout,
            ConnectButtonView connectButton, LinearLayout enrollBlock,
            MaterialButton enrollButton, LinearLayout infoBlock, LatencyChipView latencyChip,
            RowKvBinding rowAddress, RowKvBinding rowRadio, RowKvBinding rowServer,
            RowKvBinding rowTraffic, TextView statusSub, TextView statusText, LinearLayout subRow,
            TrafficSparklineView traffic) {
        this.rootView = rootView;
        this.bindErrorText = bindErrorText;
        this.codeInput = codeInput;
        this.codeLayout = codeLayout;
        this.connectButton = connectButton;
        this.enrollBlock = enrollBlock;
        this.enrollButton = enrollButton;
        this.infoBlock = infoBlock;
        this.latencyChip = latencyChip;
        this.rowAddress = rowAddress;
        this.rowRadio = rowRadio;
        this.rowServer = rowServer;
        this.rowTraffic = rowTraffic;
        this.statusSub = statusSub;
        this.statusText = statusText;
        this.subRow = subRow;
        this.traffic = traffic;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static ScreenConnectionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ScreenConnectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The root is inflated without attaching so the view returned is the screen root, not the
        // parent; attachToParent true then needs a non-null parent.
        View root = inflater.inflate(R.layout.screen_connection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ScreenConnectionBinding bind(View rootView) {
        // Holds the id being checked; after a break out of the labelled block it identifies the
        // missing view.
        int id;
        missingId: {
            id = R.id.bindErrorText;
            TextView bindErrorText = ViewBindings.findChildViewById(rootView, id);
            if (bindErrorText == null) {
                break missingId;
            }

            id = R.id.codeInput;
            TextInputEditText codeInput = ViewBindings.findChildViewById(rootView, id);
            if (codeInput == null) {
                break missingId;
            }

            id = R.id.codeLayout;
            TextInputLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
            if (codeLayout == null) {
                break missingId;
            }

            id = R.id.connectButton;
            ConnectButtonView connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }

            id = R.id.enrollBlock;
            LinearLayout enrollBlock = ViewBindings.findChildViewById(rootView, id);
            if (enrollBlock == null) {
                break missingId;
            }

            id = R.id.enrollButton;
            MaterialButton enrollButton = ViewBindings.findChildViewById(rootView, id);
            if (enrollButton == null) {
                break missingId;
            }

            id = R.id.infoBlock;
            LinearLayout infoBlock = ViewBindings.findChildViewById(rootView, id);
            if (infoBlock == null) {
                break missingId;
            }

            id = R.id.latencyChip;
            LatencyChipView latencyChip = ViewBindings.findChildViewById(rootView, id);
            if (latencyChip == null) {
                break missingId;
            }

            id = R.id.rowAddress;
            View rowAddress = ViewBindings.findChildViewById(rootView, id);
            if (rowAddress == null) {
                break missingId;
            }
            // RowKvBinding.bind may throw its own NullPointerException naming label or value if
            // the included row lacks them, before the remaining ids here are checked.
            RowKvBinding binding_rowAddress = RowKvBinding.bind(rowAddress);

            id = R.id.rowRadio;
            View rowRadio = ViewBindings.findChildViewById(rootView, id);
            if (rowRadio == null) {
                break missingId;
            }
            RowKvBinding binding_rowRadio = RowKvBinding.bind(rowRadio);

            id = R.id.rowServer;
            View rowServer = ViewBindings.findChildViewById(rootView, id);
            if (rowServer == null) {
                break missingId;
            }
            RowKvBinding binding_rowServer = RowKvBinding.bind(rowServer);

            id = R.id.rowTraffic;
            View rowTraffic = ViewBindings.findChildViewById(rootView, id);
            if (rowTraffic == null) {
                break missingId;
            }
            RowKvBinding binding_rowTraffic = RowKvBinding.bind(rowTraffic);

            id = R.id.statusSub;
            TextView statusSub = ViewBindings.findChildViewById(rootView, id);
            if (statusSub == null) {
                break missingId;
            }

            id = R.id.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText == null) {
                break missingId;
            }

            id = R.id.subRow;
            LinearLayout subRow = ViewBindings.findChildViewById(rootView, id);
            if (subRow == null) {
                break missingId;
            }

            id = R.id.traffic;
            TrafficSparklineView traffic = ViewBindings.findChildViewById(rootView, id);
            if (traffic == null) {
                break missingId;
            }

            // Reached only when all sixteen lookups succeed; the argument order must match the
            // constructor's parameter order, where several arguments share a type and would swap
            // without a compile error.
            return new ScreenConnectionBinding((ScrollView) rootView, bindErrorText, codeInput,
                    codeLayout, connectButton, enrollBlock, enrollButton, infoBlock, latencyChip,
                    binding_rowAddress, binding_rowRadio, binding_rowServer, binding_rowTraffic,
                    statusSub, statusText, subRow, traffic);
        }
        // Converts the numeric id into its resource name in package:type/entry form, so a missing
        // status label is reported by the name of its statusText id.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
