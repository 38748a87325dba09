package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;

import java.io.Serializable;
import java.util.ArrayList;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.storage.ViewHolder;

/**
 * More convenient variant of AlertDialog.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    protected Single host = Single.instance;
    /**
     * Creates the adapter through the class's no-argument constructor. It returns null when
     * construction fails or the instance is not a BaseAdapter. The failure is only logged, so the
     * dialog is then built without a list.
     */
    private BaseAdapter createAdapter(Class clazz) {
        Object o = null;
        try {
            o = clazz.newInstance();
        } catch (Exception e) {
            host.logger.logException("Fail to create the dialog adapter", e);
        }
        if (o instanceof BaseAdapter) {
            // The activity is handed over before the adapter is returned, so it is already set
            // when the list first asks for rows.
            if (o instanceof ActivityAware) {
                ((ActivityAware) o).setActivity(getActivity());
            }
            return (BaseAdapter) o;
        }
        return null;
    }

    /**
     * The bitmap of the single icon
     */
    private Bitmap bitmap;
    /**
     * This list allows single icon set by bitmaps collection for every item.
     */
    private ArrayList<Bitmap> bitmaps;
    /**
     * The resId of the single icon
     */
    private int iconsResId;
    /**
     * The names using by adapter
     */
    private ArrayList<String> adapterNames;
    /**
     * The edit text which may be visible
     */
    protected EditText editText;

    /**
     * Set the title of the dialog.
     * @param value title
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setTitle(String value) {
        // Setters write only to the arguments bundle, never to fields, so the options survive the
        // fragment being recreated. configureBuilder reads them back under the same keys.
        ensureArguments().putString("title", value);
        return this;
    }

    /**
     * Set the text of negative button.
     * @param value text
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setNegativeTitle(String value) {
        ensureArguments().putString("negative_title", value);
        return this;
    }

    /**
     * Set the input type of the edit text
     * @param value value that presents the input type
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setEditTextInputType(int value) {
        ensureArguments().putInt("edit_text_inputt", value);
        return this;
    }

    /**
     * Set the content text of the dialog.
     * @param value text in html format
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setHtmlMessage(String value) {
        ensureArguments().putString("html_message", value);
        return this;
    }

    /**
     * Set the names using by adapter that shows list items.
     * @param value list of names
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setAdapterNames (ArrayList<String> value) {
        ensureArguments().putStringArrayList("adapter_names", value);
        return this;
    }

    /**
     * Set the text of the positive button
     * @param value text
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setPositiveTitle(String value) {
        ensureArguments().putString("positive_title", value);
        return this;
    }

    /**
     * Cancelling reports under the same key as the negative button. Unlike onClick, it adds
     * neither the edit text nor the param to the bundle.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        host.getCallbackController(getFragmentManager()).withName(getTag())
                .dispatch("33cdd97f-26d5-4b3a-a699-4353eaf25c52");
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The edit text and param are put into the builder's bundle before dispatch is called for the
        // pressed button.
        Bundle arguments = getArguments();
        CallbackController builder = host.getCallbackController(getFragmentManager()).withName(getTag());
        Bundle bundle = builder.getBundle();
        Serializable param = arguments.getSerializable("param");
        // editText exists only when an "edit_text" argument was given. Its current content is
        // reported, not the initial text.
        if (editText != null) {
            bundle.putString("edit_text", editText.getText().toString());
        }
        if (param != null) {
            bundle.putSerializable("param", param);
        }
        // A which value other than the three button constants fills the bundle but calls no dispatch.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            builder.dispatch("b1a7129c-485a-4d19-916f-c4aa2cc3e356");
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            builder.dispatch("33cdd97f-26d5-4b3a-a699-4353eaf25c52");
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            builder.dispatch("9d618ccf-4f75-4a7d-b0b2-f940123fbe48");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // configureBuilder runs before create and onDialogCreated after it. Subclasses can
        // therefore add to the builder first and adjust the built dialog afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        configureBuilder(builder, savedInstanceState);
        AlertDialog result = builder.create();
        onDialogCreated(result);
        return result;
    }

    /**
     * Override onDialogCreated method to customize dialog after creating it.
     * @param result the dialog
     */
    protected void onDialogCreated(Dialog result) {

    }

    /**
     * Creates and attaches the bundle on first use, so chained setters on a new instance all write
     * to the same bundle.
     */
    protected Bundle ensureArguments() {
        Bundle result = getArguments();
        if (result == null) {
            result = new Bundle();
            setArguments(result);
        }
        return result;
    }

    /**
     * Set a single icon resId for every item.
     * @param value the resId
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setIconsResId(int value) {
        ensureArguments().putInt("adapter_iconsResId", value);
        return this;
    }

    /**
     * Set the param that is related with this dialog.
     * @param value the param
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setParam(Serializable value) {
        ensureArguments().putSerializable("param", value);
        return this;
    }

    /**
     * Set the adapter class that provides list items for this dialog.
     * @param value the adapter class
     * @return self instance of the dialog.
     */
    public AlertDialogFragment setAdapterClass (Class value) {
        ensureArguments().putSerializable("adapter_class", value);
        return this;
    }

    public AlertDialogFragment setEditText(String value) {
        ensureArguments().putString("edit_text", value);
        return this;
    }

    public AlertDialogFragment setAdapterBitmaps(ArrayList<Bitmap> value) {
        ensureArguments().putParcelableArrayList("adapter_bitmaps", value);
        return this;
    }

    /**
     * Override configureBuilder to add custom configuration to the dialog builder
     * @param builder the builder
     * @param savedInstanceState the state
     */
    protected void configureBuilder(AlertDialog.Builder builder, Bundle savedInstanceState) {
        // Arguments are read without a null check, so at least one setter must have run. Any key
        // that is absent leaves the builder's default in place.
        Bundle arguments = getArguments();
        String title = arguments.getString("title");
        if (title != null) {
            builder.setTitle(title);
        }
        String message = arguments.getString("message");
        // A plain "message" takes precedence. "html_message" is used only when no plain message is
        // set.
        if (message != null) {
            builder.setMessage(message);
        } else {
            message = arguments.getString("html_message");
            if (message != null) {
                builder.setMessage(Html.fromHtml(message));
            }
        }
        String positiveButton = arguments.getString("positive_title");
        // A button is added only when its title is set. All buttons share this fragment as
        // listener, and onClick tells them apart by which.
        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton, this);
        }
        String negativeButton = arguments.getString("negative_title");
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, this);
        }
        String neutralButton = arguments.getString("neutral_title");
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, this);
        }
        String editTextContent = arguments.getString("edit_text");
        // The field is shown whenever the key is present, so an empty string still gives an empty
        // field. The input type defaults to plain text.
        if (editTextContent != null) {
            editText = new EditText(getActivity());
            int inputType = arguments.getInt("edit_text_inputt", InputType.TYPE_CLASS_TEXT);
            editText.setInputType(inputType);
            editText.setText(editTextContent);
            editText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            editText.requestFocus();
            builder.setView(editText);
        }
        // 0 means no icon, since it is never a valid resource id.
        int defaultIconResId = arguments.getInt("icon", 0);
        if (defaultIconResId != 0) {
            builder.setIcon(defaultIconResId);
        }
        // Kept in fields because ItemAdapter reads them each time it draws a row.
        adapterNames = arguments.getStringArrayList("adapter_names");
        iconsResId = arguments.getInt("adapter_iconsResId");
        bitmap = arguments.getParcelable("adapter_bitmap");
        bitmaps = arguments.getParcelableArrayList("adapter_bitmaps");

        Class adapterClass = (Class) arguments.getSerializable("adapter_class");
        // A names list takes precedence over an adapter class. With neither, or when the class
        // cannot be instantiated, no list is shown.
        if (adapterNames != null) {
            ItemAdapter adapter = new ItemAdapter();
            builder.setAdapter(adapter, adapter);
        } else if (adapterClass != null) {
            BaseAdapter adapter = createAdapter(adapterClass);
            if (adapter != null) {
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Custom adapters report only the position, because no name is known for
                        // their rows.
                        reportSelection(which, null);
                    }
                });
            }
        }
    }

    /**
     * Implement this interface in adapter if it needs access to the dialog activity.
     */
    public interface ActivityAware {
        void setActivity(Activity value);
    }

    /**
     * Able to provide resources for the list item(image and textView)
     */
    private class ItemAdapter extends BaseAdapter implements DialogInterface.OnClickListener{
        @Override
        public int getCount() {
            return adapterNames.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                result = inflater.inflate(LayoutIds.util_files_adapter_cell, parent, false);
            }
            ViewHolder holder = ViewHolder.obtain(result);

            TextView tvTitle = holder.findView(ViewIds.text_title);
            tvTitle.setText(adapterNames.get(position));

            ImageView default_icon = holder.findView(ViewIds.icon_main);
            if (iconsResId != 0) {
                default_icon.setImageResource(iconsResId);
            } else if (bitmap != null) {
                default_icon.setImageBitmap(bitmap);
            } else if (bitmaps != null) {
                // bitmaps needs at least as many entries as adapterNames, or get throws for the
                // extra rows.
                default_icon.setImageBitmap(bitmaps.get(position));
            } else {
                default_icon.setVisibility(View.GONE);
            }

            return result;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the clicked row's position, so it indexes adapterNames directly.
            reportSelection(which, adapterNames.get(which));
        }
    }

    /**
     * A selection is reported under the same key as the positive button. The position is always
     * included; the name only for the built-in list.
     */
    private void reportSelection(int position, String name) {
        Bundle arguments = getArguments();
        CallbackController builder = host.getCallbackController(getFragmentManager()).withName(getTag());
        Bundle bundle = builder.getBundle();
        Serializable param = arguments.getSerializable("param");
        if (param != null) {
            bundle.putSerializable("param", param);
        }
        bundle.putInt("adapter_selected_pos", position);
        if (name != null) {
            bundle.putString("adapter_selected_name", name);
        }
        builder.dispatch("b1a7129c-485a-4d19-916f-c4aa2cc3e356");
    }

    /**
     * Set the content text of the dialog.
     * @param value text
     * @return self instance
     */
    public AlertDialogFragment setMessage(String value) {
        ensureArguments().putString("message", value);
        return this;
    }

    /**
     * Set the text of neutral button
     * @param value text
     * @return self instance
     */
    public AlertDialogFragment setNeutralTitle(String value) {
        ensureArguments().putString("neutral_title", value);
        return this;
    }
}
