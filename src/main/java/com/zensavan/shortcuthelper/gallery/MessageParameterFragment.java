/*
 * Runs the dialog that adds or edits one message-shortcut parameter of type e-mail (0), subject
 * (1) or phone (2). A paramType of -1 means add mode, where the spinner offers the permitted
 * types; any other value means edit mode, locked to that type. The text field can be typed into
 * directly or filled from a contact list. "Add contacts" switches to contact mode and filters the
 * list by the current text; "accept" writes the selected names back as one "; "-joined string.
 * "Apply" dispatches the text and selected type through the callback controller. Cancel only calls
 * setBackPressHandler.
 */
package com.zensavan.shortcuthelper.gallery;

import android.Manifest;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.ContactAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;

import app.segment.FragmentBuilder;
import app.segment.Segment;

import java.util.ArrayList;

public class MessageParameterFragment extends Segment implements AdapterView.OnItemSelectedListener, View.OnClickListener, TextWatcher, CallbackController.ArgsCallback {
    /**
     * Holds the type codes the spinner may offer; null lets addTypeIfPermitted offer all three.
     */
    private int[] permittedTypes;
    private ContactAdapter contactsAdapter;
    private EditText editText;
    private int paramType;
    private String initialValue;
    private boolean contactsMode = false;
    /**
     * Stays -1 until addTypeIfPermitted records the first permitted type, and is changed
     * afterwards by onItemSelected.
     */
    private int selectedType = -1;
    private boolean permissionRequested;

    public static FragmentBuilder buildConfig(Single host, int paramType) {
        FragmentBuilder config = new FragmentBuilder();
        config.setTag( "SegmentDialogMessageParameters" );
        config.setSegmentClass( MessageParameterFragment.class );
        config.setMainSegmentName( "SegmentDialogMessageParameters" );
        config.setRootLayoutId( R.layout.segment_dialog_message_parameters );
        // A paramType of -1 picks the "add" title; any other value picks the "edit" title.
        config.setTitle( host.getString( (paramType == -1) ? R.string.MessageShortcut_AddParameterTitle : R.string.MessageShortcut_EditParameterTitle ));
        config.getParameters().putInt( "paramType", paramType );

        return config;
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        paramType = arguments.getInt( "paramType" );
        initialValue = arguments.getString( "paramValue" );

        if ( paramType != -1 )
        {
            // In edit mode the parameter's own type is the only one allowed.
            permittedTypes = new int[] { paramType };
        }
        else
        {
            permittedTypes = arguments.getIntArray( "permittedTypes" );
        }

        // e-mail as first permitted type selects the e-mail mode (1), otherwise the phone mode (2)
        boolean practicalMode = permittedTypes != null && permittedTypes[0] == 0;

        // Adapter mode 1 lists e-mail addresses and mode 2 lists phone numbers, matching the codes
        // onItemSelected sets.
        contactsAdapter = new ContactAdapter( Single.instance, practicalMode ? 1 : 2 );
    }

