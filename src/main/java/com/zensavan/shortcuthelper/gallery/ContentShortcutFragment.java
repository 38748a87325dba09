/*
 * Builds a home-screen shortcut that opens shared content (plain text, HTML, or a URI) in an app
 * the user picks. onAttached turns the fragment arguments into a source intent and sets
 * contentType. It then wires up the icon chooser, the name segment and an app-list adapter, and
 * loads the activities that can handle that intent. setRootView then fills the views from that
 * state, so it relies on onAttached having run first; when no intent could be built, both skip
 * their setup. Editing the MIME field rebuilds the shortcut intent and reloads the app list.
 * createIntent merges the same intent with the chosen activity and, for a real shortcut, records
 * the folder or keeps the URI permission.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.AppActivityList;
import com.zensavan.shortcuthelper.engine.ShortcutEngine;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;

import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;

import java.io.File;

/**
 * The fragment to create a content shortcut for browsing in installed applications
 */
public class ContentShortcutFragment extends Segment implements AdapterView.OnItemClickListener, TextWatcher, IconChooser.BitmapSource, ShortcutNameSegment.ShortcutIntentProvider, CallbackController.ArgsCallback {
    /**
     * Intent derived from the arguments; when it is null the arguments held nothing usable, and
     * every later setup step is skipped.
     */
    private Intent sourceIntent;
    private com.zensavan.shortcuthelper.ui.MultiTypeAdapter adapter;
    private AppActivityList chooser;
    /**
     * MIME type from the edit field, seeded from the source intent; null or empty means the
     * shortcut intent carries data without an explicit type.
     */
    private String mimeType;
    private int contentType;    // 0 if text, 1 if html, 2 if link
    /**
     * Display name of the content; it prefills the shortcut name and supplies the file extension
     * for the store search.
     */
    private String defaultName;

    /**
     * Tries the "uri" argument first, then the "entryId" intent, and sets contentType as a side
     * effect; returns null when neither yields content, including any "entryId" on API levels
     * below 16, where ClipData is not read.
     */
    private Intent buildIntentFromArguments () {
        Intent sourceIntent = null;

        Uri intentUri = (Uri) arguments.getParcelable("uri");
        if (intentUri != null) {
            // Set before queryDisplayName, because that method only looks a name up when
            // contentType is 2.
            contentType = 2;

            String name = queryDisplayName(intentUri);

            sourceIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // The type is guessed from the display name, not asked of the resolver; when no name
            // is found the guess is made from "Unknown".
            String mimeType = host.utils.getMimeType(name);
            sourceIntent.setDataAndType(intentUri, mimeType);
        } else {
            Intent candidate = (Intent) arguments.getParcelable("entryId");
            if (candidate != null && android.os.Build.VERSION.SDK_INT >= 16) {
                ClipData data = candidate.getClipData();

                if (data != null && data.getItemCount() > 0) {
                    // Only the first clip item is used, and text wins over HTML, HTML over URI; an
                    // item with none of the three leaves the result null.
                    ClipData.Item item = data.getItemAt(0);

                    if (item.getText() != null) {
                        sourceIntent = new Intent(Intent.ACTION_SEND);
                        sourceIntent.putExtra(Intent.EXTRA_TEXT, item.getText());
                        sourceIntent.setType("text/plain");
                        contentType = 0;

                    } else if (item.getHtmlText() != null) {
                        sourceIntent = new Intent(Intent.ACTION_SEND);
                        sourceIntent.putExtra(Intent.EXTRA_HTML_TEXT, item.getHtmlText());
                        contentType = 1;
                        sourceIntent.setType("text/html");

                    } else if (item.getUri() != null) {
                        sourceIntent = new Intent(Intent.ACTION_VIEW);
                        // Type lookup order: the content resolver, then the file extension (file
                        // URIs only), then the type of the incoming intent; the type may still end
                        // up null.
                        String mime = host.context.getContentResolver().getType(item.getUri());
                        if (mime == null) {
                            // try to route by extension
                            if ("file".equals(item.getUri().getScheme())) {
                                mime = host.utils.getMimeType(item.getUri().toString());
                            }
                        }
                        if (mime == null) {
                            mime = candidate.getType();
                        }
                        sourceIntent.setDataAndType(item.getUri(), mime);
                        contentType = 2;
                    }
                } else {
                    // No clip data, take the data and the type of the intent itself
                    contentType = 2;
                    sourceIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    sourceIntent.setDataAndType(candidate.getData(), candidate.getType());
                }
            }
        }

        return sourceIntent;
    }

