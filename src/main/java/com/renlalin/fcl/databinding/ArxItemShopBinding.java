/*
 * Binds one shop grid cell to typed, non-null view references under a LinearLayout root. inflate
 * builds the tree without attaching it, adds it to the parent only when asked, and passes the root
 * to bind. bind looks up count, icon, name and price in that alphabetical order, stops at the first
 * one missing, and reports its resource name.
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

import com.renlalin.fcl.R;

public final class ArxItemShopBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView count;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView name;

    @NonNull
    public final TextView price;

    private ArxItemShopBinding(@NonNull LinearLayout rootView, @NonNull TextView count,
            @NonNull ImageView icon, @NonNull TextView name, @NonNull TextView price) {
        this.rootView = rootView;
        this.count = count;
        this.icon = icon;
        this.name = name;
        this.price = price;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArxItemShopBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxItemShopBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.arx_item_shop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxItemShopBinding bind(@NonNull View rootView) {
        int id = R.id.count;
        TextView count = ViewBindings.findChildViewById(rootView, id);
        if (count != null) {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon != null) {
                id = R.id.name;
                TextView name = ViewBindings.findChildViewById(rootView, id);
                if (name != null) {
                    id = R.id.price;
                    TextView price = ViewBindings.findChildViewById(rootView, id);
                    if (price != null) {
                        return new ArxItemShopBinding((LinearLayout) rootView, count, icon, name, price);
                    }
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
