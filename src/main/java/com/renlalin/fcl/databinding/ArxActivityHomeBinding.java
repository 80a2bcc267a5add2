/*
 * Binds the home screen layout to typed, non-null view references so callers never look views up
 * by id themselves. Either inflate overload builds the view tree and passes its root to bind. bind
 * finds every required child by id, in alphabetical order of field name, and hands them all to the
 * private constructor. The binding keeps the views as final fields and exposes the ScrollView root
 * through getRoot. A layout that lacks any of these ids, or whose root is not a ScrollView, fails
 * inside bind rather than when the view is first used.
 */
package com.renlalin.fcl.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.renlalin.fcl.R;

/**
 * Instances come only from bind, which calls the constructor after every lookup has succeeded, so
 * no public field is ever null.
 */
public final class ArxActivityHomeBinding implements ViewBinding {
    /**
     * Kept private and returned through getRoot, whose ScrollView return type lets callers use the
     * root without a cast.
     */
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final ImageView head;

    @NonNull
    public final LinearLayout installBox;

    @NonNull
    public final TextView installNote;

    @NonNull
    public final TextView installPercent;

    /**
     * The declared widget type must match the element in the layout, because bind casts each found
     * view to it; if they differ, bind throws ClassCastException instead of the missing-view
     * exception.
     */
    @NonNull
    public final LinearProgressIndicator installProgress;

    @NonNull
    public final TextView installSpeed;

    @NonNull
    public final TextView installStage;

    @NonNull
    public final TextView kitsNote;

    @NonNull
    public final LinearLayout kitsTile;

    @NonNull
    public final LinearLayout magicCard;

    @NonNull
    public final TextView online;

    /**
     * Bound as MaterialButton, like updateButton and updateLater, so the layout must use that
     * widget or a subclass of it for these ids.
     */
    @NonNull
    public final MaterialButton play;

    @NonNull
    public final LinearLayout playerChip;

    @NonNull
    public final TextView playerName;

    @NonNull
    public final TextView playerNote;

    @NonNull
    public final ImageButton settings;

    @NonNull
    public final LinearLayout shopTile;

    @NonNull
    public final MaterialButton updateButton;

    @NonNull
    public final LinearLayout updateCard;

    @NonNull
    public final MaterialButton updateLater;

    /**
     * A second LinearProgressIndicator, separate from installProgress; each is found by its own
     * id, so the two never share a view.
     */
    @NonNull
    public final LinearProgressIndicator updateProgress;

    @NonNull
    public final TextView updateText;

    @NonNull
    public final TextView updateTitle;

    @NonNull
    public final LinearLayout vanillaCard;

    @NonNull
    public final TextView wheelNote;

    @NonNull
    public final LinearLayout wheelTile;

    /**
     * Many parameters share a type (TextView, LinearLayout), so a swapped argument in bind's call
     * would still compile and silently bind the wrong view; the parameter order here must match
     * the argument order of that call exactly.
     */
    private ArxActivityHomeBinding(@NonNull ScrollView rootView, @NonNull ImageView head, @NonNull LinearLayout installBox,
            @NonNull TextView installNote, @NonNull TextView installPercent,
            @NonNull LinearProgressIndicator installProgress, @NonNull TextView installSpeed,
            @NonNull TextView installStage, @NonNull TextView kitsNote, @NonNull LinearLayout kitsTile,
            @NonNull LinearLayout magicCard, @NonNull TextView online, @NonNull MaterialButton play,
            @NonNull LinearLayout playerChip, @NonNull TextView playerName, @NonNull TextView playerNote,
            @NonNull ImageButton settings, @NonNull LinearLayout shopTile, @NonNull MaterialButton updateButton,
            @NonNull LinearLayout updateCard, @NonNull MaterialButton updateLater,
            @NonNull LinearProgressIndicator updateProgress, @NonNull TextView updateText,
            @NonNull TextView updateTitle, @NonNull LinearLayout vanillaCard, @NonNull TextView wheelNote,
            @NonNull LinearLayout wheelTile) {
        this.rootView = rootView;
        this.head = head;
        this.installBox = installBox;
        this.installNote = installNote;
        this.installPercent = installPercent;
        this.installProgress = installProgress;
        this.installSpeed = installSpeed;
        this.installStage = installStage;
        this.kitsNote = kitsNote;
        this.kitsTile = kitsTile;
        this.magicCard = magicCard;
        this.online = online;
        this.play = play;
        this.playerChip = playerChip;
        this.playerName = playerName;
        this.playerNote = playerNote;
        this.settings = settings;
        this.shopTile = shopTile;
        this.updateButton = updateButton;
        this.updateCard = updateCard;
        this.updateLater = updateLater;
        this.updateProgress = updateProgress;
        this.updateText = updateText;
        this.updateTitle = updateTitle;
        this.vanillaCard = vanillaCard;
        this.wheelNote = wheelNote;
        this.wheelTile = wheelTile;
    }

