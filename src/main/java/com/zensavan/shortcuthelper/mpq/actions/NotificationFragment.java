/*
 * Manages an optional notification attached to a shortcut. The floating menu button reveals a card
 * with a message field and a type picker, and the close button hides it again. buildIntent reads
 * both fields only while the card is shown. A hint view, when one is set, is visible exactly while
 * the card is hidden.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.view.HorizontalPicker;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionMenu;
import app.segment.Segment;

public class NotificationFragment extends Segment implements CallbackController.ArgsCallback {

    /**
     * Text supplied before the view exists. setRootView copies it into the field once and then
     * clears it, so later rebinds keep what the user typed.
     */
    private String message;
    /**
     * Controls the visibility of the card and the hint, and whether buildIntent returns an intent.
     */
    private boolean notificationShown = false;
    private View hintView;
    private FloatingActionMenu actionMenu;

    private void updateCardVisibility() {
        findView(R.id.card_notification).setVisibility(notificationShown ? View.VISIBLE : View.GONE);
        if(hintView != null) {
            hintView.setVisibility(notificationShown ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setHintView(View hintView) {
        this.hintView = hintView;
    }

    public Intent buildIntent() {
        // Returns null while the card is hidden, so hidden text never adds a notification.
        if(notificationShown) {
            Intent i = new Intent();
            EditText messageView = findView(R.id.text_notificationMessage);
            HorizontalPicker picker = findView(R.id.picker_notificationType);
            // "type" is the picker's selected item and "m" the current text, both read from the
            // views at build time.
            i.putExtra("type", picker.getSelectedItem());
            i.putExtra("m", messageView.getText().toString());
            return i;
        } else {
            return null;
        }
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);
        updateCardVisibility();
        setDefaultClickListeners(new int[]{R.id.button_closeNotification});

        if(message != null) {
            EditText messageView = findView(R.id.text_notificationMessage);
            messageView.setText(message);
            message = null;
        }
    }

    public void setActionMenu(FloatingActionMenu actionMenu) {
        this.actionMenu = actionMenu;
    }

    @ClickCallback(R.id.fab_button_add_notification)
    public boolean onShow(CallbackController b) {
        notificationShown = true;
        updateCardVisibility();
        // actionMenu must be set through setActionMenu before the add button is tapped.
        actionMenu.close(false);
        // The card is made visible first so it can be scrolled into view 200 ms later.
        host.utils.scrollIntoView(findView(R.id.card_notification), 200);
        return true;
    }

    @ClickCallback(R.id.button_closeNotification)
    public boolean onHide(CallbackController b) {
        notificationShown = false;
        updateCardVisibility();
        return true;
    }
}
