/*
 * Drives a two-tap button whose frame holds an icon and a text label. The first tap swaps the icon
 * for the label and schedules a swap back after 3000 ms; a tap while the label shows restores the
 * icon and runs the ClickAction with the view's context and tag. bindView styles the frame, and
 * setupTag attaches the tag and this listener and puts the frame back in icon state, so it suits
 * calling each time the frame gets a new tag.
 */
package app.storage;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ViewIds;
import com.zensavan.utilities.single.TaskExecutor;

public class StateButton implements View.OnClickListener {
	private Bitmap icon;
	private int iconRes;
	private int textRes;
	/**
	 * Copied from the static default when the object is created, so setDefaultBackground only
	 * affects buttons created afterwards; tintColor and setDefaultTint work the same way.
	 */
	private int backgroundRes = defaultBackground;
	private int tintColor;
	private ClickAction action;
	private ThemeAttrCache styler;

	private static int defaultBackground;
	private static int defaultTint;

	public interface ClickAction {
		void perform(Context context, Object tag);
	}

	public StateButton(int icon, int text, ClickAction action) {
		this.iconRes = icon;
		this.textRes = text;
		this.tintColor = defaultTint;
		this.action = action;
		this.styler = new ThemeAttrCache();
	}

	public static void setDefaultTint(int tint) {
		defaultTint = tint;
	}

	public static void setDefaultBackground(int background) {
		defaultBackground = background;
	}

	@Override
	public void onClick(final View view) {
		// The icon's visibility is the only state the two-tap cycle keeps: visible means the
		// button is waiting for its first tap.
		boolean isIcon  = view.findViewById(ViewIds.image_state_button).getVisibility() == View.VISIBLE;
		if (isIcon) {
			// A fresh transition animates the swap; setupTag clears it again so rebinding does not
			// animate.
			LayoutTransition transition = new LayoutTransition();
			ViewGroup group = (ViewGroup) view;
			group.setLayoutTransition(transition);
			view.findViewById(ViewIds.image_state_button).setVisibility(View.GONE);
			view.findViewById(ViewIds.text_state_button).setVisibility(View.VISIBLE);
			// The tag is captured now so the delayed callback can tell whether the view has since
			// been given another tag.
			final Object tag = view.getTag();
			TaskExecutor.INSTANCE.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Reverts only when no tag was set or the view still carries an equal tag; if
					// the frame was given a different tag meanwhile, its current state is left
					// alone.
					if (tag == null || tag.equals(view.getTag())) {
						view.findViewById(ViewIds.image_state_button).setVisibility(View.VISIBLE);
						view.findViewById(ViewIds.text_state_button).setVisibility(View.GONE);
					}
				}
			}, 3000);
		} else {
			// The icon is restored before the action runs, so the frame is back in first-tap state
			// whatever the action does.
			view.findViewById(ViewIds.image_state_button).setVisibility(View.VISIBLE);
			view.findViewById(ViewIds.text_state_button).setVisibility(View.GONE);
			action.perform(view.getContext(), view.getTag());
		}
	}

	public void bindView(View frame) {
		ViewGroup group = frame.findViewById(ViewIds.group_state_button);
		// Both the background and the tint colour are resolved through the ThemeAttrCache against
		// the frame's context; the same tint colours the icon and the text.
		group.setBackgroundResource(styler.getResourceId(frame.getContext(), backgroundRes));
		ImageView frameIcon = group.findViewById(ViewIds.image_state_button);
		// A bitmap in icon takes precedence over iconRes.
		if (this.icon != null) {
			frameIcon.setImageBitmap(icon);
		} else {
			frameIcon.setImageResource(iconRes);
		}
		// SRC_ATOP keeps the icon's alpha and replaces its colour with the tint.
		frameIcon.setColorFilter(styler.getColor(frame.getContext(), tintColor), PorterDuff.Mode.SRC_ATOP);
		TextView frameText = group.findViewById(ViewIds.text_state_button);
		frameText.setText(textRes);
		frameText.setTextColor(styler.getColor(frame.getContext(), tintColor));
	}

	public void setupTag(View frame, Object tag) {
		ViewGroup group = frame.findViewById(ViewIds.group_state_button);
		// Removing the transition first stops the visibility resets below from animating.
		group.setLayoutTransition(null);
		group.setTag(tag);
		group.setOnClickListener(this);
		group.findViewById(ViewIds.image_state_button).setVisibility(View.VISIBLE);
		group.findViewById(ViewIds.text_state_button).setVisibility(View.GONE);
	}
}
