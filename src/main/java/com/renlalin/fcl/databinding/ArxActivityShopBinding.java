/*
 * Binds the shop screen layout to typed, non-null view references under a LinearLayout root.
 * inflate builds the tree without attaching it, adds it to the parent only when asked, and passes
 * the root to bind. bind looks up back, balance, categories, empty, items and loading in that
 * alphabetical order, stops at the first one missing, and reports its resource name.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renlalin.fcl.R;

/**
 * Instances come only from bind, through the private constructor, so a binding exists only when
 * all six views were found, and every field points into the same inflated tree that getRoot
 * returns.
 */
public final class ArxActivityShopBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which returns LinearLayout rather than View, so
     * callers get the layout type without a cast.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton back;

    @NonNull
    public final TextView balance;

    @NonNull
    public final ChipGroup categories;

    @NonNull
    public final TextView empty;

    @NonNull
    public final RecyclerView items;

    @NonNull
    public final CircularProgressIndicator loading;

    /**
     * Only stores references; bind has already checked that each argument is non-null before
     * calling this.
     */
    private ArxActivityShopBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
            @NonNull TextView balance, @NonNull ChipGroup categories, @NonNull TextView empty,
            @NonNull RecyclerView items, @NonNull CircularProgressIndicator loading) {
        this.rootView = rootView;
        this.back = back;
        this.balance = balance;
        this.categories = categories;
        this.empty = empty;
        this.items = items;
        this.loading = loading;
    }

    /**
     * The covariant return narrows ViewBinding.getRoot from View to this layout's root type.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the inflater has no container to build LayoutParams from, so the root's
     * layout_ attributes are dropped; that suits setContentView, where the window supplies its own
     * params.
     */
    @NonNull
    public static ArxActivityShopBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivityShopBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false still builds LayoutParams from the root's layout_
        // attributes and returns the root itself; true would return parent instead, and bind would
        // then search under the wrong view.
        View root = inflater.inflate(R.layout.arx_activity_shop, parent, false);
        if (attachToParent) {
            // Attaching here, after inflation, adds the root with the params built above while
            // root stays the view handed to bind.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxActivityShopBinding bind(@NonNull View rootView) {
        // id always holds the resource being looked up, so the code after the nest knows which
        // view was absent; if back and balance are found but categories is not, id is
        // R.id.categories when control falls through.
        int id = R.id.back;
        // findChildViewById searches only the children of rootView and their descendants, so an id
        // on the root itself never matches; a match of the wrong class fails with
        // ClassCastException at this assignment.
        ImageButton back = ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.balance;
            TextView balance = ViewBindings.findChildViewById(rootView, id);
            if (balance != null) {
                id = R.id.categories;
                ChipGroup categories = ViewBindings.findChildViewById(rootView, id);
                if (categories != null) {
                    id = R.id.empty;
                    TextView empty = ViewBindings.findChildViewById(rootView, id);
                    if (empty != null) {
                        id = R.id.items;
                        RecyclerView items = ViewBindings.findChildViewById(rootView, id);
                        if (items != null) {
                            id = R.id.loading;
                            CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
                            if (loading != null) {
                                // The cast requires the layout's top element to be a LinearLayout;
                                // any other root type throws ClassCastException here, even after
                                // all six lookups succeed.
                                return new ArxActivityShopBinding((LinearLayout) rootView, back, balance,
                                        categories, empty, items, loading);
                            }
                        }
                    }
                }
            }
        }
        // getResourceName returns the package:type/entry form, so the message ends in id/ plus the
        // name of the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
