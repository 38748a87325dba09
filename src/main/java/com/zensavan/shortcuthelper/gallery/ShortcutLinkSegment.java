/*
 * Sets up a shortcut that opens a shared link. It reads the shared intent from the arguments,
 * shows the link, proposes a name, and attaches an icon chooser, a name segment and a favicon
 * downloader. When several apps can view the link, it also shows a list of those apps.
 * createIntent supplies the intent for the name segment created with this segment as its provider:
 * a view intent for the link's URI, pinned to the chosen app when one is selected. Favicons
 * reported to onIconLoaded replace the chooser's bitmap, and populateViews depends on the state
 * onAttached sets up.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.xor.FavIconDownloader;
import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.utilities.single.Single;

import java.util.List;

import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;

public class ShortcutLinkSegment extends Segment implements FavIconDownloader.IconCallback, ShortcutNameSegment.ShortcutIntentProvider
{
    /**
     * Read from "entryId" in onAttached; its EXTRA_TEXT is the link, and when it is null nothing
     * is configured.
     */
    private Intent sharedIntent;
    /**
     * Stays null unless more than one activity resolves the view intent; createIntent and
     * populateViews treat null as no app choice.
     */
    private MultiTypeAdapter openInAdapter;

    public static FragmentBuilder createSegment(Single manager)
    {
        FragmentBuilder fragment = new FragmentBuilder();
        fragment.setTag("SegmentLinkConfigIntent");
        fragment.setSegmentClass(ShortcutLinkSegment.class);
        fragment.setMainSegmentName("SegmentLinkConfigIntent");
        fragment.setRootLayoutId(R.layout.segment_shortcut_link_configure);
        fragment.setTitle(manager.getString(R.string.LinkShortcut_title));
        return fragment;
    }

    @Override
    public void applyTo(FragmentBuilder builder)
    {
        // Stores 9 under "tag_id" in whatever builder this segment is applied to.
        builder.putLong("tag_id", 9L);
    }

    @Override
    protected void onAttached()
    {
        super.onAttached();

        sharedIntent = arguments.getParcelable("entryId");
        // Without a shared intent no children are added, and only the back press handler is set.
        if (sharedIntent != null)
        {
            IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
            iconChooser.setResourceIcon(R.attr.ic_webpage);

            ShortcutNameSegment coverLoading = ShortcutNameSegment.create(this, this, iconChooser, R.id.edit_shortcut_name);
            coverLoading.setAnalyticsEvent("ACTION_ADD_LINK_SHORTCUT");
            coverLoading.withoutTry();

            PackageManager packageManager = host.context.getPackageManager();
            Intent appIntent = createViewIntent();
            // The same view intent is later passed to loadFromIntent, so the listed apps match
            // this query.
            List<ResolveInfo> openInActivity = packageManager.queryIntentActivities(appIntent, MultiTypeAdapter.getDefaultFlags());

            // The downloader gets the link text and reports loaded icons back to onIconLoaded.
            addChildSegment(new FavIconDownloader(sharedIntent.getStringExtra(Intent.EXTRA_TEXT), this), "favIconDownloader", R.id.list_favicons);

            ListHeightSegment listSegment = new ListHeightSegment();
            listSegment.remeasureOnChange = true;
            addChildSegment(listSegment, "LinkOpenIn", R.id.listview_openIn);

            // Offer a choice of the opening application only when more than one can handle the link
            if (openInActivity != null && openInActivity.size() > 1)
            {
                openInAdapter = new MultiTypeAdapter(host);
                openInAdapter.getManager().addHeaderItem(R.drawable.util_ic_green_robot, getString(R.string.TransmutationShortcut_systemRecordName));
                openInAdapter.getManager().loadFromIntent(appIntent);
            }
        } else {
            setBackPressHandler();
        }
    }

    @Override
    public Intent createIntent(boolean close)
    {
        Intent newIntent = createViewIntent();
        // With no adapter, or an empty one, no component is set and the platform resolves the
        // plain view intent. Otherwise a selected app row fixes the package and activity.
        if (openInAdapter != null && !openInAdapter.getManager().isEmpty())
        {
            ResolveInfo resolveInfo = openInAdapter.getManager().getSelectedResolveInfo();
            if (resolveInfo != null)
            {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // The component is built from the selected activity's package and class names, so
                // the shortcut opens that app directly.
                newIntent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
            }
        }
        return newIntent;
    }

    private Intent createViewIntent()
    {
        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // The link text becomes the intent's only data; no MIME type is set.
        newIntent.setData(Uri.parse(sharedIntent.getStringExtra(Intent.EXTRA_TEXT)));
        return newIntent;
    }

    @Override
    public void onIconLoaded(Bitmap bitmap)
    {
        // Replaces whatever icon the chooser held, including the webpage resource icon set in
        // onAttached.
        IconChooser.find(this).setBitmap(bitmap);
    }

    @Override
    protected void setRootView(View rootView)
    {
        super.setRootView(rootView);
        // populateViews needs the root view set just above, plus sharedIntent and openInAdapter
        // from onAttached.
        populateViews();
    }

    private void populateViews()
    {
        if (rootView != null)
        {
            if (sharedIntent != null)
            {
                TextView textView = findView(R.id.text_original);
                textView.setText(sharedIntent.getStringExtra(Intent.EXTRA_TEXT));

                EditText editText = findView(R.id.edit_shortcut_name);
                String subject = sharedIntent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (subject == null)
                {
                    Uri uri = Uri.parse(sharedIntent.getStringExtra(Intent.EXTRA_TEXT));
                    if (uri != null)
                    {
                        subject = uri.getLastPathSegment();
                        if (subject == null)
                        {
                            subject = uri.getHost();
                        }
                    }
                }

                if (subject == null)
                {
                    // Used when neither a subject nor a path segment nor a host is available.
                    subject = "Site";
                }

                editText.setText(subject);

                if (openInAdapter != null)
                {
                    ViewGroup viewGroup = findView(R.id.group_openIn);
                    viewGroup.setVisibility(View.VISIBLE);

                    ListView rolesListView = viewGroup.findViewById(R.id.listview_openIn);
                    rolesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // Marks the tapped row as checked in the adapter.
                            openInAdapter.setItemChecked(position, true);
                        }
                    });
                    rolesListView.setAdapter(openInAdapter);
                }
            }
        }
    }
}
