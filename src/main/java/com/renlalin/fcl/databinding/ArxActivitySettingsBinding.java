/*
 * Binds the settings screen layout to twenty typed views under a ScrollView root, among them two
 * RadioGroups with their RadioButtons, a Slider and a MaterialSwitch. inflate builds the tree
 * unattached, adds it to the parent on request, and passes the root to bind. bind looks up every
 * id in alphabetical order of field name, nesting each lookup in the previous one's null check. It
 * builds the binding only when all twenty were found, and otherwise reports the first one missing.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.renlalin.fcl.R;

public final class ArxActivitySettingsBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final TextView about;

    @NonNull
    public final TextView accountName;

    @NonNull
    public final ImageButton back;

    @NonNull
    public final LinearLayout content;

    /**
     * The group and each of its buttons are bound separately by id, so every button must carry its
     * own id in the layout even though it sits inside the group.
     */
    @NonNull
    public final RadioGroup graphics;

    /**
     * The graphics buttons are found with findChildViewById from the root, so they are required
     * however deep in the tree they sit.
     */
    @NonNull
    public final RadioButton graphicsAuto;

    @NonNull
    public final RadioButton graphicsOpengl;

    @NonNull
    public final RadioButton graphicsVulkan;

    @NonNull
    public final RadioButton langDe;

    @NonNull
    public final RadioButton langEn;

    @NonNull
    public final RadioButton langEs;

    @NonNull
    public final RadioButton langRu;

    @NonNull
    public final RadioButton langSystem;

    @NonNull
    public final RadioButton langUk;

    /**
     * The language group is looked up after its six buttons because of the alphabetical order, so
     * a missing group is reported only once all the lang buttons were found.
     */
    @NonNull
    public final RadioGroup language;

    /**
     * Bound as the Material Slider; the layout element for memory must be that class, or bind
     * fails with ClassCastException.
     */
    @NonNull
    public final Slider memory;

    /**
     * Bound as MaterialSwitch, so a plain Switch or SwitchCompat in the layout for this id would
     * fail the cast in bind.
     */
    @NonNull
    public final MaterialSwitch memoryAuto;

    @NonNull
    public final TextView memoryValue;

    @NonNull
    public final MaterialButton signOut;

    /**
     * Nine parameters are RadioButton and two are RadioGroup, so a swapped argument in bind's call
     * would still compile and bind, for example, langDe to the langEn field; the order here must
     * match that call exactly.
     */
    private ArxActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull TextView about,
            @NonNull TextView accountName, @NonNull ImageButton back, @NonNull LinearLayout content,
            @NonNull RadioGroup graphics, @NonNull RadioButton graphicsAuto,
            @NonNull RadioButton graphicsOpengl, @NonNull RadioButton graphicsVulkan,
            @NonNull RadioButton langDe, @NonNull RadioButton langEn, @NonNull RadioButton langEs,
            @NonNull RadioButton langRu, @NonNull RadioButton langSystem, @NonNull RadioButton langUk,
            @NonNull RadioGroup language, @NonNull Slider memory, @NonNull MaterialSwitch memoryAuto,
            @NonNull TextView memoryValue, @NonNull MaterialButton signOut) {
        this.rootView = rootView;
        this.about = about;
        this.accountName = accountName;
        this.back = back;
        this.content = content;
        this.graphics = graphics;
        this.graphicsAuto = graphicsAuto;
        this.graphicsOpengl = graphicsOpengl;
        this.graphicsVulkan = graphicsVulkan;
        this.langDe = langDe;
        this.langEn = langEn;
        this.langEs = langEs;
        this.langRu = langRu;
        this.langSystem = langSystem;
        this.langUk = langUk;
        this.language = language;
        this.memory = memory;
        this.memoryAuto = memoryAuto;
        this.memoryValue = memoryValue;
        this.signOut = signOut;
    }

    /**
     * Returns the ScrollView that bind received, the same root that contains every field.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ArxActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
        // The single-argument form inflates with no parent and never attaches, so the caller must
        // place getRoot() into a hierarchy.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivitySettingsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here so that the inflater returns the inflated root for
        // bind; with true it would return the parent.
        View root = inflater.inflate(R.layout.arx_activity_settings, parent, false);
        // Attaching needs a non-null parent; passing true with null throws NullPointerException
        // from addView.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * A missing view ends the chain at once. Example: if both about and graphicsVulkan are absent,
     * about fails first, so only about is reported and nothing after it is looked up.
     */
    @NonNull
    public static ArxActivitySettingsBinding bind(@NonNull View rootView) {
        // id is reassigned before each of the twenty lookups, so after a fall-through it holds
        // exactly the id that came back null.
        int id = R.id.about;
        TextView about = ViewBindings.findChildViewById(rootView, id);
        if (about != null) {
            id = R.id.accountName;
            TextView accountName = ViewBindings.findChildViewById(rootView, id);
            if (accountName != null) {
                id = R.id.back;
                ImageButton back = ViewBindings.findChildViewById(rootView, id);
                if (back != null) {
                    id = R.id.content;
                    LinearLayout content = ViewBindings.findChildViewById(rootView, id);
                    if (content != null) {
                        id = R.id.graphics;
                        RadioGroup graphics = ViewBindings.findChildViewById(rootView, id);
                        if (graphics != null) {
                            // A view found under this id but of another class throws
                            // ClassCastException at the cast, before the null check can report it
                            // as missing.
                            id = R.id.graphicsAuto;
                            RadioButton graphicsAuto = ViewBindings.findChildViewById(rootView, id);
                            if (graphicsAuto != null) {
                                id = R.id.graphicsOpengl;
                                RadioButton graphicsOpengl = ViewBindings.findChildViewById(rootView, id);
                                if (graphicsOpengl != null) {
                                    id = R.id.graphicsVulkan;
                                    RadioButton graphicsVulkan = ViewBindings.findChildViewById(rootView, id);
                                    if (graphicsVulkan != null) {
                                        id = R.id.langDe;
                                        RadioButton langDe = ViewBindings.findChildViewById(rootView, id);
                                        if (langDe != null) {
                                            id = R.id.langEn;
                                            RadioButton langEn = ViewBindings.findChildViewById(rootView, id);
                                            if (langEn != null) {
                                                id = R.id.langEs;
                                                RadioButton langEs = ViewBindings.findChildViewById(rootView, id);
                                                if (langEs != null) {
                                                    id = R.id.langRu;
                                                    RadioButton langRu = ViewBindings.findChildViewById(rootView, id);
                                                    if (langRu != null) {
                                                        id = R.id.langSystem;
                                                        RadioButton langSystem = ViewBindings.findChildViewById(rootView, id);
                                                        if (langSystem != null) {
                                                            id = R.id.langUk;
                                                            RadioButton langUk = ViewBindings.findChildViewById(rootView, id);
                                                            if (langUk != null) {
                                                                // Looked up after langUk, because lookups follow
                                                                // alphabetical field order and not the order of the
                                                                // layout.
                                                                id = R.id.language;
                                                                RadioGroup language = ViewBindings.findChildViewById(rootView, id);
                                                                if (language != null) {
                                                                    id = R.id.memory;
                                                                    Slider memory = ViewBindings.findChildViewById(rootView, id);
                                                                    if (memory != null) {
                                                                        id = R.id.memoryAuto;
                                                                        MaterialSwitch memoryAuto = ViewBindings.findChildViewById(rootView, id);
                                                                        if (memoryAuto != null) {
                                                                            id = R.id.memoryValue;
                                                                            TextView memoryValue = ViewBindings.findChildViewById(rootView, id);
                                                                            if (memoryValue != null) {
                                                                                id = R.id.signOut;
                                                                                MaterialButton signOut = ViewBindings.findChildViewById(rootView, id);
                                                                                if (signOut != null) {
                                                                                    // The root is cast to ScrollView only after all
                                                                                    // twenty children are found, so a different root
                                                                                    // type fails here and not at the first lookup.
                                                                                    return new ArxActivitySettingsBinding((ScrollView) rootView,
                                                                                            about, accountName, back, content, graphics,
                                                                                            graphicsAuto, graphicsOpengl, graphicsVulkan,
                                                                                            langDe, langEn, langEs, langRu, langSystem,
                                                                                            langUk, language, memory, memoryAuto, memoryValue,
                                                                                            signOut);
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: if memoryValue alone is missing, id is R.id.memoryValue, getResourceName yields
        // a name ending in "id/memoryValue", and signOut is never looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
