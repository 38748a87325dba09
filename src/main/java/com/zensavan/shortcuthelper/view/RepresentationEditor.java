/*
 * Holds a collection's display settings: a representation code, a sort mode and, for the tags
 * representation, AND and OR tag id strings. The constructor reads them from Intent extras, and
 * toIntent writes them back. bindTo builds the option buttons inside a root view, and the id of
 * each button is its icon drawable id, which onClick and isOptionSelected switch on. Each change
 * goes through notifyChanged, which refreshes button selection and labels and reports the state to
 * the sort listener. Tag names are resolved through TaskExecutor with accept(0) and shown with
 * accept(1). The tags dialog reports back through onEntryUpdated.
 */
package com.zensavan.shortcuthelper.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.dialogs.TagsSelectorDialog;
import com.zensavan.shortcuthelper.mpq.collection.CollectionCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.TaskExecutor.Callback;
import com.zensavan.utilities.single.Utils;

import app.storage.BitmapScaler;
import app.storage.ViewHolder;

/**
 * Representations: 0 hierarchy, 1 edit time, 2 execute time, 3 execute count, 4 tags.
 * Sort modes: 20/21 name, 22/23 update time, 24/25 execute time, 26/27 execute count;
 * the odd value of each pair is the descending order.
 */
public class RepresentationEditor implements
		View.OnClickListener,
		CollectionCallback,
		Callback<Integer> {
	/**
	 * Extras: "vt" gives the representation (default 0) and "sm" the sort mode (default 20, name
	 * ascending). The view counts as root when "ii" is missing or equals "root", and only then
	 * does bindTo offer more than the hierarchy button. For tags it reads "at"/"ot" and starts
	 * resolving the tag names at once.
	 */
	public RepresentationEditor(Intent attributes, Single themeContext) {
		this.themeContext = themeContext;
		representation = attributes.getIntExtra("vt", 0);
		String parent = attributes.getStringExtra("ii");
		isRoot = parent == null || parent.equals("root");
		sortMode = attributes.getIntExtra("sm", 20);
		if (representation == 4) {
			andIds = attributes.getStringExtra("at");
			orIds = attributes.getStringExtra("ot");
			TaskExecutor.INSTANCE.executeCallback(this, 0);
		}
	}

	/**
	 * Finds each option button under rootView by its drawable id. Sort buttons not built for the
	 * current representation return null and are skipped.
	 */
	private void refreshSelection()
	{
		int[] buttonIds = new int[] {
				R.drawable.ic_action_hierarchy,
				R.drawable.ic_action_edit_time, R.drawable.ic_action_execute_time,
				R.drawable.ic_action_execute_count, R.drawable.ic_action_tags, R.drawable.ic_action_sort_name,
				R.drawable.ic_action_sort_edit_time, R.drawable.ic_action_sort_execute_time, R.drawable.ic_action_sort_execute_count,
				R.drawable.ic_action_sort_ascending, R.drawable.ic_action_sort_descending
		};
		ViewHolder vh = ViewHolder.obtain(rootView);
		for (int id : buttonIds) {
			View btn = vh.findView(id);
			if (btn != null) {
				btn.setSelected(isOptionSelected(id));
			}
		}
	}

	/**
	 * Hierarchy and tags offer all four sort keys. Each time or count representation offers only
	 * its own key. A spacer and the ascending/descending pair always follow.
	 */
	private void rebuildSortButtons()
	{
		ViewHolder vh = ViewHolder.obtain(rootView);
		ViewGroup grp = vh.findView(R.id.group_sort);
		grp.removeAllViews();
		vh.clearTag();
		switch (representation) {
			case 0:
			case 4:
				addIconButton(grp, R.drawable.ic_action_sort_name);
				addIconButton(grp, R.drawable.ic_action_sort_edit_time);
				addIconButton(grp, R.drawable.ic_action_sort_execute_time);
				addIconButton(grp, R.drawable.ic_action_sort_execute_count);
				break;
			case 1: {
				addIconButton(grp, R.drawable.ic_action_sort_edit_time);
				break;
			}
			case 2: {
				addIconButton(grp, R.drawable.ic_action_sort_execute_time);
				break;
			}
			case 3: {
				addIconButton(grp, R.drawable.ic_action_sort_execute_count);
				break;
			}
		}
		View delimiter = new View(rootView.getContext());
		// The spacer is four vertical margins wide and as tall as the group.
		int width = rootView.getContext().getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin) * 4;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
		delimiter.setLayoutParams(lp);
		grp.addView(delimiter);
		addIconButton(grp, R.drawable.ic_action_sort_ascending);
		addIconButton(grp, R.drawable.ic_action_sort_descending);
	}

	/**
	 * desc serves first the representation label and then the sort-key label. A sortMode outside
	 * 20..27 keeps the representation string. For tags, the title gets one extra line per non-null
	 * id set.
	 */
	private void updateLabels()
	{
		// update labels
		ViewHolder vh = ViewHolder.obtain(rootView);
		String label = null;
		int desc = R.string.CollectionEditor_sampleExecuteCount;
		int order = R.string.CollectionEditor_sortModeAscending;
		switch (representation) {
			case 0:
				desc = R.string.CollectionEditor_sampleHierarchy;
				break;
			case 1:
				desc = R.string.Global_sortModeUpdateTime;
				break;
			case 2:
				desc = R.string.CollectionEditor_sampleExecuteTime;
				break;
			case 3:
				desc = R.string.CollectionEditor_sampleExecuteCount;
				break;
			case 4: {
				label = themeContext.getString(R.string.CollectionEditor_chooserTagsTitle);
				if (andIds != null) {
					label += "\n" + andLabel;
				}
				if (orIds != null) {
					label += "\n" + orLabel;
				}
			}
		}
		vh.setText(R.id.text_representationName, label != null ? label : themeContext.getString(desc));
		// Even modes are ascending and odd ones descending. For example, 25 gives the execute-time
		// string with the descending word.
		switch (sortMode) {
			case 20: {
				desc = R.string.Global_sortModeName;
				break;
			}
			case 21: {
				desc = R.string.Global_sortModeName;
				order = R.string.CollectionEditor_sortModeDescending;
				break;
			}
			case 22: {
				desc = R.string.Global_sortModeUpdateTime;
				break;
			}
			case 23: {
				desc = R.string.Global_sortModeUpdateTime;
				order = R.string.CollectionEditor_sortModeDescending;
				break;
			}
			case 24: {
				desc = R.string.CollectionEditor_sampleExecuteTime;
				break;
			}
			case 25: {
				desc = R.string.CollectionEditor_sampleExecuteTime;
				order = R.string.CollectionEditor_sortModeDescending;
				break;
			}
			case 26: {
				desc = R.string.CollectionEditor_sampleExecuteCount;
				break;
			}
			case 27: {
				desc = R.string.CollectionEditor_sampleExecuteCount;
				order = R.string.CollectionEditor_sortModeDescending;
				break;
			}
		}
		vh.setText(R.id.text_sortName, themeContext.getFormattedString(R.string.CollectionEditor_sortModeTemplate,
				new Object[] {themeContext.getString(desc),
				themeContext.getString(order)}));
	}

	/**
	 * The selected state gets the background_button_selected shape, filled with a color picked
	 * from foreground and stroked in one picked from baseColor and the two main colors. The stroke
	 * is 1 dp rounded to pixels. StateListDrawable uses the first state that matches, so the
	 * catch-all empty state must be added last.
	 */
	public static StateListDrawable createButtonBackground(Single themeContext, int baseColor, int foreground)
	{
		int contourColor = themeContext.utils.pickColorRes(baseColor, new int[] {R.color.mainColor1, R.color.mainColor2});
		int backColor = themeContext.utils.pickColor(foreground, Utils.defaultColors);

		float radius = themeContext.context.getResources().getDisplayMetrics().density;
		StateListDrawable background = new StateListDrawable();

		GradientDrawable selected = (GradientDrawable) themeContext.context.getResources().getDrawable(
				R.drawable.background_button_selected);
		selected.setColor(backColor);
		selected.setStroke(Math.round(radius), contourColor);

		background.addState(new int[]{android.R.attr.state_selected}, selected);
		background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));

		return background;
	}

	/**
	 * Keeps the current direction and does nothing if the key is already chosen. For example, with
	 * descending active, the execute-count button (base 26) sets 27.
	 */
	private void selectSortOption(int buttonId, int base)
	{
		if (!isOptionSelected(buttonId)) {
			this.sortMode = isOptionSelected(R.drawable.ic_action_sort_descending) ? base + 1 : base;
			notifyChanged();
		}
	}

	/**
	 * forced lets the tags dialog refresh even when the representation is already 4. Switching to
	 * 1, 2 or 3 moves the sort to that key descending unless it is already on that key. For
	 * example, from sortMode 20, choosing execute time gives 25.
	 */
	private void setRepresentation(int representationId, boolean forced)
	{
		if (representation != representationId || forced) {
			representation = representationId;
			if (representation == 1 && !isOptionSelected(R.drawable.ic_action_sort_edit_time)) {
				sortMode = 23;
			}
			else
			if (representation == 2 && !isOptionSelected(R.drawable.ic_action_sort_execute_time))
				sortMode = 25;
			else
			if (representation == 3 && !isOptionSelected(R.drawable.ic_action_sort_execute_count))
				sortMode = 27;
			// Rebuilds before notifyChanged so that refreshSelection marks the new buttons.
			rebuildSortButtons();
			notifyChanged();
		}
	}

	/**
	 * Using the drawable id as the view id lets onClick and refreshSelection identify the button.
	 * The icon is tinted with textColor, and the button starts in its current selected state.
	 */
	private void addIconButton(ViewGroup target, int iconId)
	{
		ImageView button = new ImageView(target.getContext());
		BitmapScaler scaler = new BitmapScaler(target.getContext());
		scaler.setIcon(iconId);
		scaler.setColor(textColor);
		button.setImageBitmap(scaler.build());
		button.setId(iconId);
		button.setBackgroundDrawable(createButtonBackground(themeContext, selectedColor, textColor));
		button.setOnClickListener(this);
		button.setSelected(isOptionSelected(iconId));
		target.addView(button);
	}

	/**
	 * Maps each button id to the current state; any other id gives false.
	 */
	private boolean isOptionSelected(int iconId)
	{
		boolean result = false;
		switch (iconId) {
			case R.drawable.ic_action_hierarchy: result = representation == 0; break;
			case R.drawable.ic_action_edit_time: result = representation == 1; break;
			case R.drawable.ic_action_execute_time: result = representation == 2; break;
			case R.drawable.ic_action_execute_count: result = representation == 3; break;
			case R.drawable.ic_action_tags: result = representation == 4; break;

			case R.drawable.ic_action_sort_name: {
				result = sortMode == 20 || sortMode == 21;
				break;
			}
			case R.drawable.ic_action_sort_edit_time: {
				result = sortMode == 22 || sortMode == 23;
				break;
			}
			case R.drawable.ic_action_sort_execute_time: {
				result = sortMode == 24 || sortMode == 25;
				break;
			}
			case R.drawable.ic_action_sort_execute_count: {
				result = sortMode == 26 || sortMode == 27;
				break;
			}
			case R.drawable.ic_action_sort_ascending: {
				result = sortMode == 20 || sortMode == 26 ||
				         sortMode == 24 || sortMode == 22;
				break;
			}
			case R.drawable.ic_action_sort_descending: {
				result = sortMode == 21 || sortMode == 27 ||
				         sortMode == 25 || sortMode == 23;
				break;
			}
		}
		return result;
	}

	/**
	 * Passes the current id strings to the dialog, which reports back through onEntryUpdated. The
	 * dialog is not shown when no Activity is found.
	 */
	private void showTagsDialog()
	{
		TagsSelectorDialog dialog = new TagsSelectorDialog();
		dialog.setCallback(this);
		Bundle arguments = new Bundle();
		arguments.putString("and_ids", andIds);
		arguments.putString("or_ids", orIds);
		dialog.setArguments(arguments);
		Context context = rootView.getContext();
		// A view's context may be a theme wrapper around the Activity, so the code walks the base
		// contexts down to it.
		while ( context instanceof ContextThemeWrapper &&
				!(context instanceof Activity)) {
			context = ((ContextThemeWrapper)context).getBaseContext();
		}
		if (context instanceof Activity) {
			FragmentManager fm = ((Activity)context).getFragmentManager();
			dialog.show(fm, "UISampleController.FragmentDialogTagsSelector");
		}
	}

	/**
	 * Selection and labels are refreshed before the listener is told. For tags, the listener
	 * receives the labels before the ids.
	 */
	private void notifyChanged()
	{
		refreshSelection();
		updateLabels();
		CollectionCallback l = this.sortListener;
		if (l != null) {
			if (representation == 4)
				l.onEntryRenamed(andLabel, orLabel);
			l.onEntryUpdated(representation, sortMode, andIds, orIds);
		}
	}

	public void hideTitle()
	{
		this.hideTitle = true;
	}

	/**
	 * The tags button opens the dialog instead of switching at once; the switch happens when the
	 * dialog answers.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.drawable.ic_action_hierarchy: setRepresentation(0, false); break;
			case R.drawable.ic_action_edit_time: setRepresentation(1, false); break;
			case R.drawable.ic_action_execute_time: setRepresentation(2, false); break;
			case R.drawable.ic_action_execute_count: setRepresentation(3, false); break;
			case R.drawable.ic_action_tags: showTagsDialog(); break;
			case R.drawable.ic_action_sort_name: selectSortOption(R.drawable.ic_action_sort_name, 20); break;
			case R.drawable.ic_action_sort_edit_time: selectSortOption(R.drawable.ic_action_sort_edit_time, 22); break;
			case R.drawable.ic_action_sort_execute_time: selectSortOption(R.drawable.ic_action_sort_execute_time, 24); break;
			case R.drawable.ic_action_sort_execute_count: selectSortOption(R.drawable.ic_action_sort_execute_count, 26); break;
			case R.drawable.ic_action_sort_ascending: {
				if (!isOptionSelected(v.getId())) {
					// Runs only while descending (odd) is active, and steps to the even partner,
					// for example 25 to 24.
					sortMode--;
					notifyChanged();
				}
				break;
			}
			case R.drawable.ic_action_sort_descending: {
				if (!isOptionSelected(v.getId())) {
					// Steps from the ascending (even) mode to its odd partner, for example 24 to
					// 25.
					sortMode++;
					notifyChanged();
				}
				break;
			}
		}
	}

	/**
	 * Writes back "vt" and "sm", and the tag ids only for representation 4. "ii" is not written.
	 */
	public Intent toIntent()
	{
		Intent intent = new Intent();
		intent.putExtra("vt", representation);
		intent.putExtra("sm", sortMode);
		if (representation == 4) {
			intent.putExtra("at", andIds);
			intent.putExtra("ot", orIds);
		}
		return intent;
	}


	/**
	 * The representation and sortMode arguments are ignored: only the ids are taken, and the
	 * current sort mode is kept.
	 */
	@Override
	public void onEntryUpdated(int representation, int sortMode, String andIds, String orIds) {
		this.andIds = andIds;
		this.orIds = orIds;
		setRepresentation(4, true);
	}

	/**
	 * Must run before the user can click, since the click handlers and label updates work through
	 * rootView.
	 */
	public void bindTo(View rootView, int selectedColor, int textColor)
	{
		this.rootView = rootView;
		// Color.rgb drops the alpha, so button backgrounds use an opaque selectedColor.
		this.selectedColor = Color.rgb(Color.red(selectedColor), Color.green(selectedColor), Color.blue(selectedColor));
		this.textColor = textColor;
		ViewHolder vh = ViewHolder.obtain(rootView);

		// Reassigns only the parameter, so the picked color tints just the delimiter and the field
		// keeps the opaque value.
		selectedColor = themeContext.utils.pickColorRes(selectedColor, new int[] {R.color.mainColor1, R.color.mainColor2});
		vh.findView(R.id.view_delimiter1).setBackgroundColor(selectedColor);

		ViewGroup grp = vh.findView(R.id.group_representation);
		addIconButton(grp, R.drawable.ic_action_hierarchy);
		if (isRoot) {
			addIconButton(grp, R.drawable.ic_action_edit_time);
			addIconButton(grp, R.drawable.ic_action_execute_time);
			addIconButton(grp, R.drawable.ic_action_execute_count);
			addIconButton(grp, R.drawable.ic_action_tags);
		}
		rebuildSortButtons();
		updateLabels();

		// The title is only hidden, so its text color below is still set.
		if (hideTitle) {
			View title = vh.findView(R.id.text_representationTitle);
			title.setVisibility(View.GONE);
		}
		TextView tv = vh.findView(R.id.text_representationTitle);
		tv.setTextColor(textColor);
		tv = (TextView) vh.findView(R.id.text_representationName);
		tv.setTextColor(textColor);
		tv = (TextView) vh.findView(R.id.text_sortTitle);
		tv.setTextColor(textColor);
		tv = (TextView) vh.findView(R.id.text_sortName);
		tv.setTextColor(textColor);
	}

	public void setSortListener(CollectionCallback callback)
	{
		this.sortListener = callback;
	}

	@Override
	public void accept(Integer value) {
		switch (value) {
			case 0: {
				// resolve the tag names in the background, then refresh the labels on the main thread
				this.andLabel = GlobalDbHelper.fromServices(themeContext).collections.getTagNames(andIds, '&');
				this.orLabel = GlobalDbHelper.fromServices(themeContext).collections.getTagNames(orIds, '|');
				// case 1 then reads the labels stored above.
				TaskExecutor.INSTANCE.postOnMain(this, 1);
				break;
			}
			case 1: {
				updateLabels();
				break;
			}
		}
	}

	/**
	 * Only stores the names; they appear at the next updateLabels.
	 */
	@Override
	public void onEntryRenamed(String andName, String orName) {
		andLabel = andName;
		orLabel = orName;
	}


	private Single themeContext;
	private int selectedColor;
	private int textColor;
	/**
	 * 0..4 as in the class comment.
	 */
	private int representation;
	/**
	 * 20..27, an even/odd pair per sort key.
	 */
	private int sortMode;
	private boolean isRoot;
	/**
	 * null when no AND tags are chosen; the same holds for orIds.
	 */
	private String andIds;
	private String orIds;
	private String andLabel;
	private String orLabel;
	private CollectionCallback sortListener;
	private boolean hideTitle;
	private View rootView;
}
