/*
 * Binds the prize wheel screen layout to typed, non-null view references under a ScrollView root.
 * inflate builds the tree without attaching it, adds it to the parent only when asked, and passes
 * the root to bind. bind looks up back, balance, loading, result, spin, status and wheel in that
 * alphabetical order, stops at the first one missing, and reports its resource name.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renlalin.fcl.R;
import place.arx.craft.ui.ArxWheelView;

/**
 * Only bind can create an instance, through the private constructor, so all seven fields are set
 * and non-null in any binding a caller holds.
 */
public final class ArxActivityWheelBinding implements ViewBinding {
    /**
     * The root is a ScrollView, so getRoot returns that type and callers can scroll it without
     * casting.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageButton back;

    @NonNull
    public final TextView balance;

    @NonNull
    public final CircularProgressIndicator loading;

    @NonNull
    public final TextView result;

    @NonNull
    public final MaterialButton spin;

    @NonNull
    public final TextView status;

    /**
     * ArxWheelView comes from the app's own ui package, not the platform; the lookup in bind
     * assigns to this type, so a view with id wheel of another class fails there with
     * ClassCastException.
     */
    @NonNull
    public final ArxWheelView wheel;

    /**
     * Stores the views bind found and does no checking of its own.
     */
    private ArxActivityWheelBinding(@NonNull ScrollView rootView, @NonNull ImageButton back,
            @NonNull TextView balance, @NonNull CircularProgressIndicator loading, @NonNull TextView result,
            @NonNull MaterialButton spin, @NonNull TextView status, @NonNull ArxWheelView wheel) {
        this.rootView = rootView;
        this.back = back;
        this.balance = balance;
        this.loading = loading;
        this.result = result;
        this.spin = spin;
        this.status = status;
        this.wheel = wheel;
    }

    /**
     * Narrows ViewBinding.getRoot from View to ScrollView.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * No parent means the root's layout_ attributes are dropped, which is fine when the window
     * supplies params through setContentView.
     */
    @NonNull
    public static ArxActivityWheelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivityWheelBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when a parent is given, so parent only supplies LayoutParams
        // and the call returns the root rather than parent, which is what bind needs.
        View root = inflater.inflate(R.layout.arx_activity_wheel, parent, false);
        if (attachToParent) {
            // Attaching by hand keeps root as the view passed on to bind; the parent's layout
            // params are already set on root at this point.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxActivityWheelBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so once the nest breaks it still names the lookup
        // that returned null.
        int id = R.id.back;
        ImageButton back = ViewBindings.findChildViewById(rootView, id);
        if (back != null) {
            id = R.id.balance;
            TextView balance = ViewBindings.findChildViewById(rootView, id);
            if (balance != null) {
                id = R.id.loading;
                CircularProgressIndicator loading = ViewBindings.findChildViewById(rootView, id);
                if (loading != null) {
                    id = R.id.result;
                    TextView result = ViewBindings.findChildViewById(rootView, id);
                    if (result != null) {
                        id = R.id.spin;
                        MaterialButton spin = ViewBindings.findChildViewById(rootView, id);
                        if (spin != null) {
                            id = R.id.status;
                            TextView status = ViewBindings.findChildViewById(rootView, id);
                            if (status != null) {
                                id = R.id.wheel;
                                // This is the last of the seven lookups; when it fails, id is
                                // R.id.wheel and the message below names wheel.
                                ArxWheelView wheel = ViewBindings.findChildViewById(rootView, id);
                                if (wheel != null) {
                                    // The cast holds only if the layout's top element is a
                                    // ScrollView, otherwise ClassCastException is thrown after
                                    // every lookup has succeeded.
                                    return new ArxActivityWheelBinding((ScrollView) rootView, back, balance,
                                            loading, result, spin, status, wheel);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Resolves the id into its package:type/entry name so the exception names the view; the
        // NullPointerException tells the caller the layout and this class no longer agree.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
