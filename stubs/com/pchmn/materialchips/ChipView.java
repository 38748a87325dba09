// Stand-in for the MaterialChipsInput library (not served by any registry): a chip with an avatar, a label and
// an optional delete button; only the members this app calls.
package com.pchmn.materialchips;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pchmn.materialchips.model.ChipInterface;
import com.pchmn.materialchips.util.ViewUtil;

public class ChipView extends LinearLayout {
    private final ImageView avatar;
    private final TextView label;
    private final ImageView deleteButton;
    private ChipInterface chip;

    public ChipView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = ViewUtil.dpToPx(24);
        avatar = new ImageView(context);
        addView(avatar, new LayoutParams(size, size));
        label = new TextView(context);
        label.setPadding(ViewUtil.dpToPx(8), 0, ViewUtil.dpToPx(8), 0);
        addView(label);
        deleteButton = new ImageView(context);
        deleteButton.setId(R.id.delete_button);
        deleteButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(deleteButton, new LayoutParams(size, size));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(size / 2f);
        setBackground(background);
    }

    public void setChip(ChipInterface chip) {
        this.chip = chip;
        label.setText(chip.getLabel());
        // The avatar comes only from getAvatarDrawable and getAvatarUri is never read, unlike the
        // library, which can also load the avatar from the Uri.
        avatar.setImageDrawable(chip.getAvatarDrawable());
        avatar.setVisibility(chip.getAvatarDrawable() != null ? VISIBLE : GONE);
    }

    public ChipInterface getChip() {
        return chip;
    }

    public void setDeletable(boolean deletable) {
        deleteButton.setVisibility(deletable ? VISIBLE : GONE);
    }

    public void setOnChipClicked(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    public void setOnDeleteClicked(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public static class Builder {
        private final Context context;
        private ColorStateList labelColor;
        private ColorStateList deleteIconColor;
        private ColorStateList backgroundColor;
        private boolean hasAvatarIcon = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder labelColor(ColorStateList color) {
            labelColor = color;
            return this;
        }

        public Builder hasAvatarIcon(boolean hasAvatarIcon) {
            this.hasAvatarIcon = hasAvatarIcon;
            return this;
        }

        public Builder deleteIconColor(ColorStateList color) {
            deleteIconColor = color;
            return this;
        }

        public Builder backgroundColor(ColorStateList color) {
            backgroundColor = color;
            return this;
        }

        public ChipView build() {
            ChipView view = new ChipView(context);
            if (labelColor != null) view.label.setTextColor(labelColor);
            if (deleteIconColor != null) view.deleteButton.setImageTintList(deleteIconColor);
            if (backgroundColor != null) ((GradientDrawable) view.getBackground()).setColor(backgroundColor);
            view.avatar.setVisibility(hasAvatarIcon ? VISIBLE : GONE);
            return view;
        }
    }
}
