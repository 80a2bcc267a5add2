/*
 * Binds the kits screen layout, whose root is a LinearLayout, to five typed view references.
 * inflate builds the tree without attaching it, adds it to the parent only when asked, and then
 * calls bind. bind looks up back, balance, empty, items and loading in that alphabetical order,
 * stops at the first one missing, and reports its resource name.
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

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renlalin.fcl.R;

public final class ArxActivityKitsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton back;

    @NonNull
    public final TextView balance;

    @NonNull
    public final TextView empty;

    /**
     * Bound as RecyclerView, so the layout element for this id must be a RecyclerView or a
     * subclass, or the cast in bind fails.
     */
    @NonNull
    public final RecyclerView items;

    @NonNull
    public final CircularProgressIndicator loading;

    private ArxActivityKitsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
            @NonNull TextView balance, @NonNull TextView empty, @NonNull RecyclerView items,
            @NonNull CircularProgressIndicator loading) {
        this.rootView = rootView;
        this.back = back;
        this.balance = balance;
        this.empty = empty;
        this.items = items;
        this.loading = loading;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArxActivityKitsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivityKitsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.arx_activity_kits, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true; a null parent throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Nested null checks keep every field non-null. Example: if only empty is missing, back and
     * balance are found, id is left at R.id.empty, and items and loading are never looked up.
     */
    @NonNull
    public static ArxActivityKitsBinding bind(@NonNull View rootView) {
        int id = R.id.back;
        ImageButton back = ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.balance;
            TextView balance = ViewBindings.findChildViewById(rootView, id);
            if (balance != null) {
                id = R.id.empty;
                TextView empty = ViewBindings.findChildViewById(rootView, id);
                if (empty != null) {
                    id = R.id.items;
                    RecyclerView items = ViewBindings.findChildViewById(rootView, id);
                    if (items != null) {
                        id = R.id.loading;
                        CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
                        if (loading != null) {
                            // The root cast to LinearLayout comes last, so a layout with all five
                            // children but a different root type throws ClassCastException here.
                            return new ArxActivityKitsBinding((LinearLayout) rootView, back, balance, empty, items,
                                    loading);
                        }
                    }
                }
            }
        }
        // The resource name of the last id tried goes into the message, so the exception names the
        // exact view that is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
