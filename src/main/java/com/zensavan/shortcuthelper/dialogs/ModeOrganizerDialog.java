/*
 * Lets the user toggle a list of integer modes in a list dialog, and on Apply dispatches the
 * edited list together with a target UUID. show puts the modes and the target into the arguments.
 * onCreate takes the working list from saved state when there is one, and otherwise from the
 * arguments. Row taps pass that same list object to the adapter's toggleItem, so whatever it
 * changes is what gets saved and dispatched. onSaveInstanceState writes the list back under the
 * same key, which keeps edits across recreation.
 */
package com.zensavan.shortcuthelper.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.ui.ExModeAdapter;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.Single;

import java.util.ArrayList;
import java.util.UUID;

import app.storage.ThemeAttrCache;

public class ModeOrganizerDialog extends DialogFragment
    implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

  private ArrayList<Integer> selectedModes;
  private ExModeAdapter adapter;
  private UUID targetId;

  /**
   * The target UUID travels with the modes so the result can be routed back to whoever opened the
   * dialog.
   */
  public static void show(FragmentManager manager, ArrayList<Integer> modes, UUID targetId) {
    Bundle args = new Bundle();
    args.putIntegerArrayList("selected_modes", modes);
    args.putSerializable("target_id", targetId);

    DialogFragment fragment = new ModeOrganizerDialog();
    fragment.setArguments(args);
    fragment.show(manager, "ModeOrganizer");
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Both buttons close the dialog; only Apply sends a result, so Cancel discards the edits.
    dismiss();
    if (which == Dialog.BUTTON_POSITIVE) {
      CallbackController builder = Single.instance.getCallbackController(getFragmentManager());
      // The UUID addresses the result to the receiver registered for that target.
      builder.setUuid(targetId);
      builder.getBundle().putIntegerArrayList("selected_modes", selectedModes);
      builder.dispatch("2e067ca5-f31e-486a-8341-a6a8853c82e4");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The target never changes, so it is always read from the arguments, even after recreation.
    targetId = (UUID)getArguments().getSerializable("target_id");
    // Saved state wins, so edits made before a rotation are kept.
    Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;

    selectedModes = bundle.getIntegerArrayList("selected_modes");
    ThemeAttrCache cache = new ThemeAttrCache();
    adapter = new ExModeAdapter(Single.instance, cache);
    adapter.loadItems(selectedModes);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    ListView listView = new ListView(getActivity());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    builder.setView(listView);
    builder.setTitle(R.string.ALUtilities_gen_Organize);
    builder.setPositiveButton(R.string.ALUtilities_gen_Apply, this);
    builder.setNegativeButton(R.string.ALUtilities_gen_Cancel, this);
    return builder.create();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list is passed in so the adapter can update the shared selection for the row at this
    // position.
    adapter.toggleItem(position, selectedModes, getActivity());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Same key as the arguments, so onCreate reads either bundle the same way.
    outState.putIntegerArrayList("selected_modes", selectedModes);
  }
}
