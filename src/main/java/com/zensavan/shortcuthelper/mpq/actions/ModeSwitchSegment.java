/*
 * Configures a mode-switch shortcut holding an ordered list of ModeGroup children in place of its
 * parent's single action editor. setupViews starts with one group; the add-mode button appends
 * more, each copying the previous group's mode codes, and groups bound to the delete button are
 * removed through perform. buildIntent packs each group's Intent as a URI under numbered keys and
 * refuses, with a toast, if a group has no built mode. createIntent wraps that in the executor
 * Intent with the parent's confirmation and notification parts, and when executing keeps one
 * shortcut id for as long as the packed data stays the same.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.zensavan.shortcuthelper.MainActivity;
import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.shortcuthelper.gallery.ShortcutNameSegment;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.ClickCallback;
import app.segment.FragmentBuilder;
import app.storage.StateButton;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.UUID;

public class ModeSwitchSegment extends ExecutorConfigSegment
        implements
        CallbackController.ArgsCallback,
        StateButton.ClickAction {

    /**
     * Order matters: index i becomes key "l"+i in buildIntent, and the list size gives the number
     * in a new group's title.
     */
    private ArrayList<ModeGroup> modeGroups;

    private StateButton deleteButton;

    private String shortcutId;
    /**
     * The packed URI from the last executing build; a new shortcutId is made only when the URI
     * differs from it.
     */
    private String lastUri;

    public static FragmentBuilder create(Single host) {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("SegmentExecutorModeSwitch");
        builder.setSegmentClass(ModeSwitchSegment.class);
        builder.setMainSegmentName("SegmentExecutorModeSwitch");
        builder.setRootLayoutId(R.layout.segment_shortcut_executor_mode);
        builder.setTitle(host.getString(R.string.ExModeSwitch));
        return builder;
    }

    @Override
    public void applyTo(FragmentBuilder model) {
        model.putLong("tag_id", 6L);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // The parent's onAttached has already created these children; the confirmation texts wait
        // until its view is created.
        confirmationSegment.setTitle(getString(R.string.ExecShortcut_titleConfirmModeSwitch));
        confirmationSegment.setMessage(getString(R.string.ExecShortcut_messageConfirmModeSwitch));
        notificationSegment.setMessage(getString(R.string.ExecShortcut_notificationModeSwitch));
    }

    @Override
    protected void setupViews() {
        modeGroups = new ArrayList<>();
        deleteButton = new StateButton(R.drawable.ic_statebutton_delete, R.string.ALUtilities_gen_Delete, this);

        IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
        iconChooser.setResourceIcon(manager.resolveResourceId(R.attr.ic_ex_switcher));
        ShortcutNameSegment nameSegment = ShortcutNameSegment.create(this, this, iconChooser, R.id.edit_shortcut_name);
        nameSegment.setAnalyticsEvent("ACTION_ADD_EXECUTOR_MODE_SHORTCUT");

        addModeGroup();
    }

    private void addModeGroup() {
        ModeGroup group = new ModeGroup();
        modeGroups.add(group);

        // The id is set before addChildSegment because its string is also the child tag that
        // perform removes by.
        group.groupId = UUID.randomUUID();
        addChildSegment(group, group.groupId.toString(), 0);

        // The number is the list size after adding, so the third group added is titled with 3.
        group.setTitle(MessageFormat.format(getString(R.string.ExModeTitleTemplate), modeGroups.size()));

        // New groups start with a copy of the previous group's selection; getModeIds returns a
        // fresh list, so updateModes can change it without affecting the previous group.
        if (modeGroups.size() > 1) {
            ModeGroup last = modeGroups.get(modeGroups.size() - 2);
            group.updateModes(last.getModeIds());
        }

        // Before the view exists, updateModeView inflates every group; after that, a group added
        // here is inflated, given a delete button and scrolled into view.
        if (rootView != null) {
            View view = group.inflateView((LinearLayout) findView(R.id.group_modes));
            attachSegment(group, view);
            deleteButton.bindView(view);
            deleteButton.setupTag(view, group);
            host.utils.scrollIntoView(view, 200);
        }
    }

    @Override
    protected void updateModeView() {
        // Hides the parent's single-action container and shows the list of groups instead.
        findView(R.id.group_action_container).setVisibility(View.GONE);
        findView(R.id.group_modes).setVisibility(View.VISIBLE);

        LinearLayout layout = findView(R.id.group_modes);
        boolean isFirst = true;
        for (ModeGroup group : modeGroups) {
            View view = group.inflateView(layout);
            attachSegment(group, view);
            // The first group gets no delete button, so it cannot be removed through it.
            if (!isFirst) {
                deleteButton.bindView(view);
                deleteButton.setupTag(view, group);
            } else {
                isFirst = false;
            }
        }
    }

    @Override
    public void perform(Context context, Object tag) {
        // The tag is the group that setupTag bound to its view.
        ModeGroup group = (ModeGroup) tag;

        LinearLayout layout = findView(R.id.group_modes);
        removeChildSegment(group.groupId.toString(), layout);
        modeGroups.remove(group);
    }

    @ClickCallback(R.id.fab_button_add_mode)
    public boolean onAddModeClicked(CallbackController results) {
        addModeGroup();
        scrollInspector.getFabMenu().close(false);
        return true;
    }

    /**
     * For two groups with 2 and 1 built modes, the result holds c=2000, i=2 and the two group URIs
     * as l0 and l1; if any group has 0, the loop stops, a toast is shown and null is returned.
     */
    private Intent buildIntent() {

        Intent progressData = new Intent();
        progressData.putExtra("c", 2000);
        progressData.putExtra("i", modeGroups.size());

        boolean execute = true;
        for (int i = 0; i < modeGroups.size(); i++) {
            ModeGroup group = modeGroups.get(i);

            Intent executeData = group.buildIntent();
            // A group's "i" is the number of its modes that built an Intent, so 0 means the group
            // would do nothing.
            int groupActionCount = executeData.getIntExtra("i", 0);
            if (groupActionCount == 0) {
                execute = false;
                break;
            }

            String groupUri = executeData.toUri(0);
            progressData.putExtra("l" + i, groupUri);
        }

        if (execute) {
            return progressData;
        }

        MainActivity.showStatusToast(host, false, R.string.ConfigIntentEx_noActionsWarning);
        return null;
    }

    @Override
    public Intent createIntent(boolean execute) {
        Intent progressData = buildIntent();
        if (progressData == null) {
            return null;
        }

        Intent intent = ExecutorConnection.from(host).createExecuteIntentWithExtras(confirmationSegment.getConfirmationData(), progressData, notificationSegment.buildIntent());
        // A build that is not for execution leaves shortcutId and lastUri untouched.
        if (execute) {
            String uri = progressData.toUri(0);
            // Comparing the packed URI keeps the same id across repeated builds of unchanged data,
            // while any change yields a fresh id.
            if (lastUri == null || !lastUri.equals(uri)) {
                lastUri = uri;
                shortcutId = UUID.randomUUID().toString();
            }

            ExecutorConnection.from(host).setExecuteData(intent, shortcutId);
        }

        return intent;
    }
}
