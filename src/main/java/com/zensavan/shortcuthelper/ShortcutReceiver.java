/*
 * Handles shortcut broadcasts. A SHORTCUT_ADDED action only shows a success toast. Any other
 * broadcast is wrapped as a BroadcastShortcut and saved to the shared shortcut store, together
 * with a source label.
 */
package com.zensavan.shortcuthelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.ShortcutStore;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.utilities.single.Single;

public class ShortcutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Single appContext = Single.instance;

        // Returns early, so confirmation broadcasts are never saved as shortcuts.
        if ("shortcuthelper.intent.action.SHORTCUT_ADDED".equals(intent.getAction())) {
            MainActivity.showStatusToast(appContext, true, appContext.getString(R.string.IntroActivity_shortcutAdded));
            return;
        }

        ShortcutStore store = GlobalDbHelper.fromServices(appContext).shortcuts;
        String source = "broadcast";
        // Shortcuts flagged as created in this app are labelled with this package name instead of
        // "broadcast".
        if (intent.getBooleanExtra("com.zensavan.shortcuthelper.createdInApp", false)) {
            source = appContext.context.getPackageName();
        }
        store.saveShortcut(new BroadcastShortcut(intent), source);
    }
}
