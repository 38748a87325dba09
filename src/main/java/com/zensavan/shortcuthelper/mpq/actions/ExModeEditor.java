/*
 * Edits one executor action chosen by an integer action code. init maps the code to one of several
 * nested mode objects, createView inflates that mode's layout, setRootView binds the shared icon
 * and divider and then hands binding to the mode, and buildIntent asks the same mode for the
 * extras it gathered. Modes keep the user's choices in fields that picker, seek bar, checkbox and
 * dialog callbacks update, so binding again restores the UI from that state. Dialog results come
 * back through the two annotated callbacks, which forward to the mode only when it implements
 * ResultHandler. init must be called before the other methods, because they all go through mode.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.dialogs.AppShortcutsDialog;
import com.zensavan.shortcuthelper.view.HorizontalPicker;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import app.dialog.AlertDialogFragment;
import app.segment.Segment;

import java.util.UUID;

/**
 * UI for editing executor mode
 */
public class ExModeEditor extends Segment implements CallbackController.ArgsCallback {

    /**
     * Raw code passed to init. The low 16 bits select the action, and for per-stream volume codes
     * the bits above them hold a 1-based stream number.
     */
    private int actionCode;
    /**
     * Read only in setRootView, so showDivider has to be called before the root view is set to
     * have any effect.
     */
    private boolean dividerVisible;
    /**
     * Set once by init. It is null until then, and it stays null after init for a code that
     * matches none of its cases.
     */
    private ModeBase mode;

    // mode base class, which handle intent generation, layout inflation and view binding
    private static abstract class ModeBase {
        /**
         * Create intent from user selected data
         * @return intent for shortcut, {@code null} if shortcut cannot be created
         */
        public abstract Intent buildIntent();

        /**
         * Bind the views of the mode
         */
        public abstract void bindView();

        /**
         * Layout that createView inflates for this mode; it must contain the view ids that the
         * mode's bindView uses without a null check.
         */
        public abstract int  getLayoutRes();
    }

    // user need to choose possible executor actions
    private class SelectorMode extends ModeBase implements HorizontalPicker.OnItemSelectedListener {

        /**
         * Picker labels split from a semicolon-separated string resource; the chosen position in
         * this array is what buildIntent sends.
         */
        public CharSequence[] submodes;
        /**
         * Zero-based picker index; buildIntent sends it plus one, so the first entry goes out as
         * 1.
         */
        public int selectedIndex = 0;

        /**
         * Takes a string resource id, not the title text itself.
         */
        public SelectorMode(int submodesTitles) {
            submodes = getStreamNames(submodesTitles);
        }

        // update action title
        protected void updateTitle() {
            TextView tv = findView(R.id.text_actionName);
            // Looks up the title from the full action code with getTitleRes and inserts it into
            // the ExActionType format string.
            tv.setText(host.getFormattedString(R.string.ExActionType, getString(ExModeEditor.getTitleRes(actionCode))));
        }

        @Override
        public Intent buildIntent() {
            // start base part of intent for sending
            Intent i = new Intent();
            // "c" carries the action code exactly as given to init, and "i" the one-based submode;
            // for example, picker index 2 gives i=3.
            i.putExtra("c", actionCode);
            i.putExtra("i", selectedIndex + 1);
            return i;
        }

        @Override
        public void bindView() {
            updateTitle();
            // bind UI for state
            findView(R.id.group_value).setVisibility(View.GONE);
            updatePicker();
        }

        @Override
        public void onItemSelected(View view, int index) {
            selectedIndex = index;
        }

        protected void updatePicker() {
            HorizontalPicker picker = findView(R.id.picker_submode);
            // A layout without the submode picker is tolerated; selectedIndex then keeps its
            // current value.
            if (picker != null) {
                if(submodes != null) {
                    picker.setValues(submodes);
                } else {
                    // Without labels the picker is hidden, but it still receives the selected
                    // index and the listener below.
                    picker.setVisibility(View.GONE);
                }
                // Restores the stored index on every bind, so rebinding after a dialog result
                // keeps the user's choice.
                picker.setSelectedItem(selectedIndex);
                picker.setOnItemSelectedListener(this);
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.group_ex_mode_selector;
        }
    }

    // selector mode with an additional percentage value
    private class ValueMode extends SelectorMode implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, ResultHandler {

