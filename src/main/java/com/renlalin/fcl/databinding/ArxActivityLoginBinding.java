/*
 * Binds the login screen layout to its six required views under a ScrollView root. inflate creates
 * the tree, attaches it only on request, and delegates to bind. bind finds error, name, password,
 * progress, register and signIn in that alphabetical order, then builds the binding only when all
 * were found. Otherwise it throws, naming the first id that is missing.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.renlalin.fcl.R;

public final class ArxActivityLoginBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView error;

    /**
     * Bound as TextInputEditText, as password is, so the layout must use that Material widget for
     * both fields, not a plain EditText.
     */
    @NonNull
    public final TextInputEditText name;

    @NonNull
    public final TextInputEditText password;

    @NonNull
    public final LinearProgressIndicator progress;

    @NonNull
    public final TextView register;

    @NonNull
    public final MaterialButton signIn;

    /**
     * name and password have the same type, as do error and register, so the argument order in
     * bind's call must follow this parameter order or the two views would swap without any compile
     * error.
     */
    private ArxActivityLoginBinding(@NonNull ScrollView rootView, @NonNull TextView error,
            @NonNull TextInputEditText name, @NonNull TextInputEditText password,
            @NonNull LinearProgressIndicator progress, @NonNull TextView register,
            @NonNull MaterialButton signIn) {
        this.rootView = rootView;
        this.error = error;
        this.name = name;
        this.password = password;
        this.progress = progress;
        this.register = register;
        this.signIn = signIn;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ArxActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivityLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater returns the new root, not the parent, because attachToRoot is false; the
        // parent only supplies layout params, and attaching is done by hand below.
        View root = inflater.inflate(R.layout.arx_activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ArxActivityLoginBinding bind(@NonNull View rootView) {
        // id is updated before each lookup so that, on failure, it still holds the id that
        // returned null.
        int id = R.id.error;
        TextView error = ViewBindings.findChildViewById(rootView, id);
        if (error != null) {
            id = R.id.name;
            // If a view with this id exists but is not a TextInputEditText, the cast throws
            // ClassCastException before the null check is reached.
            TextInputEditText name = ViewBindings.findChildViewById(rootView, id);
            if (name != null) {
                id = R.id.password;
                TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
                if (password != null) {
                    id = R.id.progress;
                    LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
                    if (progress != null) {
                        id = R.id.register;
                        TextView register = ViewBindings.findChildViewById(rootView, id);
                        if (register != null) {
                            id = R.id.signIn;
                            MaterialButton signIn = ViewBindings.findChildViewById(rootView, id);
                            if (signIn != null) {
                                // Casting the root to ScrollView succeeds only when the layout's
                                // top element is a ScrollView; otherwise this throws after all six
                                // children were found.
                                return new ArxActivityLoginBinding((ScrollView) rootView, error, name, password,
                                        progress, register, signIn);
                            }
                        }
                    }
                }
            }
        }
        // Example: a layout without register leaves id at R.id.register, so the message names that
        // id, and signIn is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
