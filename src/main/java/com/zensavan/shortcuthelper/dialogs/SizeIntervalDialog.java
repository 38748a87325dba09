/*
 * Lets the user pick an optional lower and upper size bound, each made of a no-limit checkbox, a
 * number field and a unit spinner. Bounds arrive as byte-count strings in the arguments
 * "bottom_size" and "top_size". A missing value makes its checkbox start checked, and a present
 * one is split into a number and a unit for display. Apply converts both rows back to byte
 * strings, passes them to FragmentCallbackController and dismisses, while Cancel only dismisses.
 * Initial values are written only on a fresh creation, which leaves restored view state alone.
 */
package com.zensavan.shortcuthelper.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.FragmentCallbackController;

public class SizeIntervalDialog extends DialogFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Unchecked cast to whatever view type the caller assigns. It only works once onCreateView has
     * returned a view.
     */
    private <T extends View> T findView(int id) {
        return ((T) getView().findViewById(id));
    }

    private String readSizeBytes(int checkBoxId, int editId, int spinnerId) {
        // will return null if checkbox is set
        if (((CheckBox) findView(checkBoxId)).isChecked())
            return null;

        try {
            EditText editText = findView(editId);
            Spinner spinner = findView(spinnerId);
            // Each spinner position multiplies by 1024, because the shift is ten bits per step:
            // "5" at position 2 gives 5 << 20 = 5242880. An empty or non-numeric entry yields "0"
            // rather than null.
            return Long.toString(Long.parseLong(
                    editText.getText().toString()) <<
                    10 * spinner.getSelectedItemPosition() );
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    @SuppressLint("SetTextI18n")
    private void setupSizeSpinner(
            int id,
            int editId,
            Bundle savedInstanceState,
            String argName) {
        Spinner spinner = findView(id);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item,
            getActivity().getResources().getStringArray(R.array.FolderShortcut_sizeUnits));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // On recreation the views keep their restored text and selection, so the arguments are not
        // applied again.
        if (savedInstanceState == null) {
            EditText editText = findView(editId);
            String valueStr =
                getArguments() == null ? null : getArguments().getString(argName);
            if (valueStr != null) {
                int pos = 0;
                long value = Long.parseLong(valueStr);
                // Picks the largest unit, up to position 3, that divides the byte count exactly.
                // For example, 3145728 becomes 3 at position 2. 1536 stays 1536 at position 0
                // because it is not a multiple of 1024, and 0 stays at position 0.
                while (pos < 3 && value != 0 && value % 1024 == 0) {
                    pos++;
                    value /= 1024;
                }
                editText.setText(Long.toString(value));
                spinner.setSelection(pos);
            }
        }
    }

    private void setupCheckBox(int id, Bundle savedInstanceState, String argName) {
        CheckBox checkBox = findView(id);
        // The listener is registered before setChecked, so a change of checked state here, or one
        // restored later, enables or disables the matching field and spinner.
        checkBox.setOnCheckedChangeListener(this);

        if (savedInstanceState == null) {
            // Checked means no bound, which is the case when the argument is absent or there are
            // no arguments at all.
            checkBox.setChecked(
                (getArguments() == null ? null : getArguments().getString(argName)) == null);
        }
    }

    @Override
    public void onCheckedChanged(
            CompoundButton buttonView,
            boolean isChecked) {
        int editId, spinnerId;
        // Any checkbox other than the small-size one is treated as the large-size box.
        if (buttonView.getId() == R.id.checkbox_smallSize) {
            editId = R.id.edit_smallSize;
            spinnerId = R.id.spinner_smallSize;
        } else {
            editId = R.id.edit_largeSize;
            spinnerId = R.id.spinner_largeSize;
        }
        findView(editId).setEnabled(!isChecked);
        findView(spinnerId).setEnabled(!isChecked);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons fall through with no action.
        switch (v.getId()) {
            case R.id.button_apply:
                // The lower bound goes in the key and the upper bound in the title. Either may be
                // null when its box is checked.
                FragmentCallbackController.attachTo(getFragmentManager())
                        .withKey(readSizeBytes(
                            R.id.checkbox_smallSize,
                            R.id.edit_smallSize,
                            R.id.spinner_smallSize))
                        .withTitle(readSizeBytes(
                            R.id.checkbox_largeSize,
                            R.id.edit_largeSize,
                            R.id.spinner_largeSize))
                        .dispatch("9197c649-41fb-43ed-99ed-137deef4a142");
                dismiss();
                break;
            case R.id.button_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.FolderShortcut_sizePickerTitle));
        return dialog;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Both buttons are wired here, and the field values are read only when Apply is clicked,
        // by which time the view exists.
        View view = inflater.inflate(R.layout.dialog_size_interval, container, false);

        view.findViewById(R.id.button_cancel).setOnClickListener(this);
        view.findViewById(R.id.button_apply).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSizeSpinner(
                R.id.spinner_smallSize,
                R.id.edit_smallSize,
                savedInstanceState,
                "bottom_size");
        setupSizeSpinner(
                R.id.spinner_largeSize,
                R.id.edit_largeSize,
                savedInstanceState,
                "top_size");

        setupCheckBox(R.id.checkbox_smallSize, savedInstanceState, "bottom_size");
        setupCheckBox(R.id.checkbox_largeSize, savedInstanceState, "top_size");
    }
}
