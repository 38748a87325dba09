/*
 * Shows an alert dialog that holds a color picker, with an optional alpha seek bar and contrast
 * readout, and reports the chosen color through a callback controller. The builder-style setters
 * store the color, transparency and contrast options in the fragment arguments before the dialog
 * is shown. configureBuilder reads those arguments, or the saved "color" after recreation, to
 * inflate and wire up the content. The seek bar drives the picker's transparency, and the picker
 * reports contrast changes back to this class. The positive button dispatches the current color,
 * plus any "param" serializable found in the arguments.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.view.ColorPicker;

import java.io.Serializable;

public class ColorPickerDialog extends AlertDialogFragment implements SeekBar.OnSeekBarChangeListener, ColorPicker.ContrastListener {

	private ColorPicker colorPicker;
	private TextView contrastText;

	/**
	 * Setting a contrast also sets contrast_support, which is what makes configureBuilder show the
	 * contrast text. The stored int is later passed as the second argument to
	 * host.utils.getContrast.
	 */
	public ColorPickerDialog setContrast(int contrast) {
		ensureArguments().putInt("contrast", contrast);
		ensureArguments().putBoolean("contrast_support", true);
		return this;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The color travels in the request-code slot rather than in the result bundle. The
		// callback is named after this fragment's tag, so the receiver can tell several dialogs
		// apart. Button codes other than these three are ignored.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			Bundle args = getArguments();
			CallbackController callback = host.getCallbackController(getFragmentManager()).withName(this.getTag());
			Bundle resultBundle = callback.getBundle();
			Serializable param = args.getSerializable("param");
			if (param != null) {
				resultBundle.putSerializable("param", param);
			}
			callback.withRequestCode(colorPicker.getColor());
			callback.dispatch("b1a7129c-485a-4d19-916f-c4aa2cc3e356");
		} else if (which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_NEUTRAL) {
			super.onClick(dialog, which);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (colorPicker != null) {
			// The raw progress is used directly as the transparency level. configureBuilder seeds
			// it with the color's alpha, so it starts in the 0..255 range.
			colorPicker.setTransparencyLevel(progress);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// On recreation, configureBuilder reads this saved color in preference to the argument
		// color, so the user's unconfirmed choice survives.
		outState.putInt("color", colorPicker.getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public ColorPickerDialog setTransparencyEnabled(boolean enabled) {
		ensureArguments().putBoolean("transparency", enabled);
		return this;
	}

	@Override
	protected void configureBuilder(AlertDialog.Builder builder, Bundle instanceState) {
		super.configureBuilder(builder, instanceState);
		// For example, a color of 0x80FF0000 has alpha 128, so the seek bar starts at progress
		// 128.
		int color = instanceState != null ? instanceState.getInt("color") : getArguments().getInt("color");
		ViewGroup content = (ViewGroup) LayoutInflater.from(getActivity()).inflate(LayoutIds.util_groups_color_picker, null);

		colorPicker = (ColorPicker) content.findViewById(ViewIds.colorPicker);
		colorPicker.setColor(color, true);
		if (getArguments().getBoolean("transparency", false)) {
			content.findViewById(ViewIds.text_transparency).setVisibility(View.VISIBLE);
			SeekBar seekBar = content.findViewById(ViewIds.seekBar);
			seekBar.setVisibility(View.VISIBLE);
			seekBar.setProgress(Color.alpha(color));
			seekBar.setOnSeekBarChangeListener(this);
		}

		if (getArguments().getBoolean("contrast_support", false)) {
			contrastText = (TextView) content.findViewById(ViewIds.text_contrast);
			contrastText.setVisibility(View.VISIBLE);
			colorPicker.contrastListener = this;
			// Called once here so the text shows the initial color's contrast before the user
			// changes anything.
			onContrastChanged(colorPicker);
		}

		builder.setView(content);
	}

	@Override
	public void onContrastChanged(ColorPicker colorPicker) {
		Bundle args = getArguments();
		int contrastValue = args.getInt("contrast");
		// The value returned by getContrast is raised by 1 before it is formatted into the
		// template.
		float contrast = host.utils.getContrast(colorPicker.getColor(), contrastValue) + 1f;
		contrastText.setText(host.getFormattedString(StringIds.ALUtilities_colorPicker_contrastTempalte, contrast));
	}



	public ColorPickerDialog setColor(int color) {
		ensureArguments().putInt("color", color);
		return this;
	}
}
