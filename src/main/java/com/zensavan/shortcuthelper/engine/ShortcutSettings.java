/*
 * Holds the layout settings of one shortcut widget: icon size and vertical offset, text offset,
 * size, colour and line count, and a frame size that picks the layout resource. Settings travel as
 * Intent extras under short keys through toIntent and fromIntent, get defaults from computeSizes,
 * and are pushed onto a widget's RemoteViews by applyTo.
 */
package com.zensavan.shortcuthelper.engine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.zensavan.shortcuthelper.R;
import com.zensavan.utilities.single.Single;

public class ShortcutSettings implements Cloneable{
	/**
	 * Sizes and offsets are in pixels, as setViewPadding takes them; an offset's sign decides
	 * which side applyTo pads.
	 */
	public int iconSize, iconOffset;
	public int textOffset, textSize;
	
	public int textColor;
	
	public boolean twoLines;
	
	public int frameSize;
	
	/**
	 * Missing extras fall back to 0 for sizes and offsets, 13 for text size, opaque white for
	 * colour, false for twoLines and 20 for frame size; the keys match toIntent, so a round trip
	 * keeps every field.
	 */
	public static ShortcutSettings fromIntent(Intent i) {
		ShortcutSettings result = new ShortcutSettings();
		
		result.iconSize = i.getIntExtra("is", 0);
		result.iconOffset = i.getIntExtra("ibp", 0);
		result.textOffset = i.getIntExtra("ttp", 0);
		result.textSize = i.getIntExtra("ts", 13);
		result.textColor = i.getIntExtra("tc", 0xFFFFFFFF);
		result.twoLines = i.getBooleanExtra("tl", false);
		result.frameSize = i.getIntExtra("ft", 20);
		
		return result;
	}

	/* DO NOT FORGET ABOUT FRAMES!!! */
	public int getLayoutId() {
		// Only the listed frame values have layouts of their own; 20 and any other value, e.g. 15
		// or a negative, fall through to view_widget_shortcut2.
		switch(this.frameSize) {
		case 0: return R.layout.view_widget_shortcut0;
		case 5: return R.layout.view_widget_shortcut18;
		case 10: return R.layout.view_widget_shortcut1;
		case 25: return R.layout.view_widget_shortcut19;
		case 30: return R.layout.view_widget_shortcut3;
		case 40: return R.layout.view_widget_shortcut4;
		case 50: return R.layout.view_widget_shortcut5;
		case 55: return R.layout.view_widget_shortcut20;
		case 60: return R.layout.view_widget_shortcut6;
		case 70: return R.layout.view_widget_shortcut7;
		case 75: return R.layout.view_widget_shortcut21;
		case 80: return R.layout.view_widget_shortcut8;
		case 90: return R.layout.view_widget_shortcut9;
		case 100: return R.layout.view_widget_shortcut10;
		case 105: return R.layout.view_widget_shortcut22;
		case 110: return R.layout.view_widget_shortcut11;
		case 120: return R.layout.view_widget_shortcut12;
		case 130: return R.layout.view_widget_shortcut13;
		case 140: return R.layout.view_widget_shortcut14;
		case 150: return R.layout.view_widget_shortcut15;
		case 160: return R.layout.view_widget_shortcut16;
		case 170: return R.layout.view_widget_shortcut17;
		}
		return R.layout.view_widget_shortcut2;
	}
	
	public ShortcutSettings() {
		
	}
	
	@Override
	public Object clone() {
		try {
			// Object.clone copies every field, and all of them are primitives, so the copy is
			// independent; since the class is Cloneable, the null return is not reached.
			return super.clone();
		} catch (CloneNotSupportedException e) {}
		
		return null;
	}
	
	@Override
	public boolean equals(Object arg0) {
		if(arg0 instanceof ShortcutSettings) {
			ShortcutSettings s = (ShortcutSettings) arg0;
			
			return s.iconSize == this.iconSize && s.iconOffset == this.iconOffset && 
					s.textOffset == this.textOffset && s.textSize == this.textSize && s.textColor == this.textColor && this.frameSize == s.frameSize && this.twoLines == s.twoLines;
		}
		
		return false;
	}
	
	public Intent toIntent() {
		Intent r = new Intent();
		
		r.putExtra("is", this.iconSize);
		r.putExtra("ibp", this.iconOffset);
		r.putExtra("ttp", this.textOffset);
		r.putExtra("ts", this.textSize);
		r.putExtra("tc", this.textColor);
		r.putExtra("tl", this.twoLines);
		r.putExtra("ft", this.frameSize);
		
		return r;
	}
	
	public void applyTo(RemoteViews view, Bitmap bmp)
	{
		// An icon whose larger side is below iconSize, e.g. 48x48 with iconSize 96, goes through
		// BitmapScaler with scale 2 before it is set.
		if(Math.max(bmp.getHeight(), bmp.getWidth()) < this.iconSize)
		{
			// upscale icons smaller than the target size
			app.storage.BitmapScaler scaler = new app.storage.BitmapScaler(Single.instance.context);
			scaler.setBitmap(bmp);
			scaler.setScale(2.0F);
			bmp = scaler.build();
		}
		view.setImageViewBitmap(R.id.icon_main, bmp);
		view.setInt(R.id.icon_main, "setMaxWidth", this.iconSize);
		// The maximum height adds the offset's magnitude so the padding set below does not shrink
		// the icon.
		view.setInt(R.id.icon_main, "setMaxHeight", this.iconSize+Math.abs(this.iconOffset));
		
		// setViewPadding and setTextViewTextSize need API 16
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// A positive icon offset pads the bottom and a negative one pads the top by its
			// magnitude; the text offset works the other way round.
			if(this.iconOffset >= 0) view.setViewPadding(R.id.icon_main, 0, 0, 0, this.iconOffset);
			else view.setViewPadding(R.id.icon_main, 0, -this.iconOffset, 0, 0);
			
			if(this.textOffset >= 0) view.setViewPadding(R.id.text_main, 0, this.textOffset, 0, 0);
			else view.setViewPadding(R.id.text_main, 0, 0, 0, -this.textOffset);
			
			// The defaults 13 and white skip the call, leaving whatever the layout itself sets.
			if(this.textSize != 13) view.setTextViewTextSize(R.id.text_main, TypedValue.COMPLEX_UNIT_SP, this.textSize);
		}
		
		if(this.textColor != 0xFFFFFFFF) view.setTextColor(R.id.text_main, this.textColor);
		
		if(this.twoLines) view.setInt(R.id.text_main, "setLines", 2);
	}

	public void computeSizes(Single services) {
		iconSize = services.utils.getIconSize(0);
		
		// Integer arithmetic, so 100 becomes 80 and 99 becomes 79.
		if(services.utils.isTablet()) iconSize = iconSize * 4 / 5;
		
		// iconSize cancels out, so ofs is just dpToPx(20). If that returns 40, iconOffset is 40 and
		// textOffset is iconSize - 40 + dpToPx(30).
		int ofs = iconSize + com.pchmn.materialchips.util.ViewUtil.dpToPx(20) - iconSize;
		iconOffset = ofs;
		textOffset = iconSize - ofs + com.pchmn.materialchips.util.ViewUtil.dpToPx(30);
		// The remaining fields get the same defaults that fromIntent uses for missing extras.
		textSize = 13;
		textColor = 0xFFFFFFFF;
		twoLines = false;
		frameSize = 20;
	}
}
