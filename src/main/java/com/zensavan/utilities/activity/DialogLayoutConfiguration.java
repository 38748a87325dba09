/*
 * Lets the user edit a dialog's layout parameters and returns them to the caller. onCreate loads a
 * DialogLayoutParams from saved state, from the launching intent's "layout_params" extra, or from
 * a floating default. It then applies colors from intent extras and sets the checkboxes and radio
 * groups from the params, and only after that registers this activity as their listener. Each
 * checkbox or radio change edits the params' flags or gravity, refreshes the DialogLayoutDesign
 * view and recomputes which controls are enabled or visible. Done writes the params back as a URI
 * string in the result intent, and the same string survives recreation through
 * onSaveInstanceState.
 */
package com.zensavan.utilities.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.view.DialogLayoutDesign;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.segment.DialogLayoutParams;
import app.storage.ViewHolder;

/**
 * Implements all three listener interfaces itself; the two onCheckedChanged overloads are told
 * apart by parameter type, one for the checkboxes and one for the alignment radio groups.
 */
@SuppressLint("RtlHardcoded")
public class DialogLayoutConfiguration extends Activity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Wraps the root group_main view; all view lookups and state changes in this activity go
     * through it.
     */
    private ViewHolder viewHelper;
    protected Single host = Single.instance;
    protected DialogLayoutParams layoutParams;
    /**
     * True while the design view is in resize mode; it hides the other controls and is kept across
     * recreation under "mode_resize".
     */
    private boolean resizeMode;
    /**
     * Read once in onCreate and passed to selectBounds, so edits go to the bounds for the
     * orientation the activity was created in.
     */
    private boolean landscape;
    private DialogLayoutDesign designView;

    /**
     * Checks the radio that matches the current gravity on each axis, comparing against the full
     * mask. CENTER_VERTICAL (0x10) ANDed with TOP (0x30) gives 0x10, not TOP, so it falls through
     * to vCenter. FILL_VERTICAL (0x70) contains all of TOP, so it selects top, and top is tested
     * before bottom and left before right.
     */
    private void updateAlignment() {
        DialogLayoutParams.Bounds bounds = layoutParams.selectBounds(landscape);
        if (bounds != null) {
            viewHelper.setChecked(
                    (bounds.gravity & Gravity.TOP) ==
                            Gravity.TOP ? ViewIds.radioButton_top : (bounds.gravity & Gravity.BOTTOM) ==
                            Gravity.BOTTOM ? ViewIds.radioButton_bottom : ViewIds.radioButton_vCenter,
                    true);
            viewHelper.setChecked(
                    (bounds.gravity & Gravity.LEFT) == Gravity.LEFT ? ViewIds.radioButton_left :
                            (bounds.gravity & Gravity.RIGHT) == Gravity.RIGHT ?
                                    ViewIds.radioButton_right : ViewIds.radioButton_hCenter,
                    true);
        }
    }

    /**
     * The hint is shown only while portrait and landscape keep separate bounds, that is while
     * SHARED_BOUNDS is clear.
     */
    private void updateOrientationHint() {
        viewHelper.setVisibility(ViewIds.text_orientationHint,
                layoutParams.hasFlag(DialogLayoutParams.Flags.SHARED_BOUNDS) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Recomputes control state from the flags and resizeMode after every checkbox change and
     * resize toggle. STATIC disables resize and the proportional and orientation options. Because
     * enable is then ANDed, PERCENTAGE_COORDINATES further disables the alignment radios, and a
     * static layout keeps them disabled either way.
     */
    private void updateVisibility() {
        boolean enable = !layoutParams.hasFlag(DialogLayoutParams.Flags.STATIC);
        viewHelper.setVisibility(ViewIds.button_resize, enable ? View.VISIBLE : View.INVISIBLE);
        viewHelper.setEnabled(enable, ViewIds.checkbox_proportional, ViewIds.checkbox_orientation);
        viewHelper.setEnabled(enable, ViewIds.text_orientationHint);
        enable = enable && !layoutParams.hasFlag(DialogLayoutParams.Flags.PERCENTAGE_COORDINATES);
        viewHelper.setEnabled(enable, ViewIds.radioButton_right, ViewIds.radioButton_hCenter,
                ViewIds.radioButton_left, ViewIds.radioButton_top, ViewIds.radioButton_bottom,
                ViewIds.radioButton_vCenter, ViewIds.text_horizontal, ViewIds.text_vertical);
        // In resize mode everything except the design view and the resize button, relabelled
        // Close, is removed with GONE.
        viewHelper.setVisibility(ViewIds.group_control, resizeMode ? View.GONE : View.VISIBLE);
        viewHelper.setVisibility(ViewIds.button_cancel, resizeMode ? View.GONE : View.VISIBLE);
        viewHelper.setVisibility(ViewIds.button_done, resizeMode ? View.GONE : View.VISIBLE);
        viewHelper.setVisibility(ViewIds.group_extra, resizeMode ? View.GONE : View.VISIBLE);
        viewHelper.setText(ViewIds.button_resize,
                getString(resizeMode ? StringIds.ALUtilities_gen_Close : StringIds.ALUtilities_gen_Resize)
        );

    }

    /**
     * Empty hook called after flag changes from the checkboxes; radio changes do not call it.
     */
    protected void onParamsChanged() {}

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // flags: 1 default layout, 2 orientation off, 4 proportional, 8 frame off
        int id = button.getId();
        // Each branch changes one flag, refreshes the design view where the bounds may differ and
        // calls the hook; updateVisibility runs after every branch.
        if (id == ViewIds.checkbox_default) {
            layoutParams.setFlag(DialogLayoutParams.Flags.STATIC, isChecked);
            designView.updateParams(true);
            updateAlignment();
            onParamsChanged();
        } else if (id == ViewIds.checkbox_frame) {
            // The checkbox reads as frame on, so the flag is set when it is unchecked.
            layoutParams.setFlag(8, isChecked == false);
            onParamsChanged();
        } else if (id == ViewIds.checkbox_orientation) {
            // Checked means separate portrait and landscape bounds, so SHARED_BOUNDS is its
            // inverse; alignment is reloaded because selectBounds may now return other bounds.
            layoutParams.setFlag(DialogLayoutParams.Flags.SHARED_BOUNDS, isChecked == false);
            designView.updateParams(true);
            updateAlignment();
            updateOrientationHint();
            onParamsChanged();
        } else if (id == ViewIds.checkbox_proportional) {
            layoutParams.setFlag(DialogLayoutParams.Flags.PERCENTAGE_COORDINATES, isChecked);
            // Proportional coordinates force shared bounds and untick the orientation box so the
            // UI matches the flag; turning proportional off leaves SHARED_BOUNDS as it was.
            if (isChecked) {
                layoutParams.setFlag(DialogLayoutParams.Flags.SHARED_BOUNDS, true);
                viewHelper.setChecked(ViewIds.checkbox_orientation, false);
            }
            designView.updateParams(true);
            onParamsChanged();
        }
        updateVisibility();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Only the bits of the changed axis are replaced. For example, gravity TOP|LEFT (0x33)
        // with right chosen gives 0x33 & ~0xf = 0x30, then | RIGHT (0x05) = 0x35, which is
        // TOP|RIGHT; the vertical axis uses the 0xf0 mask the same way.
        DialogLayoutParams.Bounds bounds = layoutParams.selectBounds(landscape);
        if (group.getId() == ViewIds.group_horizontal) {
            bounds.gravity &= ~0xf;
            if (checkedId == ViewIds.radioButton_left) {
                bounds.gravity |= Gravity.LEFT;
            } else if (checkedId == ViewIds.radioButton_right) {
                bounds.gravity |= Gravity.RIGHT;
            } else if (checkedId == ViewIds.radioButton_hCenter) {
                bounds.gravity |= Gravity.CENTER_HORIZONTAL;
            }
        } else if (group.getId() == ViewIds.group_vertical) {
            bounds.gravity &= ~0xf0;
            if (checkedId == ViewIds.radioButton_top) {
                bounds.gravity |= Gravity.TOP;
            } else if (checkedId == ViewIds.radioButton_bottom) {
                bounds.gravity |= Gravity.BOTTOM;
            } else if (checkedId == ViewIds.radioButton_vCenter) {
                bounds.gravity |= Gravity.CENTER_VERTICAL;
            }
        }
        // Radio changes refresh the design view but do not call onParamsChanged.
        designView.updateParams(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ViewIds.button_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (view.getId() == ViewIds.button_done) {
            // The params go out under "layout_params", the same key onCreate reads, so a returned
            // result can be passed back in to edit again.
            layoutParams.clearBounds();
            Intent data = new Intent();
            data.putExtra("layout_params", layoutParams.toUri());
            setResult(RESULT_OK, data);
            finish();
        } else if (view.getId() == ViewIds.button_resize) {
            // Flips resize mode, and the design view's activated state mirrors it.
            resizeMode ^= true;
            designView.setActivated(resizeMode);
            updateVisibility();
        }
    }

    /**
     * Reads colors from the launching intent and must run after the params are loaded, since it
     * also hands layoutParams to the design view. For color_control and color_control_text, the
     * WHITE default selects built-in lists (dark or mid gray when disabled, white otherwise). Any
     * other value is used as a color state list resource id, not as a color.
     */
    private void applyColors() {
        Resources res = getResources();
        Intent data = getIntent();
        // The default background is ARGB 0xa0000000, a translucent black.
        int i = data.getIntExtra("background", 0xa0000000);
        viewHelper.findView(ViewIds.group_main).setBackgroundColor(i);
        i = data.getIntExtra("color_frame", Color.WHITE);
        designView.setFrameColor(i);
        designView.setParams(layoutParams);
        ColorStateList controls;
        i = data.getIntExtra("color_control", Color.WHITE);
        if (i != Color.WHITE) {
            controls = res.getColorStateList(i);
        } else {
            controls = new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                    new int[] {Color.DKGRAY, Color.WHITE}
            );
        }
        ColorStateList controlsText;
        i = data.getIntExtra("color_control_text", Color.WHITE);
        if (i != Color.WHITE) {
            controlsText = res.getColorStateList(i);
        } else {
            controlsText =
                    new ColorStateList(new int[][] {new int[] {-android.R.attr.state_enabled}, new int[] {}},
                            new int[] {0xff808080, Color.WHITE}
                    );
        }
        // Both tint lists go to every checkbox and radio button.
        for (int view : new int[] {
                ViewIds.checkbox_default, ViewIds.checkbox_frame, ViewIds.checkbox_orientation,
                ViewIds.checkbox_proportional, ViewIds.radioButton_bottom, ViewIds.radioButton_vCenter,
                ViewIds.radioButton_top, ViewIds.radioButton_left, ViewIds.radioButton_hCenter,
                ViewIds.radioButton_right
        }) {
            CompoundButton radio = viewHelper.findView(view);
            androidx.core.widget.CompoundButtonCompat.setButtonTintList(radio, controls);
            radio.setTextColor(controlsText);
        }
        ((TextView) viewHelper.findView(ViewIds.text_horizontal)).setTextColor(controlsText);
        ((TextView) viewHelper.findView(ViewIds.text_vertical)).setTextColor(controlsText);
        ((TextView) viewHelper.findView(ViewIds.text_orientationHint)).setTextColor(controlsText);
        // Button text takes a plain color, not a resource id, and defaults to blue.
        i = data.getIntExtra("color_button", Color.BLUE);
        for (int view : new int[] {ViewIds.button_cancel, ViewIds.button_resize, ViewIds.button_done}) {
            ((Button) viewHelper.findView(view)).setTextColor(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uri;
        // Saved state takes priority over the intent; resizeMode is restored only from saved state
        // and otherwise starts false.
        if (savedInstanceState != null) {
            uri = savedInstanceState.getString("layout_params");
            resizeMode = savedInstanceState.getBoolean("mode_resize");
        } else {
            Intent data = getIntent();
            uri = data.getStringExtra("layout_params");
            if (uri == null) {
                // If the caller passes no params, a floating layout is used.
                uri = DialogLayoutParams.buildFloatingLayout();
            }
        }
        layoutParams = new DialogLayoutParams();
        layoutParams.loadFromUri(host, uri);
        setContentView(LayoutIds.util_activity_dialog_config);
        viewHelper = new ViewHolder(findViewById(ViewIds.group_main), true);
        designView = (DialogLayoutDesign) viewHelper.findView(ViewIds.layoutDesign);
        applyColors();
        // Initial checked states are applied before the listeners are attached below, so they do
        // not trigger the handlers or onParamsChanged.
        viewHelper.setChecked(ViewIds.checkbox_default, layoutParams.hasFlag(DialogLayoutParams.Flags.STATIC));
        viewHelper.setChecked(ViewIds.checkbox_frame, !layoutParams.hasFlag(8));
        viewHelper.setChecked(ViewIds.checkbox_orientation, !layoutParams.hasFlag(DialogLayoutParams.Flags.SHARED_BOUNDS));
        viewHelper.setChecked(
                ViewIds.checkbox_proportional, layoutParams.hasFlag(DialogLayoutParams.Flags.PERCENTAGE_COORDINATES)
        );
        // landscape must be set before updateAlignment reads the bounds.
        landscape = host.utils.isLandscape();
        updateAlignment();
        updateOrientationHint();
        updateVisibility();
        viewHelper.setOnClickListeners(this, ViewIds.button_cancel, ViewIds.button_resize, ViewIds.button_done);
        viewHelper.setOnCheckedChangeListeners(
                this, ViewIds.checkbox_default, ViewIds.checkbox_frame, ViewIds.checkbox_orientation,
                ViewIds.checkbox_proportional
        );
        ((RadioGroup) viewHelper.findView(ViewIds.group_vertical)).setOnCheckedChangeListener(this);
        ((RadioGroup) viewHelper.findView(ViewIds.group_horizontal)).setOnCheckedChangeListener(this);
        // The hook gets the saved bundle, which is null on first launch, and the group_extra
        // container, which is hidden in resize mode.
        setupExtras(savedInstanceState, (RelativeLayout) viewHelper.findView(ViewIds.group_extra));
    }

    /**
     * Empty by default; it receives the same bundle that onCreate received.
     */
    protected void setupExtras(Bundle bundle, RelativeLayout group) {}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the two keys that onCreate restores before it looks at the intent.
        outState.putString("layout_params", layoutParams.toUri());
        outState.putBoolean("mode_resize", resizeMode);
    }
}
