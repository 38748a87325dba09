/*
 * Builds the screen for one Executor action and turns it into an executable Intent. create packs
 * the action code and title into a FragmentBuilder; onAttached adds confirmation, notification and
 * scroll-helper children and then calls setupViews, which wires the icon, the name field and an
 * ExModeEditor for that action. onViewCreated hooks the floating menu into those children before
 * updateModeView places the editor's view. createIntent combines the editor's Intent with the
 * optional confirmation and notification Intents through ExecutorConnection. Subclasses override
 * setupViews and updateModeView to replace the single editor with other content.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.gallery.IconChooser;
import com.zensavan.shortcuthelper.gallery.ShortcutNameSegment;
import com.zensavan.shortcuthelper.ui.xor.FabActivityHelper;
import com.zensavan.utilities.single.Single;
import com.zensavan.shortcuthelper.MainActivity;
import com.github.clans.fab.FloatingActionMenu;

import app.segment.FragmentBuilder;
import app.segment.Segment;

/**
 * A segment to configure the action of an Executor shortcut.
 */
public class ExecutorConfigSegment extends Segment
        implements
                ShortcutNameSegment.ShortcutIntentProvider {

    /**
     * Created in setupViews; updateModeView and createIntent both use it, so a subclass that
     * overrides setupViews must also override those two.
     */
    private ExModeEditor modeSegment;
    ConfirmationSegment confirmationSegment;
    protected NotificationFragment notificationSegment;
    FabActivityHelper scrollInspector;


    /**
     * The action code is stored as a long under "action" and cast back to int in setupViews; the
     * same code also selects the title resource.
     */
    public static FragmentBuilder create(Single host, int action) {
        FragmentBuilder builder = new FragmentBuilder();
        builder.setTag("SegmentExecutorConfigIntent");
        builder.setSegmentClass(ExecutorConfigSegment.class);
        builder.setMainSegmentName("SegmentExecutorConfigIntent");
        builder.setRootLayoutId(R.layout.segment_shortcut_executor_mode);
        builder.putLong("action", action);
        builder.setTitle(host.getString(ExModeEditor.getTitleRes(action)));
        return builder;
    }


    @Override
    public void applyTo(FragmentBuilder model) {
        model.putLong("tag_id", 6L);
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        // The children are created before setupViews and before any subclass code that runs after
        // super.onAttached, so ModeSwitchSegment can set their texts right away.
        addChildSegment(this.confirmationSegment = new ConfirmationSegment(), "confirmation", R.id.group_main);
        addChildSegment(this.notificationSegment = new NotificationFragment(), "notification", R.id.group_main);
        addChildSegment(this.scrollInspector = new FabActivityHelper(), "SegmentScrollInspector", R.id.group_scroll);
        setupViews();
    }

    protected void setupViews() {
        long extras = arguments.getLong("action");
        IconChooser iconChooser = IconChooser.attach(this, R.id.imagebutton_icon);
        iconChooser.setResourceIcon(ExModeEditor.getIconRes((int)extras));
        ShortcutNameSegment nameSegment = ShortcutNameSegment.create(this, this, iconChooser, R.id.edit_shortcut_name);
        nameSegment.setAnalyticsEvent("ACTION_ADD_EXECUTOR_SHORTCUT");

        modeSegment = new ExModeEditor();

        int action = (int)extras;
        modeSegment.init(host, action);
        // Its view is not built here; updateModeView creates it inside group_action and attaches
        // it under the same "mode" tag.
        addChildSegment(modeSegment, "mode", 0);
    }

    protected void updateModeView() {
        // The add-mode menu entry is hidden on this single-action screen; ModeSwitchSegment
        // overrides this method and leaves it visible.
        findView(R.id.fab_button_add_mode).setVisibility(View.GONE);
        attachChild("mode", modeSegment.createView((ViewGroup) findView(R.id.group_action)));
    }

    @Override
    public Intent createIntent(boolean execute) {
        // The execute flag is ignored here. The confirmation and notification parts may each be
        // null when not enabled. An action that cannot be built yet (no app chosen) gives no intent.
        Intent action = modeSegment.buildIntent();
        if (action == null) {
            MainActivity.showStatusToast(host, false, R.string.ConfigIntentEx_noActionsWarning);
            return null;
        }
        // The confirmation and notification parts are only read after the action check has passed.
        return ExecutorConnection.from(host).createExecuteIntentWithExtras(confirmationSegment.getConfirmationData(), action, notificationSegment.buildIntent());
    }

    @Override
    protected void onViewCreated(View pViewTree) {
        super.onViewCreated(pViewTree);

        // Registers the three menu buttons; their @ClickCallback handlers include
        // ConfirmationSegment.onShow and, in ModeSwitchSegment, onAddModeClicked.
        setDefaultClickListeners(new int[]{
                R.id.fab_button_add_confirmation,
                R.id.fab_button_add_notification,
                R.id.fab_button_add_mode,
        });

        FloatingActionMenu menu = findView(R.id.fab_menu);
        menu.setClosedOnTouchOutside(true);
        scrollInspector.setFabMenu(menu);

        // The confirmation menu button is passed as the card view, so it disappears while the
        // confirmation card is shown and returns when the card is closed.
        confirmationSegment.setCardView(findView(R.id.fab_button_add_confirmation));
        confirmationSegment.setFloatingMenu(menu);

        notificationSegment.setHintView(findView(R.id.fab_button_add_notification));
        notificationSegment.setActionMenu(menu);

        // Called after the wiring above, so the mode content is placed once the view tree and the
        // menu links are ready.
        updateModeView();
    }

}
