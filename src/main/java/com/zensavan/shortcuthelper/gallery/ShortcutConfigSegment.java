/*
 * Configures a shortcut from a BroadcastShortcut wrapper: it restores the wrapper from saved
 * name-widget state or the "wrapper" argument, loads its icon, and, when more than one activity
 * can handle the intent, offers an open-in list for choosing the target component. onAttached
 * prepares the wrapper, icon, name segment and adapter; setRootView then calls bindViews to fill
 * the views; createIntent, used by the name segment, builds the final intent from the wrapper and
 * the list selection. Without a wrapper, the segment only installs a back handler and binds
 * nothing.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.shortcuthelper.ui.MultiTypeAdapter;
import com.zensavan.shortcuthelper.ui.TransmutationAdapter;

import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;
import app.storage.DrawableScaler;

import java.util.List;

public class ShortcutConfigSegment extends Segment implements ShortcutNameSegment.ShortcutIntentProvider {

    // arguments
    private BroadcastShortcut shortcutWrapper;

    // local
    private DrawableScaler iconProcessor;
    /**
     * Created only when the intent query returns more than one activity; while it is null,
     * createIntent keeps the wrapper's own component.
     */
    private MultiTypeAdapter openInAdapter;
    /**
     * Set in onAttached and required by bindViews, which skips all binding while it is null.
     */
    private Drawable iconDrawable;

    @Override
    protected void onAttached() {
        super.onAttached();

        iconProcessor = new DrawableScaler(host);
        ShortcutNameSegment shortcutName = ShortcutNameSegment.create(this, this,
                null, R.id.edit_shortcut_name);
        shortcutName.setAnalyticsEvent("ACTION_ADD_TRANSMUTATION_SHORTCUT");

        // Saved widget state takes precedence over the "wrapper" argument.
        if (shortcutName.loadWidgetState(arguments)) {
            this.shortcutWrapper = shortcutName.getShortcut();
        } else {
            shortcutWrapper = arguments.getParcelable("wrapper");
        }

        if (shortcutWrapper != null) {
            iconDrawable = loadIcon();

            IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
            iconChooser.setDrawableIcon(iconDrawable, 0);

            shortcutName.setIconProvider(iconChooser);
        } else {
            // With no wrapper, no icon, list or adapter is set up, and bindViews later returns
            // early.
            setBackPressHandler();
            return;
        }

        if (shortcutWrapper.intent != null && shortcutWrapper.intent.getAction() != null) {
            String action = shortcutWrapper.intent.getAction();

            if (action.equals("shortcuthelper.intent.action.COLLECTION_SHORTCUT") ||
                    action.equals("shortcuthelper.intent.action.COLLECTION_ITEM_SHORTCUT")) {
                // Both collection actions restrict the shortcut to the launcher.
                shortcutName.asLauncherOnly();
            }
        }

        PackageManager pm = host.context.getPackageManager();
        Intent query = shortcutWrapper.intent;
        ComponentName fixedComponent = query.getComponent();
        boolean isLauncher = isLauncherIntent(shortcutWrapper.intent);

        // query without the explicit component unless it is a launcher intent
        if (fixedComponent != null && !isLauncher) {
            query = new Intent(shortcutWrapper.intent);
            query.setComponent(null);
        }

        List<ResolveInfo> items = pm.queryIntentActivities(query,
                MultiTypeAdapter.getDefaultFlags());
        ListHeightSegment heightCorrector = new ListHeightSegment();
        heightCorrector.remeasureOnChange = true;

        // The height-correcting child is added to the open-in list whether or not an adapter is
        // created.
        addChildSegment(heightCorrector, "TransmutationOpenIn", R.id.listview_openIn);

        // if have custom intent and some variances
        if (items.size() > 1) {
            openInAdapter = new MultiTypeAdapter(host);
            openInAdapter.getManager().addHeaderItem(R.drawable.util_ic_green_robot,
                    getString(R.string.TransmutationShortcut_systemRecordName));
            // The header item is added before the intent's activities are loaded from the same
            // query.
            openInAdapter.getManager().loadFromIntent(query);

            // correct previous
            if (fixedComponent != null) {
                // Selection is deferred until the list is visible; the first entry whose activity
                // class name matches the fixed component is selected, and nothing is selected if
                // none match.
                openInAdapter.getManager().executeOnVisible(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < openInAdapter.getManager().size(); i++) {
                            ResolveInfo item = openInAdapter.getManager().getResolveInfoAt(i);
                            if (item != null && item.activityInfo != null) {
                                if (fixedComponent.getClassName().equals(item.activityInfo.name)) {
                                    openInAdapter.getManager().select(i, true);
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Tries three sources in order: the wrapper's bitmap, then a drawable looked up by resource
     * name in the wrapper's package, then the built-in transmutation icon.
     */
    private Drawable loadIcon() {
        // use bitmap here
        Drawable drawable = null;

        if (shortcutWrapper.bitmap != null) {
            drawable = new BitmapDrawable(host.context.getResources(), shortcutWrapper.bitmap);
        }

        // otherwise retrieve package resource
        if (drawable == null) {
            PackageManager pm = host.context.getPackageManager();

            try {
                Resources resources = pm.getResourcesForApplication(shortcutWrapper.packageName);
                // With null type and package, getIdentifier needs a fully qualified name such as
                // package:type/entry; an id of 0 means no match.
                int id = resources.getIdentifier(shortcutWrapper.resourceName, null, null);

                if (id != 0) {
                    drawable = ThemeLoader.from(host).loadDrawable(resources, id);
                }
            } catch (PackageManager.NameNotFoundException ex) {
                // A missing package is logged, and the built-in icon below is used instead.
                host.logger.logException("Fail to obtain resources", ex);
            }
        }

        if (drawable == null) {
            drawable = host.utils.getDrawable(R.drawable.ic_mainmenu_shortcut_transmutation);
        }

        return drawable;
    }

    /**
     * VIEW without data counts as a launcher intent. MAIN counts only with an explicit component
     * and either no categories or the LAUNCHER category, e.g. MAIN with a component and only
     * DEFAULT gives false. MAIN without a component gives false.
     */
    private static boolean isLauncherIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() == null) {
                return true;
            }
            if (Intent.ACTION_MAIN.equals(intent.getAction())) {
                if (intent.getComponent() != null) {
                    if (intent.getCategories() != null) {
                        return intent.getCategories().contains(Intent.CATEGORY_LAUNCHER);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    private void bindViews() {
        // Runs from setRootView; a missing view, icon or wrapper skips all binding.
        if (rootView == null || iconDrawable == null || shortcutWrapper == null) return;

        ((ImageView) findView(R.id.icon_original)).setImageDrawable(iconProcessor.scale(iconDrawable));
        ((TextView) findView(R.id.text_original)).setText(shortcutWrapper.label);
        ((EditText) findView(R.id.edit_shortcut_name)).setText(shortcutWrapper.label);

        // The open-in group is made visible only when there are several targets, and a tap checks
        // the tapped row.
        if (openInAdapter != null) {
            ViewGroup openIn = findView(R.id.group_openIn);
            openIn.setVisibility(View.VISIBLE);

            ListView list = openIn.findViewById(R.id.listview_openIn);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openInAdapter.setItemChecked(position, true);
                }
            });
            list.setAdapter(openInAdapter);
        }

        TextView text = findView(R.id.text_shortcutInfo);
        // Describes the wrapper's original intent, not the component chosen in the list.
        text.setText(TransmutationAdapter.describeIntent(manager.activity, shortcutWrapper.intent, false));
    }

    @Override
    public Intent createIntent(boolean asShortcut) {
        // Works on a copy, so the wrapper's intent is left unchanged.
        Intent clone = new Intent(shortcutWrapper.intent);

        if (openInAdapter != null) {
            ResolveInfo currentItem = openInAdapter.getManager().getSelectedResolveInfo();
            // The selected activity becomes the explicit component; with no selection the
            // component is cleared so the system resolves the target.
            if (currentItem != null) {
                clone.setComponent(new ComponentName(currentItem.activityInfo.packageName,
                        currentItem.activityInfo.name));
            } else {
                clone.setComponent(null);
            }
        }

        return clone;
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);

        bindViews();
    }

    @Override
    public void applyTo(FragmentBuilder builder) {
        // A tag_id of 0 is treated as absent and is not forwarded.
        long rowId = arguments.getLong("tag_id", 0);

        if (rowId != 0) {
            builder.putLong("tag_id", rowId);
        }
    }

    /**
     * Describes how to open this segment: its tag, class, main segment name and layout, with no
     * title set.
     */
    public static FragmentBuilder createConfigIntent() {
        FragmentBuilder result = new FragmentBuilder();

        result.setTag("SegmentShortcutConfigIntent");
        result.setSegmentClass(ShortcutConfigSegment.class);
        result.setMainSegmentName("SegmentShortcutConfigIntent");
        result.setRootLayoutId(R.layout.segment_shortcut_transmutation_configure);

        return result;
    }
}
