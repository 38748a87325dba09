/*
 * Sets up a shortcut for one contact and turns the user's choices into the intent the shortcut
 * will launch. On attach it reads the contact from its arguments, sets up the icon chooser and a
 * child name segment, and creates the phones adapter. The child segment calls back into
 * createIntent and applyTo when the user tries or saves. The adapter checks for a call-capable app
 * and loads the contact's numbers, then posts back to fill the list and rebuild the action
 * spinner. The chosen action is remembered in preferences and decides whether the phone list is
 * shown and which intent createIntent builds.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.ui.ContactAdapter;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;

import app.dialog.AlertDialogFragment;
import app.segment.FragmentBuilder;
import app.segment.ListHeightSegment;
import app.segment.Segment;
import app.storage.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Configures a shortcut for one contact. Action indexes are 0 = view contact, 1 = open the dialer
 * with a number, 2 = call the number. The chosen index is stored under KEY_CONTACT_ACTION.
 */
public class ContactShortcutSegment extends Segment implements AdapterView.OnItemSelectedListener,
        View.OnClickListener, ShortcutNameSegment.ShortcutIntentProvider {
    /**
     * Preference key for the last chosen action. It is read when the phone load finishes and
     * written each time the spinner accepts a new choice.
     */
    private final static String KEY_CONTACT_ACTION = "d08d7cb0-bc01-482b-9626-c165c82d09a6";

    /**
     * Shows the contact's numbers as a single-choice list. TaskExecutor drives accept in two
     * states: state 0 runs loadPhones, and loadPhones ends by posting state 1 through postOnMain,
     * which publishes the results and updates the spinner.
     */
    private class ContactPhonesAdapter extends BaseAdapter implements TaskExecutor.Callback<Integer>,
            AdapterView.OnItemClickListener {

        /**
         * The list the adapter actually shows. It starts empty and is replaced only in state 1, so
         * the view never reads loadedPhones while it is being filled.
         */
        ArrayList<PhoneEntry> phones = new ArrayList<>();
        /**
         * The checked entry, which createIntent uses for the dial and call actions. Loading sets
         * it to the first kept number, and row clicks change it after that.
         */
        PhoneEntry selectedPhone;

        /**
         * Icon of the first activity that handles a call intent, drawn next to every number. It
         * stays null when no such activity exists.
         */
        Drawable contactIcon;
        private long contactId;
        /**
         * Filled by loadPhones and handed to phones in state 1. It stays null when no call app was
         * found, so phones stays empty.
         */
        ArrayList<PhoneEntry> loadedPhones;

        /**
         * Loading starts as soon as the adapter is built, so phones, noPhones and selectedAction
         * change later, once the accept callbacks run.
         */
        ContactPhonesAdapter(long contactId) {
            this.contactId = contactId;
            // start loading phones
            TaskExecutor.INSTANCE.executeCallback(this, Integer.valueOf(0));
        }

        private void loadPhones() {
            PackageManager pm = host.context.getPackageManager();

            // Queries with a call intent on a fixed number only to learn whether any activity can
            // place calls. An empty result sets noPhoneApps and skips the contacts query
            // completely.
            Intent i = new Intent(Intent.ACTION_CALL);
            i.setData(Uri.fromParts("tel", "9200000000", null));
            List<ResolveInfo> list = pm.queryIntentActivities(i, 0);
            if (list.size() == 0) {
                noPhoneApps = true;
            } else {
                contactIcon = list.get(0).loadIcon(host.context.getPackageManager());
            }

            if (!noPhoneApps) {
                ContentResolver cr = host.context.getContentResolver();
                // Now we load the phone numbers of the contact
                String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId;

                loadedPhones = new ArrayList<>();
                String[] columns = new String[]{
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE
                };
                // No sort order is given, so rows come in the provider's default order. A null
                // cursor or no rows leaves loadedPhones empty.
                Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, where, null, null);
                if (c != null && c.moveToFirst()) {
                    do {
                        String num = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        // Rows with a null or empty number are skipped, so they neither appear in
                        // the list nor become the default selection.
                        if (num != null && num.length() != 0) {
                            int type = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                            // Turns the numeric phone type into the localized label shown in small
                            // text under the number.
                            String label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                                    host.context.getResources(), type, null).toString();

                            PhoneEntry entry = new PhoneEntry(num, label);
                            loadedPhones.add(entry);
                            // Only the first kept row becomes the default. A contact with numbers
                            // A then B starts with A checked.
                            if (selectedPhone == null) selectedPhone = entry;
                        }
                    } while (c.moveToNext());
                }
                if (c != null) {
                    c.close();
                }
            }

            // Posted whether or not the query ran, so state 1 always follows and the spinner is
            // rebuilt even when calls are unavailable.
            TaskExecutor.INSTANCE.postOnMain(this, Integer.valueOf(1));
        }

        @Override
        public int getCount() {
            return phones.size();
        }

        @Override
        public Object getItem(int i) {
            return phones.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Reuses the recycled cell when one is given; ViewHolder looks up its child views.
            if (convertView == null) {
                // inflate a new cell
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.util_apps_adapter_cell, parent, false);
            }
            ViewHolder holder = ViewHolder.obtain(convertView);

            PhoneEntry phone = phones.get(i);
            CheckedTextView cv = holder.findView(android.R.id.text1);
            int color = manager.resources.getColor(parent.getContext(), R.attr.secondaryThemeColor);
            // Two-line HTML: the number, then the type label in smaller text tinted with the
            // theme's secondary color. The mask drops the alpha byte so %06X prints six hex
            // digits, e.g. 0xFF336699 gives 336699.
            String html = String.format("%s <br><font color=\"#%06X\"><small>%s</small></font>",
                    phone.number, color & 0xffffff, phone.typeLabel);
            cv.setText(Html.fromHtml(html));
            // Compares by identity, so only the exact selected entry object shows a check mark.
            cv.setChecked(phone == selectedPhone);

            ImageView icon = holder.findView(R.id.icon_main);
            icon.setImageDrawable(contactIcon);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PhoneEntry phone = phones.get(position);
            // Clicking the row that is already checked does nothing. Any other row moves the check
            // and redraws the whole list.
            if (phone != selectedPhone) {
                selectedPhone = phone;
                notifyDataSetChanged();
            }
        }

        @Override
        public void accept(Integer state) {
            switch (state) {
                case 0:
                    loadPhones();
                    break;

                case 1:
                    // When no call app was found, loadedPhones is null and phones stays the empty
                    // starting list, which then sets noPhones below.
                    if (loadedPhones != null) phones = loadedPhones;

                    notifyDataSetChanged();
                    if (phones.size() == 0) {
                        noPhones = true;
                    }

                    // The saved action is restored only when phone actions exist. Otherwise it is
                    // forced to 0, because the spinner will then hold just one item.
                    if (!noPhones && !noPhoneApps) {
                        selectedAction = host.preferences.getInt(KEY_CONTACT_ACTION, 0);
                    } else {
                        selectedAction = 0;
                    }

                    // Does nothing if the root view is not created yet; setRootView calls it again
                    // later, so either order ends with a built spinner.
                    updateActionSpinner();
                    break;
            }
        }
    }

    /**
     * Created in onAttached, before any view exists; setRootView attaches it to the list.
     */
    private ContactPhonesAdapter phonesAdapter;
    private ContactAdapter.Contact contact;

    /**
     * Both the spinner position and the case chosen in createIntent. It stays 0 until the phone
     * load finishes.
     */
    private int selectedAction = 0;
    private boolean noPhones;
    private boolean noPhoneApps = false;

    /**
     * Rebuilds the spinner from scratch. The view-contact item is always first, and dial and call
     * are added only when phone actions exist, so positions match the action indexes. If
     * setSelection fires onItemSelected with the current position, that call is ignored because it
     * equals selectedAction.
     */
    private void updateActionSpinner() {
        if (rootView == null) return;

        Spinner actionSpinner = findView(R.id.contact_action);
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.ContactShortcut_viewContact));
        if (!noPhones && !noPhoneApps) {
            items.add(getString(R.string.ContactShortcut_showDialer));
            items.add(getString(R.string.ContactShortcut_callContact));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(manager.activity, android.R.layout.simple_spinner_item,
                items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(adapter);
        actionSpinner.setOnItemSelectedListener(this);
        actionSpinner.setSelection(selectedAction);
        // remove or add "phones" selection
        findView(R.id.group_phones).setVisibility(selectedAction == 0 ? View.GONE : View.VISIBLE);
    }

    private static String quickContactAction;

    /**
     * Picks the action for opening a contact the first time it is needed: quick contact on
     * Lollipop and later, plain view before. The result is cached in a static field for the whole
     * process.
     */
    private static String getQuickContactAction() {
        if (quickContactAction == null) {
            quickContactAction = Intent.ACTION_VIEW;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                quickContactAction = ContactsContract.QuickContact.ACTION_QUICK_CONTACT;
            }
        }

        return quickContactAction;
    }

    // Intent extras used by various dialers to select the SIM slot
    private static final String[] phoneExtraKeys = new String[]{
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx"
    };

    private static Boolean quickContactResolvable;

    /**
     * Resolves the quick-contact intent on a lookup URI with a fixed key, since only whether some
     * activity accepts it matters. The answer is cached statically, so the package query runs once
     * per process.
     */
    public static boolean canResolveContact(Single single) {
        if (quickContactResolvable == null) {
            Intent i = new Intent(getQuickContactAction());
            i.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "test"));
            PackageManager pm = single.context.getPackageManager();
            quickContactResolvable = pm.queryIntentActivities(i, 0).size() > 0;
        }

        return quickContactResolvable;
    }

    /**
     * Stores the contact under "arg.contact", the key onAttached reads back.
     */
    static Bundle createArguments(ContactAdapter.Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg.contact", contact);
        return bundle;
    }

    /**
     * Uses the same string as the tag and as the main segment name. The root layout must contain
     * every view id this class looks up.
     */
    public static FragmentBuilder buildSegment(Single single) {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("SegmentContactConfigIntent");
        builder.setSegmentClass(ContactShortcutSegment.class);
        builder.setMainSegmentName("SegmentContactConfigIntent");
        builder.setRootLayoutId(R.layout.segment_shortcut_contact_configure);
        builder.setTitle(single.getString(R.string.IntroActivity_add_contact_shortcut));

        return builder;
    }

    /**
     * The speakerphone extra is added only on Lollipop and later, and only when the box is
     * checked. The radios map SIM 1 to slot 0 and SIM 2 to slot 1. If neither is checked, no SIM
     * extras are added. Otherwise the force flag is set and the same slot index is written under
     * every key in phoneExtraKeys.
     */
    private boolean addSimExtras(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean useSpeaker = ((CheckBox) findView(R.id.checkbox_speakerphone)).isChecked();
            if (useSpeaker) {
                intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
            }
        }

        int sim = -1;
        if (((RadioButton) findView(R.id.radio_sim1)).isChecked()) {
            sim = 0;
        } else if (((RadioButton) findView(R.id.radio_sim2)).isChecked()) {
            sim = 1;
        }

        if (sim != -1) {
            intent.putExtra("com.android.phone.force.slot", true);

            for (String key : phoneExtraKeys) {
                intent.putExtra(key, sim);
            }
        }

        return true;
    }

    @Override
    protected void onAttached() {
        super.onAttached();

        // The contact must be in the arguments, because it is used right away.
        contact = arguments.getParcelable("arg.contact");

        // The chooser previews the contact's avatar or the theme's contact icon, and later builds
        // the shortcut icon for the name segment.
        IconChooser chooser = IconChooser.attach(this, R.id.imagebutton_icon);
        if (contact.avatar != null) {
            chooser.setPreviewIcon(contact.avatar, 0);
        } else {
            chooser.setResourceIcon(R.attr.ic_contact);
        }

        addChildSegment(new ListHeightSegment(), "expanderphones", R.id.list_phones);
        // Loading may finish before or after setRootView runs; updateActionSpinner handles both
        // orders.
        phonesAdapter = new ContactPhonesAdapter(contact.contactId);

        // The name segment calls createIntent and applyTo on this segment whenever the user tries,
        // saves or adds the shortcut to a collection.
        ShortcutNameSegment.create(this, this, chooser, R.id.edit_shortcut_name)
                .setAnalyticsEvent("ACTION_ADD_CONTACT_SHORTCUT");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.radio_sim1 || v.getId() == R.id.radio_sim2 ||
                v.getId() == R.id.checkbox_speakerphone) {
            // The first tap on any SIM or speaker control shows a help dialog once, after a 500 ms
            // delay.
            if (host.utils.isFirstTime("418f19d8-7c1f-488a-8a68-118fca3e2c22")) {
                // show the dialog with more info about sim parameters
                TaskExecutor.INSTANCE.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogFragment dlg = new AlertDialogFragment();
                        dlg.setTitle(getString(R.string.ALUtilities_gen_Help));
                        dlg.setNegativeTitle(getString(R.string.ALUtilities_gen_Close));
                        dlg.setMessage(getString(R.string.ContactShortcut_AdditionalParamWarning));
                        dlg.show(manager.getFragmentManager(), null);
                    }
                }, 500L);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reselecting the current position, including a programmatic setSelection, does nothing.
        if (selectedAction != position) {
            // Choosing call (2) needs ExecutorConnection's permission check to pass. If it fails,
            // the spinner is reset to the previous action and nothing is saved.
            if (position == 2 && !ExecutorConnection.from(host).checkPermission(1, manager.activity)) {
                // reject selection
                Spinner spinner = findView(R.id.contact_action);
                spinner.setSelection(selectedAction, false);
            } else {
                // Visibility changes only when moving between view-contact and a phone action.
                // Switching between dial and call leaves the phone group visible.
                if (selectedAction != 0 && position == 0) {
                    // remove "phones" selection
                    findView(R.id.group_phones).setVisibility(View.GONE);
                } else if (selectedAction == 0) {
                    // add "phones" selection
                    findView(R.id.group_phones).setVisibility(View.VISIBLE);
                }

                // save in the settings
                selectedAction = position;
                // Only an accepted choice is saved, so a rejected call choice is never restored on
                // the next launch.
                host.preferences.putInt(KEY_CONTACT_ACTION, selectedAction);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    public Intent createIntent(boolean forTry) {
        Intent intent = null;
        switch (selectedAction) {
            case 0: {
                // A lookup URI built from the id and lookup key.
                Uri uri = ContactsContract.Contacts.getLookupUri(
                        contact.contactId, contact.lookupKey);

                // create quick contact shortcut
                intent = new Intent(getQuickContactAction());
                intent.setData(uri);
                // Starts the contact card in a fresh task, clearing any earlier one, without a
                // transition animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (!forTry) {
                    host.logger.debug(this, "Create contact shortcut for:" + contact.name);
                }
                break;
            }
            case 1: {
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.fromParts("tel", phonesAdapter.selectedPhone.number, null));
                if (!addSimExtras(intent)) return null;
                break;
            }
            case 2: {
                intent = new Intent(Intent.ACTION_CALL);

                intent.setData(Uri.fromParts("tel", phonesAdapter.selectedPhone.number, null));
                if (!addSimExtras(intent)) return null;

                // The call intent is not returned directly; ExecutorConnection wraps it into its
                // own execute intent.
                intent = ExecutorConnection.from(host).createExecuteIntent(intent);
                break;
            }
        }

        return intent;
    }

    @Override
    protected void setRootView(View rootView) {
        super.setRootView(rootView);

        ImageView icon = findView(R.id.icon_original);
        if (contact.avatar != null) {
            icon.setImageBitmap(contact.avatar);
        } else {
            icon.setImageResource(manager.resolveResourceId(R.attr.ic_contact));
        }

        TextView tv = findView(R.id.text_original);
        tv.setText(contact.name);

        EditText editName = findView(R.id.edit_shortcut_name);
        editName.setText(contact.name);

        ListView list = findView(R.id.list_phones);
        list.setAdapter(phonesAdapter);
        list.setOnItemClickListener(phonesAdapter);


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // the speakerphone extra is not supported before Lollipop
            View speakerCheckbox = findView(R.id.checkbox_speakerphone);
            speakerCheckbox.setVisibility(View.GONE);
        }

        setClickListeners(this, R.id.radio_sim1, R.id.radio_sim2, R.id.checkbox_speakerphone);

        updateActionSpinner();
    }

    @Override
    public void applyTo(FragmentBuilder builder) {
        // Adds "tag_id" = 5 to the dialog arguments built by the name segment, such as the
        // collection chooser.
        builder.putLong("tag_id", 5L);
    }

    /**
     * A number with its localized type label. Entries are compared by identity, not by value.
     */
    private static class PhoneEntry {
        String number;
        public String typeLabel;

        PhoneEntry(String number, String type) {
            this.number = number;
            this.typeLabel = type;
        }
    }
}
