/*
 * Turns the intent supplied by a parent segment into a named shortcut, using an EditText as its
 * view for the name. The parent supplies the intent and dialog arguments through
 * ShortcutIntentProvider, and IconChooser builds a BroadcastShortcut from that intent and the
 * name. From the options menu the user can try the intent, or create the shortcut. Creating it
 * either dispatches it to the host's callback controller, or, when collections are allowed, offers
 * launcher or collection in a popup. For a stored widget, loadWidgetState loads its entry and
 * starts a DynamicSaveSegment, whose remove callback writes the edited shortcut back and refreshes
 * the widget.
 */
package com.zensavan.shortcuthelper.gallery;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RemoteViews;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.engine.WidgetHandler;
import com.zensavan.shortcuthelper.mpq.collection.CollectionChooserFragment;
import com.zensavan.utilities.single.CallbackController;

import app.segment.DialogLayoutParams;
import app.segment.DynamicSaveSegment;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.PopupMenu;

import java.util.List;

public class ShortcutNameSegment extends Segment implements PopupMenu.OnItemClickListener, DynamicSaveSegment.Store,
        PopupWindow.OnDismissListener {

    /**
     * tryShortcut, createShortcut and addToCollection do nothing when createIntent returns null;
     * load passes the result on unchecked.
     */
    public interface ShortcutIntentProvider {
        /**
         * Creates the intent for the shortcut
         * @param forTry - true if the intent should be created with launch for try
         * @return the intent to start by shortcut
         */
        Intent createIntent(boolean forTry);

        /**
         * Adds special parameters used by the provider to the arguments, that will be used bu the dialogs
         * @param fragmentArgs - arguments
         */
        void applyTo(FragmentBuilder fragmentArgs);
    }


    private BroadcastShortcut widgetShortcut;
    /**
     * 0 for a new shortcut. loadWidgetState sets it to 2 when a stored widget entry is found, and
     * any nonzero value hides the create menu item.
     */
    private int widgetState = 0;
    /**
     * Read from "widget_id" in the arguments; 0 means no widget.
     */
    private long widgetId;
    private boolean widgetMode;
    /**
     * Must be set before setRootView, where canAddToCollection is computed from it.
     */
    private boolean launcherOnly;

    private String analyticsEvent;

    private boolean canAddToCollection;
    private boolean skipTry;
    private PopupMenu popup;

    private IconChooser shortcutFactory;
    private ShortcutIntentProvider intentProvider;

    /**
     * Private, so instances are made only through create, which also sets the icon provider and
     * attaches the segment.
     */
    private ShortcutNameSegment(ShortcutIntentProvider provider) {
        intentProvider = provider;
    }

    /**
     * Builds the shortcut and passes it as "shortcut_data" to the collection chooser. The provider
     * can add its own arguments before the dialog is shown with the default dialog layout.
     */
    private void addToCollection(String name) {
        Intent createIntent = intentProvider.createIntent(false);
        if (createIntent != null) {
            host.logger.error(this, "SELECT_ADD_TO_COLLECTION");

            BroadcastShortcut shortcut = shortcutFactory.buildShortcut(createIntent, name);

            FragmentBuilder fragment = CollectionChooserFragment.createChooserConfig();
            fragment.putParcelable("shortcut_data", shortcut);
            intentProvider.applyTo(fragment);

            fragment.setLayoutName(DialogLayoutParams.buildDefaultLayout(host));
            fragment.show(manager.getFragmentManager());
        }
    }

    /**
     * Starts the intent directly only when exactly one activity resolves and its class name ends
     * with "ShortcutActivity". Two matches, none, or a different class all go through the
     * TRY_INTENT action, with the intent passed as a URI string.
     */
    private void tryShortcut() {
        Intent intent = intentProvider.createIntent(true);
        if (intent != null) {
            host.logger.error(this, "ACTION_TRY_SHORTCUT");

            // a shortcut activity can be started directly
            PackageManager packageManager = host.context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
            if (activities != null && activities.size() == 1 &&
                    activities.get(0).activityInfo.name.endsWith("ShortcutActivity")) {
                manager.activity.startActivity(intent);
            } else {
                // some more complex intent, use trial
                Intent tryIntent = new Intent("shortcuthelper.intent.action.TRY_INTENT");
                tryIntent.putExtra("extra_intent", intent.toUri(0));
                manager.activity.startActivity(tryIntent);
            }
        }
    }

    /**
     * Finds the child that create registered under "flow_shortcut".
     */
    static ShortcutNameSegment fromParent(Segment parent) {
        return (ShortcutNameSegment) parent.getChild("flow_shortcut");
    }

    /**
     * An empty name only shows a warning. Without collections the shortcut is created at once.
     * Otherwise a popup offers item 1 (launcher) and item 2 (collection), anchored to the create
     * menu action, or to the root view when that action view is not found.
     */
    private void onSaveClicked() {
        String name = ((EditText)rootView).getText().toString();
        if (name.length() == 0) {
            MainActivity.showStatusToast(host, false, R.string.ConfigIntent_EmptyShortcutNameWarning);
        } else if (!canAddToCollection) {
            // only one option
            createShortcut(name);
        } else {
            popup = new PopupMenu(manager.activity, PopupMenu.createStatusBarStyle(host));
            popup.addItem(1, R.drawable.ic_action_add_to_launcher, getString(R.string.CollectionEditor_addToLauncher));
            popup.addItem(2, R.drawable.ic_action_add_to_collection, getString(R.string.CollectionEditor_addToCollection));
            popup.setOnItemClickListener(this);
            popup.setOnDismissListener(this);
            View anchor = manager.activity.findViewById(R.id.action_create_shortcut);
            popup.showAligned(anchor != null ? anchor : manager.getRootView());
        }
    }

    /**
     * Sets the icon provider before attaching, so shortcutFactory is ready when the segment is
     * first used. The target view must be an EditText, or setRootView throws.
     */
    public static ShortcutNameSegment create(Segment parent, ShortcutIntentProvider provider, IconChooser iconProvider,
                                             int target) {
        ShortcutNameSegment name = new ShortcutNameSegment(provider);
        name.setIconProvider(iconProvider);
        parent.addChildSegment(name, "flow_shortcut",target);
        return name;
    }

    /**
     * Logs the analytics event if one was set. The shortcut goes into the callback controller's
     * bundle under "intent", and dispatching the fixed event id lets the host pick it up.
     */
    private void createShortcut(String name) {
        Intent createIntent = intentProvider.createIntent(false);
        if (createIntent != null) {
            if (analyticsEvent != null) {
                host.logger.error(this, analyticsEvent);
            }

            host.logger.debug(this, "Create shortcut with name:" + name);
            BroadcastShortcut shortcut = shortcutFactory.buildShortcut(createIntent, name);
            CallbackController target = manager.getCallbackController();
            target.getBundle().putParcelable("intent", shortcut);

            target.dispatch("bcc5b993-4b0a-49ad-8b2b-fec38fc50db4");
        }
    }

    public ShortcutNameSegment setAnalyticsEvent(String analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
        return this;
    }

    /**
     * Refreshes the menu only when the mode really changes. In widget mode no menu items are
     * added.
     */
    ShortcutNameSegment setWidgetMode(boolean widgetMode) {
        if (this.widgetMode != widgetMode) {
            this.widgetMode = widgetMode;

            refreshOptionsMenu();
        }

        return this;
    }

    /**
     * Non-null only after loadWidgetState found a stored widget.
     */
    public BroadcastShortcut getShortcut() {
        return widgetShortcut;
    }

    /**
     * Indicate that the shortcut can be created only in the launcher
     * @return this
     */
    public ShortcutNameSegment asLauncherOnly() {
        launcherOnly = true;
        return this;
    }

    public ShortcutNameSegment withoutTry() {
        skipTry = true;
        return this;
    }

    @Override
    public void onItemClick(int buttonId) {
        // The name is read at click time, so edits made while the popup is open are used.
        String shortcutName = ((EditText)rootView).getText().toString();
        switch (buttonId) {
            case 1:
                createShortcut(shortcutName);
                break;
            case 2:
                // add to collection
                addToCollection(shortcutName);
                break;
        }
    }

    @Override
    public void onDismiss() {
        // Dropping the reference stops onDestroyView from dismissing a popup that is already
        // closed.
        popup = null;
    }

    public ShortcutNameSegment setIconProvider(IconChooser iconProvider) {
        shortcutFactory = iconProvider;
        return this;
    }

    @Override
    public Object load(String widgetHintKey) {
        if (rootView != null) {
            String name = ((EditText)rootView).getText().toString();
            Intent intent = intentProvider.createIntent(false);
            return shortcutFactory.buildShortcut(intent, name);
        }
        return null;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The create item appears only for a new shortcut outside widget mode. Its title and icon
        // say "Add" when collections are possible and "add to launcher" otherwise. The try item
        // appears unless withoutTry was called.
        if (!widgetMode) {
            if (widgetState == 0) {
                menu.add(0, R.id.action_create_shortcut, 0,
                         canAddToCollection ? R.string.ALUtilities_gen_Add :
                                              R.string.CollectionEditor_addToLauncher)
                        .setIcon(canAddToCollection ? R.drawable.ic_action_add :
                                                      R.drawable.ic_action_add_to_launcher)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
            if (!skipTry) {
                menu.add(0, R.id.action_try_shortcut, 0, R.string.ConfigIntent_TryShortcut)
                        .setIcon(R.drawable.ic_action_start)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            }
        }
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        // The segment's whole view must be the name field, because every path here casts rootView
        // to EditText.
        if (!(rootView instanceof EditText)) {
            throw new RuntimeException("Incorrect using of the segment, " +
                    "the main view should be EditView with the shortcut name");
        }

        // Collections are offered only when launcherOnly is unset and the callback controller's
        // dispatch of the fixed id returns false.
        canAddToCollection = !launcherOnly &&
                !getCallbackController().dispatch("164af003-057a-42d4-88de-99e845c73c26");
    }

    /**
     * For a nonzero id with a stored entry, copies its label, icon and intent into widgetShortcut
     * and sets widgetState to 2. It then starts a DynamicSaveSegment and returns true. An unknown
     * or zero id leaves the state at 0 and returns false. The id is stored as a long but looked up
     * as an int.
     */
    public boolean loadWidgetState(Bundle args) {
        widgetId = args.getLong("widget_id", 0L);
        if (widgetId != 0) {
            WidgetStore.WidgetEntry entry = GlobalDbHelper.fromServices(host).widgets
                    .getWidget((int) widgetId);
            if (entry != null) {
                widgetState = 2;
                widgetShortcut = new BroadcastShortcut();
                widgetShortcut.label = entry.name;
                widgetShortcut.bitmap = entry.icon;
                widgetShortcut.intent = entry.intent;
            }
        }

        if (widgetState != 0) {
            // for the known widget we only can save the config
            new DynamicSaveSegment(this, null).startSaving();
        }
        return widgetState != 0;
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        // The try item falls through to the superclass result, while create reports the item as
        // handled.
        switch (item.getItemId()) {
            case R.id.action_try_shortcut:
                tryShortcut();
                break;

            case R.id.action_create_shortcut:
                onSaveClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        // Dismissed here so the popup does not stay on screen after the view is gone.
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }

        super.onDestroyView();
    }

    @Override
    public void remove(String hintKey) {
        // Ignores hintKey. For a loaded widget it overwrites the stored entry's name, icon and
        // intent, saves it, and pushes new RemoteViews so the home-screen widget shows the edit.
        // The local manager hides the segment's field of the same name.
        BroadcastShortcut shortcut = (BroadcastShortcut) load(null);
        if (widgetState == 2) {
            // Let's save the shortcut to the DB
            WidgetStore store = GlobalDbHelper.fromServices(host).widgets;
            WidgetStore.WidgetEntry entry = store.getWidget((int) widgetId);
            if (entry != null) {
                entry.name = shortcut.label;
                entry.icon = shortcut.loadIcon(host);
                entry.intent = shortcut.intent;
                store.saveWidget(entry, false);
                // now the DB is updated, so we also need to update the view
                AppWidgetManager manager = AppWidgetManager.getInstance(host.context);
                RemoteViews rv = WidgetHandler.createViews(host.context, entry);
                manager.updateAppWidget(entry.widgetId, rv);
            }
        }
    }

    @Override
    public Object save(String hintKey) {
        // Returns the shortcut built from the current name and intent, which is null before the
        // view exists.
        return load(null);
    }
}
