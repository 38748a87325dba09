/*
 * Configures a shortcut to an app or one of its activities. The app arrives in the arg.app
 * argument as a ResolveInfo, ApplicationInfo or ActivityInfo, and the segment shows its icon,
 * label and package. It then builds the intent that ShortcutNameSegment asks for through
 * createIntent. onAttached fills the fields and starts two asynchronous loads, the adapter's
 * activity list and the manifest reader, and each calls updateViews when it finishes. updateViews
 * does nothing until the root view, icon and label all exist, so whichever of setRootView or a
 * callback runs last draws the screen. The activity adapter reaches the static
 * ActivitiesDialogFragment through the host store: setRootView puts it there, onPause removes it,
 * and a pick in the dialog returns through a fragment callback to onActivityChosen.
 */
package com.zensavan.shortcuthelper.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ManifestReader;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.shortcuthelper.ui.xor.ShortcutFragment;
import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.segment.ShareSegment;
import app.storage.DrawableScaler;

import java.util.UUID;

public class AppShortcutFragment extends Segment
    implements CallbackController.ArgsCallback,
               View.OnClickListener,
               CompoundButton.OnCheckedChangeListener,
               IconChooser.BitmapSource,
               ShortcutNameSegment.ShortcutIntentProvider
{
    // <editor-fold defaultstate="collapsed" desc="Private constants.">
    private static final String MAIN_TAG                      = "SegmentAppConfigIntent";
    /**
     * Key under which the activity adapter is shared in the host store between this segment and
     * ActivitiesDialogFragment; both sides must use this same key.
     */
    private static final String SHORTCUT_TAG                  = "8c7f8282-51bf-4ed9-ba85-f95c93d77afa";
    /**
     * Preference key for the alternate-shortcut checkbox: updateViews and createIntent read it,
     * onCheckedChanged writes it, and it defaults to false.
     */
    private static final String ALTERNATE_SHORTCUTS_SP        = "f2bb07de-a09e-4471-b1be-f4c4f5add953";
    /**
     * Event names passed to host.logger.error when the matching user action happens.
     */
    private static final String ACTION_ADD_APP_SHORTCUT       = "ACTION_ADD_APP_SHORTCUT";
    private static final String ACTION_ADD_APP_SHORTCUT_ALT   = "ACTION_ADD_APP_SHORTCUT_ALTERNATE";
    private static final String ACTION_APP_SHORTCUT_APP_INFO  = "ACTION_APP_SHORTCUT_APP_INFO";
    private static final String ACTION_APP_SHORTCUT_SEARCH    = "ACTION_APP_SHORTCUT_SEARCH";
    private static final String ACTION_APP_SHORTCUT_ALT_HELP  = "ACTION_APP_SHORTCUT_ALTERNATE_HELP";
    // </editor-fold desc="Private constants.">

    private Parcelable appParcel;
    /**
     * Icon of the passed item, loaded once in onAttached; updateViews draws nothing while it is
     * null.
     */
    private Drawable appIcon;
    /**
     * Decides in createIntent between a main-activity intent (true) and an intent carrying only
     * the component (false).
     */
    private boolean isLaunchable;
    /**
     * Activity the shortcut targets; for an ApplicationInfo argument it stays null until the
     * adapter's first activity row is taken after loading.
     */
    private ActivityInfo selectedActivity;
    private String packageName;
    private String appLabel;
    /**
     * Set from arg.unknown; when true no activity adapter is built, the activity section is hidden
     * and getBitmap returns null.
     */
    private boolean unknownActivity;

    private DrawableScaler iconProcessor;
    private ShortcutFragment shortcutParser;
    private MultiTypeAdapter activityAdapter;
    private ManifestReader manifestReader;

    // <editor-fold defaultstate="collapsed" desc="Dialogs">
    public static class ActivitiesDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener {

        private MultiTypeAdapter adapter;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // The adapter is not passed as an argument but read from the store that the host
            // segment filled in setRootView; if the store has none, for example after the host
            // paused and removed it, the dialog closes itself.
            adapter = (MultiTypeAdapter) Single.instance.getStore(getFragmentManager())
                    .getValue(SHORTCUT_TAG, MultiTypeAdapter.class);

            if (adapter == null) { dismissAllowingStateLoss(); }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A click on a list row reaches onClick with the row position as the which value.
            builder.setAdapter(adapter, this);
            builder.setPositiveButton(R.string.ConfigIntent_WhatIsIt, this);

            return builder.create();
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The positive button opens a help dialog instead of choosing an activity.
            if (Dialog.BUTTON_POSITIVE == i) {
                // Move to Help
                AlertDialogFragment help = new AlertDialogFragment();

                help.setPositiveTitle(getString(R.string.ALUtilities_gen_Close));
                help.setTitle(getString(R.string.AppShortcut_activitiesDialogTitle));
                help.setMessage(getString(R.string.AppShortcut_activitiesDialogMessage));

                help.show(getFragmentManager(), "activities_help");

                return;
            }

            if (Dialog.BUTTON_NEGATIVE == i) {
                FragmentCallbackController.attachTo(getFragmentManager())
                        .dispatch("3b81cd09-c426-414a-a132-d84feef8664d");
            } else {
                // The position goes along as the request code. This key matches the
                // @FragmentCallback on onActivityChosen.
                FragmentCallbackController
                        .attachTo(getFragmentManager())
                        .withRequestCode(i)
                        .dispatch("c041c1a8-79d6-40b5-a238-c4f91b1ef6bd");
            }
        }
    }
    // </editor-fold desc="Dialogs">

    public static FragmentBuilder createConfigIntent(Single host) {
        // No arguments are set here; onAttached later reads arg.app and arg.unknown from the
        // segment's arguments.
        FragmentBuilder segment = new FragmentBuilder();

        segment.setTag(MAIN_TAG);
        segment.setSegmentClass(AppShortcutFragment.class);
        segment.setMainSegmentName(MAIN_TAG);
        segment.setRootLayoutId(R.layout.segment_shortcut_app_configure);
        segment.setTitle(host.getString(R.string.IntroActivity_add_app_shortcut));

        return segment;
    }

    // <editor-fold defaultstate="collapsed" desc="Lifecycle routines">
    @Override
    public void onPause() {
        super.onPause();

        // The adapter is only put in the store when the activity is known (see setRootView), so it
        // is only removed under the same condition; a dialog created after this finds nothing and
        // dismisses itself.
        if (!unknownActivity) {
            // Release link
            host.getStore(manager.getFragmentManager())
                    .remove(SHORTCUT_TAG, MultiTypeAdapter.class);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // Prepare required services
        iconProcessor = new DrawableScaler(host);
        manifestReader = new ManifestReader(host);
        shortcutParser = new ShortcutFragment();

        // The child parser draws into group_activity_shortcuts and later receives the adapter's
        // manager and each activity shown by updateViews.
        addChildSegment(shortcutParser, "shortcutParser", R.id.group_activity_shortcuts);

        appParcel = arguments.getParcelable("arg.app");
        unknownActivity = arguments.getBoolean("arg.unknown");

        // Without arg.app nothing is resolved: packageName, appLabel and appIcon stay null, so
        // updateViews always returns early.
        if (appParcel != null) {
            PackageManager pm = host.context.getPackageManager();
            // A ResolveInfo gives a launchable default activity, an ApplicationInfo leaves the
            // activity to be chosen from the adapter, and an ActivityInfo sets the activity but
            // marks it not launchable.
            if (appParcel instanceof ResolveInfo) {
                // Default activity.
                packageName = ((ResolveInfo) appParcel).activityInfo.packageName;
                appLabel = ((ResolveInfo) appParcel).loadLabel(pm).toString();
                selectedActivity = ((ResolveInfo) appParcel).activityInfo;
                isLaunchable = true;
            } else if (appParcel instanceof ApplicationInfo) {
                ApplicationInfo info = (ApplicationInfo) appParcel;

                packageName = info.packageName;
                appLabel = info.loadLabel(pm).toString();
            } else if (appParcel instanceof ActivityInfo) {
                // Default activity.
                ActivityInfo info = (ActivityInfo) appParcel;

                packageName = info.packageName;
                appLabel = info.loadLabel(pm).toString();
                selectedActivity = info;
                isLaunchable = false;
            }

            // Load the icon of the passed item
            appIcon = loadSelectedIcon();

            // Create Activity configurator if needed
            if (!unknownActivity) {
                // Create the adapter
                activityAdapter = new MultiTypeAdapter(host);
                activityAdapter.getManager().setViewMode(1);
                activityAdapter.getManager().setPackageName(packageName);

                // Wait until the adapter loads data, to set the default
                // activity
                if (selectedActivity == null) {
                    // The loaded callback runs on the data thread. Position 1, below the first
                    // section title, becomes the default.
                    activityAdapter.getManager()
                            .execute( new Runnable() {
                                        @Override
                                        public void run() {
                                            // Switch to the main thread before
                                            // touching the views.
                                            TaskExecutor.INSTANCE.runOnMain( new Runnable() {
                                                @Override
                                                public void run() {
                                                    selectedActivity = activityAdapter.getManager().getActivityInfoAt(1);
                                                    isLaunchable = activityAdapter.getManager().isLaunchableAt(1);
                                                    // The default activity arrives after the first draw
                                                    // attempt, so the views must be refreshed here.
                                                    updateViews();
                                                }
                                            });
                                        }
                                    });
                }
            }

            // Load manifest content; the views are updated when it's done.
            manifestReader.init(packageName, new Runnable() {
                @Override
                public void run() {
                    // Runs once the manifest data is ready, so that updateViews can show the
                    // manifest and filter buttons.
                    updateViews();
                }
            });
        }

        // Attach
        IconChooser chooser = IconChooser.attach(this, R.id.imagebutton_icon);

        // The chooser starts from the app icon; its alternative source is this segment's
        // getBitmap, which gives the selected activity's own icon.
        chooser.setDrawableIcon(appIcon, 0);
        chooser.setBitmapSource(this, R.string.AppShortcut_fromActivity);

        // The name segment calls back into this segment's createIntent to build the shortcut
        // intent and uses the chooser for the icon.
        ShortcutNameSegment.create(this, this, chooser, R.id.edit_shortcut_name);

        // activityAdapter is null when the activity is unknown or no arg.app was given; the parser
        // then gets no adapter.
        if (activityAdapter != null) {
            shortcutParser.setTargetAdapter(activityAdapter.getManager());
        }
    }
    // </editor-fold desc="Lifecycle routines">

    // <editor-fold defaultstate="collapsed" desc="UI management">
    private void updateViews() {
        // Called from setRootView, the manifest callback, the default-activity callback and
        // onActivityChosen in any order; each guard simply waits for the piece that is still
        // missing.
        if (rootView == null) { return; }
        if (appIcon == null) { return; }
        if (appLabel == null) { return; }

        // ### Top of Fragment
        ImageView originalIcon = findView(R.id.icon_original);
        originalIcon.setImageDrawable(iconProcessor.scale(appIcon));

        TextView title = findView(R.id.text_original_name);
        title.setText(appLabel);

        TextView subtitle = findView(R.id.text_original_package);
        subtitle.setText(packageName);

        EditText nameEdit = findView(R.id.edit_shortcut_name);
        // The app label is only a default; a name already in the field is kept.
        if (nameEdit.length() == 0) {
            nameEdit.setText(appLabel);
        }

        // ### Misc features (alert about ALTERNATE ways)
        boolean isAlternate = host.preferences.getBoolean(ALTERNATE_SHORTCUTS_SP, false);
        CheckBox alternateCB = findView(R.id.checkbox_alternateWay);
        alternateCB.setChecked(isAlternate);

        // ### Shortcut configurator
        if (unknownActivity) {
            // Hide selected activity and it's group.
            findView(R.id.header_selected_activity).setVisibility(View.GONE);
            findView(R.id.group_selected_activity).setVisibility(View.GONE);
        } else if (selectedActivity != null) {
            // Set icon for the selected activity
            PackageManager pm = host.context.getPackageManager();

            ImageView selectedIcon = findView(R.id.icon_selected_activity);
            selectedIcon.setImageDrawable( iconProcessor.scale(selectedActivity.loadIcon(pm)) );

            // Fall back to the app label when the activity has none
            TextView selectedLabel = findView(R.id.text_selected_activity_label);
            CharSequence activityLabel = selectedActivity.loadLabel(pm);
            selectedLabel.setText(
                    activityLabel.length() == 0 ? appLabel : activityLabel);
            TextView selectedName = findView(R.id.text_selected_activity_name);
            selectedName.setText(selectedActivity.name);

            // The child parser receives the activity shown here on every redraw.
            shortcutParser.setActivityInfo(selectedActivity);
        }

        Button manifestButton = findView(R.id.button_showManifest);
        View activityFilter = findView(R.id.button_activity_filter);

        // The manifest and filter buttons need the data from manifestReader.init. INVISIBLE keeps
        // their space in the layout while that data loads.
        if (manifestReader.isReady()) {
            manifestButton.setVisibility(View.VISIBLE);
            activityFilter.setVisibility(View.VISIBLE);
        } else {
            manifestButton.setVisibility(View.INVISIBLE);
            activityFilter.setVisibility(View.INVISIBLE);
        }
    }

    // </editor-fold desc="UI management">

    // <editor-fold defaultstate="collapsed" desc="Helpers">
    private Intent createShortcutIntent() {
        // Builds the alternate intent, which goes through this app's forwarding action instead of
        // naming the target directly; the package, activity name and launchable flag travel as
        // extras.
        Intent intent = new Intent("shortcuthelper.intent.action.FORWARD_APP_SHORTCUT");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uri.fromParts puts the random UUID in the fragment, giving shortcut:smart_create#
        // followed by a fresh UUID, so two shortcuts to the same activity never carry equal data.
        intent.setData(Uri.fromParts(
                "shortcut",
                "smart_create",
                UUID.randomUUID().toString()));
        intent.putExtra("extra_package", packageName);
        intent.putExtra("extra_activity_name", selectedActivity.name);
        intent.putExtra("extra_is_launchable", isLaunchable);

        return intent;
    }

    /**
     * Loads the icon for whichever type appParcel is. It first loads the icon resource through
     * ThemeLoader from the owning app's Resources. If the id is 0, the package is not found or the
     * loader returns null, it falls back to the PackageManager's loadIcon. It returns null only
     * when appParcel is null or of another type.
     */
    private Drawable loadSelectedIcon() {
        Drawable selectedIcon = null;

        PackageManager pm = host.context.getPackageManager();
        if (appParcel instanceof ApplicationInfo) {
            // Resolve application icon.
            ApplicationInfo info = (ApplicationInfo) appParcel;

            // An icon id of 0 means no icon resource is declared, so the themed load is skipped
            // and the fallback below runs.
            if (0 != info.icon) {
                try {
                    Resources res = pm.getResourcesForApplication(info);
                    selectedIcon = ThemeLoader.from(host)
                            .loadDrawable(res, info.icon);
                } catch (PackageManager.NameNotFoundException e) {
                    // The exception is logged and selectedIcon stays null, so the fallback below
                    // still supplies an icon.
                    host.logger.logException("", e);
                }
            }
            if (null == selectedIcon) {
                selectedIcon = info.loadIcon(pm);
            }
        } else if (appParcel instanceof ResolveInfo) {
            // Resolve activity icon.
            ResolveInfo info = (ResolveInfo) appParcel;

            int icon = info.getIconResource();
            // The themed path needs both a non-zero icon id and the owning ApplicationInfo, from
            // which it gets the Resources.
            if (0 != icon
                && null != info.activityInfo
                && null != info.activityInfo.applicationInfo)
            {
                try {
                    Resources res = pm.getResourcesForApplication(info.activityInfo.applicationInfo);
                    selectedIcon = ThemeLoader.from(host).loadDrawable(res, icon);
                } catch (PackageManager.NameNotFoundException e) {
                    host.logger.logException("", e);
                }
            }

            if (null == selectedIcon) {
                selectedIcon = info.loadIcon(pm);
            }
        } else if (appParcel instanceof ActivityInfo) {
            // Resolve activity icon.
            ActivityInfo info = (ActivityInfo) appParcel;

            int icon = info.getIconResource();
            if (0 != icon && null != info.applicationInfo) {
                try {
                    Resources res = pm.getResourcesForApplication(info.applicationInfo);
                    selectedIcon = ThemeLoader.from(host).loadDrawable(res, icon);
                } catch (PackageManager.NameNotFoundException e) {
                    host.logger.logException("", e);
                }
            }

            if (null == selectedIcon) {
                selectedIcon = info.loadIcon(pm);
            }
        }

        return selectedIcon;
    }

    private void showActivitiesDialog() {
        // The dialog reads the adapter from the store itself, so nothing is handed to it here.
        ActivitiesDialogFragment dialog = new ActivitiesDialogFragment();

        dialog.show(manager.getFragmentManager(), "activities_dialog");
    }


    private void showIntentFilters() {
        TextView labelView = findView(R.id.text_selected_activity_label);

        // subject holds only the label and is given to shareText; subject2 adds the activity class
        // in parentheses for the subject extra, for example label Notes and class a.b.Main give
        // Notes(a.b.Main) inside the template.
        String subject = host.getFormattedString(R.string.AppShortcut_intentFiltersTemplate, new Object[]{labelView.getText()});
        String subject2 = host.getFormattedString(R.string.AppShortcut_intentFiltersTemplate, new Object[]{labelView.getText() + "(" + selectedActivity.name + ")"});

        FragmentBuilder sharer = ShareSegment.shareText(subject);
        // The share screen receives both an XML and an HTML rendering of the selected activity's
        // intent filters.
        sharer.putString("text", manifestReader.getIntentFiltersXml(manager.activity, selectedActivity.name));
        sharer.putString("html_text", manifestReader.getIntentFiltersHtml(manager.activity, selectedActivity.name));
        sharer.putString("subject", subject2);

        sharer.addTo(manager.getFragmentManager());
    }
    // </editor-fold desc="Helpers">

    // region Interface implementations

    // // CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Only the preference is stored; createIntent reads it each time an intent is built.
        host.preferences.putBoolean(ALTERNATE_SHORTCUTS_SP, b);
    }

    // // View.OnClickListener
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.button_appInfo) {
            // Each button branch logs its event name, and for the two link buttons the event is
            // logged before the screen opens.
            host.logger.error(this, ACTION_APP_SHORTCUT_APP_INFO);
            host.utils.openAppDetails(manager.activity, this.packageName);
        } else if (id == R.id.button_searchOnMarket) {
            host.logger.error(this, ACTION_APP_SHORTCUT_SEARCH);
            host.utils.openUrl(manager.activity, this.packageName);
        } else if (id == R.id.button_helpAlternate) {
            // #helpAlternate
            AlertDialog.Builder builder = new AlertDialog.Builder(manager.activity);
            builder.setTitle(R.string.ALUtilities_gen_Help);
            builder.setMessage(R.string.AppShortcut_AlternateHelp);
            builder.setPositiveButton(R.string.ALUtilities_gen_Close, null);

            AlertDialog helpDialog = builder.create();
            helpDialog.show();

            host.logger.error(this, ACTION_APP_SHORTCUT_ALT_HELP);
        } else if (id == R.id.group_selected_activity) {
            // ### Show activity list.
            showActivitiesDialog();
        } else if (id == R.id.button_showManifest) {
            // #showManifest
            String manifest = manifestReader.getManifestXml(manager.activity);
            String html = null;

            String subject = host.getFormattedString(R.string.AppShortcut_manifestTemplate, new Object[]{appLabel});
            // The limit is 30 * 1000 = 30000 characters; for example a 45000-character manifest is
            // shared as plain text with no html_text.
            if (manifest.length() < 30 * 1000) {
                // Only show html, if manifest is reasonable short.
                html = manifestReader.getManifestHtml(manager.activity);
            }

            FragmentBuilder builder = ShareSegment.shareText(subject);
            builder.putString("subject", subject);
            builder.putString("text", manifest);
            if (html != null) {
                builder.putString("html_text", html);
            }

            builder.addTo(manager.getFragmentManager());
        } else if (id == R.id.button_activity_filter) {
            showIntentFilters();
        }

    }

    // // ShortcutNameSegment.ShortcutIntentProvider
    @Override
    public Intent createIntent(boolean isPreview) {
        // An intent picked in the child parser takes priority; everything below runs only when it
        // returns null.
        Intent intent = shortcutParser.getSelectedIntent();

        if (intent == null) {
            boolean ALTERNATE = host.preferences.getBoolean(ALTERNATE_SHORTCUTS_SP, false);

            if (ALTERNATE) {
                intent = createShortcutIntent();
                // Preview builds skip logging, so only real shortcut creation is logged.
                if (!isPreview) {
                    host.logger.error(this, ACTION_ADD_APP_SHORTCUT_ALT);
                }
            } else {
                if (isLaunchable) {
                    // makeMainActivity adds ACTION_MAIN and CATEGORY_LAUNCHER, which suits a
                    // launcher entry; any other activity gets an intent with only its component
                    // set.
                    intent = Intent.makeMainActivity(new ComponentName(packageName, selectedActivity.name));
                } else {
                    intent = new Intent();
                    intent.setComponent(new ComponentName(packageName, selectedActivity.name));
                }

                if (!isPreview) {
                    // Flags are added only to the real shortcut; NEW_TASK together with
                    // MULTIPLE_TASK starts the target in a new task on every launch.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    host.logger.error(this, ACTION_ADD_APP_SHORTCUT);
                }
            }
        }

        return intent;
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        // Publishes the adapter for ActivitiesDialogFragment; because onPause removes it under the
        // same condition, the store holds it only while the root view is set and the segment has
        // not paused.
        if (!unknownActivity) {
            host.getStore(manager.getFragmentManager())
                .putValue(SHORTCUT_TAG, activityAdapter);
        }

        // All six clickable views go to onClick, which branches on the view id.
        setClickListeners(this,
                R.id.button_appInfo, R.id.button_searchOnMarket,
                R.id.button_showManifest, R.id.button_helpAlternate,
                R.id.group_selected_activity, R.id.button_activity_filter);

        CheckBox AlternateWayCB = rootView.findViewById(R.id.checkbox_alternateWay);
        AlternateWayCB.setOnCheckedChangeListener(this);

        // First draw attempt; if the icon or label is still missing, a later callback draws
        // instead.
        updateViews();
    }

    @Override
    public void applyTo(FragmentBuilder fr) {
        fr.putLong("tag_id", 3);
        fr.putString("app_package_name", packageName);
    }

    // Called when an activity is picked in the activities dialog
    @FragmentCallback("c041c1a8-79d6-40b5-a238-c4f91b1ef6bd")
    public boolean onActivityChosen(CallbackController request) {
        // The chosen position arrives as the count. Position 0 and section rows (no activity) are
        // ignored; launcher activities are launchable.
        int selectedAt = request.getRequestCode();
        // For example, choosing row 3 gives request code 3 and the adapter's activity at 3;
        // position 0 is skipped without asking the adapter, and a section row yields null and is
        // ignored.
        ActivityInfo info = selectedAt > 0 ? activityAdapter.getManager().getActivityInfoAt(selectedAt) : null;
        if (info != null) {
            selectedActivity = info;
            isLaunchable = activityAdapter.getManager().isLaunchableAt(selectedAt);

            updateViews();
        }

        // Returns true in every case, including ignored positions.
        return true;
    }

    // #Bitmap source#
    @Override
    public Bitmap getBitmap() {
        // No icon is offered when no activity is selected or the activity is unknown.
        if (selectedActivity == null   ||   unknownActivity) { return null; }
        // Inflate activity Icon
        int icon = selectedActivity.getIconResource();
        if (icon != 0) {
            try {
                PackageManager pm = host.context.getPackageManager();
                // Resources are taken from packageName, the app that owns the selected activity.
                Resources res = pm.getResourcesForApplication(packageName);
                Drawable drawable = ThemeLoader.from(host).loadDrawable(res, icon);

                if (drawable != null) {
                    drawable = iconProcessor.scale(drawable);

                    // Only a BitmapDrawable can give a Bitmap; any other drawable type after
                    // scaling makes the method return null.
                    if (drawable instanceof BitmapDrawable) {
                        return ((BitmapDrawable) drawable).getBitmap();
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                host.logger.logException("", e);
            }
        }

        return null;
    }

    // endregion Interface implementations
}
