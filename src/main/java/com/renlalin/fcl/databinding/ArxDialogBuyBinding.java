/*
 * Binds the shop's buy dialog layout to typed, non-null view references under a LinearLayout root.
 * inflate builds the tree without attaching it, adds it to the parent only when asked, and passes
 * the root to bind. bind looks up description, each, icon, minus, name, plus, quantity, stepper and
 * total in that alphabetical order, stops at the first one missing, and reports its resource name.
 */
package com.renlalin.fcl.databinding;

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

import com.google.android.material.button.MaterialButton;
import com.renlalin.fcl.R;

/**
 * The private constructor leaves bind as the only factory, so a binding always carries all nine
 * views and never a partial set.
 */
public final class ArxDialogBuyBinding implements ViewBinding {
    /**
     * Exposed only through getRoot, typed as LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView description;

    @NonNull
    public final TextView each;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final MaterialButton minus;

    @NonNull
    public final TextView name;

    @NonNull
    public final MaterialButton plus;

    @NonNull
    public final TextView quantity;

    /**
     * stepper is found by its own id; bind looks up minus, quantity and plus anywhere under the
     * root, not only inside stepper, so this class does not check that they are nested in it.
     */
    @NonNull
    public final LinearLayout stepper;

    @NonNull
    public final TextView total;

    /**
     * Plain assignment of the nine looked-up views plus the root; nothing here can fail.
     */
    private ArxDialogBuyBinding(@NonNull LinearLayout rootView, @NonNull TextView description,
            @NonNull TextView each, @NonNull ImageView icon, @NonNull MaterialButton minus,
            @NonNull TextView name, @NonNull MaterialButton plus, @NonNull TextView quantity,
            @NonNull LinearLayout stepper, @NonNull TextView total) {
        this.rootView = rootView;
        this.description = description;
        this.each = each;
        this.icon = icon;
        this.minus = minus;
        this.name = name;
        this.plus = plus;
        this.quantity = quantity;
        this.stepper = stepper;
        this.total = total;
    }

    /**
     * Narrows ViewBinding.getRoot to LinearLayout so a dialog builder can take the root directly.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so layout_ attributes on the root are not applied; a dialog or
     * window that hosts the view supplies its own params.
     */
    @NonNull
    public static ArxDialogBuyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxDialogBuyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent without attaching gives the root parent-made LayoutParams and
        // returns the root, not parent; attaching here would make the call return parent and bind
        // would search the wrong tree.
        View root = inflater.inflate(R.layout.arx_dialog_buy, parent, false);
        if (attachToParent) {
            // Adds the root only after inflation so the value passed to bind stays the inflated
            // root.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxDialogBuyBinding bind(@NonNull View rootView) {
        // id follows each lookup in turn; with nine nested checks, a failure at the fifth leaves
        // id equal to R.id.name when control falls to the end.
        int id = R.id.description;
        // findChildViewById returns null when rootView is not a ViewGroup, so a leaf root makes
        // this first lookup fail and the message names description.
        TextView description = ViewBindings.findChildViewById(rootView, id);
        if (description != null) {
            id = R.id.each;
            TextView each = ViewBindings.findChildViewById(rootView, id);
            if (each != null) {
                id = R.id.icon;
                ImageView icon = ViewBindings.findChildViewById(rootView, id);
                if (icon != null) {
                    id = R.id.minus;
                    MaterialButton minus = ViewBindings.findChildViewById(rootView, id);
                    if (minus != null) {
                        id = R.id.name;
                        TextView name = ViewBindings.findChildViewById(rootView, id);
                        if (name != null) {
                            id = R.id.plus;
                            MaterialButton plus = ViewBindings.findChildViewById(rootView, id);
                            if (plus != null) {
                                id = R.id.quantity;
                                TextView quantity = ViewBindings.findChildViewById(rootView, id);
                                if (quantity != null) {
                                    id = R.id.stepper;
                                    // The generic lookup is cast to LinearLayout at this
                                    // assignment, so a stepper of another class throws
                                    // ClassCastException here rather than returning null.
                                    LinearLayout stepper = ViewBindings.findChildViewById(rootView, id);
                                    if (stepper != null) {
                                        id = R.id.total;
                                        TextView total = ViewBindings.findChildViewById(rootView, id);
                                        if (total != null) {
                                            // Reached only after all nine views are found; the
                                            // cast then requires the top element to be a
                                            // LinearLayout, or ClassCastException is thrown.
                                            return new ArxDialogBuyBinding((LinearLayout) rootView,
                                                    description, each, icon, minus, name, plus, quantity,
                                                    stepper, total);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the id left from the failed lookup into its package:type/entry
        // name, and the NullPointerException marks a layout that no longer fits this class.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
