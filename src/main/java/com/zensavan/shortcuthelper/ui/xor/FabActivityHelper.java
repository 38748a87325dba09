package com.zensavan.shortcuthelper.ui.xor;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import app.segment.AutoHideScrollListener;

/**
 * A helper for fabs inside any activity. This scroll listener will auto hide/show the specified fabs
 * if any scrolling is happened
 */
public class FabActivityHelper
        extends AutoHideScrollListener
                implements AutoHideScrollListener.VisibilityListener {

    /**
     * The fab component (button) that is shown or hidden on scrolling
     */
    private FloatingActionButton fab;

    /**
     * The fab component (menu) that is shown or hidden on scrolling
     */
    private FloatingActionMenu fabMenu;

    @Override
    protected void onAttached() {
        super.onAttached();
        // Registers itself as the visibility listener so that onShow and onHide receive scroll
        // events.
        listener = this;
    }

    public FloatingActionMenu getFabMenu() {
        return fabMenu;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References are dropped with the view, so setFab and setFabMenu must be called again
        // after the view is recreated.
        fabMenu = null;
        fab = null;
    }

    /**
     * Sets the fab visual context. We will take a control for display/hide the fab button.
     *
     * @param fab fab button instance
     */
    public void setFab(FloatingActionButton fab) {
        this.fab = fab;
    }

    /**
     * Sets the fab menu visual context. We will take a control for display/hide the fab menu.
     *
     * @param fabMenu fab menu instance
     */
    public void setFabMenu(FloatingActionMenu fabMenu) {
        this.fabMenu = fabMenu;
    }

    @Override
    public void onShow(boolean ownChanges) {
        // The button and the menu are each optional. Both receive the negation of ownChanges.
        if (fab != null) {
            fab.show(!ownChanges);
        }
        if (fabMenu != null) {
            fabMenu.showMenu(!ownChanges);
        }
    }

    @Override
    public void onHide(boolean ownChanges) {
        if (fab != null) {
            fab.hide(!ownChanges);
        }
        if (fabMenu != null) {
            fabMenu.hideMenu(!ownChanges);
        }
    }
}
