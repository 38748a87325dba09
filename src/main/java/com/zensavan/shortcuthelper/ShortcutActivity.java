/*
 * Receives the app's shortcut launches and handles each by its intent action. onCreate reads the
 * data URI fragment into uuidScheme and then switches on the action. Some actions launch something
 * and finish. Others show a fragment (folder browser, collection selector, widget appearance
 * config) and keep the activity open until a @FragmentCallback method closes it. Every UI path
 * first builds the cached browserSettings through ensureBrowserSettings, and getTheme uses the
 * same object to pick a style. Deferred launches store the target in pendingIntent and dispatch
 * the callback id that launchPendingIntent answers to.
 */
package com.zensavan.shortcuthelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.shortcuthelper.gallery.FolderBrowserFragment;
import com.zensavan.shortcuthelper.gallery.SegmentWidgetAppearanceConfig;
import com.zensavan.shortcuthelper.mpq.collection.CollectionDialogFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import app.dialog.AlertDialogFragment;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;

import java.net.URISyntaxException;

/**
 * Trampoline activity that receives shortcut launches and handles them
 */
public class ShortcutActivity extends Activity implements CallbackController.ArgsListener {
    /**
     * Process-wide shared state: logger, stores, callback controllers and utilities.
     */
    private Single appState = Single.instance;
    /**
     * Target saved by launchIntent and started later by launchPendingIntent, so it must be set
     * before the dispatch runs.
     */
    private Intent pendingIntent;
    /**
     * Fragment part of the launching intent's data URI; null when the intent has no data.
     */
    private String uuidScheme;
    /**
     * Set on the first getTheme call so that the theme style is applied only once per activity
     * instance.
     */
    private boolean themeApplied;
    /**
     * Built lazily by ensureBrowserSettings and then reused; resetBrowserSettings sets it back to
     * null to force a rebuild.
     */
    private DialogLayoutParams browserSettings;

    private void readUuidFragment(Intent intent) {
        if (intent != null && intent.getData() != null)
            uuidScheme = intent.getData().getFragment();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an action there is nothing to dispatch, so the activity closes at once.
        if (intent == null || intent.getAction() == null) {
            finish();
            return;
        }

        // Read before the switch so that ensureBrowserSettings and openIntentSelector can use
        // uuidScheme.
        readUuidFragment(intent);

        switch (intent.getAction()) {
            // The target app is started synchronously, so this activity can finish right away.
            case "shortcuthelper.intent.action.FORWARD_APP_SHORTCUT":
                forwardAppShortcut(intent);
                finish();
                break;
            // On success, launchIntent finishes the activity after its deferred start; only a
            // parse failure finishes here.
            case "shortcuthelper.intent.action.TRY_INTENT":
                String intentUri = intent.getStringExtra("extra_intent");
                try {
                    Intent tryIntent = Intent.parseUri(intentUri, 0);
                    launchIntent(tryIntent, true);
                }
                catch (URISyntaxException e) {
                    appState.logger.logException("Fail to parse", e);
                    finish();
                }
                break;
            // The folder browser and the collection selector keep the activity open; their
            // fragments close it through callbacks.
            case "shortcuthelper.intent.action.OPEN_FOLDER":
                openFolder(intent);
                break;
            case "shortcuthelper.intent.action.COLLECTION_SHORTCUT":
                openIntentSelector(intent);
                break;
            case "shortcuthelper.intent.action.COLLECTION_ITEM_SHORTCUT":
                // A false result means the "item removed" dialog is showing, so the activity stays
                // until onItemDeleted closes it.
                if (launchCollectionItem(intent)) {
                    finish();
                }
                break;
            case "shortcuthelper.intent.action.FORWARD_GENERAL_SHORTCUT":
                forwardGeneralShortcut(intent);
                break;
            case "shortcuthelper.intent.action.WIDGET_CONFIGURE":
                configureWidget(true);
                break;

            default:
                // unknown action - nothing to do
                break;
        }

    }

    /**
     * Parses extra_intentUri, optionally attaches e-mail addresses, and launches through the
     * deferred path. A missing or unparsable URI launches nothing.
     */
    private void forwardGeneralShortcut(Intent intent) {
        String intentUri = intent.getStringExtra("extra_intentUri");
        if (intentUri == null)
            return;

        String emails = intent.getStringExtra("extra_emails");
        Intent targetIntent = null;
        try {
            targetIntent = Intent.parseUri(intentUri, 0);
        }
        catch (URISyntaxException ignore) { }

        if (targetIntent != null) {
            if (emails != null)
                targetIntent.putExtra(Intent.EXTRA_EMAIL, emails.split("\\s*;\\s*"));
            launchIntent(targetIntent, true);
        }
    }

