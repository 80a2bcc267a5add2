/*
 * Binds the splash screen layout to typed, non-null view references under a LinearLayout root.
 * inflate builds the tree without attaching it, adds it to the parent only when asked, and passes
 * the root to bind. bind looks up progress, retry and stage in that alphabetical order, stops at
 * the first one missing, and reports its resource name.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.renlalin.fcl.R;

public final class ArxActivitySplashBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CircularProgressIndicator progress;

    @NonNull
    public final MaterialButton retry;

    @NonNull
    public final TextView stage;

    private ArxActivitySplashBinding(@NonNull LinearLayout rootView,
            @NonNull CircularProgressIndicator progress, @NonNull MaterialButton retry,
            @NonNull TextView stage) {
        this.rootView = rootView;
        this.progress = progress;
        this.retry = retry;
        this.stage = stage;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ArxActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivitySplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.arx_activity_splash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxActivitySplashBinding bind(@NonNull View rootView) {
        int id = R.id.progress;
        CircularProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
        if (progress != null) {
            id = R.id.retry;
            MaterialButton retry = ViewBindings.findChildViewById(rootView, id);
            if (retry != null) {
                id = R.id.stage;
                TextView stage = ViewBindings.findChildViewById(rootView, id);
                if (stage != null) {
                    return new ArxActivitySplashBinding((LinearLayout) rootView, progress, retry, stage);
                }
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
