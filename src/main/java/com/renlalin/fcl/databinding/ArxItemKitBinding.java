/*
 * Binds one kit card to typed, non-null view references under a LinearLayout root. inflate builds
 * the tree without attaching it, adds it to the parent only when asked, and passes the root to
 * bind. bind looks up claim, icon, items, note, price, subtitle and title in that alphabetical
 * order, stops at the first one missing, and reports its resource name.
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
 * Created only through bind, so a kit card binding holds all seven views or does not exist at all.
 */
public final class ArxItemKitBinding implements ViewBinding {
    /**
     * Private and reached through getRoot, which returns it as a LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton claim;

    @NonNull
    public final ImageView icon;

    /**
     * items here is a LinearLayout, unlike the RecyclerView of the same name in the shop screen
     * binding, so any rows go in as child views.
     */
    @NonNull
    public final LinearLayout items;

    @NonNull
    public final TextView note;

    @NonNull
    public final TextView price;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * Only assigns fields; bind has already confirmed that each view is non-null.
     */
    private ArxItemKitBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton claim,
            @NonNull ImageView icon, @NonNull LinearLayout items, @NonNull TextView note,
            @NonNull TextView price, @NonNull TextView subtitle, @NonNull TextView title) {
        this.rootView = rootView;
        this.claim = claim;
        this.icon = icon;
        this.items = items;
        this.note = note;
        this.price = price;
        this.subtitle = subtitle;
        this.title = title;
    }

    /**
     * The covariant return gives callers the LinearLayout root without a cast, for example to hand
     * it to a list adapter's view holder.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout_ attributes are dropped; a list cell inflated
     * this way instead of through the three-argument form loses its own width and height settings.
     */
    @NonNull
    public static ArxItemKitBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxItemKitBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Giving parent but not attaching lets parent build LayoutParams from the root's layout_
        // attributes, and returns the root itself for bind.
        View root = inflater.inflate(R.layout.arx_item_kit, parent, false);
        if (attachToParent) {
            // Manual attachment; with attachToParent false, as a list adapter needs, the root
            // stays detached and the list adds it later.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxItemKitBinding bind(@NonNull View rootView) {
        // id holds whichever view is being looked up; if claim through price are found but
        // subtitle is not, id is R.id.subtitle once the nest is left.
        int id = R.id.claim;
        MaterialButton claim = ViewBindings.findChildViewById(rootView, id);
        if (claim != null) {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon != null) {
                id = R.id.items;
                // The result is assigned as a LinearLayout, so a view with id items of another
                // class throws ClassCastException here.
                LinearLayout items = ViewBindings.findChildViewById(rootView, id);
                if (items != null) {
                    id = R.id.note;
                    TextView note = ViewBindings.findChildViewById(rootView, id);
                    if (note != null) {
                        id = R.id.price;
                        TextView price = ViewBindings.findChildViewById(rootView, id);
                        if (price != null) {
                            id = R.id.subtitle;
                            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
                            if (subtitle != null) {
                                id = R.id.title;
                                TextView title = ViewBindings.findChildViewById(rootView, id);
                                if (title != null) {
                                    // The cast requires a LinearLayout root; any other top element
                                    // fails here after all seven lookups passed.
                                    return new ArxItemKitBinding((LinearLayout) rootView, claim, icon, items,
                                            note, price, subtitle, title);
                                }
                            }
                        }
                    }
                }
            }
        }
        // The name comes back as package:type/entry, so the message ends with id/ and the missing
        // view's entry name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
