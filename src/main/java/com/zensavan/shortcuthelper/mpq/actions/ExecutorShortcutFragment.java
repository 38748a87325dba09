/*
 * Shows the list of executor actions, or an info panel when the executor component is missing or
 * fails its signature check, and opens a configuration segment for the tapped action. refresh
 * chooses what to show from the engine state. It runs when the root view is set, and again
 * whenever the settings callback fires while the tracker holds this fragment, between onStart and
 * onPause. Tapping an unselected row replaces the config area, and the row is marked selected only
 * if that replacement succeeds.
 */
package com.zensavan.shortcuthelper.mpq.actions;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.ui.ExModeAdapter;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import app.segment.FragmentBuilder;
import app.segment.Segment;

public class ExecutorShortcutFragment extends Segment
    implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Obtained in onAttached and used by refresh, so it must be set before the root view triggers
	 * refresh.
	 */
	private ExecutorConnection engine;
    /**
     * Created lazily by refresh and then reused; it stays null while the connection reports no
     * methods.
     */
    private ExModeAdapter adapter;

    private void refresh() {
        // The settings callback can arrive when no view exists, so nothing is touched in that
        // case.
        if(rootView != null) {
            final ListView listView = findView(R.id.list_main);
            final View infoGroup = findView(R.id.group_info);
             // The checks run in order, missing component first and signature second, so an
             // uninstalled component always shows the install message.
             if(!engine.isInstalled()) {
                listView.setVisibility(View.GONE);
                infoGroup.setVisibility(View.VISIBLE);
                ((TextView)findView(R.id.text_info)).setText(R.string.ExecShortcut_needComponent_message);
                Button b = findView(R.id.button_info);
                b.setText(R.string.ALUtilities_gen_Install);
                b.setOnClickListener(this);
            } else if(!engine.isSignatureValid()) {
                listView.setVisibility(View.GONE);
                infoGroup.setVisibility(View.VISIBLE);
                TextView tv = findView(R.id.text_info);
                SpannableString ss = new SpannableString(getString(R.string.ExecShortcut_invalidSignature_message));
                ss.setSpan(new ForegroundColorSpan(Color.RED), 0, ss.length(), 0);
                tv.setText(ss);
                Button b = findView(R.id.button_info);
                b.setText(R.string.ExecShortcut_invalidSignature_button);
                // Both info states share this button and onClick, which opens the executor app.
                b.setOnClickListener(this);
            } else {
                listView.setVisibility(View.VISIBLE);
                infoGroup.setVisibility(View.GONE);
                // The adapter is loaded only once; later refreshes reuse it along with its
                // selection.
                if(adapter == null && ExecutorConnection.from(host).hasMethods()) {
                    adapter = new ExModeAdapter(host, manager.resources);
                    adapter.loadSwitchableEntries();
                }
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
            }
        }
    }
	
	/**
     * Create descriptor for fragment creating
     * @param host host for resources
     * @return full descriptor
     */
    public static FragmentBuilder createDescriptor( Single host ) {
    	FragmentBuilder b = new FragmentBuilder();
        b.setTag("ExecutorShortcut");
        b.setSegmentClass(ExecutorShortcutFragment.class);
        b.setMainSegmentName("ExecutorShortcut");
        b.setRootLayoutId(R.layout.segment_shortcut_executor);
        b.setTitle(host.getString(R.string.MainMenu_ShortcutExecutor));
    	return b;
    }

    @StringCallback("5d78eec6-6def-453d-984d-288b302851d8")
    public void onSettingsChanged(Object obj) {
        refresh();
    }

    @Override
    protected void onAttached() {
        super.onAttached();
        engine = ExecutorConnection.from(host);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the detach in onPause, which runs every time the screen is left.
        host.tracker.attach(this);
    }

    @Override
    public void onPause() {
        host.tracker.detach(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        engine.openExecutorApp(manager.activity, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // Tapping the row that is already selected does nothing, so its config segment is not
        // rebuilt.
        if(!adapter.getSelection().isSelectedAt(pos)) {
            int itemId = adapter.getModeId(pos);
            // Id 2000 opens the mode switch segment and skips the permission check that every
            // other id goes through.
            if(itemId == 2000) {
                if(replaceSegment(R.id.group_config,  ModeSwitchSegment.create(host))) {
                    adapter.getSelection().select(pos, true);
                }
            } else if(ExecutorConnection.from(host).checkPermission(itemId, manager.activity) &&
                      replaceSegment(R.id.group_config, ExecutorConfigSegment.create(host, itemId))) {
                // Because && short-circuits, replaceSegment runs only after the permission check
                // passes, and the row is selected only if both succeed.
                adapter.getSelection().select(pos, true);
            }
        }
    }

    @Override
    protected void setRootView(View view) {
        super.setRootView(view);
        // refresh needs the root view, so it runs after super.setRootView.
        refresh();
    }
}
