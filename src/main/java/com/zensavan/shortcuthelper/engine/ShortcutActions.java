package com.zensavan.shortcuthelper.engine;

import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.shortcuthelper.gallery.IconGalleryFragment;
import com.zensavan.shortcuthelper.gallery.IconGalleryGridFragment;
import com.zensavan.shortcuthelper.mpq.collection.CollectionEditor;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;

/**
 * This class allows to interact with dynamic controls.
 * It contains references to the dynamic controls which could be changed during the instance existence and performs the corresponding changes.
 */
public class ShortcutActions {
    /**
     * Returns one instance per app. It is kept in the app's actionHandler field and attached to
     * the tracker only when first created. The cast throws ClassCastException for any other
     * Single.
     */
    public static ShortcutActions getInstance(Single app) {
        ShortcutHelperApp typedApp = (ShortcutHelperApp) app;
        ShortcutActions instance = typedApp.actionHandler;
        if (instance == null) {
            instance = new ShortcutActions();
            app.tracker.attach(instance);
            typedApp.actionHandler = instance;
        }
        return instance;
    }

    public void setSecondaryTarget(IconGalleryGridFragment secondaryTarget) {
        this.secondaryTarget = secondaryTarget;
    }

    public void setFallbackTarget(IconChooser fallbackTarget) {
        this.fallbackTarget = fallbackTarget;
    }

    public void setPrimaryTarget(CollectionEditor primaryTarget) {
        this.primaryTarget = primaryTarget;
    }

    public void setTertiaryTarget(IconGalleryFragment tertiaryTarget) {
        this.tertiaryTarget = tertiaryTarget;
    }


    @StringCallback("86136f87-2eab-9149-3f19-17dca531fabc")
    public void dispatchLowerAction(Integer actionCode) {
        // Unboxing a null code throws NullPointerException. Codes other than 1 and 2 do nothing.
        switch (actionCode) {
            case 1: {
                // Each target must be set through its setter before its action arrives, or the
                // call throws NullPointerException.
                tertiaryTarget.startImport();
                break;
            }
            case 2: {
                secondaryTarget.launchImagePicker();
                break;
            }
        }
    }

    @StringCallback("e1c45dc6-302d-93df-a68e-18b71b85355c")
    public void refreshFallback(Object message) {
        // The message is not used, and fallbackTarget must already be set.
        fallbackTarget.openIconSetPicker();
    }

    @StringCallback("2e85a674-b99d-9378-ae0c-1357689b1afc")
    public void dispatchUpperAction(Integer actionCode) {
        // Same rules as the lower actions: only codes 1 and 2 act, and both act on primaryTarget.
        switch (actionCode) {
            case 1: {
                primaryTarget.createSubCollection();
                break;
            }

            case 2: {
                primaryTarget.exportSelected();
                break;
            }
        }
    }

    // stores the icon set chooser
    private IconChooser fallbackTarget;
    // stores the icon gallery grid
    private IconGalleryGridFragment secondaryTarget;
    // stores the icon gallery
    private IconGalleryFragment tertiaryTarget;
    // stores the collection editor active
    private CollectionEditor primaryTarget;
}