    @Override
    protected void setRootView(View root) {
        super.setRootView(root);
        boolean newMode = (paramType == -1);

        Spinner paramSpinner = findView( R.id.spinner_type );
        ArrayList<String> spinnerNames = new ArrayList<String>();

        // Calls run in code order 0, 1, 2, which fixes the spinner order and the default type. For
        // example, with permittedTypes {2, 1}, the spinner shows subject then phone and
        // selectedType starts at 1.
        addTypeIfPermitted( spinnerNames, 0, getString( R.string.MessageShortcut_EmailType ));
        addTypeIfPermitted( spinnerNames, 1, getString( R.string.MessageShortcut_SubjectType ));
        addTypeIfPermitted( spinnerNames, 2, getString( R.string.MessageShortcut_PhoneType ));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>( manager.activity, android.R.layout.simple_spinner_item, spinnerNames );
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        paramSpinner.setAdapter( adapter );
        paramSpinner.setOnItemSelectedListener( this );
        // In edit mode the spinner holds one entry, and it is disabled so the type cannot change.
        paramSpinner.setEnabled( newMode );

        editText = (EditText) findView(R.id.editText);
        editText.setText( initialValue );

        Button applyButton = findView(R.id.button_apply);
        applyButton.setOnClickListener( this );
        applyButton.setText( newMode ? R.string.ALUtilities_gen_Add : R.string.ALUtilities_gen_Edit);

        View addContacts = findView( R.id.button_addContacts );
        addContacts.setOnClickListener( this );

        findView( R.id.button_accept ).setOnClickListener( this );
        findView( R.id.button_cancel ).setOnClickListener( this );

        ListView list = findView( R.id.list_contacts );
        list.setAdapter( contactsAdapter );
        list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                contactsAdapter.toggleSelection( position );
            }
        });

        EditText filter = findView( R.id.edit_filter );
        filter.addTextChangedListener( this );

        // contactsMode outlives the view, so a recreated view goes straight back to the contact
        // list.
        if ( contactsMode )
            setContactsMode( true );
    }

    private void setContactsMode( boolean mode )
    {
        // Contact mode hides the whole edit group; leaving it shows the group again.
        findView(R.id.group_edit).setVisibility( mode ? View.GONE : View.VISIBLE );
        contactsMode = mode;
    }

    /**
     * Appends the label when code i is in permittedTypes, or always when that array is null. The
     * first label appended also becomes selectedType if none is set yet.
     */
    private void addTypeIfPermitted(ArrayList<String> spinnerNames, int i, String type) {
        boolean typePermitted = false;
        if ( permittedTypes != null )
        {
            for ( int type0 : permittedTypes )
            {
                if ( type0 == i )
                {
                    typePermitted = true;
                    break;
                }
            }
        }
        else
        {
            typePermitted = true;
        }

        if ( typePermitted )
        {
            if ( selectedType < 0 )
                selectedType = i;

            spinnerNames.add( type );
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The type is matched by label, not position, because positions move with the permitted
        // set. With {1, 2} permitted, position 0 is subject.
        String name = (String) parent.getAdapter().getItem( position );
        View addButton = rootView.findViewById( R.id.button_addContacts );

        if ( name.equals( getString(R.string.MessageShortcut_EmailType)))
        {
            selectedType = 0;
            addButton.setVisibility( View.VISIBLE );
            contactsAdapter.setMode( 1 );
        }
        else if ( name.equals( getString( R.string.MessageShortcut_SubjectType )))
        {
            selectedType = 1;
            // Subject has no contact picker, so the button is hidden and the adapter mode is left
            // as it was.
            addButton.setVisibility( View.GONE );
        }
        else
        {
            // Any label that is neither e-mail nor subject is treated as phone.
            selectedType = 2;
            addButton.setVisibility( View.VISIBLE );
            contactsAdapter.setMode( 2 );
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        switch( v.getId() ) {
            case R.id.button_apply:
                // The typed text goes out as the key and the type code as the request code.
                getCallbackController().withKey(editText.getText().toString())
                        .withRequestCode(selectedType)
                        .dispatch( "43480c40-47db-4ec7-87bf-cf837859f956" );

                setBackPressHandler();
                break;
            case R.id.button_accept:
                // The selected contacts are joined into the edit field. The filter is then cleared
                // so the next contact session starts unfiltered.
                String joined = contactsAdapter.joinSelectedNames("; ");
                editText.setText( joined );

                EditText filter = rootView.findViewById( R.id.edit_filter );
                filter.setText( "" );

                setContactsMode( false );
                break;
            case R.id.button_addContacts:
                // The list opens already filtered by the current field text.
                contactsAdapter.setFilter( editText.getText().toString() );
                setContactsMode( true );

                // The dialog is dispatched at most once for each instance, however often the
                // button is pressed.
                if ( ! permissionRequested ) {
                    permissionRequested = true;

                    getCallbackController().withKey(getString(R.string.ContactShortcut_PermissionDialog_Title))
                            .withTitle( getString(R.string.MessageShortcut_contactPermissionsReason) )
                            .dispatch( "83f9c60b-9667-4d1a-8d20-86bfd920c394" );
                }

                break;
            case R.id.button_cancel:
                setBackPressHandler();
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Each edit to the filter field is passed to the adapter's selection as a new query, with
        // no source segment.
        contactsAdapter.getSelection().onQueryChanged( null, s.toString() );
    }

    @FragmentCallback("0927798e-64e1-45c9-9fee-163be8106975")
    public boolean onPermissionResult( CallbackController args ) {
        // Only a READ_CONTACTS result reloads the contact list and returns true; any other key
        // returns false.
        if ( Manifest.permission.READ_CONTACTS.equals( args.getKey() ) ) {
            contactsAdapter.reload();
            return true;
        }

        return false;
    }
}