    /**
     * Shows the folder browser for a folder shortcut
     * @param caller - shortcut intent
     */
    private void openFolder(Intent caller) {
        // Fetched before any fragment is shown; the returned controller is not kept here.
        appState.getCallbackController(getFragmentManager());
        ensureBrowserSettings();
        // Skips the build when a picker already exists, for example after the activity is
        // recreated, so no second browser is stacked.
        if (!FolderBrowserFragment.isPickerShown(getFragmentManager())) {
            FragmentBuilder builder = FolderBrowserFragment.newInstance();
            // This callback id is the one pickBrowserLayout is annotated with, so a long tap on
            // the title opens the layout editor.
            builder.putString("title_long_tap_action", "769d3d63-c3e4-4926-9c9a-fef744d1222d");
            builder.setLayoutName(browserSettings.toUri());
            builder.setObjectStore(appState.getStore(getFragmentManager()));

            String compositeId = caller.getStringExtra("extra_composite_id");
            String data = caller.getStringExtra("extra_composite_data");
            // A composite id overrides extra_composite_data with the item's current data from
            // ShortcutEngine.
            if (compositeId != null) {
                ShortcutEngine engine = new ShortcutEngine(appState);
                ShortcutEngine.Item item = engine.getItem(compositeId);

                // The referenced item no longer exists: the dialog is tagged
                // "collection_item_deleted" so that onItemDeleted finishes the activity when it
                // reports back.
                if (item == null) {
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(getString(R.string.MainPrefs_noPlayService_title));
                    dialog.setMessage(getString(R.string.FolderShortcut_shortcutItemRemoved));
                    dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Close));
                    dialog.show(getFragmentManager(), "collection_item_deleted");
                    return;
                }
                data = item.getData();
            }

            // Composite data takes precedence; extra_filepath is used only when there is no data
            // at all.
            if (data != null)
                builder.putString("composite_data", data);
            else {
                String filepath = caller.getStringExtra("extra_filepath");
                if (filepath != null)
                    builder.putString("folder_path", filepath);
            }

