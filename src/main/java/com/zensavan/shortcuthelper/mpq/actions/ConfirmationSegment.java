/*
 * Holds an optional confirmation step for a shortcut: a card whose title and message fields can be
 * prefilled, shown or hidden by two click callbacks, and read back as an Intent only while it is
 * shown. Prefill text set before the view exists is written into the fields in onViewCreated and
 * then dropped. The owner must call setFloatingMenu before the add button is clicked, and may call
 * setCardView so that view is toggled opposite to the card.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionMenu;

import app.segment.Segment;

public class ConfirmationSegment extends Segment implements CallbackController.ArgsCallback {
    /**
     * Mode flag read by updateModeView and getConfirmationData; it starts false, so the card is
     * hidden and no confirmation data is produced until onShow runs.
     */
    private boolean confirming = false;
    private View cardView;
    private String titleText;
    private String messageText;
    private FloatingActionMenu floatingMenu;

    /**
     * Shows the confirmation card and sets cardView to the opposite visibility, so only one of the
     * two is visible; cardView is skipped while it is not set.
     */
    private void updateModeView() {
        findView(R.id.card_confirmation).setVisibility(confirming ? View.VISIBLE : View.GONE);
        if (cardView != null) {
            cardView.setVisibility(confirming ? View.GONE : View.VISIBLE);
        }
    }

    void setMessage(String message) {
        messageText = message;
    }

    @Override
    protected void onViewCreated(View pViewTree) {
        super.onViewCreated(pViewTree);

        updateModeView();
        setDefaultClickListeners(new int[]{
                R.id.button_closeConfirmation
        });

        // The pending text is cleared after it is written, so it is applied once and not on every
        // later view creation.
        if (titleText != null) {
            ((EditText)findView(R.id.text_confirmTitle)).setText(titleText);
            titleText = null;
        }

        if (messageText != null) {
            ((EditText)findView(R.id.text_confirmMessage)).setText(messageText);
            messageText = null;
        }
    }

    void setTitle(String title) {
        titleText = title;
    }

    /**
     * Returns null while the card is hidden, which callers pass on as no confirmation; each extra
     * is read from its field at call time, so the values reflect the current edits.
     */
    public Intent getConfirmationData() {
        if (confirming) {
            Intent confirmationData = new Intent();
            confirmationData.putExtra("type", 1);
            confirmationData.putExtra("t", getInputText(R.id.text_confirmTitle));
            confirmationData.putExtra("m", getInputText(R.id.text_confirmMessage));
            confirmationData.putExtra("pb", getInputText(R.id.text_confirmAccept));
            confirmationData.putExtra("nb", getInputText(R.id.text_confirmDecline));
            return confirmationData ;
        } else {
            return null;
        }
    }

    public void setFloatingMenu(FloatingActionMenu menu) {
        floatingMenu = menu;
    }

    @ClickCallback(R.id.fab_button_add_confirmation)
    public boolean onShow(CallbackController results) {
        confirming = true;
        updateModeView();
        // floatingMenu must already have been set through setFloatingMenu when this click arrives.
        floatingMenu.close(false);
        // Scrolls to the card after the menu is closed, so the newly shown card is brought on
        // screen.
        host.utils.scrollIntoView(findView(R.id.card_confirmation), 200);
        return true;
    }

    @ClickCallback(R.id.button_closeConfirmation)
    public boolean onHide(CallbackController results) {
        confirming = false;
        updateModeView();
        return true;
    }

    public void setCardView(View cardView) {
        this.cardView = cardView;
    }
}
