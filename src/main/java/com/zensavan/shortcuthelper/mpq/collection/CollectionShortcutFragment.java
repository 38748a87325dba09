/*
 * Configures a launcher shortcut that opens a collection in a dialog. The target is loaded by id,
 * or is the root collection when no id is given. The dialog layout inherits from the
 * "mainPrefs_theme_collection" preference until the layout editor returns an override, and the
 * reset button clears that override again. The close-on-select checkbox is stored in host
 * preferences. createIntent, called through ShortcutNameSegment, builds the shortcut intent from
 * the collection key, the sample representation, the checkbox and any layout override.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.AlertDialogFragment;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;
import app.segment.Segment;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.shortcuthelper.gallery.ShortcutNameSegment;
import com.zensavan.shortcuthelper.view.RepresentationEditor;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;
import com.zensavan.utilities.view.DialogLayoutDesign;

import java.util.UUID;

public class CollectionShortcutFragment extends Segment implements
        TaskExecutor.Callback<Integer>,
        ShortcutNameSegment.ShortcutIntentProvider,
        CallbackController.ArgsCallback,
        CompoundButton.OnCheckedChangeListener
{
    /**
     * null means the layout is inherited; otherwise it holds the URI string returned by the layout
     * editor.
     */
    private String layoutOverride = null;
    /**
     * Shown in the designer and sent to the layout editor. When inheriting, it is loaded from the
     * preference and tagged with exT -1.
     */
    private DialogLayoutParams layoutParams;
    /**
     * Built from the "sample_representation" argument; its intent becomes the shortcut's
     * "extra_intent".
     */
    private RepresentationEditor samplePreview;

    private CollectionAccess.CollectionItem collectionItem;
    /**
     * -1 when no id was passed, in which case the root collection is used and nothing is loaded.
     */
    private long collectionId;


    private void updateNameField()
    {
        if (rootView == null || collectionItem == null) return;

        EditText widget = findView(R.id.edit_shortcut_name);
        widget.setText(collectionItem.name);
    }

    /**
     * The reset button is visible only while an override exists, and the inherited notice is
     * prepended whenever the layout is inherited.
     */
    private void updateLayoutInfo()
    {
        if (rootView == null) return;

        View reset = findView(R.id.button_reset);

        final boolean set = (layoutOverride != null);

        reset.setVisibility(set ? View.VISIBLE : View.INVISIBLE);

        TextView text = findView(R.id.text_layoutName);

        DialogLayoutParams dp = layoutParams;
        // "exT" == -1 marks a layout inherited from the collection theme preference
        final boolean theParentLayout = (dp.getExtraInt("exT", 0) == -1);
        // The summary is built from a fresh copy of the preference, not from layoutParams, whose
        // flag 8 and exT were changed by loadDefaultLayout.
        if (theParentLayout)
        {
            dp = new DialogLayoutParams();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
            String theme = prefs.getString("mainPrefs_theme_collection", null);
            dp.loadFromUri(host, theme);
        }

        final CharSequence info =
                MainPrefsFragment.buildThemeSummary(host, dp);

        SpannableStringBuilder display = new SpannableStringBuilder(info);

        if (layoutOverride == null || theParentLayout)
        {
            String notice = getString(R.string.MainPrefs_browserInheritence);
            notice += "\n";
            // The result reads as the notice, then a newline, then the theme summary.
            display.insert(0, notice);
        }

        text.setText(display);

        DialogLayoutDesign ld = findView(R.id.layoutDesign);
        ld.setParams(layoutParams);
    }

    /**
     * Runs only when there is no override. It clears flag 8 and sets exT to -1, which
     * updateLayoutInfo uses to detect inheritance. Because setRootView calls it too, a changed
     * preference is picked up each time the view is built.
     */
    private void loadDefaultLayout()
    {
        if (layoutOverride == null)
        {
            String theme = PreferenceManager
                    .getDefaultSharedPreferences(host.context)
                    .getString("mainPrefs_theme_collection", null);
            layoutParams.loadFromUri(host, theme);
            layoutParams.setFlag(8, false);
            layoutParams.putExtra("exT", Integer.toString(-1));
        }
    }

    public static FragmentBuilder createShortcutConfig(Single single)
    {
        FragmentBuilder b = new FragmentBuilder();
        b.setTag("SegmentCollectionShortcut");
        b.setSegmentClass(CollectionShortcutFragment.class);
        b.setMainSegmentName("SegmentCollectionShortcut");
        b.setRootLayoutId(R.layout.segment_collection_shortcut);
        b.setTitle(single.getString(R.string.CollectionEditor_shortcutOnCollection));

        return b;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();

        collectionId = arguments.getLong("collection_for_edit", -1);
        if (collectionId != -1)
        {
            TaskExecutor.INSTANCE.executeCallback(this, 0);
        }
        else
        {
            // With no id the root item is available at once, so neither loading step runs.
            collectionItem = CollectionAccess.CollectionItem.createRoot(host);
        }

        final IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
        iconChooser.setResourceIcon(R.attr.ic_collection);

        // This segment acts as both the host and the intent provider through createIntent.
        final ShortcutNameSegment nameSegment = ShortcutNameSegment.create(this, this, iconChooser, R.id.edit_shortcut_name);
        nameSegment.setAnalyticsEvent("ACTION_ADD_COLLECTION_SHORTCUT");
        nameSegment.asLauncherOnly();

        // layoutParams must exist before loadDefaultLayout writes into it.
        layoutParams = new DialogLayoutParams();
        loadDefaultLayout();

        Intent sample = arguments.getParcelable("sample_representation");
        samplePreview = new RepresentationEditor(sample, host);
        samplePreview.hideTitle();
    }

    @ClickCallback(R.id.button_reset)
    public boolean resetLayout(CallbackController ignored)
    {
        layoutOverride = null;
        loadDefaultLayout();
        updateLayoutInfo();
        return true;
    }

    @Override
    public void onCheckedChanged(
            android.widget.CompoundButton buttonView,
            boolean isChecked)
    {
        // Stored under a fixed preference key that setRootView reads back, so the choice carries
        // over to later shortcuts.
        host.preferences.putBoolean(CLOSE_ON_SELECTION, isChecked);
    }

    @Override
    public void applyTo(FragmentBuilder builder) {}

    @Override
    public Intent createIntent(boolean dummyShortcut)
    {
        // A dummy shortcut uses one fixed id; a real one gets a random UUID. The id goes into the
        // URI fragment, giving "shortcut:collection#<id>".
        final String id = dummyShortcut ? "6307131a-f01d-4593-b2a0-ac9f2c549885" : UUID.randomUUID().toString();

        final Intent result = new Intent("shortcuthelper.intent.action.COLLECTION_SHORTCUT");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.setData(Uri.fromParts("shortcut", "collection", id));

        Intent representation = samplePreview.toIntent();
        // The collection's global key travels inside the representation intent under "ii".
        representation.putExtra("ii", collectionItem.globalKey);

        result.putExtra("extra_intent", representation.toUri(0));

        // Layout prefs are stored under the id when there is an override, and always for the
        // dummy, so its fixed-id entry is rewritten each time, even with a null override.
        if (layoutOverride != null || dummyShortcut)
        {
            CollectionDialogFragment.saveLayoutPrefs(host, id, layoutOverride);
        }

        CheckBox widget = findView(R.id.checkbox_closeOnSelect);
        result.putExtra("extra_bool", widget.isChecked());

        if (! dummyShortcut)
        {
            // Only real shortcuts get NEW_TASK | MULTIPLE_TASK.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            result.setFlags(flags);
        }

        return result;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private static final String CLOSE_ON_SELECTION = "4e508996-7f1b-413c-ad31-0b0e03224169";

    @Override
    protected void setRootView(View newRoot)
    {
        super.setRootView(newRoot);

        // Routes clicks on these views to the @ClickCallback methods.
        setDefaultClickListeners(R.id.group_layout, R.id.button_reset, R.id.button_helpClose);

        CheckBox closeOnSelection = findView(R.id.checkbox_closeOnSelect);
        // The listener is attached before the box is checked, so if restoring changes its state,
        // the same value is written back; the stored value defaults to true.
        closeOnSelection.setOnCheckedChangeListener(this);
        final boolean checked = host.preferences.getBoolean(CLOSE_ON_SELECTION, true);
        closeOnSelection.setChecked(checked);

        loadDefaultLayout();

        DialogLayoutDesign layoutDesign = findView(R.id.layoutDesign);
        layoutDesign.setFrameColorResId(R.color.mainColor2);
        layoutDesign.setBackgroundColor(0xC0330066);
        layoutDesign.enableFullScreen();

        updateNameField();
        updateLayoutInfo();

        View container = findView(R.id.group_sampleContainer);
        boolean isDark = MainPrefsFragment.isDarkTheme(host.context);
        // Colors follow the theme: the first is black on dark and white on light, the second white
        // on dark and 0xff444444 on light.
        samplePreview.bindTo(container, isDark ? 0xff000000 : 0xffffffff, ! isDark ? 0xff444444 : 0xffffffff);
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item)
    {

        return super.onOptionsItemSelected(item);
    }

    @ClickCallback(R.id.group_layout)
    public boolean openLayoutEditor(CallbackController ignored)
    {
        final String key = "mainPrefs_theme_collection";
        Intent intent = MainPrefsFragment.createLayoutIntent(host.context, key);
        // Sends the current params with exInh set; request code 1004 is matched in
        // dispatchActivityResult.
        intent.putExtra("exInh", true);
        intent.putExtra("layout_params", layoutParams.toUri());

        manager.startIntentForResult(intent, 1004);
        return true;
    }

    @Override
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result becomes the override and reloads layoutParams; a cancel keeps
        // the current layout. Every result is still passed to super.
        if (requestCode == 1004 && resultCode == Activity.RESULT_OK)
        {
            final String uri = data.getStringExtra("layout_params");
            layoutOverride = uri;
            layoutParams.loadFromUri(host, uri);
            updateLayoutInfo();
        }

        return super.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void accept(Integer aInteger)
    {
        // Step 0 loads by id and posts step 1 to the main thread. Step 1 calls setBackPressHandler
        // if the collection was not found; otherwise it shows the icon and name.
        switch (aInteger)
        {
            case 0:
                collectionItem =
                        GlobalDbHelper.fromServices(host).collections.findById(collectionId);
                TaskExecutor.INSTANCE.postOnMain(this, 1);
                break;

            case 1:
                if (collectionItem == null)
                {
                    setBackPressHandler();
                }
                else
                {
                    IconChooser.find(this).setPreviewIcon(collectionItem.icon, 0);
                    updateNameField();
                }

                break;
        }
    }

    @ClickCallback(R.id.button_helpClose)
    public boolean showCloseOnSelectHelp(CallbackController ignored)
    {
        // Shows a help dialog explaining the close-on-select option.
        AlertDialogFragment msg = new AlertDialogFragment();
        msg.setTitle(getString(R.string.ALUtilities_gen_Help));
        msg.setMessage(getString(R.string.CollectionEditor_closeOnSelectHelp));
        msg.setPositiveTitle(getString(R.string.ALUtilities_gen_Close));
        msg.show(manager.getFragmentManager(), "CloseOnSelectionHelpTag");

        return true;
    }
}