            builder.show(getFragmentManager());
        }
    }

    /**
     * Builds browserSettings once, choosing the source by the launching action. The first caller,
     * whether getTheme or an action handler, decides the contents until resetBrowserSettings
     * clears it.
     */
    private void ensureBrowserSettings() {
        if (browserSettings == null) {
            browserSettings = new DialogLayoutParams();

            Intent intent = getIntent();
            if (intent != null && intent.getAction() != null) {
                // Java matches case labels regardless of their order, so the leading default only
                // catches actions not listed below.
                switch (intent.getAction()) {
                    case "shortcuthelper.intent.action.WIDGET_CONFIGURE":
                        browserSettings = SegmentWidgetAppearanceConfig.buildConfig(appState);
                        break;
                    default:
                        // Theme index 2 matches no branch in getTheme, so these screens get no
                        // extra style.
                        browserSettings.putExtra("exT", Integer.toString(2));
                        break;

                    case "shortcuthelper.intent.action.OPEN_FOLDER":
                        // This preference is written by onActivityResult after the layout editor
                        // returns.
                        String layoutParams = PreferenceManager
                                .getDefaultSharedPreferences(this)
                                .getString("mainPrefs_layout_browser", null);
                        // With no saved layout, the freshly built default settings are kept.
                        if (layoutParams != null)
                            browserSettings.loadFromUri(appState, layoutParams);
                        break;

                    case "shortcuthelper.intent.action.COLLECTION_SHORTCUT":
                        CollectionDialogFragment.loadLayoutPrefs(appState, uuidScheme, browserSettings);
                        break;
                }
            }
        }
    }

    /**
     * Defers the start to a posted runnable that dispatches launchPendingIntent's callback id.
     * pendingIntent must therefore be assigned first.
     */
    private void launchIntent(Intent intent, final boolean finishAfter) {
        pendingIntent = intent;

        final CallbackController callback = appState.getCallbackController(getFragmentManager());
        TaskExecutor.INSTANCE.postDelayed(new Runnable() {
            @Override
            public void run() {
                // launch the intent from dispatch
                callback.dispatch("c01f5a38-a665-4a3a-aaa4-fb98fe4d77f5");
                // finish() comes after the dispatch, so the launch is requested before the
                // activity closes.
                if (finishAfter)
                    finish();
            }
        }, 0);
    }

    /**
     * Shows the widget appearance fragment styled by browserSettings. With showBrowserParam false,
     * the "already shown" check is skipped so a rebuilt config always appears.
     */
    private void configureWidget(boolean showBrowserParam) {

        appState.getCallbackController(getFragmentManager());
        ensureBrowserSettings();
        if (showBrowserParam ) {
            if (getFragmentManager().findFragmentByTag("SegmentWidgetAppearanceConfig") != null)
                return;
        }

        FragmentBuilder builder = SegmentWidgetAppearanceConfig.createStoredConfig(appState);
        // createStoredConfig may return null, in which case nothing is shown.
        if (builder != null) {
            builder.setLayoutName(browserSettings.toUri());
            builder.show(getFragmentManager());
        }
    }

    /**
     * Starts the collection item found by its global key and records the run. Returns true when
     * the caller should finish now, and false only when the removal dialog is left open.
     */
    private boolean launchCollectionItem(Intent intent) {
        appState.getCallbackController(getFragmentManager());

        String globalKey = intent.getStringExtra("extra_string");
        if (globalKey != null) {
            CollectionAccess.CollectionItem item = GlobalDbHelper.fromServices(appState).collections
                    .findByGlobalKey(globalKey);
            if (item != null) {
                Intent itemIntent;
                try {
                    itemIntent = Intent.parseUri(item.intent, 0);
                } catch (URISyntaxException e) {
                    appState.logger.logException("Fail to parse shortcut action", e);

                    MainActivity.showStatusToast(appState, false, R.string.Global_internalError);
                    // Returns true even on failure; the toast is the only feedback and the
                    // activity closes.
                    return true;
                }
                // The execution time is recorded only when the start succeeded, in epoch
                // milliseconds.
                if (startIntentSafely(appState, this, itemIntent)) {
                    GlobalDbHelper.fromServices(appState).collections.recordExecution(item.id, System.currentTimeMillis());
                }
                return true;
            }

            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(getString(R.string.MainPrefs_noPlayService_title));
            dialog.setMessage(getString(R.string.CollectionEditor_shortcutItemRemoved));
            dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Close));
            dialog.show(getFragmentManager(), "collection_item_deleted");
            return false;
        }

        // A missing key is only logged; returning true still closes the activity.
        appState.logger.warn(this, "Fail to obtain global key for collection item shortcut");
        return true;
    }

    /**
     * Starts the intent and reports whether startActivity returned normally. A null intent returns
     * false with no toast. Security and missing-activity errors each show their own toast, and any
     * other Throwable is also logged.
     */
    public static boolean startIntentSafely(Single appContext, Activity activity, Intent intent) {
        boolean startSuccess = false;
        if (intent != null)
            try {
                activity.startActivity(intent);
                startSuccess = true;
            }
            catch (SecurityException ignore) {
                MainActivity.showStatusToast(appContext, false, R.string.ShortcutActivity_SecurityException);
            } catch (ActivityNotFoundException appRemoved) {
                MainActivity.showStatusToast(appContext, false, R.string.ShortcutActivity_appRemoved);
            } catch (Throwable throwable) {
                appContext.logger.logException("Fail to try shortcut", throwable);
                MainActivity.showStatusToast(appContext, false, R.string.Global_internalError);
            }

        return startSuccess;
    }

    /** Launch intent selector UI */
    private void openIntentSelector(Intent intent) {
        // Opens the collection selector fragment with the sample intent, uuidScheme and the layout
        // from browserSettings.
        appState.getCallbackController(getFragmentManager());
        ensureBrowserSettings();

        String sampleIntent = intent.getStringExtra("extra_intent");
        FragmentBuilder builder = CollectionDialogFragment.createSegmentDialog();
        builder.putString("sample", sampleIntent);
        builder.putString("uuid_scheme", uuidScheme);
        // extra_bool defaults to true, and openInOtherApp returns the same extra.
        builder.putBoolean("close_on_select",
                intent.getBooleanExtra("extra_bool", true));
        builder.setLayoutName(browserSettings.toUri());
        builder.setObjectStore(appState.getStore(getFragmentManager()));

        builder.show(getFragmentManager());
    }

    /**
     * Forward to other application by building an intent from the package and activity name.
     * @param intent - original shortcut intent, holds package, activity name and launchable flag
     */
    private void forwardAppShortcut(Intent intent) {

        Intent appIntent;

        String packageName = intent.getStringExtra("extra_package");
        String activityName = intent.getStringExtra("extra_activity_name");
        if (packageName != null && activityName != null) {
            boolean launchFail = false;

            // The launchable default (true) uses makeMainActivity, which adds ACTION_MAIN and
            // CATEGORY_LAUNCHER; otherwise only the explicit component is set.
            if (intent.getBooleanExtra("extra_is_launchable", true)) {
                appIntent = Intent.makeMainActivity(new ComponentName(packageName, activityName));
            } else {
                appIntent = new Intent();
                appIntent.setComponent(new ComponentName(packageName, activityName));
            }

            // NEW_TASK lets the target start in its own task instead of inside this trampoline's
            // task.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                startActivity(appIntent);
            }
            catch (ActivityNotFoundException appNotFound) {
                launchFail = true;
            }
            catch (Exception other) {
                launchFail = false;
                MainActivity.showStatusToast(appState, false,"Fail to start app.\nReason : " + other.getLocalizedMessage());
            }

            if (launchFail)
                MainActivity.showStatusToast(appState, false, R.string.ShortcutActivity_appRemoved);
        }
    }

    /**
     * Reached through launchIntent's dispatch; starts whatever pendingIntent holds at that moment.
     */
    @FragmentCallback("c01f5a38-a665-4a3a-aaa4-fb98fe4d77f5")
    public boolean launchPendingIntent(CallbackController callback) {

        startIntentSafely(appState, this, pendingIntent);
        return true;
    }

    @FragmentCallback("6476fd67-3ea9-40d1-b869-3a6fb627e0ed")
    public boolean closeActivity(CallbackController callback) {
        finish();
        return true;
    }

    /**
     * Applies at most one browser style on the first call, based on browserSettings. With flag 8
     * set, no style is applied. Index 1 gives dark, 0 gives glassy, and 3 gives dark only when the
     * system is in night mode. Any other index, such as 2, keeps the base theme.
     */
    @Override
    public Resources.Theme getTheme() {
        if (themeApplied)
            return super.getTheme();

        themeApplied = true;
        Resources.Theme theme = super.getTheme();
        ensureBrowserSettings();
        if (!browserSettings.hasFlag(8)) {

            int themeIdx = browserSettings.getExtraInt("exT", 0);
            if (themeIdx == 1) {
                theme.applyStyle(R.style.BrowserThemeDark, true);

            } else if (themeIdx == 0) {
                theme.applyStyle(R.style.BrowserThemeGlassy, true);
            }
            else if (themeIdx == 3 && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                theme.applyStyle(R.style.BrowserThemeDark, true);
            }
        }
        return theme;
    }

    @FragmentCallback("33cdd97f-26d5-4b3a-a699-4353eaf25c52")
    public boolean onItemDeleted(CallbackController callback) {
        // Closes only for the "collection_item_deleted" dialog; other callbacks under this id
        // return false.
        if (callback.hasName("collection_item_deleted")) {
            finish();
            return true;
        }
        return false;
    }

    @FragmentCallback("cdcab580-005c-4172-8140-c528571dddaf")
    public boolean showItemRemovedDialog(CallbackController callback) {
        // Uses the same tag as the other removal dialogs, so onItemDeleted closes the activity
        // when it is dismissed.
        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setTitle(getString(R.string.MainPrefs_noPlayService_title));
        dialog.setMessage(getString(R.string.CollectionEditor_shortcutItemRemoved));
        dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Close));
        dialog.show(getFragmentManager(), "collection_item_deleted");
        return true;
    }

    /** Starts the layout configuration of the folder browser */
    @FragmentCallback("769d3d63-c3e4-4926-9c9a-fef744d1222d")
    public boolean pickBrowserLayout(CallbackController callback) {
        // Request code 1003 is matched in onActivityResult to store the chosen layout.
        startActivityForResult(MainPrefsFragment.createLayoutIntent(this, "mainPrefs_layout_browser"),
                1003);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Saves the returned layout to the preference that ensureBrowserSettings reads for
        // OPEN_FOLDER, and also puts it in the shared object store.
        if (requestCode == 1003 && resultCode == RESULT_OK) {
            String options = data.getStringExtra("layout_params");
            PreferenceManager.getDefaultSharedPreferences(this)
                    .edit().putString("mainPrefs_layout_browser", options).apply();
            FragmentBuilder.putLayoutArg(appState.getStore(getFragmentManager()), options);
            // Recreation yields a new instance with themeApplied false and browserSettings null,
            // so both the style and the layout are rebuilt from the saved preference.
            recreate();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @FragmentCallback("96734b70-2920-44a3-8cf5-c57c080bc67a")
    public boolean finishActivity(CallbackController callback) {
        finish();
        return true;
    }

    @FragmentCallback("a0dc238e-7740-47f7-91b2-766b7452facb")
    public boolean openInOtherApp(CallbackController callback) {
        // The target intent is built from the callback's key.
        Intent intent = appState.utils.createIntent(callback.getKey());
        // MULTIPLE_TASK together with NEW_TASK starts the target in a separate task each time.
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            // On success, the launching intent's extra_bool (default true) becomes the result; on
            // failure the result is false after a toast.
            return getIntent().getBooleanExtra("extra_bool", true);
        }
        catch (Exception ignore) {
            MainActivity.showStatusToast(appState, false, getString(R.string.ShortcutActivity_noAppsForOpen));
            return false;
        }
    }

    @FragmentCallback("27120c78-c3ea-43ba-a56c-a5fa5e9fdfd1")
    public boolean resetBrowserSettings(CallbackController callback) {
        // Clearing the cache makes ensureBrowserSettings rebuild it inside configureWidget, which
        // then shows the fragment without the duplicate check.
        browserSettings = null;
        configureWidget(false);
        return true;
    }
}
