/*
 * Shows a popup of sort and filter settings for a file listing and saves them in a named
 * SharedPreferences file. The constructor loads the sort mode, the sort direction and four boolean
 * options. show builds the popup once, with tinted icon buttons whose view IDs are their drawable
 * resource IDs and checkboxes bound to the options. Button taps reach setSortMode or
 * setSortAscending, and checkbox changes reach onCheckedChanged. Each of these saves the new
 * value, re-marks the selected buttons and reports to the listener, either as a sort change or as
 * an option change by index, and callers read the state back through the getters.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.Utils;

import app.storage.BitmapScaler;
import app.storage.PopupMenu;
import app.storage.ViewHolder;

public class FileSettingsPopup implements View.OnClickListener, PopupWindow.OnDismissListener, CompoundButton.OnCheckedChangeListener {
    public interface FileSettingsListener {
        void onSortChanged(FileSettingsPopup panel);

        void onOptionChanged(FileSettingsPopup panel, int optionIndex);
    }

    private Single host;
    private PopupMenu popup;
    private SharedPreferences prefs;
    private View rootView;
    /**
     * 0 is name, 1 is category, 2 is size and 3 is edit time, matching onClick, isSelectedOption
     * and the label switch.
     */
    private int sortMode;
    private boolean sortAscending;
    private boolean showHidden;
    private boolean showThumbnail;
    private boolean showFolderInfo;
    private boolean folderPriority;
    private int textColor;
    private int baseColor;
    private FileSettingsListener listener;

    public FileSettingsPopup(Single host, String preferenceName, int defaultSortMode) {
        this.host = host;
        prefs = host.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        // Preference keys are sm for the mode, sd for the direction, and osh, ost, osf and ofp for
        // the options. Defaults are ascending, hidden files off, and the other three options on.
        sortMode = prefs.getInt("sm", defaultSortMode);
        sortAscending = prefs.getBoolean("sd", true);

        showHidden = prefs.getBoolean("osh", false);
        showThumbnail = prefs.getBoolean("ost", true);
        showFolderInfo = prefs.getBoolean("osf", true);
        folderPriority = prefs.getBoolean("ofp", true);
    }

    public void show(View parent, int baseColor, int textColor, boolean forView) {
        // Only one popup can be open at a time. A second call while it is showing does nothing
        // until onDismiss or dismiss clears the field.
        if (null != popup) {
            return;
        }

        // Drops the alpha channel so the popup background is opaque; for example, 0x80336699
        // becomes 0xFF336699.
        int popupColor = Color.rgb(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

        popup = new PopupMenu(host.context,
                PopupMenu.createStyle(host, popupColor, textColor, forView));
        LayoutInflater factory = LayoutInflater.from(parent.getContext());

        View root = factory.inflate(R.layout.view_file_settings, popup.getContainer(), false);
        // Must run before the popup is shown, because it fills the fields that later button
        // callbacks depend on.
        bindViews(root, popupColor, textColor);
        popup.addViewItem(root);

        popup.setOnDismissListener(this);

        popup.showAligned(parent);
    }

    public void dismiss() {
        if (null != popup) {
            // Clearing the field here as well means a following show builds a new popup.
            popup.dismiss();
            popup = null;
        }
    }

    /**
     * Stores the root view and the colours first, because addIconButton, createButtonBackground,
     * updateSortLabels and refreshSelection all read these fields.
     */
    private void bindViews(View root, int baseColor, int textColor) {
        rootView = root;
        this.textColor = textColor;
        this.baseColor = baseColor;
        ViewHolder viewHolder = ViewHolder.obtain(root);

        int delimiterColor = host.utils.pickColorRes(baseColor, new int[]{R.color.mainColor1, R.color.mainColor2});
        viewHolder.findView(R.id.view_delimiter1).setBackgroundColor(delimiterColor);

        ViewGroup sortGroup = viewHolder.findView(R.id.group_sort);
        addIconButton(sortGroup, R.drawable.ic_action_sort_name);
        addIconButton(sortGroup, R.drawable.ic_action_sort_category);
        addIconButton(sortGroup, R.drawable.ic_action_sort_size);
        addIconButton(sortGroup, R.drawable.ic_action_sort_edit_time);

        // add large space
        View view = new View(rootView.getContext());
        // A spacer four vertical margins wide separates the four sort-field buttons from the two
        // direction buttons in the same row.
        int width = 4 * rootView.getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        sortGroup.addView(view);
        addIconButton(sortGroup, R.drawable.ic_action_sort_ascending);
        addIconButton(sortGroup, R.drawable.ic_action_sort_descending);

        ((TextView) viewHolder.findView(R.id.text_sortTitle)).setTextColor(textColor);
        ((TextView) viewHolder.findView(R.id.text_sortName)).setTextColor(textColor);

        // viewIDs and states are parallel arrays. Index i pairs a checkbox with its current value,
        // in the same order as the indices used by isOptionEnabled and onCheckedChanged.
        int[] viewIDs = {
                R.id.checkBox_showHidden, R.id.checkBox_showThumbnail,
                R.id.checkBox_folderPriority, R.id.checkBox_showFolderInfo
        };
        boolean[] states = {
                showHidden, showThumbnail, folderPriority, showFolderInfo
        };

        for (int i = 0, n = viewIDs.length; i < n; i += 1) {
            CheckBox checkBox = viewHolder.findView(viewIDs[i]);
            checkBox.setTextColor(textColor);
            // Button tinting is only available from Lollipop onward; on older releases only the
            // label text is tinted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                checkBox.setButtonTintList(ColorStateList.valueOf(textColor));
            }

            boolean state = states[i];
            // The checked state is set before the listener is attached, so this initial setChecked
            // neither writes preferences nor notifies anyone.
            checkBox.setChecked(state);
            checkBox.setOnCheckedChangeListener(this);
        }

        updateSortLabels();
    }

    private void addIconButton(ViewGroup container, int iconRes) {
        ImageView button = new ImageView(container.getContext());

        BitmapScaler scaler = new BitmapScaler(container.getContext());
        scaler.setIcon(iconRes);
        scaler.setColor(textColor);
        Bitmap bitmap = scaler.build();

        button.setImageBitmap(bitmap);
        // The drawable resource ID is reused as the view ID, so onClick, isSelectedOption and
        // refreshSelection can all switch on the icon resource.
        button.setId(iconRes);
        button.setBackgroundDrawable(createButtonBackground());
        button.setOnClickListener(this);
        // Marks the button at creation if it matches the stored mode or direction.
        button.setSelected(isSelectedOption(iconRes));

        container.addView(button);
    }

    /**
     * Builds a separate state list for each button. The selected state draws the
     * background_button_selected shape, filled with a colour picked against the text colour and
     * stroked with a colour picked against the base colour. Every other state is transparent.
     */
    private StateListDrawable createButtonBackground() {
        int color = host.utils.pickColorRes(baseColor, new int[]{R.color.mainColor1, R.color.mainColor2});
        int fillColor = host.utils.pickColor(textColor, Utils.defaultColors);
        float density = host.context.getResources().getDisplayMetrics().density;

        StateListDrawable result = new StateListDrawable();
        GradientDrawable baseDrawable =
                (GradientDrawable) host.context.getResources().getDrawable(R.drawable.background_button_selected);
        baseDrawable.setColor(fillColor);
        // The stroke is about one dp; for example, a density of 2.625 rounds to a 3 px stroke.
        baseDrawable.setStroke(Math.round(density), color);

        result.addState(new int[]{android.R.attr.state_selected}, baseDrawable);
        result.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return result;
    }


    private boolean isSelectedOption(int optionViewID) {
        switch (optionViewID) {
            case R.drawable.ic_action_sort_name:
                return sortMode == 0;
            case R.drawable.ic_action_sort_category:
                return sortMode == 1;
            case R.drawable.ic_action_sort_size:
                return sortMode == 2;
            case R.drawable.ic_action_sort_edit_time:
                return sortMode == 3;
            case R.drawable.ic_action_sort_ascending:
                return sortAscending;
            case R.drawable.ic_action_sort_descending:
                return !sortAscending;
            default:
                return false;
        }
    }

    private void updateSortLabels() {
        ViewHolder viewHolder = ViewHolder.obtain(rootView);

        int directionResID = sortAscending ?
                R.string.CollectionEditor_sortModeAscending :
                R.string.CollectionEditor_sortModeDescending;

        // Modes 0 to 3 each map to a label, and any other value leaves this at 0.
        int sortModeResID = 0;
        switch (sortMode) {
            case 0:
                sortModeResID = R.string.Global_sortModeName;
                break;
            case 1:
                sortModeResID = R.string.Global_sortModeCategory;
                break;
            case 2:
                sortModeResID = R.string.Global_sortModeSize;
                break;
            case 3:
                sortModeResID = R.string.Global_sortModeUpdateTime;
                break;
        }

        String sortModeText = host.getString(sortModeResID);
        String directionText = host.getString(directionResID);

        // Fills the template with the sort-field label first and the direction label second.
        viewHolder.setText(R.id.text_sortName,
                host.getFormattedString(R.string.CollectionEditor_sortModeTemplate,
                        new Object[]{sortModeText, directionText}));
    }

    private void setSortMode(int mode) {
        // An unchanged mode is ignored, so tapping the already selected button neither writes
        // preferences nor notifies the listener.
        if (sortMode != mode) {
            sortMode = mode;
            prefs.edit().putInt("sm", sortMode).apply();
            updateSortLabels();
            notifyListener(true, 0);
        }
    }

    private void setSortAscending(boolean value) {
        // Same guard as setSortMode: only a real change in direction is saved and reported.
        if (sortAscending != value) {
            sortAscending = value;
            prefs.edit().putBoolean("sd", sortAscending).apply();
            updateSortLabels();
            notifyListener(true, 0);
        }
    }

    /**
     * refreshSelection runs before the callback, so the buttons already show the new state when
     * the listener reacts. sortChanged chooses which callback fires, and optionIndex is only
     * passed for option changes.
     */
    private void notifyListener(boolean sortChanged, int optionIndex) {
        refreshSelection();
        if (null != listener) {
            if (sortChanged) {
                listener.onSortChanged(this);
            } else {
                listener.onOptionChanged(this, optionIndex);
            }
        }
    }

    private void refreshSelection() {
        int[] allIDs = {
                R.drawable.ic_action_sort_name,
                R.drawable.ic_action_sort_category,
                R.drawable.ic_action_sort_size,
                R.drawable.ic_action_sort_edit_time,
                R.drawable.ic_action_sort_ascending,
                R.drawable.ic_action_sort_descending
        };

        ViewHolder holder = ViewHolder.obtain(rootView);

        // Each ID is looked up under rootView. A null result is skipped, and every found button is
        // re-marked from the current fields.
        for (int viewID : allIDs) {
            View view = holder.findView(viewID);
            if (null != view) {
                view.setSelected(isSelectedOption(viewID));
            }
        }
    }

    public final boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Indices match onCheckedChanged: 0 is hidden files, 1 is thumbnails, 2 is folder priority and
     * 3 is folder info. Any other index returns false.
     */
    public final boolean isOptionEnabled(int optionIndex) {
        switch (optionIndex) {
            case 0:
                return showHidden;
            case 1:
                return showThumbnail;
            case 2:
                return folderPriority;
            case 3:
                return showFolderInfo;
            default:
                return false;
        }
    }

    public final int getSortMode() {
        return sortMode;
    }

    // CompoundButton.OnCheckedChangeListener
    @Override
    public void onCheckedChanged(CompoundButton buttonCompound, boolean isChecked) {
        // Each checkbox stores its value, saves it under its own key and reports its option index.
        switch (buttonCompound.getId()) {
            case R.id.checkBox_showHidden:
                showHidden = isChecked;
                prefs.edit().putBoolean("osh", showHidden).apply();
                notifyListener(false, 0);
                break;
            case R.id.checkBox_showThumbnail:
                showThumbnail = isChecked;
                prefs.edit().putBoolean("ost", showThumbnail).apply();
                notifyListener(false, 1);
                break;
            case R.id.checkBox_folderPriority:
                folderPriority = isChecked;
                prefs.edit().putBoolean("ofp", folderPriority).apply();
                notifyListener(false, 2);
                break;
            case R.id.checkBox_showFolderInfo:
                showFolderInfo = isChecked;
                prefs.edit().putBoolean("osf", showFolderInfo).apply();
                notifyListener(false, 3);
                break;
        }
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // Only the six sort buttons carry these IDs; the checkboxes report through
        // onCheckedChanged instead.
        switch (v.getId()) {
            case R.drawable.ic_action_sort_name:
                setSortMode(0);
                break;
            case R.drawable.ic_action_sort_category:
                setSortMode(1);
                break;
            case R.drawable.ic_action_sort_size:
                setSortMode(2);
                break;
            case R.drawable.ic_action_sort_edit_time:
                setSortMode(3);
                break;
            case R.drawable.ic_action_sort_ascending:
                setSortAscending(true);
                break;
            case R.drawable.ic_action_sort_descending:
                setSortAscending(false);
                break;
        }
    }

    // PopupWindow.OnDismissListener
    @Override
    public void onDismiss() {
        // need to clear popup reference
        popup = null;
    }

    /**
     * Only stores the listener without calling it, so the listener hears about later changes only.
     */
    public void setListener(FileSettingsListener listener) {
        this.listener = listener;
    }
}