    /**
     * Copies the source intent but swaps in the user's MIME type; Intent.setData clears any type,
     * so an empty field yields an untyped intent. The grant flags let the chosen app read and
     * write the URI.
     */
    private Intent buildShortcutIntent() {
        Intent shortcutIntent = new Intent(sourceIntent);
        if (mimeType == null || mimeType.length() == 0) {
            shortcutIntent.setData(sourceIntent.getData());
        } else {
            shortcutIntent.setDataAndType(sourceIntent.getData(), mimeType);
        }

        shortcutIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // With no component the app list resolves every matching activity; createIntent puts the
        // chosen component back.
        shortcutIntent.setComponent(null);

        return shortcutIntent;
    }

    private String queryDisplayName(Uri uri) {
        String result = null;

        if (contentType == 2) {
            if (uri != null && uri.getScheme() != null && uri.getScheme().equals("file")) {
                result = uri.getLastPathSegment();
            } else if (uri != null) {
                Cursor cursor = host.context.getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex != -1) {
                        cursor.moveToFirst();
                        result = cursor.getString(columnIndex);
                    }
                    cursor.close();
                }
            }
        }

        return result != null ? result : "Unknown";
    }

    /**
     * Sets only tag, layout and title; the "uri" or "entryId" argument that onAttached reads must
     * be supplied separately.
     */
    public static FragmentBuilder createSegment(Single single) {
        FragmentBuilder result = new FragmentBuilder();

        result.setTag("SegmentContentConfigIntent");
        result.setSegmentClass(ContentShortcutFragment.class);
        result.setMainSegmentName("SegmentContentConfigIntent");
        result.setRootLayoutId(R.layout.segment_shortcut_content_configure);
        result.setTitle(single.getString(R.string.ContentShortcut_title));

        return result;
    }

    /* ---- implementation of interfaces ---- */

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Marks the tapped row as the chosen handler; createIntent and getBitmap read that choice
        // back through chooser.
        adapter.setItemChecked(position, true);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String newMimeType = s.toString();
        if (mimeType == null || !mimeType.equals(newMimeType)) {
            mimeType = newMimeType;
            chooser.loadFromIntent(buildShortcutIntent());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /* ---- overrides ---- */

    @Override
    protected void onAttached() {
        super.onAttached();

        // Everything below depends on this intent, so it must be built first.
        sourceIntent = buildIntentFromArguments();
        if (sourceIntent != null) {
            addChildSegment(new ListHeightSegment(), "listExpanderAppOpenIn", R.id.listView1);
            // Seeding from the source intent makes the first afterTextChanged with the same text a
            // no-op.
            mimeType = sourceIntent.getType();

            IconChooser drawables = IconChooser.attach(this, R.id.imagebutton_icon);
            // Lets the icon chooser pull the selected app's icon through getBitmap.
            drawables.setBitmapSource(this, 0);
            if (mimeType != null) {
                drawables.setResourceIcon(host.utils.getMimeIconAttr(mimeType));
            }
            drawables.setImageUri(sourceIntent.getData());

            // The name segment calls back into createIntent through this fragment and uses
            // drawables for the shortcut icon.
            ShortcutNameSegment coverLoading = ShortcutNameSegment.create(this, this, drawables, R.id.edit_file_shortcut_name);
            coverLoading.setAnalyticsEvent("ACTION_ADD_CONTENT_SHORTCUT");
            // The create items stay hidden until the observer below sees at least one handler.
            coverLoading.setWidgetMode(true);

            adapter = new com.zensavan.shortcuthelper.ui.MultiTypeAdapter(host);
            chooser = adapter.getManager();
            chooser.addHeaderItem(R.drawable.util_ic_green_robot, getString(R.string.TransmutationShortcut_systemRecordName));
            // The footer is the no-apps row; clicks on its search button go to manager as the
            // listener.
            chooser.setFooter(R.layout.cell_segment_shortcut_file_noapps, new AppActivityList.ViewCallback() {
                @Override
                public void onBind(View footerView) {
                    View btn = footerView.findViewById(R.id.button_searchOnMarket);
                    btn.setOnClickListener(manager);
                }
            });

            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    // Runs on every adapter change; the create items are hidden again whenever the
                    // list becomes empty.
                    boolean applicationsNotFound = adapter.isEmpty();
                    ShortcutNameSegment coverLoading = ShortcutNameSegment.fromParent(ContentShortcutFragment.this);
                    coverLoading.setWidgetMode(applicationsNotFound);
                }
            });

            // Loads handlers for the unmodified source intent; later reloads in afterTextChanged
            // use buildShortcutIntent instead.
            chooser.loadIntentWithMode(sourceIntent, host.context.getPackageName(), 0);
            // Computed after contentType is known, so text and HTML content always get "Unknown".
            defaultName = queryDisplayName(sourceIntent.getData());
        } else {
            // insufficient info, next to close
            setBackPressHandler();
        }
    }

    @Override
    public Intent createIntent(boolean asTemplate) {
        // Starts from the component-free intent and adds the chosen activity only when the no-apps
        // footer is not shown and a row is selected; otherwise the shortcut stays implicit.
        Intent intent = buildShortcutIntent();

        if (!chooser.isFooterAbsent() && chooser.getSelectedResolveInfo() != null) {
            ResolveInfo resolveInfo = chooser.getSelectedResolveInfo();
            ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            intent.setComponent(component);
            host.logger.info(this, "The shortcut will open in " + resolveInfo.activityInfo.packageName);
        }

        // A template build skips both side effects below.
        if (!asTemplate) {
            if (contentType == 2) {
                Uri data = sourceIntent.getData();
                if (data != null) {
                    if ("file".equals(data.getScheme())) {
                        String path = data.getPath();
                        ShortcutEngine engine = new ShortcutEngine(host);
                        // Records the folder that holds the file among the recent folders.
                        engine.setFolderPath(new File(path).getParent());
                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT &&
                            ContentResolver.SCHEME_CONTENT.equals(data.getScheme())) {
                        try {
                            // Keeps access to the content URI after restarts; this succeeds only
                            // if the URI was granted as persistable, and a failure is just logged
                            // while the shortcut is still returned.
                            host.context.getContentResolver().takePersistableUriPermission(data,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                            host.logger.info(this, "The permission for the content could not be persisted");
                        }
                    }
                }
            }
        }
        return intent;
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        if (sourceIntent != null) {
            ListView listView = findView(R.id.listView1);
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);

            EditText mimeEdit = findView(R.id.edit_mime_type);
            // Text goes in before the listener is added, so no reload happens here.
            mimeEdit.setText(mimeType);
            mimeEdit.addTextChangedListener(this);

            if (defaultName != null) {
                EditText nameEdit = findView(R.id.edit_file_shortcut_name);
                nameEdit.setText(defaultName);
            }

            TextView titleView = findView(R.id.text_contentTitle);
            TextView textView = findView(R.id.text_contentText);

            switch (contentType) {
                case 0:
                    titleView.setText(R.string.ContentShortcut_textTitle);
                    textView.setText(sourceIntent.getStringExtra(Intent.EXTRA_TEXT));
                    break;
                case 1:
                    titleView.setText(R.string.ContentShortcut_htmlTitle);
                    // On older platforms the HTML body is left blank.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        textView.setText(Html.fromHtml(sourceIntent.getStringExtra(Intent.EXTRA_HTML_TEXT)));
                    }
                    break;
                case 2:
                    titleView.setText(R.string.ContentShortcut_urlTitle);
                    textView.setText(sourceIntent.getDataString());
                    break;
            }
        }
    }

    @Override
    public void applyTo(FragmentBuilder builder) {
        // Only URI content adds the tag value 2; text and HTML add nothing.
        if (contentType == 2) {
            builder.putLong("tag_id", 2L);
        }
    }

    @FragmentCallback("b328f001-8ff6-4485-94da-74155a97f64f")
    public boolean onSearchOnMarket(CallbackController builder) {
        // A name with an extension searches the store, e.g. "photo.xyz" gives the query "view xyz
        // file"; a name like "README" or "a." gives the web query "android README file". The store
        // app is tried first, then its web page.
        int indexOfDot = defaultName.lastIndexOf('.');
        if (indexOfDot == -1 || indexOfDot == defaultName.length() - 1) {
            String req = Uri.encode("android " + defaultName + " file");
            manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + req)));
        } else {
            String ext = defaultName.substring(indexOfDot + 1);
            String req = Uri.encode("view " + ext + " file");
            try {
                manager.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + req)));
            } catch (ActivityNotFoundException e) {
                // Market application is not available
                manager.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/search?q=" + req)));
            }
        }

        return true;
    }

    @Override
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        // Null when there is nothing selectable, so IconChooser keeps the MIME-type icon set in
        // onAttached.
        if (!chooser.isFooterAbsent() && !adapter.isEmpty()) {
            // The icon of the row currently selected in chooser.
            bitmap = chooser.getSelectedBitmap();
        }
        return bitmap;
    }
}
