/*
 * Lets the user pick a collection to hold a shortcut passed in the arguments, then saves the
 * shortcut there as a new item. onAttached builds the item adapter and a CollectionBrowser that
 * share one selection, and prepares a tags editor. When app category checking is on, it starts a
 * category lookup and defers the tags editor load until onResult has queued the category tag. List
 * clicks move the browser, which calls onChanged to redraw the header. The add button writes the
 * item under the browser's current collection with the chosen tags.
 */
package com.zensavan.shortcuthelper.mpq.collection;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.storage.BitmapScaler;
import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.CollectionItemAdapter;
import com.zensavan.shortcuthelper.collection.CollectionAccess;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.AppCategoryLoader;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.ClickCallback;

public class CollectionChooserFragment extends Segment implements
        CallbackController.ArgsCallback,
        AdapterView.OnItemClickListener,
        CollectionBrowser.ChangeListener,
        AppCategoryLoader.CategoryCallback
{
    /**
     * Required shortcut from the "shortcut_data" argument; onAttached throws if it is absent, and
     * its label, intent and icon become the saved item.
     */
    private BroadcastShortcut shortcutData;
    /**
     * Its current item is both the header subject and the parent of the shortcut saved by
     * onAddClicked.
     */
    private CollectionBrowser chooser;
    private CollectionItemAdapter collectionAdapter;

    /**
     * Hides the description row when it is empty so no blank line remains; otherwise it shows one
     * line. Runs from setRootView and on every browser change.
     */
    private void updateHeader()
    {
        final CollectionAccess.CollectionItem item = chooser.getCurrentItem();

        final ImageView iconView = findView(R.id.icon_main);
        iconView.setImageBitmap(item.icon);

        final TextView titleView = findView(R.id.text_main);
        titleView.setText(item.name);

        final TextView descriptionView = findView(R.id.text_second);
        if (item.isDescriptionEmpty())
        {
            descriptionView.setVisibility(View.GONE);
        }
        else
        {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(item.description);
            descriptionView.setMaxLines(1);
        }
    }

    public static FragmentBuilder createChooserConfig()
    {
        final FragmentBuilder b = new FragmentBuilder();
        b.setTag("CollectionChooser");
        b.setSegmentClass(CollectionChooserFragment.class);
        b.setMainSegmentName("SegmentCollectionChooser");
        b.setRootLayoutId(R.layout.segment_collection_chooser);
        return b;
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();

        // The adapter must exist before the browser, since the browser is built on the adapter's
        // selection.
        collectionAdapter = new CollectionItemAdapter(host, manager.resources);
        collectionAdapter.setListMode();
        collectionAdapter.refresh();

        chooser = new CollectionBrowser(host, collectionAdapter.getSelection());
        chooser.setChangeListener(this);
        chooser.enableEditing();
        // The browser gets a fresh empty Intent, so no caller-supplied state is restored.
        chooser.restoreFromIntent(new Intent());

        shortcutData = arguments.getParcelable("shortcut_data");
        if (shortcutData == null)
        {
            throw new RuntimeException("The shortcut should be provided");
        }

        // The default tag icon is the shortcut's own icon scaled to 0.8.
        BitmapScaler scaler = new BitmapScaler(host.context);
        scaler.setBitmap(shortcutData.loadIcon(host));
        scaler.setScale(0.8f);
        final Bitmap defaultIcon = scaler.build();
        final TagsEditor tagsEditor = TagsEditor.attachTagsManager(this, R.id.collection_tags);
        tagsEditor.setDefaultIcon(defaultIcon);

        // A tag_id of 0, which is also what an absent key returns, means no preselected tag; any
        // other value is narrowed to int.
        if (arguments.getLong("tag_id") != 0)
        {
            tagsEditor.setInitialTagId((int)(arguments.getLong("tag_id")));
        }

        // Set when a category lookup starts, so the tags editor loads in onResult after the
        // category tag is queued rather than here.
        boolean delayTagsEditorLoading = false;

        final String packageName = arguments.getString("app_package_name");
        if (packageName != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.context);
            // The lookup is opt-in and off by default, and it needs a package name.
            if (prefs.getBoolean("mainPrefs_checkAppCategories", false))
            {
                AppCategoryLoader loader = new AppCategoryLoader(host, this);
                loader.fetchCategory(arguments.getString("app_package_name"));
                delayTagsEditorLoading = true;
            }
        }

        addChildSegment(new ListHeightSegment(), "expanderitems", R.id.list_main);

        if (! delayTagsEditorLoading)
        {
            tagsEditor.requestLoad();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position is resolved through the adapter's selection, which the browser also holds;
        // opening the item changes the browser, which then fires onChanged.
        final CollectionAccess.CollectionItem item =
                collectionAdapter.getSelection().getItem(position);
        chooser.openItem(item);
    }

    @Override
    public void onChanged()
    {
        updateHeader();
    }

    @Override
    protected void setRootView(View view)
    {
        super.setRootView(view);
        setDefaultClickListeners(R.id.button_add);
        updateHeader();

        final ListView listWidget = findView(R.id.list_main);
        listWidget.setAdapter(collectionAdapter);
        listWidget.setOnItemClickListener(this);

        chooser.setAnchorView(listWidget);
    }

    /**
     * AppCategoryLoader callback. A null or empty category just loads the tags. Any other category
     * is first queued as a pending tag with the category icon.
     */
    @Override
    public void onResult(String packageName, String category)
    {
        final TagsEditor tagsEditor = TagsEditor.findTagsManager(this);
        if (category != null && category.length() != 0)
        {
            CollectionAccess.CollectionTag tag = new CollectionAccess.CollectionTag();
            tag.name = category;
            tag.icon = (BitmapDrawable) host.utils.getDrawable(R.drawable.ic_tag_category);
            tagsEditor.addPendingTag(tag);
        }

        tagsEditor.requestLoad();
    }

    @ClickCallback(R.id.button_add)
    public boolean onAddClicked(CallbackController dummyArgs)
    {
        CollectionAccess dbh = GlobalDbHelper.fromServices(host).collections;

        // The new item takes the current collection as parent, the shortcut label as name, and the
        // intent serialized with toUri(0).
        CollectionAccess.CollectionItem cln = new CollectionAccess.CollectionItem();
        cln.parentId = chooser.getCurrentItem().id;
        cln.name = shortcutData.label;

        cln.intent = shortcutData.intent.toUri(0);
        cln.icon = shortcutData.loadIcon(host);

        // If loadIcon returns null, the launcher icon is converted to a bitmap instead.
        if (cln.icon == null)
        {
            final Drawable defaultIcon = host.utils.getDrawable(R.mipmap.ic_launcher);
            cln.icon = host.utils.drawableToBitmap(defaultIcon, 0, 0);
        }

        cln.description = ((EditText) findView(R.id.edit_details)).getText().toString();

        TagsEditor tagsEditor = TagsEditor.findTagsManager(this);
        // Passes true, the same value CollectionEditFragment passes when it creates a new
        // collection.
        dbh.saveItem(cln, tagsEditor.getSelectedTags(), true);

        final String message = host.getFormattedString(R.string.CollectionEditor_addMessageTemplate,
                shortcutData.label,
                chooser.getCurrentItem().name);

        // The message template carries HTML, so it is parsed before display.
        MainActivity.showStatusToast(host, true, Html.fromHtml(message));

        setBackPressHandler();

        return true;
    }
}
