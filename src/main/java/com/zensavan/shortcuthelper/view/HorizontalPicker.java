/*
 * Shows equal-width text items in a horizontal row, highlights the selected one and reports taps.
 * setValues rebuilds the children and reapplies the stored index. setSelectedItem marks the child
 * at that index, and onClick routes a tap through setSelectedItem before telling the listener.
 */
package com.zensavan.shortcuthelper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of values of which one is selected; values come from setValues or android:entries.
 */
public class HorizontalPicker extends LinearLayout implements View.OnClickListener {

    public interface OnItemSelectedListener {
        void onItemSelected(View picker, int index);
    }

    private int selectedItem;
    private OnItemSelectedListener listener;

    public HorizontalPicker(Context context) {
        this(context, null);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.entries});
        CharSequence[] entries = a.getTextArray(0);
        a.recycle();
        if (entries != null) {
            setValues(entries);
        }
    }

    public void setValues(CharSequence[] values) {
        removeAllViews();
        // Converts 8 dp to pixels; at density 2.0 this gives 16 px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < values.length; i++) {
            TextView item = new TextView(getContext());
            item.setText(values[i]);
            item.setGravity(Gravity.CENTER);
            item.setPadding(pad, pad, pad, pad);
            // The tag holds the index so that onClick can recover it.
            item.setTag(i);
            item.setOnClickListener(this);
            // A width of 0 with weight 1 splits the row equally among the items.
            addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Keeps the earlier index across rebuilds. If fewer values arrive, no child matches it,
        // but the index is kept.
        setSelectedItem(selectedItem);
    }

    public void setSelectedItem(int index) {
        // The index is not range-checked; an index outside the children leaves every item dimmed
        // to 0.4 alpha.
        selectedItem = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
            getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
        }
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View item) {
        setSelectedItem((Integer) item.getTag());
        if (listener != null) {
            listener.onItemSelected(this, selectedItem);
        }
    }
}
