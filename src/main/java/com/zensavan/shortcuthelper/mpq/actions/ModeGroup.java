/*
 * Represents one titled group of Executor modes: a list of ExModeEditor children, a title and an
 * id that matches dialog results to this group. The organize button opens a mode organizer dialog
 * with the current action codes; its result reaches onModeSelectionResult, which calls updateModes
 * to drop editors that are no longer selected and add new ones, attaching their views if the
 * group's view exists. Tapping the title opens an edit-text dialog tagged with groupId, and its
 * result replaces the title. buildIntent flattens the group into its title, a count and one URI
 * string per mode that built an Intent. groupId must be set and onAttached must have run before
 * the mode list is used.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.dialogs.ModeOrganizerDialog;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;

import app.dialog.AlertDialogFragment;
import app.segment.Segment;

import java.util.ArrayList;
import java.util.UUID;

public class ModeGroup extends Segment
        implements
                View.OnClickListener,
                CallbackController.ArgsCallback {

    /**
     * Set by the owner right after construction; it is used as the dialog tag and as the callback
     * filter, so results meant for other groups return false.
     */
    public UUID groupId;
    private String title;
    private ArrayList<ExModeEditor> modes;

    public void setTitle(String title) {
        this.title = title;
        // Before the view exists only the field is stored, and onViewCreated writes it into
        // text_title later.
        if (rootView != null) {
            TextView textView = findView(R.id.text_title);
            textView.setText(title);
        }
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        modes = new ArrayList<>();
    }

    /**
     * Codes follow the order of modes, which updateModes keeps as surviving editors first, then
     * new ones in input order.
     */
    public ArrayList<Integer> getModeIds() {
        ArrayList<Integer> modeIndices = new ArrayList<>();
        for (ExModeEditor mode : modes) {
            modeIndices.add(mode.getActionCode());
        }

        return modeIndices;
    }

    /**
     * Modes whose editor returns null are skipped, so "i" counts only built modes and the l keys
     * stay contiguous: with three editors where the second returns null, the extras are i=2, l0
     * from the first and l1 from the third.
     */
    public Intent buildIntent() {
        Intent groupData = new Intent();
        ArrayList<String> modeExecuteData = new ArrayList<>();
        for (int i = 0; i < modes.size(); i++) {
            ExModeEditor mode = modes.get(i);
            Intent modeData = mode.buildIntent();
            if (modeData != null) {
                modeExecuteData.add(modeData.toUri(0));
            }
        }

        groupData.putExtra("s", title);
        groupData.putExtra("i", modeExecuteData.size());
        for (int i = 0; i < modeExecuteData.size(); i++) {
            groupData.putExtra("l" + i, modeExecuteData.get(i));
        }

        return groupData;
    }

    @FragmentCallback("2e067ca5-f31e-486a-8341-a6a8853c82e4")
    public boolean onModeSelectionResult(CallbackController callbackResults) {
        // Every group receives this callback, and comparing the result's UUID with groupId keeps a
        // group from applying another group's selection.
        if (!groupId.equals(callbackResults.getUuid())) {
            return false;
        }

        updateModes(callbackResults.getResultBundle().getIntegerArrayList("selected_modes"));
        return true;
    }

    @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
    public boolean onTitleEdited(CallbackController results) {
        // The dialog was shown with groupId's string as its tag, so hasName picks out the result
        // meant for this group.
        if (!results.hasName(groupId.toString())) {
            return false;
        }

        setTitle(results.getResultBundle().getString("edit_text"));
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_organize:
                saveToShortcut();
                break;

            case R.id.text_title:
                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.setTitle(getString(R.string.ExecShortcut_title));
                dialog.setEditText(title);
                dialog.setPositiveTitle(getString(R.string.ALUtilities_gen_Edit));
                dialog.setNegativeTitle(getString(R.string.ALUtilities_gen_Cancel));
                dialog.show(manager.getFragmentManager(), groupId.toString());
                break;
        }
    }

    private void saveToShortcut() {
        ModeOrganizerDialog.show(manager.getFragmentManager(), getModeIds(), groupId);
    }

    /**
     * The view is inflated without attaching and then added to parent here, so callers must not
     * add it again; they attach this segment to it.
     */
    public View inflateView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.cell_segment_ex_mode_group, parent, false);
        parent.addView(view);
        return view;
    }

    @Override
    protected void onViewCreated(View viewTree) {
        super.onViewCreated(viewTree);
        setClickListeners(this, R.id.text_title, R.id.button_organize);

        TextView textView = findView(R.id.text_title);
        textView.setText(title);


        ViewGroup containerGroup = findView(R.id.group_modes);
        // Editors added before the view existed get their views here, each under the same
        // "action:" tag that updateModes uses to remove them.
        for (ExModeEditor mode : modes) {
            View childView = mode.createView(containerGroup);
            attachChild("action:" + mode.getActionCode(), childView);
        }
    }

    /**
     * modeIndices is changed in place, with codes already present removed so only new codes remain
     * to add; for modes [3,5] and input [5,7], 5 is taken out of the input, the editor for 3 is
     * removed, 7 is added, and modes ends as [5,7].
     */
    public void updateModes(ArrayList<Integer> modeIndices) {
        // containerGroup is null before the view exists; new editors then get their views later in
        // onViewCreated.
        ViewGroup containerGroup = rootView == null ? null : (ViewGroup) findView(R.id.group_modes);

        // Iterates backward so that removing from modes does not skip the following element.
        for (int i = modes.size() - 1; i >= 0; i--) {
            ExModeEditor mode = modes.get(i);
            if (modeIndices.contains(mode.getActionCode())) {
                // The cast makes remove drop the value instead of treating the code as an index,
                // and it removes one matching entry.
                modeIndices.remove((Integer)mode.getActionCode());
            } else {
                removeChildSegment("action:" + mode.getActionCode(), containerGroup);
                modes.remove(mode);
            }
        }

        for (int modeIndex : modeIndices) {
            ExModeEditor mode = new ExModeEditor();
            mode.init(host, modeIndex);
            mode.showDivider();
            String tag = "action:" + modeIndex;
            addChildSegment(mode, tag, 0);
            modes.add(mode);

            if (containerGroup != null) {
                attachChild(tag, mode.createView(containerGroup));
            }
        }
    }
}
