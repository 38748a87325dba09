/*
 * Lists device contacts for picking, in one of three modes: whole contacts (0), one row per
 * distinct e-mail address (1), or one row per distinct phone number (2). The constructor registers
 * the adapter as the name comparator on the selection's sorter and then runs the shared loader
 * through the selection's fill. The loader reads the current mode each time it runs, builds
 * Contact rows with readContact, and passes each one to update. In modes 1 and 2, checked rows are
 * tracked as getKey values in a separate set. toggleSelection and setFilter change that set,
 * getView shows it as check marks, and joinSelectedNames reads it.
 */
package com.zensavan.shortcuthelper.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;
import app.sectionlist.AsyncDataList;
import app.sectionlist.SelectionAdapter;
import app.storage.ThemeAttrCache;
import app.storage.ViewHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public class ContactAdapter extends SelectionAdapter<ContactAdapter.Contact>
        implements Comparator<ContactAdapter.Contact> {
    // mode 0: single contact, 1: e-mail addresses, 2: phone numbers
    private int mode;
    private ThemeAttrCache themeHelper;
    /**
     * Holds the getKey values of checked rows. The constructor creates it only for modes 1 and 2,
     * so in mode 0 it stays null.
     */
    private HashSet<Object> selected;

    /**
     * One list row. In modes 1 and 2, value holds the address or number the row stands for; in
     * mode 0 it stays null.
     */
    public static class Contact implements Parcelable, AsyncDataList.KeyedItem {
        public String name;
        public String lookupKey;
        public String photoUri;
        public long contactId;

        public Bitmap avatar;

        public String value;

        public Contact() {

        }

        /**
         * Reads fields in the same order writeToParcel writes them (avatar, name, lookupKey,
         * contactId), so the two methods must change together. photoUri and value are not carried
         * across the parcel.
         */
        @SuppressLint("ParcelClassLoader")
        private Contact(Parcel in) {
            avatar = in.readParcelable(null);
            name = in.readString();
            lookupKey = in.readString();
            contactId = in.readLong();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Decodes the thumbnail at photoUri into avatar, using the content resolver of the
         * app-wide context. A FileNotFoundException is logged and leaves avatar unset. The finally
         * block closes the stream whether or not decoding succeeds.
         */
        @Override
        public void prepare() {
            Single single = Single.instance;
            if (photoUri != null) {
                InputStream stream = null;
                try {
                    Uri uri = Uri.parse(photoUri);
                    stream = single.context.getContentResolver().openInputStream(uri);
                    if (stream != null) {
                        avatar = BitmapFactory.decodeStream(stream);
                    }
                } catch (FileNotFoundException e) {
                    single.logger.logException("Fail decode contact avatar", e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public Object getKey() {
            return value == null? lookupKey : (lookupKey + value);
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeParcelable(avatar, i);
            parcel.writeString(name);
            parcel.writeString(lookupKey);
            parcel.writeLong(contactId);
        }

        public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
            @Override
            public Contact createFromParcel(Parcel parcel) {
                return new Contact(parcel);
            }

            @Override
            public Contact[] newArray(int i) {
                return new Contact[i];
            }
        };
    }

    /**
     * A single task instance is reused by the constructor, setMode and reload. Because load reads
     * mode when it runs, the current mode decides which query is made.
     */
    private AsyncDataList.FillTask<Contact> loader = new AsyncDataList.FillTask<Contact>() {
        // Emits one contact per distinct non-empty value in the given column. The fetched set
        // removes duplicates across the whole query, so a number stored on two contacts appears
        // once, under whichever row the cursor returns first.
        private void addFromColumn(ContentResolver resolver, Uri uri, String column) {
            HashSet<String> fetched = new HashSet<>();
            Cursor cursor = resolver.query(
                    uri,
                    new String[] {
                            ContactsContract.CommonDataKinds.Email.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Email._ID,
                            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_ALTERNATIVE,
                            ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                            column
                    },
                    null, null, null
            );

            // moveToFirst with do-while skips the loop entirely on an empty cursor.
            if (cursor != null && cursor.moveToFirst())
            {
                do {
                    String value = cursor.getString(cursor.getColumnIndex(column));
                    if (value != null && value.length() != 0
                        && !fetched.contains(value))
                    {
                        Contact contact = new Contact();
                        readContact(cursor, contact);
                        // Rows without a lookup key are dropped and their value is not added to
                        // fetched, so a later row with the same value can still be added.
                        if (contact.lookupKey != null) {
                            contact.value = value;
                            fetched.add(value);

                            update(contact);
                        }
                    }
                } while(cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void load() {
            ContentResolver resolver = host.context.getContentResolver();
            // Mode 0 queries the whole contacts table with all columns and does no de-duplication;
            // any mode other than 0, 1 or 2 loads nothing.
            if (mode == 0) {
                Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        Contact contact = new Contact();
                        readContact(cursor, contact);
                        if (contact.lookupKey != null) {
                            update(contact);
                        }
                    }
                    cursor.close();
                }
            } else if (mode == 1) {
                addFromColumn(resolver, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS);
            } else if (mode == 2) {
                addFromColumn(resolver, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER);
            }
        }
    };

    /**
     * Looks up each column by name, so the cursor passed in must contain these columns. The name
     * falls back from DISPLAY_NAME to DISPLAY_NAME_ALTERNATIVE and finally to the no-name string
     * resource, so name is never null when this returns, which compare depends on.
     */
    private void readContact(Cursor cursor, Contact contact) {
        contact.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        contact.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
        contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        if (contact.name == null) {
            contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
        }
        if (contact.name == null) {
            contact.name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE));
        }
        if (contact.name == null) {
            contact.name = host.getString(R.string.ContactShortcut_NoName);
        }
        contact.photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
    }

    public ContactAdapter(Single host) {
        this(host, 0);
    }

    /**
     * The comparator is added and applied before the first fill, so loaded rows are ordered by
     * compare.
     */
    public ContactAdapter(Single host, int mode) {
        super(host);

        this.mode = mode;
        themeHelper = new ThemeAttrCache();
        if (mode == 1 || mode == 2) {
            selected = new HashSet<>();
        }

        AsyncDataList<Contact>.Sorter sorter = selection.sorter();
        sorter.add(this);
        sorter.apply();

        selection.fill(loader);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Contact contact = (Contact) getItem(i);
        if (mode == 0) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.cell_segment_shortcut_contact, viewGroup, false);
            }
            ViewHolder holder = ViewHolder.obtain(view);

            holder.setText(R.id.text_title, contact.name);

            if (contact.avatar != null) {
                holder.setImageBitmap(R.id.icon_main, contact.avatar);
            } else {
                holder.setImageResource(R.id.icon_main, themeHelper.getResourceId(viewGroup.getContext(), R.attr.ic_contact));
            }

            holder.setVisibility(R.id.icon_mark,
                    selection.isSelectedAt(i) ? View.VISIBLE : View.GONE);
        } else {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.cell_adapter_contact_multiple, viewGroup, false);
            }
            ViewHolder holder = ViewHolder.obtain(view);
            holder.setImageBitmap(R.id.icon_main, contact.avatar);

            CheckedTextView label = holder.findView(android.R.id.text1);
            // The mask keeps only the RGB part of the theme colour. For example, 0xFF336699 &
            // 0x00FFFFFF = 0x336699, which %06X writes as "336699", zero-padded to six digits,
            // giving the font tag a plain hex colour.
            int color = themeHelper.getColor(viewGroup.getContext(), R.attr.secondaryThemeColor) & 0x00FFFFFF;

            label.setText(Html.fromHtml(String.format(
                    "%s <br><font color=\"#%06X\"><small>%s</small></font>",
                    contact.name, color, contact.value)));
            label.setChecked(selected.contains(contact.getKey()));
        }

        return view;
    }

    /**
     * Joins the value, not the name, of each checked key that the list still holds. Keys that are
     * no longer found are skipped, and the delimiter goes only between entries. The order follows
     * HashSet iteration, not display order.
     */
    public String joinSelectedNames(String delimiter) {
        StringBuilder result = new StringBuilder("");
        Iterator<Object> it = selected.iterator();
        while(it.hasNext()) {
            Object currentKey = it.next();
            Contact contact = selection.getByKey(currentKey);
            if (contact != null) {
                if (result.length() > 0) {
                    result.append(delimiter);
                }
                result.append(contact.value);
            }
        }
        return result.toString();
    }

    /**
     * Flips membership of the row's key and redraws so getView refreshes the check mark.
     */
    public void toggleSelection(final int position) {
        Object objectKey = ((Contact) getItem(position)).getKey();
        if (!selected.contains(objectKey)) {
            selected.add(objectKey);
        } else {
            selected.remove(objectKey);
        }

        notifyDataSetChanged();
    }

    @Override
    public int compare(Contact o1, Contact o2) {
        return o1.name.compareTo(o2.name);
    }

    public void setFilter(final String query) {
        selection.fill(new AsyncDataList.FillTask<Contact>() {
            @Override
            protected void load() {
                selected.clear();

                for (Contact contact : getItems()) {
                    if (query.contains(contact.value)) {
                        selected.add(contact.getKey());
                    }
                }
                signal();
            }
        });
    }

    /**
     * Calling with the current mode does nothing. Otherwise the list is cleared before refilling,
     * so rows from the old mode do not remain.
     */
    public void setMode(int mode) {
        if (mode != this.mode) {
            this.mode = mode;
            selection.clear();
            selection.fill(loader);
        }
    }

    public void reload() {
        selection.fill(loader);
    }
}
