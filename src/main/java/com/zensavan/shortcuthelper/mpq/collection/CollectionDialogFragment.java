package com.zensavan.shortcuthelper.mpq.collection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ShortcutActivity;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionItem;
import com.zensavan.shortcuthelper.collection.CollectionAccess.CollectionTag;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.ui.CollectionAdapter;
import com.zensavan.shortcuthelper.ui.SelectableCollectionAdapter;
import com.zensavan.shortcuthelper.view.AutoFitRecyclerView;
import com.zensavan.shortcuthelper.view.ViewTypePopup;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.ClickCallback;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;
import app.storage.BitmapScaler;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CollectionDialogFragment extends Segment
    implements View.OnLongClickListener, NavigationManager.BackHandler, CallbackController.ArgsCallback,
        CollectionBrowser.ChangeListener, SelectableCollectionAdapter.ExtendedSelectionListener 
{
    /** request code of the layout editor */
    private static final int REQUEST_LAYOUT_PARAMS = 1005;

    /** adapter of the collection list */
    private CollectionAdapter collectionAdapter;
    
    /** navigation inside the collection */
    private CollectionBrowser sampleDialog;
    
    /** render icon for the action buttons */
    private BitmapScaler iconRenderer;
    
    /** true if dialog has personalized background color of the title area and controls */
    private boolean hasCustomTheme;
    
    /** search logic and view */
    private SearchSegment searchPanel;
    
    /** allow to populate empty panel */
    private boolean showEmptyView;
    
    /** view type popup */
    private ViewTypePopup viewMode;
    
    /** true if dialog has broken parameters */
    private boolean sampleFailed;

    /** color of the title icons, delimiter and texts */
    private int backgroundColor;
    
    /** theme color of the list and popups */
    private int foregroundColor;
    
    /** 
     * fills out hasCustomTheme, backgroundColor and foregroundColor
     */
    private void loadColorScheme()
    {
        // The params come from loadLayoutPrefs, which already merges global settings when this
        // scheme inherits them.
        String schemeClass = arguments.getString("uuid_scheme");
        DialogLayoutParams params = new DialogLayoutParams();
        loadLayoutPrefs(host, schemeClass, params);
        // With flag 8 set, the dim color becomes backgroundColor (icons, delimiter, texts) and the
        // background alpha value becomes foregroundColor.
        if( params.hasFlag(8) )
        {
            hasCustomTheme = true;
            backgroundColor = params.getDimColor();
            foregroundColor = params.getBackgroundAlpha();
        }
        else
        {
            // A non-numeric theme code makes parseInt throw. Codes 0 and -1 take the white branch.
            int exT = Integer.parseInt(params.getExtra("exT", "0"));
            // Code 3 follows the system. Outside night mode it acts as 2; in night mode it stays 3
            // and takes the white branch.
            if( exT == 3 )
            {
                Configuration config = manager.activity.getResources().getConfiguration();
                boolean nightMode = ( (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES );
                if( !nightMode )
                {
                    exT = 2;
                }
            }
            
            if( exT == 2 )
            {
                backgroundColor = Color.DKGRAY;
                foregroundColor = Color.WHITE;
            }
            else
            {
                backgroundColor = Color.WHITE;
                foregroundColor = Color.parseColor("#424242");
            }
        }
    }
    
    /**
     * factory method building the description of the collection dialog
     */
    public static FragmentBuilder createSegmentDialog()
    {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("SegmentDialogCollection");
        builder.setSegmentClass( CollectionDialogFragment.class );
        builder.setMainSegmentName("SegmentDialogCollection");
        builder.setRootLayoutId(R.layout.segment_dialog_collection);
        return builder;
    }



    @Override
    public void onPause()
    {
        if( !sampleFailed )
        {
            // The screen is tracked only when the navigation state was restored.
            getCallbackController().dispatchToAll("96734b70-2920-44a3-8cf5-c57c080bc67a");
        }

        super.onPause();
    }



    @Override
    protected void onAttached()
    {
        super.onAttached();

        // The adapter must exist before the search panel, which filters its inner adapter
        // directly.
        collectionAdapter = new CollectionAdapter(host);
        collectionAdapter.setExtendedListener(this);
        
        //create search logic and bar view
        searchPanel = new SearchSegment();
        searchPanel.setViewIds(R.id.edit_search, R.id.group_actions);
        
        // search panel perform filtering of the list, means directly interact with adapter
        searchPanel.setQueryListener( (SearchSegment.QueryListener)collectionAdapter.getSelection() );
        
        addChildSegment(searchPanel, "searchSegment", R.id.group_topBar);
        
        // prepare various controls
        iconRenderer = new BitmapScaler( host.context );
        // viewMode is created before the sample is parsed, so onDestroyView can dismiss it even when
        // attaching stops early.
        viewMode = new ViewTypePopup(host, "SegmentDialogCollectionViewType", 2);
        viewMode.setListener(collectionAdapter);
        

        // restore navigation state from the sample intent
        String sample = arguments.getString("sample");
        Intent intent = null;
        try
        {
            // A sample that can't be parsed closes the dialog at once. setBackPressHandler is the
            // same call goBack uses to leave.
            intent = Intent.parseUri(sample, 0);
        }
        catch (Exception e)
        {
            host.logger.logException("Something fail", e);
            sampleFailed = true;
            setBackPressHandler();
            return;
        }

        sampleDialog = new CollectionBrowser( host, collectionAdapter.getSelection() );
        sampleDialog.setChangeListener(this);
        if( !sampleDialog.restoreFromIntent(intent) )
        {
            // The failure is handled in setRootView, which closes the dialog before any view
            // setup.
            sampleFailed = true;
        }
    }

    @Override
    protected void setRootView(View roView)
    {
        super.setRootView(roView);

        if(sampleFailed)
        {
            // sample failed? then better to remove
            setBackPressHandler();
            
            
            getCallbackController().dispatchToAll("cdcab580-005c-4172-8140-c528571dddaf");
            return;
        }
        
        
        // Colors must be loaded before any icon is rendered, since setIconImage tints with
        // backgroundColor.
        loadColorScheme();
        collectionAdapter.setTheme(foregroundColor);
        if( hasCustomTheme )
        {
            collectionAdapter.setAnchorPosition(backgroundColor);
        }
        

        setIconImage(R.id.button_search, R.drawable.util_action_search);
        setIconImage(R.id.button_view, R.drawable.ic_action_view);
        setIconImage(R.id.button_sample, R.drawable.ic_action_sample);
        findView(R.id.view_titleDelimiter).setBackgroundColor(backgroundColor);

        findView(R.id.group_titleArea).setOnLongClickListener(this);
        
        if( hasCustomTheme )
        {
            ((TextView)findView(R.id.text_collection)).setTextColor(backgroundColor);
            ((EditText)findView(R.id.edit_search)).setTextColor(backgroundColor);
        }
        
        // default click handling of the top bar buttons
        setDefaultClickListeners(
                new int[]{R.id.button_back, R.id.button_search, R.id.button_view, R.id.button_sample} );

        // This runs after the icons so the back button gets its state-dependent icon and the title
        // its text. rootView is already set by super.setRootView.
        onChanged();

        AutoFitRecyclerView recyclerView = findView(R.id.recycleView);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(collectionAdapter);


        // Called once the adapter is attached, so the empty text matches the current mode.
        updateEmptyView();
        sampleDialog.setAnchorView(recyclerView);

    }

    @Override
    public void onDestroyView()
    {
        // The popup is dismissed before the segment itself is destroyed.
        viewMode.dismiss();
        super.onDestroyView();
    }

    /**
     * we need populate icon images for the controls buttons, they
     * have to have correspondent color, so we need  rebuild them.
     * 
     * @param viewId
     * @param iconId
     */
    private void setIconImage(int viewId, int iconId)
    {
        // The renderer is shared, so the icon and color are set on every call. Each call renders a
        // new bitmap.
        iconRenderer.setIcon(iconId);
        iconRenderer.setColor(backgroundColor);
        Bitmap bitmap = iconRenderer.build();
        ImageView imageView = findView(viewId);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * refresh the back button icon and the title
     */
    @Override
    public void onChanged()
    {
        // The browser listener is registered in onAttached, so changes can arrive before the view
        // exists.
        if( rootView != null )
        {
            // Show an arrow while a back step remains (open search or browser history). Show a
            // close icon when back would dismiss the dialog.
            int secondIconId = canGoBack() ? R.drawable.util_menu_back : R.drawable.ic_action_close;
            
            // reflect state
            setIconImage(R.id.button_back, secondIconId);
            TextView textView = findView(R.id.text_title);
            textView.setText( sampleDialog.getTitle() );
        }
    }

    @Override
    public void goBack()
    {
        // Back steps go in this order: close the search, then navigate up in the browser, then
        // dismiss the dialog. canGoBack must follow the same order.
        if( searchPanel.isVisible() )
        {
            // perform cancel of the search first
            searchPanel.collapseSearch();
            // Refresh so the icon changes once the search no longer counts as a back step.
            onChanged();
        }
        else if( sampleDialog.canGoBack() )
        {
            sampleDialog.goBack();
        }
        else
        {
            setBackPressHandler();
        }
    }

    @Override
    public boolean canGoBack()
    {
        // continue process back presses before each dialog
        if( searchPanel.isVisible() )
        {
            return true;
        }

        // then sample dialog
        return sampleDialog.canGoBack();
    }
    
    @Override
    protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On RESULT_OK the editor returns the new layout as a URI string in "layout_params".
        if(requestCode == REQUEST_LAYOUT_PARAMS && resultCode == Activity.RESULT_OK)
        {
            // save the new layout and recreate the activity
            String uri = data.getStringExtra("layout_params");
            String schemeClass = arguments.getString("uuid_scheme");
            // The layout is saved per scheme, so after recreate loadColorScheme reads it through
            // loadLayoutPrefs.
            saveLayoutPrefs(host, schemeClass, uri);
            FragmentBuilder.putLayoutArg(host.getStore( manager.getFragmentManager() ), uri);
            
            manager.activity.recreate();
            return true;
        }

        return super.dispatchActivityResult(requestCode, resultCode, data);
    }
    
    //---------------------------------------------------------------------------------------------------
    // button handlers
    
    /** open the search panel */
    @ClickCallback(R.id.button_search)
    public boolean refreshSearch(CallbackController args)
    {
        // Opening the search makes canGoBack true, so onChanged swaps the close icon for the back
        // arrow.
        searchPanel.openSearch();
        onChanged();
        return true;
    }
    
    /** back button */
    @ClickCallback(R.id.button_back)
    public boolean goBack(CallbackController args)
    {
        goBack();
        return true;
    }
    
    /**
     * show the navigation popup under the title delimiter
     */
    @ClickCallback(R.id.button_sample)
    public boolean applySampleDelimiter(CallbackController args)
    {
        // The popup is anchored under the title delimiter and uses the dialog's theme colors.
        sampleDialog.showPopup(findView(R.id.view_titleDelimiter), foregroundColor, backgroundColor, true);
        return true;
    }
    
    /**
     * show the view type popup under the title delimiter
     */
    @ClickCallback(R.id.button_view)
    public boolean applyTitleDelimiter(CallbackController args)
    {
        viewMode.show(findView(R.id.view_titleDelimiter), foregroundColor, backgroundColor);
        return true;
    }

    
    
    //---------------------------------------------------------------------------------------------------
    // events

    @Override
    public void onModeChanged(boolean hasItems)
    {
        // switched between content load and
        // nothing to show message
        showEmptyView = hasItems;
        
        // The flag is stored as passed; true shows the empty text.
        updateEmptyView();
    }


    @Override
    public boolean onLongClick(View v)
    {
        int viewId = v.getId();
        switch (viewId)
        {
        // A long press on the title opens the layout editor. Its result comes back through
        // dispatchActivityResult under REQUEST_LAYOUT_PARAMS.
        case R.id.group_titleArea:
        {
            // determine class of the scheme
            String schemeClass = arguments.getString("uuid_scheme");
            DialogLayoutParams params = new DialogLayoutParams();
            // Without scheme prefs this uri is the global layout with flag 8 cleared and exT -1,
            // so the editor starts in inherit mode.
            String uri = loadLayoutPrefs(host, schemeClass, params);
            
            // open the layout editor with the current settings
            Intent intent = MainPrefsFragment.createThemedLayoutIntent(host.context, uri);
            intent.putExtra("exInh", true);
            
            manager.startIntentForResult(intent, REQUEST_LAYOUT_PARAMS);

            return true;
        }
        default:
            // not handled
            return false;
        }
    }


    @Override
    public void onItemToggled(int position)
    {
        // The position indexes the inner adapter, which the search panel filters.
        CollectionItem bag = collectionAdapter.getSelection().getItem(position);

        AlertDialogFragment info = new AlertDialogFragment();
        info.setTitle( getString(R.string.IconGallery_infoDescription) );
        info.setHtmlMessage( buildInfoHtml(bag) );
        info.setNegativeTitle( getString(R.string.ALUtilities_gen_Close) );
        info.show(manager.getFragmentManager(), "item_info_dialog");
    }


    @Override
    public void onRangeChanged(int ofs, int position)
    {
        CollectionItem bag = collectionAdapter.getSelection().getItem(position);

        // Items without an intent are groups. Clicking one navigates into it instead of launching.
        if( bag.intent == null )
        {
            sampleDialog.openItem( bag );
        }
        else
        {
            // do start the activity
            try
            {
                // The stored intent is a URI string. A malformed one is logged and the dialog
                // stays open.
                Intent intent = Intent.parseUri(bag.intent, Intent.URI_ALLOW_UNSAFE);
                
                // do not chain this activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                
                // and store the item execution time
                ShortcutActivity.startIntentSafely(host, manager.activity, intent);
                // The execution is recorded only if the launch call returned without an exception.
                GlobalDbHelper.fromServices(host).collections.recordExecution(bag.id, System.currentTimeMillis());
                

                // close the dialog if requested
                if( arguments.getBoolean("close_on_select", true) )
                {
                    // close_on_select defaults to true when the argument is absent.
                    setBackPressHandler();
                }
            }
            catch (URISyntaxException e)
            {
                host.logger.logException("Fail to decode the intent", e);
            }
        }
    }

    //---------------------------------------------------------------------------------------------------
    // content
    
    /**
     * change state of the empty view depending on how it was requested
     */
    private void updateEmptyView()
    {
        if( rootView != null )
        {
            TextView textView = findView(R.id.emptyView);
            textView.setVisibility( showEmptyView ? View.VISIBLE : View.GONE );

            if( showEmptyView )
            {
                String text = getString(R.string.CollectionShortcut_noItems);
                // While searching or filtering by tags, an empty list means no match rather than
                // an empty collection.
                if( searchPanel.isVisible() || sampleDialog.isTagsSelectorState() )
                {
                    // nothing found while searching or filtering
                    text = getString(R.string.Global_nothingFound);
                }
                
                textView.setText(text);
            }
        }
    }


    
    //---------------------------------------------------------------------------------------------------
    // configure
    
    /**
     * read parameters from shared preferences for defined scheme id
     * @param single
     * @param schemeClass
     * @param params
     * @return layout uri string for the scheme
     */
    public static String loadLayoutPrefs(Single single, String schemeClass, DialogLayoutParams params)
    {
        // Per-scheme settings live in a private file under the key "<scheme>_layout". A null
        // scheme gives "null_layout".
        SharedPreferences prefs = single.context.getSharedPreferences("SegmentDialogCollectionPreferences", Context.MODE_PRIVATE);
        String linkKey = schemeClass + "_layout";
        String uri = prefs.getString(linkKey, null);

        // With no scheme entry, params get the full global settings, background colors included.
        if( uri == null )
        {
            // use common global settings
            SharedPreferences globals = PreferenceManager.getDefaultSharedPreferences(single.context);
            String globalKey = "mainPrefs_theme_collection";
            uri = globals.getString(globalKey, null);
            
            
            // except the background option disable corresponding flag in local prefs
            // and use version without background properties at all
            params.loadFromUri(single, uri);
            
            // The returned uri is a copy of the global one with flag 8 cleared and exT -1. That
            // marker makes a copy saved later keep inheriting from global.
            DialogLayoutParams overlay = new DialogLayoutParams();
            overlay.loadFromUri(single, uri);
            overlay.setFlag(8, false);
            overlay.putExtra("exT", Integer.toString(-1) );

            // use it as result
            uri = overlay.toUri();
        }
        else
        {
            // parse URL
            params.loadFromUri(single, uri);

            // we actually allow inherit properties from
            // main global preferences!!!
            // so we need reload theme if user select inherit from global
            int exT = params.getExtraInt("exT", 0);
            // exT -1 marks inheritance. The global background colors are copied into params if
            // set, otherwise the global theme code is. The returned uri keeps -1.
            if( exT == -1 )
            {
                String globalKey = "mainPrefs_theme_collection";
                SharedPreferences globals = PreferenceManager.getDefaultSharedPreferences(single.context);
                String  suri = globals.getString(globalKey, null);
                    
                // load globals
                DialogLayoutParams globalParams = new DialogLayoutParams();
                globalParams.loadFromUri(single, suri);
                
                if ( globalParams.hasFlag(8) )
                {
                    // apply background colors to corresponding
                    params.setFlag(8, true);
                    params.setDimColor( globalParams.getDimColor() );
                    params.setBackgroundAlpha( globalParams.getBackgroundAlpha() );
                }
                else
                {
                    String exTS = Integer.toString( globalParams.getExtraInt("exT", 0) );
                    // apply extra theme code
                    params.putExtra("exT", exTS);
                }
            }
        }
        
        // The editor opens the returned uri, while the dialog renders from params. The two differ
        // when the scheme inherits.
        return uri;
    }

    /**
     * for given scheme write layout parameters
     * 
     * @param single
     * @param schemeClass
     * @param uri
     */
    public static void saveLayoutPrefs(Single single, String schemeClass, String uri)
    {
        SharedPreferences prefs = single.context.getSharedPreferences("SegmentDialogCollectionPreferences", Context.MODE_PRIVATE);
        String linkKey = schemeClass + "_layout";
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(linkKey, uri).apply();
    }

    /**
     * prepare html version to appear in the dialog
     * 
     * @param bag
     * @return html text for the info dialog
     */
    private String buildInfoHtml(CollectionItem bag)
    {
        // reread item to make sure data actual
        bag = GlobalDbHelper.fromServices(host).collections.findById(bag.id);
        ArrayList<CollectionTag> tags = GlobalDbHelper.fromServices(host).collections.getItemTags(bag.id);

        StringBuilder hbuf = new StringBuilder();
        hbuf.append("<b>").append( getString(R.string.ConfigIntent_NameLabel) ).append("</b><br>")
            .append( bag.name ).append("<br><br>");
        
        // add description if present
        String d = bag.description;
        // A null or empty description is left out.
        if( d != null && d.length() != 0 )
        {
            hbuf.append("<b>").append( getString(R.string.CollectionEditor_chooserDescTitle) ).append("</b><br>")
                .append( bag.description ).append("<br><br>");
        }
        
        // add tags
        if( tags.size() > 0 )
        {
            hbuf.append("<b>").append( getString(R.string.CollectionEditor_chooserTagsTitle) ).append("</b><br>");
            for (int i = 0; i < tags.size(); i++)
            {
                CollectionTag tag = tags.get(i);
                if(i > 0)
                {
                    // Tags are joined by a bare comma with no space.
                    hbuf.append(',');
                }
                hbuf.append( tag.name );
            }
            hbuf.append("<br><br>");
        }

        // add time stats
        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
        hbuf.append("<b>").append( getString(R.string.CollectionEditor_creationTime) ).append("</b><br>")
            .append( dateTimeFormat.format(new Date(bag.timeCreate)) ).append("<br><br>" );
        hbuf.append("<b>").append( getString(R.string.CollectionEditor_changeTime) ).append("</b><br>")
            .append( dateTimeFormat.format(new Date(bag.timeChange)) ).append("<br><br>");
        // A timeExec of 0 means the item has never been run.
        hbuf.append("<b>").append( getString(R.string.CollectionEditor_lastExeTime) ).append("</b><br>")
            .append((bag.timeExec == 0) ? 
                    getString(R.string.CollectionEditor_notExecutedYet) : 
                        dateTimeFormat.format(new Date(bag.timeExec)))
            .append("<br><br>");
        hbuf.append("<b>").append( getString(R.string.CollectionEditor_executeCount) ).append("</b><br>")
            .append( Long.toString(bag.executeCount) ).append("<br><br>");

        return hbuf.toString();
    }


}
