/*
 * Shows an alert dialog listing apps from a MultiTypeAdapter, and sends the tapped row's
 * ResolveInfo out through the host's callback controller. createAdapter picks the intent query by
 * mode: mode 1 asks for shortcut-creating activities and passes this app's package name, and mode
 * 2 asks for launcher activities. onCreate looks up the adapter in the host's ValueStore, or
 * builds and stores it, so a recreated fragment reuses the loaded list. onCreate must run before
 * configureBuilder, which hands that adapter to the builder.
 */
package com.zensavan.shortcuthelper.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ValueStore;

import app.dialog.AlertDialogFragment;

public class AppShortcutsDialog extends AlertDialogFragment
  implements DialogInterface.OnClickListener {

  private MultiTypeAdapter shortcutAdapter;

  /**
   * Any mode other than 1 or 2 falls through the switch and returns an adapter with no intent
   * loaded.
   */
  public static MultiTypeAdapter createAdapter(Single app, int adapterMode) {
    MultiTypeAdapter adapter = new MultiTypeAdapter(app);
    Intent intent;
    switch (adapterMode) {
      case 1: {
        intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        adapter.getManager().loadIntentWithMode(intent, app.context.getPackageName(), 2);
      } break;
      case 2: {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        adapter.getManager().loadIntentWithMode(intent, null, 2);
      } break;
    }
    return adapter;
  }

  public static void ensureAdapter(Single app, ValueStore store) {
    // Builds only when the entry is absent, so repeated calls keep one mode-1 adapter; this is the
    // same key onCreate uses for mode 1.
    if (store.getValue("ListOfAppWithShortcuts", MultiTypeAdapter.class) == null) {
      store.putValue("ListOfAppWithShortcuts", createAdapter(app, 1));
    }
  }

  /**
   * Clears only the mode-1 key, so a cached mode-2 adapter stays under its own key.
   */
  public static void removeAdapter(ValueStore store) {
    store.remove("ListOfAppWithShortcuts", MultiTypeAdapter.class);
  }

  public void setAdapterMode(int mode) {
    // Stored in the arguments so it survives recreation; it must be set before onCreate reads it.
    ensureArguments().putInt("adapter_mode", mode);
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      // List rows arrive with their position as which, so the row index selects the ResolveInfo;
      // the dialog's button constants are negative and go to the parent class.
      default: {
        // The fragment tag is sent as the name so a receiver can tell which dialog answered.
        host.getCallbackController(getFragmentManager()).withName(getTag()).
            withValue(shortcutAdapter.getManager().getResolveInfoAt(which)).
            dispatch("fc78abf9-9e56-4efd-accd-d7efa8eabebf");
      } break;
      case DialogInterface.BUTTON_POSITIVE:
      case DialogInterface.BUTTON_NEGATIVE: {
        super.onClick(dialog, which);
      } break;
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ValueStore store = host.getStore(getFragmentManager());
    int adapterMode = ensureArguments().getInt("adapter_mode", 1);
    // The cache is kept per mode (mode 1 under the plain key that ensureAdapter fills).
    String key = "ListOfAppWithShortcuts" + (adapterMode == 1 ? "" : adapterMode);
    // For example, mode 2 reads and writes "ListOfAppWithShortcuts2".
    shortcutAdapter = (MultiTypeAdapter) store.getValue(key, MultiTypeAdapter.class);
    if (shortcutAdapter == null) {
      shortcutAdapter = createAdapter(host, adapterMode);
      store.putValue(key, shortcutAdapter);
    }
  }

  @Override
  protected void configureBuilder(AlertDialog.Builder builder, Bundle savedInstanceState) {
    super.configureBuilder(builder, savedInstanceState);
    // Passing this as the listener sends row taps to onClick.
    builder.setAdapter(shortcutAdapter, this);
  }
}