        /**
         * Zero-based index of the one submode that carries a percentage; choosing it shows the
         * value row and adds the value to the intent.
         */
        protected final int group;
        /**
         * Percentage kept in 0..100; both the seek bar and the number dialog write to it.
         */
        protected int value;
        /**
         * Random per instance; used as the dialog tag and matched in handleResult to recognise
         * this mode's reply.
         */
        private final String requestTag;

        public ValueMode(int titleRes, int group) {
            super(titleRes);
            this.group = group;
            requestTag = UUID.randomUUID().toString();
        }

        @Override
        public Intent buildIntent() {
            Intent i = super.buildIntent();
            // Only the submode at index group sends a value. Brightness is built with group 2, so
            // "i2" is sent when the third picker entry is selected.
            if(selectedIndex == group) {
                i.putExtra("i2", value);
            }
            return i;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Fires both for user drags and for setProgress in bindView, which keeps value and its
            // label in step.
            value = progress;
            TextView tv = findView(R.id.text_value);
            tv.setText(progress + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public void bindView() {
            updateTitle();
            findView(R.id.group_value).setVisibility(selectedIndex == group ? View.VISIBLE : View.GONE);
            SeekBar sb = findView(R.id.seekBar_value);
            // The listener is attached before setProgress, so restoring the progress also passes
            // through onProgressChanged.
            sb.setOnSeekBarChangeListener(this);
            sb.setProgress(value);
            TextView vt = findView(R.id.text_value);
            vt.setOnClickListener(this);
            vt.setText(value + "%");

            updatePicker();
        }

        @Override
        public void onItemSelected(View view, int index) {
            super.onItemSelected(view, index);
            // Toggles the value row as soon as the selection changes, instead of waiting for the
            // next bindView.
            findView(R.id.group_value).setVisibility(selectedIndex == group ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean handleResult(CallbackController args) {
            // requestTag is a random UUID per mode instance, so results meant for other dialogs
            // are ignored, so a result is handled once.
            if(args.hasName(requestTag)) {
                // The typed text arrives under "edit_text". A null result leaves value unchanged
                // but still counts as handled.
                String result = args.getResultBundle().getString("edit_text");
                if(result != null) {
                    try {
                        value = Integer.parseInt(result);
                    } catch (NumberFormatException e) {
                        // empty or too long input keeps the previous value
                        return true;
                    }
                    // Clamps to the seek bar range; typing 150 stores 100, and -5 stores 0.
                    if(value < 0) {
                        value = 0;
                    } else if(value > 100) {
                        value = 100;
                    } // else value fit fine
                    // Rebinding pushes the new value into the seek bar, its label and the
                    // visibility of the value row.
                    bindView();
                }
                return true;
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(getString(ExModeEditor.getTitleRes(actionCode)));
            // The dialog opens with the current value and accepts numeric input only; its answer
            // comes back through handleResult.
            dialog.setEditText(Integer.toString(value));
            dialog.setEditTextInputType(InputType.TYPE_CLASS_NUMBER);
            dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Edit));
            dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
            // The dialog is shown under requestTag, and handleResult recognises the reply by that
            // name.
            dialog.show(manager.getFragmentManager(), requestTag);
        }

    }

    // mode which provide volume stream edit, show ui option, volume stream type and value
    private class VolumeMode extends ValueMode implements CompoundButton.OnCheckedChangeListener {

        /**
         * Checkbox state, sent as "i4".
         */
        private boolean showUi;
        /**
         * Zero-based position in the stream picker; buildIntent maps it to the stream type sent in
         * "i2".
         */
        private int streamIndex;

        public VolumeMode(int titleRes, int group) {
            // Created with group 3 from init, so the fourth submode carries the percentage, which
            // is sent as "i3".
            super(titleRes, group);
        }

        @Override
        public Intent buildIntent() {
            Intent intent = super.buildIntent();
            if(selectedIndex == group) {
                intent.putExtra("i3", value);
            }
            // field for stream type 'i2'
            int type = 3;
            // Maps picker positions 0, 1, 2 and 3 to types 3, 2, 4 and 0; any other position keeps
            // the default of 3.
            switch (streamIndex) {
                case 0: type = 3; break;
                case 1: type = 2; break;
                case 2: type = 4; break;
                case 3: type = 0; break;
            }
            intent.putExtra("i2", type);
            // field with 'showUi' flag, 1 - to show UI, 0 otherwise
            intent.putExtra("i4", showUi ? 1 : 0);
            return intent;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (compoundButton.getId() == R.id.checkbox_showUI) {
                showUi = b;
            }
        }

        @Override
        public void bindView() {
            super.bindView();

            // bind stream type
            HorizontalPicker streamPicker = findView(R.id.picker_stream_type);
            // Reads the same semicolon list that formatStreamName uses, so picker position i here
            // matches stream number i+1 there.
            streamPicker.setValues(getStreamNames(R.string.ExVolumeStreams));
            streamPicker.setSelectedItem(streamIndex);
            // One listener serves both pickers, and onItemSelected tells them apart by view id.
            streamPicker.setOnItemSelectedListener(this);

            // bind checkbox for showing UI
            CheckBox showUi = findView(R.id.checkbox_showUI);
            showUi.setChecked(this.showUi);
            showUi.setOnCheckedChangeListener(this);
        }

        @Override
        public void onItemSelected(View view, int index) {
            // Only the submode picker goes through ValueMode's handling, which also toggles the
            // value row; the stream picker only updates streamIndex.
            if (view.getId() == R.id.picker_submode) {
                super.onItemSelected(view, index);
            } else {
                streamIndex = index;
            }
        }

        @Override
        public int getLayoutRes() {
            return R.layout.group_ex_mode_volume;
        }
    }

    /**
     * Handles codes that pack a stream number above the low 16 bits, so the stream is fixed by the
     * code rather than picked. It uses the plain selector layout with the volume submodes, and
     * group 3.
     */
    private class VolumeStreamMode extends ValueMode {

        public VolumeStreamMode() {
            super(R.string.ExVolumeModes, 3);
        }

        @Override
        protected void updateTitle() {
            // For example, code (2 << 16) | 11 gives volumeMode 11, which yields the volume title,
            // and stream number 2, which is shown as the second stream name.
            int volumeMode = actionCode & 0xFFFF;
            String actionName = getString(ExModeEditor.getTitleRes(volumeMode))
                    + " (" + formatStreamName(actionCode >> 16, host, false)
                    + ")";
            TextView tv = findView(R.id.text_actionName);
            tv.setText(host.getFormattedString(R.string.ExActionType, actionName));
        }

        @Override
        public Intent buildIntent() {
            Intent i = new Intent();
            // Only the low 16 bits are sent as "c"; the stream travels separately in "i2".
            i.putExtra("c", actionCode & 0xFFFF);
            i.putExtra("i", selectedIndex + 1);
            if(selectedIndex == group) {
                i.putExtra("i3", value);
            }
            // Converts the 1-based stream number to the same 0..3 position used by VolumeMode's
            // picker, then applies the same table. Stream 2 gives position 1 and type 2; a number
            // out of range gives 3.
            int type = (actionCode >> 16) - 1;
            switch (type) {
                case 0: type = 3; break;
                case 1: type = 2; break;
                case 2: type = 4; break;
                case 3: type = 0; break;
                default: type = 3; break;
            }
            i.putExtra("i2", type);
            return i;
        }
    }

    private class StartAppMode extends ModeBase implements View.OnClickListener, ResultHandler {

        /**
         * App returned by AppShortcutsDialog; null until a result arrives.
         */
        private ResolveInfo selectedApp;
        private final String requestTag;

        public StartAppMode() {
            requestTag = UUID.randomUUID().toString();
        }

        @Override
        public Intent buildIntent() {
            if (selectedApp != null) {
                // The launch intent is looked up again from the package name on every build rather
                // than stored.
                Intent launchIntent = host.context.getPackageManager().getLaunchIntentForPackage(selectedApp.activityInfo.packageName);
                // A package with no launch intent yields null, the same as having no app selected.
                if(launchIntent != null) {
                    Intent i = new Intent();
                    i.putExtra("c", 2001);
                    // The launch intent travels as a URI string under "fwi", with the fixed action
                    // code 2001 in "c".
                    i.putExtra("fwi", launchIntent.toUri(0));
                    return i;
                }
            }
            return null;
        }

        @Override
        public void onClick(View view) {
            AppShortcutsDialog dialog = new AppShortcutsDialog();
            dialog.setAdapterMode(2);
            dialog.setTitle(getString(R.string.ExSelectApp));
            dialog.show(manager.getFragmentManager(), requestTag);
        }

        @Override
        public void bindView() {
            // Both the container and the button open the app chooser, so the whole row stays
            // tappable after an app is shown.
            findView(R.id.group_app_container).setOnClickListener(this);
            findView(R.id.button_app_select).setOnClickListener(this);
            if (selectedApp != null) {
                ImageView iv = findView(R.id.icon_app_icon);
                PackageManager pm = host.context.getPackageManager();
                iv.setVisibility(View.VISIBLE);
                iv.setImageDrawable(selectedApp.loadIcon(pm));
                TextView tv = findView(R.id.text_title);
                tv.setVisibility(View.VISIBLE);
                tv.setText(selectedApp.loadLabel(pm));
                // INVISIBLE rather than GONE keeps the button's space in the layout.
                findView(R.id.button_app_select).setVisibility(View.INVISIBLE);
            } else {
                findView(R.id.button_app_select).setVisibility(View.VISIBLE);
                findView(R.id.icon_app_icon).setVisibility(View.INVISIBLE);
                findView(R.id.text_title).setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public boolean handleResult(CallbackController args) {
            if(args.hasName(requestTag)) {
                // The value is cast to ResolveInfo, so the dialog has to return that type for this
                // request.
                selectedApp = (ResolveInfo)args.getValue();
                bindView();
                return true;
            }
            return false;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.group_ex_mode_start_app;
        }
    }

    private CharSequence[] getStreamNames(int names) {
        // Splits a semicolon-separated string resource into labels; for example, "A;B;C" gives
        // three items at indices 0..2.
        String title = getString(names);
        return title.split(";");
    }

    /**
     * Format full stream name
     * @param streamType stream index, starting from 1
     * @param single host
     * @param addStreamTitle prefix stream title or not
     * @return full formatted stream name or base stream name
     */
    public static CharSequence formatStreamName(int streamType, Single single, boolean addStreamTitle) {
        // Converts the number to a zero-based index. A value of 0, or a number past the end of the
        // list, falls back to the bare base name.
        streamType--;
        String baseName = single.getString(R.string.ExVolumeStream);
        String title = baseName;
        String[] values = single.getString(R.string.ExVolumeStreams).split(";");
        if(streamType >= 0 && streamType < values.length) {
            if(addStreamTitle) {
                // For example, stream 2 with the title prefix gives the base name, " : ", and the
                // second stream name.
                title = baseName + " : " + values[streamType];
            } else {
                title = values[streamType];
            }
        }
        return title;
    }

    public static int getTitleRes(int actionCode) {
        // Only the low 16 bits choose the title, so a per-stream code such as (2 << 16) | 11 gets
        // the volume title; unknown codes give 0.
        switch (actionCode & 0xFFFF) {
            case 10: return R.string.ExRingerTitle;
            case 11: return R.string.ExVolumeTitle;
            // Code 2001 returns the start-app title only for the full code 67537, whose low 16
            // bits are 2001; any other code with those low bits gets 0.
            case 2001: if(actionCode == 67537) {
                return R.string.ExStartApp;
            }
            return 0;
        }
        // Reached only when the first switch matched none of its cases, since each of those cases
        // returns.
        switch (actionCode & 0xFFFF) {
            case 20: return R.string.ExBrightnessTitle;
            case 21: return R.string.ExRotationTitle;
            case 22: return R.string.ExAutoBrightnessTitle;
            case 1000: return R.string.ExWiFiTitle;
            case 1001: return R.string.ExBluetoothTitle;
            case 1002: return R.string.ExAutoSyncTitle;
        }
        return 0;
    }

    public static int getIconRes(int actionCode) {
        // Follows the same masking and 2001 rule as getTitleRes, but returns theme attributes,
        // which setRootView resolves to drawables.
        switch (actionCode & 0xFFFF) {
            case 10: return R.attr.ic_ex_ringer;
            case 11: return R.attr.ic_ex_volume;
            case 2001: if(actionCode == 67537) {
                return R.attr.ic_ex_start_app;
            }
            return 0;
        }
        switch (actionCode & 0xFFFF) {
            case 20: return R.attr.ic_ex_brightness;
            case 21: return R.attr.ic_ex_screenrotate;
            case 22: return R.attr.ic_ex_autobrightness;
            case 1000: return R.attr.ic_ex_wifi;
            case 1001: return R.attr.ic_ex_bluetooth;
            case 1002: return R.attr.ic_ex_autosync;
        }
        return 0;
    }

    /**
     * Retrieve intent value, if user created it
     * @return intent with all parameters set from user input, {@code null} if intent cannot be built
     */
    public Intent buildIntent() {
        // Delegates to the mode, which returns null when its input cannot form a shortcut.
        return mode.buildIntent();
    }

    /**
     * Make the divider of the editor visible
     */
    public void showDivider() {
        dividerVisible = true;
    }

    /**
     * Get action code (used in intent building)
     * @return action code
     */
    public int getActionCode() {
        return actionCode;
    }

    @FragmentCallback("fc78abf9-9e56-4efd-accd-d7efa8eabebf")
    public boolean onResult(CallbackController args) {
        // Only ValueMode, its subclasses and StartAppMode handle results; with any other mode the
        // result is reported as not handled.
        if(mode instanceof ResultHandler) {
            return ((ResultHandler) mode).handleResult(args);
        }

        return false;
    }

    /**
     * Inflate the mode view and add it to {@code group}.
     * @param group group where view will be inflated
     * @return view which was created from mode
     */
    public View createView(ViewGroup group) {
        // Inflating with attachToRoot set to false and then adding the view explicitly makes
        // inflate return the mode's own view instead of the parent group.
        LayoutInflater inflater = LayoutInflater.from(group.getContext());

        View v = inflater.inflate(mode.getLayoutRes(), group, false);
        group.addView(v);
        return v;
    }

    @Override
    protected void setRootView(View view) {
        // super.setRootView runs first, so findView can locate the views bound below.
        super.setRootView(view);
        ImageView iconView = findView(R.id.icon_main);
        int iconRes = getIconRes(actionCode);
        // getIconRes returns a theme attribute, so the manager resolves it to a drawable resource
        // id before it is set.
        iconView.setImageResource(manager.resolveResourceId(iconRes));

        View dividerView = findView(R.id.divider);
        dividerView.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);

        // Mode-specific binding comes last and relies on the root view set above.
        mode.bindView();
    }

    /**
     * Initialize action mode
     * @param single host
     * @param code action code
     */
    public void init(Single single, int code) {
        // host is assigned before the state check, so a second call still replaces host even
        // though it then throws.
        host = single;
        if(mode != null) {
            throw new IllegalStateException("You should set action during creation only");
        }
        actionCode = code;
        // Exact codes select the mode. Any other code above 0xFFFF whose low 16 bits are 11 gets
        // the per-stream volume mode, and every remaining code leaves mode null.
        switch (code) {
            case 10: mode = new SelectorMode(R.string.ExRingerModes); break;
            // Volume and brightness pass the index of the submode that carries a percentage: 3
            // here and 2 for brightness.
            case 11: mode = new VolumeMode(R.string.ExVolumeModes, 3); break;
            case 20: mode = new ValueMode(R.string.ExBrightnessModes, 2); break;
            case 22:
            case 21: mode = new SelectorMode(R.string.ExWiFiModes); break;
            case 1002:
            case 1000: mode = new SelectorMode(R.string.ExWiFiModes); break;
            case 1001: mode = new SelectorMode(R.string.ExBluetoothModes); break;
            // Start-app is recognised by the full packed code, not by its low 16 bits.
            case 67537: mode = new StartAppMode(); break;
            default:
                if((code > 0xFFFF) && ((code & 0xFFFF) == 11)) {
                    mode = new VolumeStreamMode();
                }
        }
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean handleResult(CallbackController args) {
        // Forwards results in the same way as onResult, but is registered under a different
        // callback id.
        if(mode instanceof ResultHandler) {
            return ((ResultHandler) mode).handleResult(args);
        }

        return false;
    }

    /**
     * Implemented by modes that open dialogs; each returns true only for results named with its
     * own request tag.
     */
    public interface ResultHandler {
        boolean handleResult(CallbackController args);
    }

}
