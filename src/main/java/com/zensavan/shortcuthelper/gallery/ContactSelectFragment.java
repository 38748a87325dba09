/*
 * Lets the user pick a contact from a searchable list and shows the settings segment for that
 * contact beside it. When attached, it builds a ContactAdapter and a child SearchSegment whose
 * query listener is the adapter's selection object. When the root view is set, the list is bound
 * to that adapter, the config area gets a placeholder, and a contacts permission request is
 * dispatched once. A click on a new contact puts a ContactShortcutSegment built for that contact
 * in the config area. A READ_CONTACTS permission result reloads the adapter.
 */
package com.zensavan.shortcuthelper.gallery;

import android.Manifest;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.xor.SegmentInfoFragment;
import com.zensavan.shortcuthelper.ui.ContactAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;

import app.segment.FragmentBuilder;
import app.segment.SearchSegment;
import app.segment.Segment;

public class ContactSelectFragment extends Segment implements AdapterView.OnItemClickListener, CallbackController.ArgsCallback {
    private ContactAdapter adapter;
    private ContactAdapter.Contact selectedItem;
    private boolean permissionRequested;

    /**
     * Callers use the returned builder to open this segment; the title is read from the host's
     * string resources.
     */
    public static FragmentBuilder buildConfig(Single host) {
        FragmentBuilder config = new FragmentBuilder();
        config.setTag( "ContactShortcutSelectApp" );
        config.setSegmentClass( ContactSelectFragment.class );
        config.setMainSegmentName( "ContactShortcut" );
        config.setRootLayoutId( R.layout.segment_shortcut_contact );
        config.setTitle( host.getString(R.string.IntroActivity_add_contact_shortcut) );

        return config;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // The adapter must exist before setRootView binds it to the list, so it is created here
        // during attach.
        adapter = new ContactAdapter( host );
        SearchSegment search = new SearchSegment();
        search.setQueryHint( getString(R.string.ContactShortcut_SearchHint) );
        // The search box and the list share one adapter, so a typed query filters the list the
        // user picks from.
        search.setQueryListener( (SearchSegment.QueryListener) adapter.getSelection() );

        addChildSegment( search, "ContactShortcutSearchProxy", 0 );
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ContactAdapter.Contact contact = (ContactAdapter.Contact) adapter.getItem( position );
        // A second click on the current contact returns early. On the first click selectedItem is
        // still null, so the click goes through.
        if ( contact.equals( selectedItem ))
            return;

        host.logger.error(this, "SELECT_CONTACT");
        FragmentBuilder config = ContactShortcutSegment.buildSegment( host );
        config.setParameters( ContactShortcutSegment.createArguments( contact ));

        // The row is highlighted and selectedItem is stored only when replaceSegment reports
        // success; otherwise the previous selection stays as it is.
        if ( replaceSegment( R.id.group_config, config ))
        {
            adapter.getSelection().select( position, true );
            selectedItem = contact;
        }
    }

    @Override
    protected void setRootView(View root) {
        super.setRootView(root);
        ListView list = root.findViewById( R.id.list_main );
        list.setAdapter( adapter );
        list.setOnItemClickListener( this );

        // Until a contact is chosen, the config area shows a "no contact selected" message, but
        // only when the layout has that container.
        if ( isIdAvailable( R.id.group_config ))
            replaceSegment( R.id.group_config, SegmentInfoFragment.newInstance( R.string.ContactShortcut_noContactSelection ));

        // The flag is an instance field, so a recreated root view does not dispatch the request a
        // second time.
        if ( ! permissionRequested ) {
            permissionRequested = true;

            getCallbackController().withKey(getString(R.string.ContactShortcut_PermissionDialog_Title))
                    .withTitle( getString(R.string.ContactShortcut_PermissionDialog_Message) )
                    .dispatch( "83f9c60b-9667-4d1a-8d20-86bfd920c394" );
        }
    }

    @FragmentCallback("0927798e-64e1-45c9-9fee-163be8106975")
    public boolean onPermissionResult( CallbackController args ) {
        // Only a READ_CONTACTS result reloads the adapter and returns true; any other key returns
        // false.
        if ( Manifest.permission.READ_CONTACTS.equals( args.getKey() ) ) {
            adapter.reload();
            return true;
        }

        return false;
    }
}
