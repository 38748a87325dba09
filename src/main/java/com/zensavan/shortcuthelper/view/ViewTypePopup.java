/*
 * Shows a popup for choosing how a collection is displayed, as a layout type and a cell size, and
 * saves both in a named SharedPreferences file. The constructor loads the stored values. show
 * builds the popup once, with tinted icon buttons whose view IDs are their drawable resource IDs.
 * A tap reaches setViewType or setSizeMode, which save the value, re-mark the selected buttons and
 * call the listener. setListener also calls the listener straight away, so a caller can apply the
 * stored state as soon as it attaches.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ViewTypePopup implements View.OnClickListener, PopupWindow.OnDismissListener {
    private Single host;
    private PopupMenu popup;
    private SharedPreferences prefs;
    private View rootView;
    /**
     * 0 is list, 1 is cards, 2 is grid and 3 is icons, matching onClick and isOptionEnabled.
     */
    private int viewType;
    /**
     * 0 is small, 1 is medium and 2 is large; the constructor defaults to medium.
     */
    private int sizeMode;
    private int textColor;
    private ViewTypeListener listener;
    private int baseColor;

    public interface ViewTypeListener {
        void onViewTypeChanged(ViewTypePopup panel);
    }

    public ViewTypePopup(Single host, String preferenceName, int defaultViewType) {
        this.host = host;
        prefs = host.context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

        // Preference keys are vt for the view type and vs for the size.
        viewType = prefs.getInt("vt", defaultViewType);
        sizeMode = prefs.getInt("vs", 1);
    }

    public void show(View parent, int baseColor, int textColor) {
        // Only one popup can be open at a time. A second call while it is showing does nothing
        // until onDismiss or dismiss clears the field.
        if (null != popup) {
            return;
        }

        // Drops the alpha channel so the popup background is opaque; for example, 0x80336699
        // becomes 0xFF336699.
        int popupColor = Color.rgb(Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));

        popup = new PopupMenu(host.context,
                PopupMenu.createStyle(host, popupColor, textColor, true));
        LayoutInflater factory = LayoutInflater.from(parent.getContext());

        View root = factory.inflate(R.layout.view_view_type, popup.getContainer(), false);
        bindViews(root, popupColor, textColor);
        popup.addViewItem(root);

        popup.setOnDismissListener(this);

        popup.showAligned(parent);
    }

    /**
     * Stores the root view and the colours first, because addIconButton, createButtonBackground
     * and later refreshSelection read these fields.
     */
    private void bindViews(View root, int baseColor, int textColor) {
        rootView = root;
        this.textColor = textColor;
        this.baseColor = baseColor;
        ViewHolder viewHolder = ViewHolder.obtain(root);

        int delimiterColor = host.utils.pickColorRes(baseColor, new int[]{R.color.mainColor1, R.color.mainColor2});
        viewHolder.findView(R.id.view_delimiter1).setBackgroundColor(delimiterColor);

        ViewGroup viewGroup = viewHolder.findView(R.id.group_view);
        addIconButton(viewGroup, R.drawable.ic_viewtype_list);
        addIconButton(viewGroup, R.drawable.ic_viewtype_cards);
        addIconButton(viewGroup, R.drawable.ic_viewtype_grid);
        addIconButton(viewGroup, R.drawable.ic_viewtype_icons);

        // The second row holds the size buttons. The spacer below is appended after all three, at
        // the end of that row.
        viewGroup = (ViewGroup) viewHolder.findView(R.id.group_size);
        addIconButton(viewGroup, R.drawable.ic_size_small);
        addIconButton(viewGroup, R.drawable.ic_size_medium);
        addIconButton(viewGroup, R.drawable.ic_size_large);

        // add large space
        View view = new View(rootView.getContext());
        int width = 4 * rootView.getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
        view.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        viewGroup.addView(view);

        ((TextView) viewHolder.findView(R.id.text_viewType)).setTextColor(textColor);
        ((TextView) viewHolder.findView(R.id.text_size)).setTextColor(textColor);
    }

    private void addIconButton(ViewGroup container, int iconRes) {
        ImageView button = new ImageView(container.getContext());

        BitmapScaler scaler = new BitmapScaler(container.getContext());
        scaler.setIcon(iconRes);
        scaler.setColor(textColor);
        Bitmap bitmap = scaler.build();

        button.setImageBitmap(bitmap);
        // The drawable resource ID is reused as the view ID, so onClick, isOptionEnabled and
        // refreshSelection can all switch on the icon resource.
        button.setId(iconRes);
        button.setBackgroundDrawable(createButtonBackground());
        button.setOnClickListener(this);
        // Marks the button at creation if it matches the stored type or size.
        button.setSelected(isOptionEnabled(iconRes));

        container.addView(button);
    }

    /**
     * The selected state draws the background_button_selected shape, filled against the text
     * colour and stroked about one dp wide against the base colour. Every other state is
     * transparent.
     */
    private StateListDrawable createButtonBackground() {
        int color = host.utils.pickColorRes(baseColor, new int[]{R.color.mainColor1, R.color.mainColor2});
        int fillColor = host.utils.pickColor(textColor, Utils.defaultColors);
        float density = host.context.getResources().getDisplayMetrics().density;

        StateListDrawable result = new StateListDrawable();
        GradientDrawable baseDrawable =
                (GradientDrawable) host.context.getResources().getDrawable(R.drawable.background_button_selected);
        baseDrawable.setColor(fillColor);
        baseDrawable.setStroke(Math.round(density), color);

        result.addState(new int[]{android.R.attr.state_selected}, baseDrawable);
        result.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        return result;
    }

    /**
     * Maps a button ID to whether it matches the current type or size. Any unknown ID returns
     * false.
     */
    private boolean isOptionEnabled(int optionViewID) {
        switch (optionViewID) {
            case R.drawable.ic_viewtype_list:
                return viewType == 0;
            case R.drawable.ic_viewtype_cards:
                return viewType == 1;
            case R.drawable.ic_viewtype_grid:
                return viewType == 2;
            case R.drawable.ic_viewtype_icons:
                return viewType == 3;
            case R.drawable.ic_size_small:
                return sizeMode == 0;
            case R.drawable.ic_size_medium:
                return sizeMode == 1;
            case R.drawable.ic_size_large:
                return sizeMode == 2;
            default:
                return false;
        }
    }

    private void setViewType(int newViewType) {
        // An unchanged type is ignored, so tapping the already selected button neither writes
        // preferences nor notifies the listener.
        if (this.viewType != newViewType) {
            viewType = newViewType;
            prefs.edit().putInt("vt", viewType).apply();
            notifyListener();
        }
    }

    private void refreshSelection() {
        // The order of this list does not matter. Each ID is looked up under rootView, a null
        // result is skipped, and every found button is re-marked.
        int[] allIDs = {
                R.drawable.ic_viewtype_grid,
                R.drawable.ic_viewtype_list,
                R.drawable.ic_viewtype_cards,
                R.drawable.ic_viewtype_icons,
                R.drawable.ic_size_small,
                R.drawable.ic_size_medium,
                R.drawable.ic_size_large
        };

        ViewHolder holder = ViewHolder.obtain(rootView);

        for (int viewID : allIDs) {
            View view = holder.findView(viewID);
            if (null != view) {
                view.setSelected(isOptionEnabled(viewID));
            }
        }
    }

    private void setSizeMode(int newSizeMode) {
        // Same guard as setViewType: only a real change in size is saved and reported.
        if (sizeMode != newSizeMode) {
            sizeMode = newSizeMode;
            prefs.edit().putInt("vs", sizeMode).apply();
            notifyListener();
        }

    }

    private void notifyListener() {
        // Runs before the callback, so the buttons already show the new choice when the listener
        // reacts.
        refreshSelection();
        if (null != listener) {
            listener.onViewTypeChanged(this);
        }
    }

    public final int getViewType() {
        return viewType;
    }

    public final int getSizeMode() {
        return sizeMode;
    }

    // View.OnClickListener
    @Override
    public void onClick(View v) {
        // Only the seven icon buttons carry these IDs. The size cases write 2, 1 and 0 for large,
        // medium and small.
        switch (v.getId()) {
            case R.drawable.ic_viewtype_list:
                setViewType(0);
                break;
            case R.drawable.ic_viewtype_cards:
                setViewType(1);
                break;
            case R.drawable.ic_viewtype_grid:
                setViewType(2);
                break;
            case R.drawable.ic_viewtype_icons:
                setViewType(3);
                break;
            case R.drawable.ic_size_large:
                setSizeMode(2);
                break;
            case R.drawable.ic_size_medium:
                setSizeMode(1);
                break;
            case R.drawable.ic_size_small:
                setSizeMode(0);
                break;
        }
    }

    // PopupWindow.OnDismissListener
    @Override
    public void onDismiss() {
        popup = null; // need to clear popup reference
    }

    /**
     * Clearing the field here as well means a following show builds a new popup.
     */
    public void dismiss() {
        if (null != popup) {
            popup.dismiss();
            popup = null;
        }
    }

    public void setListener(ViewTypeListener listener) {
        this.listener = listener;
        // Calls back immediately with the stored type and size, so the new listener can apply them
        // without waiting for a tap.
        if (null != listener) {
            listener.onViewTypeChanged(this);
        }
    }
}
