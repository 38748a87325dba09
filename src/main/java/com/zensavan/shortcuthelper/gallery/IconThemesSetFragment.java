/*
 * Shows the installed icon theme packages as a grid of rendered cover cards and lets the user open
 * a theme's icon grid or info panel in the side container, or search icons across all themes.
 * onAttached sizes the cells and builds both adapters and the child segments, then setRootView
 * wires the grid and attaches the adapter that matches searchMode. ThemeAdapter fills its list
 * asynchronously from the package names ThemeLoader reports, and each item's prepare reads the
 * theme row and builds a cached cover through renderIcon. The selectedItem field is shared by the
 * click handlers and getView to mark the opened card. In select mode, tapping a searched icon
 * sends its bitmap back to the caller and closes the segment.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.IconThemeAdapter;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.ThemeStore;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;
import com.github.clans.fab.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Callable;

import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;

public class IconThemesSetFragment extends Segment implements AdapterView.OnItemClickListener,
        CallbackController.ArgsCallback, AdapterView.OnItemLongClickListener, SearchSegment.QueryListener {

    /**
     * Indexed by rating minus one in getView, so ratings 1 to 5 pick one to five stars; a rating
     * of 0 hides the image instead of indexing.
     */
    private static final int[] RATING_ICONS = new int[] {
            R.drawable.ic_star_1, R.drawable.ic_star_2, R.drawable.ic_star_3,
            R.drawable.ic_star_4, R.drawable.ic_star_5
    };

    /**
     * Only one of these two adapters is on the grid at a time: themeAdapter lists theme packages
     * and searchAdapter lists icons matching the query, chosen by searchMode.
     */
    private ThemeAdapter themeAdapter;
    private IconThemeAdapter searchAdapter;

    /**
     * Pixel size of each theme card, set in onAttached. It is used both for the grid column width
     * and for the cover bitmaps drawn in renderIcon, so the two always match.
     */
    private int columnWidth;
    private int cellHeight;
    /**
     * selectMode comes from the "select_mode" argument and is fixed for the segment's life;
     * searchMode is switched by onQueryChanged.
     */
    private boolean selectMode;
    private boolean searchMode;

    private View progressView;
    private View emptyView;
    private FabActivityHelper scrollInspector;

    /**
     * The theme whose panel is open in group_config. It is compared by packageName to skip
     * reopening the same panel and to draw the selection marker in getView.
     */
    private ThemeAdapter.ThemeItem selectedItem;

    /**
     * Posts the help dialog 500 ms later, and only when host.utils reports this key as first-time;
     * showHelp checks rootView again, so nothing shows if the view is gone by then.
     */
    private void showHelpIfNeeded() {
        if (host.utils.isFirstTime("5a150547-fd27-4f84-95ec-9185a1efabe7")) {
            TaskExecutor.INSTANCE.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelp();
                }
            }, 500);
        }
    }

    /**
     * While ThemeLoader is still loading, the spinner shows and the empty view is hidden; once
     * loading ends, the empty view shows only when the total is zero. The rootView guard matters
     * because ThemeAdapter calls this from an event callback that can arrive while no view exists.
     */
    private void updateEmptyState() {
        if (rootView != null) {
            ThemeLoader themeLoader = ThemeLoader.from(host);
            if (themeLoader.isLoading()) {
                progressView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(themeLoader.getTotalThemes() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showHelp() {
        if (rootView != null) {
            AlertDialogFragment alert = new AlertDialogFragment();
            alert.setTitle(host.getString(R.string.ALUtilities_gen_Help));
            alert.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
            alert.setMessage(host.getString(R.string.IconGallery_themeHelp));
            alert.show(manager.getFragmentManager(), null);
        }
    }

    /**
     * Builds the descriptor the segment framework uses to create this segment: its tag, class,
     * root layout and a title read through the given Single.
     */
    public static FragmentBuilder createDescriptor(Single single) {
        FragmentBuilder descriptor = new FragmentBuilder();
        descriptor.setTag("IconThemesSet");
        descriptor.setSegmentClass(IconThemesSetFragment.class);
        descriptor.setMainSegmentName("SegmentIconThemesSet");
        descriptor.setRootLayoutId(R.layout.segment_icon_themes_set);
        descriptor.setTitle(single.getString(R.string.MainMenu_IconsThemes));
        return descriptor;
    }

    /**
     * Detaches the adapter from host.tracker, so package and theme events stop reaching it after
     * this point.
     */
    @Override
    public void onPause() {
        themeAdapter.unregister();
        super.onPause();
    }

    /**
     * Shows the list of launcher names from theme_launchers, each with the store icon. The pick
     * comes back through onInstallThemeDialogResult, which matches it by the dialog tag passed to
     * show.
     */
    @ClickCallback(R.id.fab_button_add_theme)
    public boolean onInstallThemeClicked(CallbackController args) {
        host.logger.debug(this, "ACTION_INSTALL_THEME");
        AlertDialogFragment alert = new AlertDialogFragment();
        ArrayList<String> items = new ArrayList<String>();

        Collections.addAll(items, host.context.getResources().getStringArray(R.array.theme_launchers));

        alert.setAdapterNames(items);
        alert.setIconsResId(R.drawable.ic_action_playstore);
        alert.setTitle(host.getString(R.string.IconGallery_installThemeDialogTitle));
        alert.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Close));
        alert.show(manager.getFragmentManager(), "SegmentIconThemesSetInstallThemeDialog");
        return true;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // Tablets use a sixth of the long edge and phones a third of the short edge, so the width
        // does not change with rotation. Example: a 1080x1920 phone gives columnWidth 360 and
        // cellHeight 214*360/128 = 601 after integer division.
        Point size = host.utils.getScreenSize();
        int shortEdge = Math.min(size.x, size.y);
        int longEdge = Math.max(size.x, size.y);

        boolean isTablet = host.utils.isTablet();
        if (isTablet) {
            columnWidth = longEdge / 6;
        } else {
            columnWidth = shortEdge / 3;
        }

        // cells keep a 128:214 aspect ratio
        cellHeight = 214 * columnWidth / 128;
        // Both adapters are created here because setRootView and onQueryChanged attach them to the
        // grid later.
        themeAdapter = new ThemeAdapter(host);
        searchAdapter = new IconThemeAdapter(host);

        selectMode = arguments.getBoolean("select_mode");

        // The helper is bound to grid_main here; it gets the add button only later in setRootView,
        // and only outside select mode.
        scrollInspector = new FabActivityHelper();
        addChildSegment(scrollInspector, "SegmentScrollInspector", R.id.grid_main);

        // Added with container id 0; its query changes arrive in onQueryChanged.
        SearchSegment search = new SearchSegment();
        search.setQueryHint(getString(R.string.IconGallery_searchHint));
        search.setQueryListener(this);
        addChildSegment(search, "ThemeSetSearchProxy", 0);
    }

    @FragmentCallback("3d4ece0b-7bb5-444f-b525-2888fd023473")
    public boolean showSearchDialog(CallbackController args) {
        args.redispatch("be00e222-bf5b-4822-8673-b14cd029fbf3");
        manager.close(args.getFragmentManager());
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Outside search mode a click opens the theme's icon grid; in search mode the position
        // indexes the search adapter's icons instead.
        if (!searchMode) {
            ThemeAdapter.ThemeItem theme = (ThemeAdapter.ThemeItem) themeAdapter.getItem(position);

            // A new grid opens only when no theme is selected, a different package was tapped, or
            // the grid child is gone; tapping the theme whose grid is already open does nothing.
            if (selectedItem == null || !selectedItem.packageName.equals(theme.packageName) || getChild("SegmentIconThemeGrid") == null) {

                // The caller's object id and select_mode are passed through, so the icon grid can
                // return its result to the same receiver.
                Serializable handler = arguments.getSerializable("param.uuid.objectID");

                FragmentBuilder builder = IconThemeGridSegment.createGrid(theme.themeInfo.title, theme.themeInfo.packageName);
                builder.putSerializable("param.uuid.objectID", handler);
                builder.putBoolean("select_mode", selectMode);

                // The selection moves only when the replace succeeds; notifyDataSetChanged then
                // redraws the selection marker on the cards.
                boolean result = replaceSegment(R.id.group_config, builder);

                if (result) {
                    selectedItem = theme;
                    themeAdapter.notifyDataSetChanged();
                }
            }
        } else {
            ThemeStore.ThemeIcon themeIcon = searchAdapter.getThemes().getItem(position);
            // In select mode the icon bitmap is dispatched with this segment's original arguments
            // and the segment closes; otherwise a toast shows the theme title and icon name.
            if (selectMode) {
                Bitmap bitmap = searchAdapter.loadBitmap(themeIcon);
                getCallbackController().withValue(bitmap).withBundle(arguments).dispatch("be00e222-bf5b-4822-8673-b14cd029fbf3");
                manager.close(manager.getFragmentManager());
            } else {
                GlobalDbHelper dbHelper = GlobalDbHelper.fromServices(host);
                ThemeStore.Theme theme = dbHelper.themes.getThemeById(themeIcon.themeId);
                Toast.makeText(manager.activity, theme.title + " : " + themeIcon.name, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Long press opens the info panel, only outside select and search mode. It returns false,
        // leaving the event unconsumed, when this theme's info panel is already open.
        if (!selectMode && !searchMode) {
            ThemeAdapter.ThemeItem theme = (ThemeAdapter.ThemeItem) themeAdapter.getItem(position);

            if (selectedItem != null && selectedItem.packageName.equals(theme.packageName) && getChild("SegmentIconThemeInfo") != null) {
                return false;
            }

            boolean result =
                    replaceSegment(R.id.group_config, IconThemeInfoFragment.createSegment(theme.themeInfo.title, theme.packageName));

            if (result) {
                selectedItem = theme;
                themeAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The theme menu, including the help item handled in onOptionsItemSelected, is only
        // inflated outside select mode.
        if (!selectMode) {
            inflater.inflate(R.menu.icon_themes_set, menu);
        }
    }

    @Override
    protected void setRootView(View view) {
        // The adapter and column width follow the current searchMode, so a recreated view keeps
        // showing search results if a query was active.
        super.setRootView(view);

        GridView grid = view.findViewById(R.id.grid_main);

        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);

        if (!searchMode) {
            grid.setColumnWidth(this.columnWidth);
            grid.setAdapter(themeAdapter);
        } else {
            // thinner cells for icons
            grid.setColumnWidth(host.utils.getIconSize(R.dimen.gallery_theme_icon_item_padding));
            grid.setAdapter(searchAdapter);
        }

        progressView = findView(R.id.progressBar_parse);
        emptyView = findView(R.id.empty_themes);

        updateEmptyState();

        // group_config exists only in layouts that have a side panel; there a placeholder message
        // fills it until a theme is picked.
        if (this.isIdAvailable(R.id.group_config)) {
            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.IconGallery_noThemesSelection));
        }

        showHelpIfNeeded();

        FloatingActionButton fab = findView(R.id.fab_button_add_theme);
        // The manager receives the button click; onInstallThemeClicked carries the ClickCallback
        // id for this button.
        fab.setOnClickListener(manager);

        // In select mode the add button is hidden and never handed to the scroll helper.
        if (selectMode) {
            fab.setVisibility(View.GONE);
        } else {
            scrollInspector.setFab(fab);
        }
    }

    @Override
    public void onQueryChanged(SearchSegment segment, String query) {
        // A null or empty query returns the grid to the theme cards at columnWidth; any other text
        // switches to the narrower icon cells and hands the query to the search adapter.
        GridView grid = findView(R.id.grid_main);

        if (query == null || query.length() == 0) {
            grid.setColumnWidth(this.columnWidth);
            grid.setAdapter(themeAdapter);
            searchMode = false;
        } else {
            // thinner cells for icons
            grid.setColumnWidth(host.utils.getIconSize(R.dimen.gallery_theme_icon_item_padding));
            grid.setAdapter(searchAdapter);
            searchAdapter.setPackageName(query);

            searchMode = true;
        }
    }

    @Override
    protected boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onInstallThemeDialogResult(CallbackController args) {

        // Only the install dialog's result is handled here; results from other dialogs return
        // false so other handlers can take them.
        Bundle args2 = args.getResultBundle();

        if (args.hasName("SegmentIconThemesSetInstallThemeDialog")) {
            // The chosen row indexes theme_search_templates, so its entries must line up with
            // theme_launchers. An index outside the array, such as a negative one, opens nothing,
            // yet the result still counts as handled.
            int index = args2.getInt("adapter_selected_pos");
            String[] templates = host.context.getResources().getStringArray(R.array.theme_search_templates);
            if (index >= 0 && index < templates.length) {
                String searchTemplate = templates[index];
                host.utils.openUrl(manager.activity, searchTemplate, true);
            }
            return true;
        }

        return false;
    }

    @FragmentCallback("34d5f733-dd97-4b17-942c-ba6b72c763b7")
    public boolean onThemeRemoved(CallbackController args) {
        // The callback key is a package name. When the adapter holds that package, addTheme pushes
        // a fresh item for it through selection.update.
        String packageName = args.getKey();
        ThemeAdapter.ThemeItem previous = themeAdapter.getSelection().getByKey(packageName);
        if (previous != null) {
            themeAdapter.addTheme(packageName);
        }
        return true;
    }

    /**
     * Grid adapter over ThemeItem entries keyed by package name; it also listens for package and
     * theme events through host.tracker.
     */
    private class ThemeAdapter extends SelectionAdapter<ThemeAdapter.ThemeItem> {

        private PackageManager packageManager;
        private int textSize;
        /**
         * cornerRadius rounds the cover, clipRight trims the rounded area on its right and bottom
         * edges, and textSize is the height of the dark strip at the bottom.
         */
        private int cornerRadius;
        private int clipRight;

        ThemeAdapter(Single single) {
            super(single);
            this.packageManager = host.context.getPackageManager();

            // Attaching to the tracker routes the StringCallback methods below to this adapter
            // until unregister detaches it.
            host.tracker.attach(this);

            Resources resources = host.context.getResources();
            clipRight = resources.getDimensionPixelSize(R.dimen.gallery_theme_right_clip);
            cornerRadius = resources.getDimensionPixelSize(R.dimen.gallery_item_corner_radius);
            textSize = resources.getDimensionPixelSize(R.dimen.gallery_item_text_size);

            AsyncDataList.Sorter sorter = selection.sorter();
            // Items without themeInfo sort after all others; higher ratings come first, and equal
            // ratings fall back to title ignoring case. Example: ratings 5 and 3 give 3 - 5 = -2,
            // so the rating-5 theme comes first.
            sorter.add(new Comparator<ThemeItem>() {
                @Override
                public int compare(ThemeItem lhs, ThemeItem rhs) {
                    ThemeStore.Theme lht = lhs.themeInfo;
                    ThemeStore.Theme rht = rhs.themeInfo;

                    if (lht == null) {
                        return 1;
                    } else if (rht == null) {
                        return -1;
                    } else {
                        if (lht.rating == rht.rating) {
                            return lht.title.compareToIgnoreCase(rht.title);
                        } else {
                            return rht.rating - lht.rating;
                        }
                    }
                }
            });

            sorter.apply();

            selection.fill(new AsyncDataList.FillTask<ThemeItem>() {

                @Override
                protected void load() {
                    // One item per package reported by ThemeLoader; each is filled in by prepare.
                    for (String packageName : ThemeLoader.from(host).getThemes()) {
                        ThemeItem item = new ThemeItem();
                        item.packageName = packageName;
                        update(item);
                    }
                }
            });
        }

        /**
         * Theme loading events refresh the spinner and empty view of the outer segment.
         */
        @StringCallback("d964d20b-ffc5-4033-b318-09a6c1934063")
        public void onThemesChanged(Object value) {
            updateEmptyState();
        }

        /**
         * Keyed by packageName, so selection.update, remove and getByKey all match items by
         * package. themeInfo, icon and wallpaperCount stay unset until prepare runs.
         */
        public class ThemeItem implements AsyncDataList.KeyedItem {

            public String packageName;
            public ThemeStore.Theme themeInfo;
            Bitmap icon;
            int wallpaperCount;

            @Override
            public Object getKey() {
                return packageName;
            }

            @Override
            public void prepare() {

                GlobalDbHelper dbHelper = GlobalDbHelper.fromServices(host);
                themeInfo = dbHelper.themes.getThemeByPackage(packageName);

                if (themeInfo != null) {
                    // The cover is built once per cacheId under the "cover" name. When the theme
                    // lists previews, the first id of the comma-separated list is drawn with
                    // forceFit; otherwise the package's app icon is drawn at its own size when it
                    // fits. A package that is no longer installed throws NameNotFoundException
                    // here.
                    icon = host.imageCache.getOrLoad(themeInfo.cacheId, "cover", new Callable<Bitmap>() {
                        @Override
                        public Bitmap call() throws PackageManager.NameNotFoundException {
                            Resources res = packageManager.getResourcesForApplication(packageName);
                            boolean forceFit;

                            if (themeInfo.preview != null) {
                                String[] previewIds = themeInfo.preview.split(",");
                                Drawable drawable = ThemeLoader.from(host).loadDrawable(res, Integer.parseInt(previewIds[0]));
                                forceFit = true;
                                return renderIcon(drawable, forceFit);
                            } else {
                                Drawable themeIcon = packageManager.getApplicationIcon(packageName);
                                forceFit = false;
                                return renderIcon(themeIcon, forceFit);
                            }
                        }
                    });

                    // Counts the comma-separated wallpaper entries, so "a,b" gives 2 and a null
                    // list gives 0.
                    String[] wallpapers = themeInfo.wallpapers != null ? themeInfo.wallpapers.split(",") : null;
                    wallpaperCount = wallpapers != null ? wallpapers.length : 0;

                } else {
                    host.logger.warn(this, "Could not find theme wrapper for package = " + packageName);
                }
            }

            Bitmap renderIcon(Drawable source, boolean forceFit) {
                // Draws on a transparent columnWidth by cellHeight bitmap, clipped to a rounded
                // rectangle shortened by clipRight on the right and bottom.
                Bitmap preview = Bitmap.createBitmap(columnWidth, cellHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(preview);

                canvas.drawARGB(0, 0, 0, 0);

                Path clipPath = new Path();
                Rect destRectangle = new Rect(0, 0, columnWidth - clipRight, cellHeight - clipRight);
                clipPath.addRoundRect(new RectF(destRectangle), cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(clipPath, Region.Op.INTERSECT);

                // The intrinsic size is read only from a BitmapDrawable, or a StateListDrawable
                // whose current state is one; any other drawable is stretched over the whole
                // rounded area.
                Rect destClipRectangle = null;

                if (source != null) {
                    if (source instanceof BitmapDrawable) {
                        BitmapDrawable bd = (BitmapDrawable) source;
                        Bitmap bitmap = bd.getBitmap();
                        destClipRectangle = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    } else if (source instanceof StateListDrawable) {
                        StateListDrawable sd = (StateListDrawable) source;
                        Drawable cd = sd.getCurrent();
                        if (cd instanceof BitmapDrawable) {
                            BitmapDrawable bd = (BitmapDrawable) cd;
                            Bitmap bitmap = bd.getBitmap();
                            destClipRectangle = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                        }
                    }

                    Rect drawRectangle = destRectangle;

                    // scale the drawable to fill the cell, centered
                    if (destClipRectangle != null && destClipRectangle.width() != 0 && destClipRectangle.height() != 0) {
                        int drawWidth = destClipRectangle.width();
                        int drawHeight = destClipRectangle.height();

                        // Fit width first, then, if the height falls short, fit height, so the
                        // image covers the area and the excess is clipped. Example: a 330x571 area
                        // with a 100x100 preview and forceFit gives 330x330, then 571x571.
                        if (drawWidth > destRectangle.width() || drawHeight > destClipRectangle.height() || forceFit) {
                            drawWidth = destRectangle.width();
                            drawHeight = drawWidth * destClipRectangle.height() / destClipRectangle.width();

                            if (drawHeight < destRectangle.height()) {
                                drawHeight = destRectangle.height();
                                drawWidth = drawHeight * destClipRectangle.width() / destClipRectangle.height();
                            }
                        }

                        // Centers the drawn rectangle in the area; when it is larger, the offsets
                        // go negative (left = (330 - 571) / 2 = -120 in the example above) and the
                        // clip crops both sides.
                        Rect newRect = new Rect();
                        newRect.left = destRectangle.left + (destRectangle.width() - drawWidth) / 2;
                        newRect.top = destRectangle.top + (destRectangle.height() - drawHeight) / 2;
                        newRect.right = newRect.left + drawWidth;
                        newRect.bottom = newRect.top + drawHeight;

                        drawRectangle = newRect;
                    }

                    source.setBounds(drawRectangle);
                    source.draw(canvas);
                }

                // A translucent dark strip textSize high is painted along the bottom of the
                // rounded area.
                Paint paint = new Paint();
                paint.setColor(0xD0000000);
                destRectangle.top = destRectangle.bottom - textSize;
                canvas.drawRect(destRectangle, paint);

                Rect destBroderRectangle = new Rect(0, 0, columnWidth, cellHeight);
                canvas.clipRect(destBroderRectangle, Region.Op.INTERSECT);

                // The frame drawable is stretched over the full cell bounds and drawn last, on top
                // of the cover and strip.
                Drawable frame = host.utils.getDrawable(R.drawable.ic_gallery_item_background);
                frame.setBounds(destBroderRectangle);
                frame.draw(canvas);

                return preview;
            }
        }


        @Override
        public View getView(int position, View cell, ViewGroup parent) {

            if (cell == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                cell = inflater.inflate(R.layout.cell_segment_icon_themes_grid, parent, false);

                ViewGroup.LayoutParams params = cell.getLayoutParams();
                params.width = columnWidth;
                params.height = cellHeight;
                cell.setLayoutParams(params);
            }

            ThemeItem item = (ThemeItem) getItem(position);

            ImageView image = cell.findViewById(R.id.icon_main);
            image.setImageBitmap(item.icon);

            if (item.themeInfo != null) {
                TextView text = cell.findViewById(R.id.text_main);
                text.setText(item.themeInfo.title);

                ImageView ratingImage = cell.findViewById(R.id.image_rating);
                // A rating of 0 hides the star image; any other rating indexes RATING_ICONS at
                // rating - 1.
                if (item.themeInfo.rating == 0) {
                    ratingImage.setVisibility(View.GONE);
                } else {
                    ratingImage.setVisibility(View.VISIBLE);
                    ratingImage.setImageResource(RATING_ICONS[item.themeInfo.rating - 1]);
                }

                View selectionView = cell.findViewById(R.id.image_selection);
                // The marker shows only on the card whose package matches selectedItem.
                selectionView.setVisibility((selectedItem != null && selectedItem.packageName.equals(item.packageName)) ? View.VISIBLE : View.GONE);
            }

            TextView iconsCount = cell.findViewById(R.id.text_iconsCount);
            // Without theme info the icon count falls back to 0, still passed through the plural
            // resource.
            int iconsC = item.themeInfo != null ? item.themeInfo.iconsCount : 0;
            iconsCount.setText(host.context.getResources().getQuantityString(R.plurals.IconGallery_icons, iconsC, iconsC));

            TextView wallpapersCount = cell.findViewById(R.id.text_wallpapersCount);
            wallpapersCount.setText(host.context.getResources().getQuantityString(R.plurals.IconGallery_wallpapers, item.wallpaperCount, item.wallpaperCount));

            return cell;
        }

        @StringCallback("cd870962-d5fd-432e-b2c4-8bac17026fbc")
        public void onPackageAdded(String packageName) {
            this.addTheme(packageName);
        }

        void addTheme(String packageName) {
            // A bare item with only packageName is passed to selection.update; prepare is what
            // fills in the theme data, as for the items created in load.
            ThemeItem item = new ThemeItem();
            item.packageName = packageName;

            selection.update(item);
        }

        @StringCallback("76b594e8-eac8-40d6-b945-0519ba239c2f")
        public void onPackageRemoved(String packageName) {
            selection.remove(packageName);

            if (selectedItem != null && selectedItem.packageName.equals(packageName)) {
                TaskExecutor.INSTANCE.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null && rootView.findViewById(R.id.group_config) != null) {
                            replaceSegment(R.id.group_config, SegmentInfoFragment.newInstance(R.string.IconGallery_noThemesSelection));
                        }
                    }
                });
            }
        }

        /**
         * Counterpart of the attach in the constructor; called from the segment's onPause.
         */
        public void unregister() {
            this.host.tracker.detach(this);
        }
    }
}
