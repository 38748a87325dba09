/*
 * Adds a theme section to the dialog layout configuration screen. A spinner writes the chosen
 * theme index into the "exT" extra of layoutParams. When flag 8 is set, two color swatches for
 * background and foreground replace the spinner, and each opens a color picker. A picker's result
 * comes back through onColorDialogResult, matched by the dialog's tag. The selected index is kept
 * across recreation through the saved instance state.
 */
package com.zensavan.shortcuthelper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zensavan.utilities.activity.DialogLayoutConfiguration;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;

import app.dialog.ColorPickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThemedLayoutConfiguration extends DialogLayoutConfiguration
        implements AdapterView.OnItemSelectedListener, CallbackController.ArgsListener {

    /**
     * Theme index without the spinner offset; it is -1 when the inherit entry is chosen.
     */
    private int selectedTheme;
    private View themeView;
    private boolean inheritFromParent;


    @Override
    protected void setupExtras(Bundle savedInstanceState, RelativeLayout extrasContainer) {
        // "exInh" (default false) adds an inherit entry at the top of the spinner.
        inheritFromParent = getIntent().getBooleanExtra("exInh", false);

        // On recreation, the saved index wins over the value in layoutParams.
        if (savedInstanceState != null) {
            selectedTheme = savedInstanceState.getInt("exT");
        }
        else {
            selectedTheme = Integer.parseInt(layoutParams.getExtra("exT", "0"));
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // With attachToRoot true, inflate returns extrasContainer itself, so later lookups search
        // the whole container.
        themeView = inflater.inflate(R.layout.group_theme_conf, extrasContainer, true);
        // Must follow the inflate, because updateColors looks up the swatch views in themeView.
        updateColors();

        Spinner spinner = themeView.findViewById(R.id.spinner);
        String[] themes = getResources().getStringArray(R.array.MainPrefs_browserThemeNames);
        // Inserting the inherit entry at position 0 shifts every theme down by one; a stored index
        // 1 then shows at position 2.
        if (inheritFromParent) {
            List<String> list = new ArrayList<>(Arrays.asList(themes));
            list.add(0, getString(R.string.MainPrefs_browserInheritence));
            themes = list.toArray(new String[0]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, themes);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        // Adds the same offset so the spinner shows the stored theme, not its neighbour.
        spinner.setSelection(selectedTheme + (inheritFromParent ? 1 : 0));

        // Swatch clicks go to this activity's onClick, which opens the matching color picker.
        themeView.findViewById(R.id.view_background).setOnClickListener(this);
        themeView.findViewById(R.id.view_foreground).setOnClickListener(this);

        updateThemeVisibility();
    }

    /**
     * Flag 8 shows the two color swatches and hides the theme spinner, and clearing it does the
     * reverse. ShortcutActivity.getTheme likewise skips theme styles when the flag is set.
     */
    private void updateThemeVisibility() {
        boolean clear = layoutParams.hasFlag(8);
        themeView.findViewById(R.id.text_theme).setVisibility(clear ? View.GONE : View.VISIBLE);
        themeView.findViewById(R.id.spinner).setVisibility(clear ? View.GONE : View.VISIBLE);

        themeView.findViewById(R.id.text_background).setVisibility(clear ? View.VISIBLE : View.GONE);
        themeView.findViewById(R.id.view_background).setVisibility(clear ? View.VISIBLE : View.GONE);

        themeView.findViewById(R.id.text_foreground).setVisibility(clear ? View.VISIBLE : View.GONE);
        themeView.findViewById(R.id.view_foreground).setVisibility(clear ? View.VISIBLE : View.GONE);
    }

    private void updateColors() {
        // The background swatch shows getBackgroundAlpha and the foreground swatch shows
        // getDimColor, the same values the pickers start from.
        themeView.findViewById(R.id.view_background).setBackgroundColor(layoutParams.getBackgroundAlpha());
        themeView.findViewById(R.id.view_foreground).setBackgroundColor(layoutParams.getDimColor());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Undoes the offset: with inherit on, position 0 stores "-1" and position 2 stores "1".
        selectedTheme = position - (inheritFromParent ? 1 : 0);
        layoutParams.putExtra("exT", Integer.toString(selectedTheme));

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps an index chosen but not yet applied, so setupExtras can restore it on recreation.
        outState.putInt("exT", selectedTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host's callback controller is fetched after the base setup; the returned value is
        // not kept.
        host.getCallbackController(getFragmentManager());
    }

    @Override
    public void onClick(View v) {
        // Each picker starts from its own color and uses the other color as contrast. Only the
        // background picker allows transparency.
        if (v.getId() == R.id.view_background) {
            ColorPickerDialog pickerFragment = new ColorPickerDialog();
            pickerFragment.setColor(layoutParams.getBackgroundAlpha());
            pickerFragment.setContrast(layoutParams.getDimColor());
            pickerFragment.setTransparencyEnabled(true);
            pickerFragment.setTitle(host.getString(R.string.IconGallery_colorDialogTitle));
            pickerFragment.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
            pickerFragment.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Select));

            // This tag is how onColorDialogResult tells the background result apart.
            pickerFragment.show(getFragmentManager(), "backgroundColor_dialog");
        }
        else if (v.getId() == R.id.view_foreground) {
            ColorPickerDialog pickerFragment = new ColorPickerDialog();
            pickerFragment.setColor(layoutParams.getDimColor());
            pickerFragment.setContrast(layoutParams.getBackgroundAlpha());
            pickerFragment.setTitle(host.getString(R.string.Global_foregroundColorDialogTitle));
            pickerFragment.setNegativeTitle(host.getString(R.string.ALUtilities_gen_Cancel));
            pickerFragment.setPositiveTitle(host.getString(R.string.ALUtilities_gen_Select));

            pickerFragment.show(getFragmentManager(), "foregroundColor_dialog");
        }
        else
            super.onClick(v);
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onColorDialogResult(CallbackController callback) {
        if (callback.hasName("backgroundColor_dialog")) {
            // The picked color arrives as the callback's request code and is written to
            // layoutParams before the swatches are refreshed.
            layoutParams.setBackgroundAlpha(callback.getRequestCode());
            updateColors();
        }
        else if (callback.hasName("foregroundColor_dialog")) {
            layoutParams.setDimColor(callback.getRequestCode());
            updateColors();
        }
        else
            return false;

        return true;
    }

    @Override
    protected void onParamsChanged() {
        // A params change can toggle flag 8, so the section's visibility is recomputed.
        updateThemeVisibility();
    }
}