    /**
     * Returns the same ScrollView object bind received, so this root is the view that holds every
     * field of the binding.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no layout params from a container and is not attached
     * anywhere; the caller must place getRoot() into the view hierarchy itself.
     */
    @NonNull
    public static ArxActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ArxActivityHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater is always told not to attach, because with attachToRoot true it would
        // return the parent instead of the inflated root, and bind would then search the wrong
        // view. Passing the parent still lets the inflater build the root's layout params from it.
        View root = inflater.inflate(R.layout.arx_activity_home, parent, false);
        // A true attachToParent with a null parent throws NullPointerException at addView, so
        // attaching requires a parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding happens after the optional attach, so attaching never changes which views the
        // binding holds.
        return bind(root);
    }

    /**
     * Each lookup is nested inside the previous one's null check, so the first missing id stops
     * all later lookups. Example: if kitsTile and wheelTile are both absent, the chain stops at
     * kitsTile and only that id is reported, because it comes first alphabetically. The order has
     * nothing to do with where the views sit in the layout.
     */
    @NonNull
    public static ArxActivityHomeBinding bind(@NonNull View rootView) {
        // Every view is required; the id of the first missing one is reported.
        int id = R.id.head;
        // findChildViewById returns null when no child of the root has the id; the cast runs
        // first, so a view with the right id but the wrong class throws ClassCastException before
        // the null check.
        ImageView head = ViewBindings.findChildViewById(rootView, id);
        if (head != null) {
            id = R.id.installBox;
            LinearLayout installBox = ViewBindings.findChildViewById(rootView, id);
            if (installBox != null) {
                id = R.id.installNote;
                TextView installNote = ViewBindings.findChildViewById(rootView, id);
                if (installNote != null) {
                    id = R.id.installPercent;
                    TextView installPercent = ViewBindings.findChildViewById(rootView, id);
                    if (installPercent != null) {
                        id = R.id.installProgress;
                        LinearProgressIndicator installProgress = ViewBindings.findChildViewById(rootView, id);
                        if (installProgress != null) {
                            id = R.id.installSpeed;
                            TextView installSpeed = ViewBindings.findChildViewById(rootView, id);
                            if (installSpeed != null) {
                                id = R.id.installStage;
                                TextView installStage = ViewBindings.findChildViewById(rootView, id);
                                if (installStage != null) {
                                    id = R.id.kitsNote;
                                    TextView kitsNote = ViewBindings.findChildViewById(rootView, id);
                                    if (kitsNote != null) {
                                        id = R.id.kitsTile;
                                        LinearLayout kitsTile = ViewBindings.findChildViewById(rootView, id);
                                        if (kitsTile != null) {
                                            id = R.id.magicCard;
                                            LinearLayout magicCard = ViewBindings.findChildViewById(rootView, id);
                                            if (magicCard != null) {
                                                id = R.id.online;
                                                TextView online = ViewBindings.findChildViewById(rootView, id);
                                                if (online != null) {
                                                    id = R.id.play;
                                                    MaterialButton play = ViewBindings.findChildViewById(rootView, id);
                                                    if (play != null) {
                                                        id = R.id.playerChip;
                                                        LinearLayout playerChip = ViewBindings.findChildViewById(rootView, id);
                                                        if (playerChip != null) {
                                                            id = R.id.playerName;
                                                            TextView playerName = ViewBindings.findChildViewById(rootView, id);
                                                            if (playerName != null) {
                                                                id = R.id.playerNote;
                                                                TextView playerNote = ViewBindings.findChildViewById(rootView, id);
                                                                if (playerNote != null) {
                                                                    id = R.id.settings;
                                                                    ImageButton settings = ViewBindings.findChildViewById(rootView, id);
                                                                    if (settings != null) {
                                                                        id = R.id.shopTile;
                                                                        LinearLayout shopTile = ViewBindings.findChildViewById(rootView, id);
                                                                        if (shopTile != null) {
                                                                            id = R.id.updateButton;
                                                                            MaterialButton updateButton = ViewBindings.findChildViewById(rootView, id);
                                                                            if (updateButton != null) {
                                                                                id = R.id.updateCard;
                                                                                LinearLayout updateCard = ViewBindings.findChildViewById(rootView, id);
                                                                                if (updateCard != null) {
                                                                                    id = R.id.updateLater;
                                                                                    MaterialButton updateLater = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (updateLater != null) {
                                                                                        id = R.id.updateProgress;
                                                                                        LinearProgressIndicator updateProgress = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (updateProgress != null) {
                                                                                            id = R.id.updateText;
                                                                                            TextView updateText = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (updateText != null) {
                                                                                                id = R.id.updateTitle;
                                                                                                TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (updateTitle != null) {
                                                                                            // By its braces this lookup still sits inside the
                                                                                            // updateTitle check, so vanillaCard, wheelNote and
                                                                                            // wheelTile are tried only after updateTitle was
                                                                                            // found.
                                                                                            id = R.id.vanillaCard;
                                                                                            LinearLayout vanillaCard = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (vanillaCard != null) {
                                                                                                id = R.id.wheelNote;
                                                                                                TextView wheelNote = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (wheelNote != null) {
                                                                                                    id = R.id.wheelTile;
                                                                                                    LinearLayout wheelTile = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (wheelTile != null) {
                                                                                                        // The root is cast only after all twenty-six
                                                                                                        // children were found; if the layout's root element
                                                                                                        // is not a ScrollView, this cast throws
                                                                                                        // ClassCastException even though every child exists.
                                                                                                        return new ArxActivityHomeBinding((ScrollView) rootView,
                                                                                                                head, installBox, installNote, installPercent,
                                                                                                                installProgress, installSpeed, installStage,
                                                                                                                kitsNote, kitsTile, magicCard, online, play,
                                                                                                                playerChip, playerName, playerNote, settings,
                                                                                                                shopTile, updateButton, updateCard, updateLater,
                                                                                                                updateProgress, updateText, updateTitle,
                                                                                                                vanillaCard, wheelNote, wheelTile);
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
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only through a failed lookup. getResourceName turns the numeric id into a
        // "package:id/entry" name; for example, a missing installSpeed yields a name ending in
        // "id/installSpeed", which is easier to trace than the number.
        String missingId = rootView.getResources().getResourceName(id);
        // Thrown from bind, and so also from either inflate overload, so a layout that lacks a
        // required id fails as soon as the screen is built.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
