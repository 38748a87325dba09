/*
 * Shows and edits one stored collection item, found by the itemId argument. onAttached starts a
 * two-step load through TaskExecutor. Step 0 reads the item, parses its stored intent and posts
 * step 1. Step 1 sets the icon preview, hands a scaled copy of the icon to the tags editor as the
 * default for new tags and fills the fields, or leaves via goBack if the item is missing. The Save
 * menu action writes the edited name, description, icon and selected tags back. createIntent
 * supplies the launcher shortcut's intent: either the stored one or a delegating one carrying the
 * item's global key, chosen by a preference the direct-shortcut checkbox toggles.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.shortcuthelper.gallery.ShortcutNameSegment;
import com.zensavan.shortcuthelper.ui.TransmutationAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;

import app.segment.FragmentBuilder;
import app.segment.Segment;
import app.storage.BitmapScaler;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;
import java.util.UUID;

public class ShortcutItemEditor extends Segment implements TaskExecutor.Callback<Integer>, ShortcutNameSegment.ShortcutIntentProvider, CallbackController.ArgsCallback, CompoundButton.OnCheckedChangeListener {
    /**
     * Null until load step 0 finds the item; while it is null populateFields does nothing and
     * createIntent reports an internal error.
     */
    private CollectionItem shortcut;
    /**
     * Parsed from shortcut.intent in load step 0; stays null if parsing fails.
     */
    private Intent shortcutIntent;
    /**
     * -2 when the argument is missing, the value TagsEditor treats as no stored item.
     */
    private long itemId;

    /**
     * Used when the item cannot be loaded. If the segment is still active it calls
     * setBackPressHandler; otherwise only the main segment, when it is a CollectionEditor, is
     * asked to refresh its hint.
     */
    private void goBack() {
        if (isActive()) {
            setBackPressHandler();
        } else {
            Segment top = manager.getMainSegment();

            if (top instanceof CollectionEditor) {
                ((CollectionEditor) top).updateConfigHint();
            }
        }
    }

    /**
     * Called from both setRootView and load step 1, which can come in either order; the guard
     * makes the later of the two fill the fields, once both the view and the item exist.
     */
    private void populateFields() {
        if (rootView == null || shortcut == null) {
            return;
        }

        EditText editField = findView(R.id.edit_shortcut_name);

        editField.setText(shortcut.name);
        editField.setHint(R.string.CollectionEditor_shortcutNameHint);
        editField = (EditText) findView(R.id.edit_description);
        editField.setText(shortcut.description);

        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        TextView text = findView(R.id.text_creationTime);

        text.setText(dateFormat.format(new Date(shortcut.timeCreate)));
        text = (TextView) findView(R.id.text_changeTime);

        text.setText(dateFormat.format(new Date(shortcut.timeChange)));
        text = (TextView) findView(R.id.text_useTime);

        // A timeExec of 0 marks an item never run, shown as a text instead of the epoch date.
        text.setText(shortcut.timeExec == 0 ? getString(R.string.CollectionEditor_notExecutedYet) : dateFormat.format(new Date(shortcut.timeExec)));
        text = (TextView) findView(R.id.text_useCount);

        text.setText(Long.toString(shortcut.executeCount));
        text = (TextView) findView(R.id.text_shortcutInfo);

        text.setText(TransmutationAdapter.describeIntent(manager.activity, shortcutIntent, false));
    }

    public static FragmentBuilder buildSegment(Single single) {
        FragmentBuilder builder = new FragmentBuilder();

        builder.setTag("SegmentItemInfo");

        builder.setSegmentClass(ShortcutItemEditor.class);
        builder.setMainSegmentName("SegmentItemInfo");
        builder.setRootLayoutId(R.layout.segment_collection_new_collection);
        builder.setTitle(single.getString(R.string.CollectionEditor_itemTitle));

        return builder;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // A missing itemId falls back to -2, which TagsEditor treats as a new item with no stored
        // tags.
        itemId = arguments.getLong("itemId", -2);

        // Starts load step 0, handled in accept.
        TaskExecutor.INSTANCE.executeCallback(this, 0);
        ShortcutNameSegment nameSegment = ShortcutNameSegment.create(this, this, IconChooser.attach(this, R.id.imagebutton_icon), R.id.edit_shortcut_name);
        nameSegment.setAnalyticsEvent("ACTION_ADD_SHORTCUT_FROM_COLLECTION");
        nameSegment.asLauncherOnly();

        TagsEditor tagsEditor = TagsEditor.attachTagsManager(this, R.id.collection_tags);
        // Passing the item id makes TagsEditor preselect the tags stored for this item.
        tagsEditor.setCollectionId(itemId);
        tagsEditor.requestLoad();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is kept in preferences under the key that createIntent and setRootView read
        // back.
        host.preferences.putBoolean("7955e651-db8c-48fd-8a1a-1ee13dbb4f91", isChecked);
    }

    /**
     * With the direct preference on, or for internal use, the stored intent is parsed and
     * returned; otherwise a delegating intent carrying only the item's global key is built. If
     * there is no item or the stored intent does not parse, an error toast is shown and null is
     * returned.
     */
    @Override
    public Intent createIntent(boolean forInternalUse) {
        if (shortcut != null) {
            if (host.preferences.getBoolean("7955e651-db8c-48fd-8a1a-1ee13dbb4f91", false) || forInternalUse) {
                try {
                    return Intent.parseUri(shortcut.intent, 0);
                } catch (URISyntaxException ex) {
                    host.logger.logException("Fail to parse the intent from collection item", ex);
                }
            } else {
                Intent delegatingIntent = new Intent("shortcuthelper.intent.action.COLLECTION_ITEM_SHORTCUT");
                delegatingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // A random fragment gives each delegating intent distinct data, so two of them
                // never compare equal under Intent.filterEquals even when they carry the same key.
                delegatingIntent.setData(Uri.fromParts("shortcut", "collection_shortcut", UUID.randomUUID().toString()));
                delegatingIntent.putExtra("extra_string", shortcut.globalKey);
                delegatingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                return delegatingIntent;
            }
        }

        MainActivity.showStatusToast(host, false, R.string.Global_internalError);

        return null;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        menu.add(0, R.id.action_add_to_collection, 0, R.string.ALUtilities_gen_Save)
                .setIcon(R.drawable.ic_action_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        findView(R.id.group_info).setVisibility(View.VISIBLE);
        findView(R.id.group_directShortcut).setVisibility(View.VISIBLE);
        setDefaultClickListeners(R.id.button_helpDirect);

        CheckBox box = rootView.findViewById(R.id.checkbox_directShortcut);
        box.setOnCheckedChangeListener(this);
        // Setting the state after the listener is attached can fire onCheckedChanged, which only
        // writes back the value just read.
        box.setChecked(host.preferences.getBoolean("7955e651-db8c-48fd-8a1a-1ee13dbb4f91", false));
        populateFields();
    }

    @Override
    public void accept(Integer id) {
        switch (id) {
            case 0:
                // Step 0 does the database read and intent parsing, then posts step 1 through
                // postOnMain for the view work.
                shortcut = GlobalDbHelper.fromServices(host).collections.findById(itemId);

                if (shortcut != null) {
                    try {
                        shortcutIntent = Intent.parseUri(shortcut.intent, 0);
                    } catch (URISyntaxException ex) {
                        host.logger.logException("Fail to decode shortcut action", ex);
                    }
                }

                TaskExecutor.INSTANCE.postOnMain(this, 1);
                break;
            case 1:
                // A missing item leaves the editor through goBack instead of showing empty fields.
                if (shortcut == null) {
                    goBack();
                } else {
                    IconChooser chooser = IconChooser.find(this);

                    chooser.setPreviewIcon(shortcut.icon, 0);
                    BitmapScaler scaler = new BitmapScaler(host.context);
                    TagsEditor manager = TagsEditor.findTagsManager(this);

                    // The item icon scaled to 0.8 becomes the default icon for tags typed into the
                    // chips input; TagsEditor installs its chip factory only once this is set.
                    scaler.setBitmap(shortcut.icon);
                    scaler.setScale(0.8f);
                    manager.setDefaultIcon(scaler.build());
                    populateFields();
                }
                break;
        }
    }

    @Override
    public void applyTo(FragmentBuilder builder) {}

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_to_collection:
                // Requires the item to be loaded, since shortcut is dereferenced here.
                shortcut.timeChange = System.currentTimeMillis();
                shortcut.name = getInputText(R.id.edit_shortcut_name);
                shortcut.description = getInputText(R.id.edit_description);
                shortcut.icon = IconChooser.find(this).getIcon();

                // getSelectedTags reads the chips back from the view first, so tags typed just
                // before saving are included.
                GlobalDbHelper.fromServices(host).collections.saveItem(shortcut, TagsEditor.findTagsManager(this).getSelectedTags(), false);

                String text = host.getFormattedString(
                        R.string.CollectionEditor_saveItemTemplate,
                        shortcut.name
                );
                // The save message template is rendered as HTML markup.
                MainActivity.showStatusToast(host, true, Html.fromHtml(text));
                setBackPressHandler();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @ClickCallback(R.id.button_helpDirect)
    public boolean showDirectShortcutHelp(CallbackController argsBuilder) {
        // Shows a help dialog about direct shortcuts, closed by a single button with no action of
        // its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(manager.activity);
        builder.setTitle(R.string.ALUtilities_gen_Help);
        builder.setMessage(R.string.CollectionEditor_DirectShortcutHelp);
        builder.setPositiveButton(R.string.ALUtilities_gen_Close, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }
}
