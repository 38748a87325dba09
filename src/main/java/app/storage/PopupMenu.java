/*
 * Builds a popup list of menu rows, section headers and caller-supplied views, then shows it below
 * or beside an anchor view. The add methods only record items; each show call rebuilds the
 * container's views from that list. The class is its own click listener for inflated rows and maps
 * the clicked child back to its item to report the item id. It is also its own touch interceptor,
 * so a touch outside the window dismisses it. PopupStyle supplies the window background and an
 * optional title color.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.zensavan.utilities.single.Single;

import java.util.ArrayList;

@SuppressLint("ClickableViewAccessibility")
public class PopupMenu implements  View.OnTouchListener, View.OnClickListener {
    private PopupWindow popup;
    private LinearLayout container;
    private OnItemClickListener listener;
    private PopupStyle style;

    private ArrayList<PopupItem> items = new ArrayList<PopupItem>();

    /**
     * With darken, a gradient drawable from resources is filled with backColor and given a 1-pixel
     * strokeColor border; otherwise a flat PaintDrawable of backColor is used. strokeColor also
     * becomes the title color in both cases.
     */
    public static PopupStyle createStyle(Single context, int backColor, int strokeColor, boolean darken) {
        PopupStyle style = new PopupStyle();
        if (darken) {
            GradientDrawable back = (GradientDrawable) context.utils.getDrawable(DrawableIds.util_popupmenu_statusbar_background);
            back.setColor(backColor);
            back.setStroke(1, strokeColor);
            style.background = back;
        } else {
            style.background = new PaintDrawable(backColor);
        }
        style.titleColor = strokeColor;
        style.titleColored = true;
        return style;
    }

    /**
     * Uses the same shape drawable as the darken case of createStyle, with one fixed color for
     * both fill and stroke and with white titles.
     */
    public static PopupStyle createStatusBarStyle(Single context) {
        PopupStyle style = new PopupStyle();
        GradientDrawable background = (GradientDrawable) context.utils.getDrawable(DrawableIds.util_popupmenu_statusbar_background);
        background.setColor(Color.parseColor("#222222"));
        background.setStroke(1, Color.parseColor("#222222"));
        style.background = background;
        style.titleColor = Color.WHITE;
        style.titleColored = true;
        return style;
    }

    public interface OnItemClickListener {
        void onItemClick(int menuItem);
    }

    /**
     * Only the background is set here, so titleColored stays false and rows keep the text color
     * from their layouts.
     */
    public PopupMenu(Context context, boolean dark) {
        PopupStyle style = new PopupStyle();
        style.background = Single.instance.utils.getDrawable(dark ? DrawableIds.util_popupmenu_background_dark : DrawableIds.util_popupmenu_background);
        init(context, style);
    }

    public PopupMenu(Context context, PopupStyle style) {
        init(context, style);
    }

    private void init(Context context, PopupStyle style) {
        this.style = style;
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(10, 10, 10, 10);
        popup = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setTouchInterceptor(this);
        popup.setTouchable(true);
        // The window is not focusable but is outside-touchable, so a touch beyond it reaches
        // onTouch as ACTION_OUTSIDE.
        popup.setFocusable(false);
        popup.setOutsideTouchable(true);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(style.background);
    }

    private View createItemView(LayoutInflater li, PopupItem c) {
        View item = li.inflate(LayoutIds.util_popup_menu_item, container, false);
        ImageView icon = item.findViewById(ViewIds.image_main);
        // A bitmap icon takes precedence; iconRes is used only when no bitmap was given.
        if (c.icon != null) {
            icon.setImageBitmap(c.icon);
        } else {
            icon.setImageResource(c.iconRes);
        }
        TextView title = item.findViewById(ViewIds.text_main);
        title.setText(c.title);
        if (style.titleColored) {
            title.setTextColor(style.titleColor);
        }
        // Every row shares this PopupMenu as its click listener; onClick tells rows apart by their
        // position in the container.
        item.setOnClickListener(this);
        return item;
    }

    private View createHeaderView(LayoutInflater li, PopupItem c) {
        View item = li.inflate(LayoutIds.util_popup_header_item, container, false);
        TextView title = item.findViewById(ViewIds.text_main);
        title.setText(c.title);
        if (style.titleColored) {
            title.setTextColor(style.titleColor);
        }
        View delimiter = item.findViewById(ViewIds.view_topDelimiter);
        // The divider above a header is hidden when the header is the first item, so the menu does
        // not open with a line.
        delimiter.setVisibility(items.get(0) == c ? View.GONE : View.VISIBLE);
        return item;
    }

    private void populateContainer() {
        LayoutInflater inflater = LayoutInflater.from(this.container.getContext());
        // Each call rebuilds the container's views. A custom item's own View instance is added as
        // is.
        container.removeAllViews();
        for (PopupItem c : items) {
            View v = null;
            switch (c.type) {
                case PopupItem.MENU_TYPE_ITEM:
                    v = createItemView(inflater, c);
                    break;
                case PopupItem.MENU_TYPE_HEADER:
                    v = createHeaderView(inflater, c);
                    break;
                case PopupItem.MENU_TYPE_CUSTOM:
                    v = c.customView;
                    break;
            }
            if (v != null) container.addView(v);
        }
    }

    public ViewGroup getContainer() {
        return this.container;
    }

    public void showAsDropDown(final View anchor, int xoff, int yoff) {
        populateContainer();
        popup.showAsDropDown(anchor, xoff, yoff);
    }

    public void showNextTo(View anchor) {
        populateContainer();
        int xoff = 0;
        int offset = 10;
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        // In RTL layouts the popup sits 10 pixels past the anchor's right edge. Otherwise the
        // container is measured first, so that its width can place the popup 10 pixels left of the
        // anchor: an anchor at x=300 and a width of 200 give 300 - 200 - 10 = 90.
        if (Build.VERSION.SDK_INT >= 17 && anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            xoff = anchor.getWidth();
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0] + xoff + offset, loc[1]);
        } else {
            container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int w = container.getMeasuredWidth();
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0] - w - offset, loc[1]);
        }
    }

    public void showAligned(View anchor) {
        populateContainer();
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        // In RTL the left edges line up. In LTR the right edges line up: an anchor at x=100 that
        // is 50 wide, with a popup 120 wide, gives 100 + 50 - 120 = 30.
        if (Build.VERSION.SDK_INT >= 17 && anchor.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0], loc[1]);
        } else {
            container.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int w = container.getMeasuredWidth();
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, loc[0] + anchor.getWidth() - w, loc[1]);
        }
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        popup.setOnDismissListener(listener);
    }

    /**
     * Rows appear in the order they are added; itemId is the value the listener receives when the
     * row is clicked.
     */
    public void addItem(int itemId, int iconRes, String title) {
        PopupItem c = new PopupItem();
        c.type = PopupItem.MENU_TYPE_ITEM;
        c.itemId = itemId;
        c.iconRes = iconRes;
        c.title = title;
        this.items.add(c);
    }

    public void addBitmapItem(int itemId, Bitmap icon, String title) {
        PopupItem c = new PopupItem();
        c.type = PopupItem.MENU_TYPE_ITEM;
        c.itemId = itemId;
        c.icon = icon;
        c.title = title;
        this.items.add(c);
    }

    /**
     * Custom views get no click listener from this class and report no item id.
     */
    public void addViewItem(View customView) {
        PopupItem c = new PopupItem();
        c.type = PopupItem.MENU_TYPE_CUSTOM;
        c.customView = customView;
        this.items.add(c);
    }

    public void addHeader(String title) {
        PopupItem c = new PopupItem();
        c.type = PopupItem.MENU_TYPE_HEADER;
        c.title = title;
        this.items.add(c);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true after dismissing, to consume the outside touch; any other touch returns
        // false and is handled by the window as usual.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            popup.dismiss();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Child i is matched to items.get(i) because populateContainer adds views in list order.
        // The popup is dismissed after any click, even when no listener is set.
        for (int i = 0, count = container.getChildCount(); i < count; i++) {
            if (v == container.getChildAt(i)) {
                int itemId = items.get(i).itemId;
                if (listener != null) {
                    listener.onItemClick(itemId);
                }
            }
        }
        popup.dismiss();
    }

    public void dismiss() {
        popup.dismiss();
    }

    /**
     * Holds one added entry. type selects the fields populateContainer reads: title plus icon or
     * iconRes for rows, title for headers, customView for custom entries.
     */
    private static class PopupItem {
        public static final int MENU_TYPE_ITEM = 0;
        public static final int MENU_TYPE_HEADER = 1;
        public static final int MENU_TYPE_CUSTOM = 2;

        int type;
        int itemId;
        int iconRes;
        String title;
        View customView;
        Bitmap icon;
    }

    /**
     * titleColor is ignored unless titleColored is true.
     */
    public static class PopupStyle {
        public Drawable background;
        public int titleColor;
        public boolean titleColored;
    }
}
