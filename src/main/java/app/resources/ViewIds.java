/*
 * Collects view id resources under stable names, each field copying the R.id member of the same
 * name from this package's R class. A caller passes one to findViewById on an activity or view,
 * which searches that view's subtree and returns the first match, or null if the id is absent, so
 * the same id can be reused in many layouts. Some fields carry tag_ or accessibility names, and an
 * id declared in resources is also the kind that View.setTag(int, Object) accepts as a key.
 */
package app.resources;

/**
 * Contains view identifiers used in resources.<br>
 * To get resources by identifiers, then use context.getResources() or activity.getResources(), if they are with the same application context with resources.
 */
public final class ViewIds {

	/**
	 * findViewById returns null rather than throwing when the current hierarchy lacks the id, for
	 * instance after inflating a layout that never declared it, so a lookup made from shared code
	 * has to check its result.
	 */
	public static final int action_container = R.id.action_container;
	public static final int action_divider = R.id.action_divider;
	public static final int action_image = R.id.action_image;
	public static final int action_text = R.id.action_text;


	public static final int accessibility_action_clickable_span = R.id.accessibility_action_clickable_span;
	/**
	 * The fields numbered 0 to 31, thirty-two in all, are separate constants, and nothing here
	 * ties their values into a sequence. Mapping an index to an id therefore has to go through the
	 * fields themselves, such as an array built from them, rather than adding the index to
	 * accessibility_custom_action_0.
	 */
	public static final int accessibility_custom_action_0 = R.id.accessibility_custom_action_0;
	public static final int accessibility_custom_action_1 = R.id.accessibility_custom_action_1;
	public static final int accessibility_custom_action_2 = R.id.accessibility_custom_action_2;
	public static final int accessibility_custom_action_3 = R.id.accessibility_custom_action_3;
	public static final int accessibility_custom_action_4 = R.id.accessibility_custom_action_4;
	public static final int accessibility_custom_action_5 = R.id.accessibility_custom_action_5;
	public static final int accessibility_custom_action_6 = R.id.accessibility_custom_action_6;
	public static final int accessibility_custom_action_7 = R.id.accessibility_custom_action_7;
	public static final int accessibility_custom_action_8 = R.id.accessibility_custom_action_8;
	public static final int accessibility_custom_action_9 = R.id.accessibility_custom_action_9;
	public static final int accessibility_custom_action_10 = R.id.accessibility_custom_action_10;
	public static final int accessibility_custom_action_11 = R.id.accessibility_custom_action_11;
	public static final int accessibility_custom_action_12 = R.id.accessibility_custom_action_12;
	public static final int accessibility_custom_action_13 = R.id.accessibility_custom_action_13;
	public static final int accessibility_custom_action_14 = R.id.accessibility_custom_action_14;
	public static final int accessibility_custom_action_15 = R.id.accessibility_custom_action_15;
	public static final int accessibility_custom_action_16 = R.id.accessibility_custom_action_16;
	public static final int accessibility_custom_action_17 = R.id.accessibility_custom_action_17;
	public static final int accessibility_custom_action_18 = R.id.accessibility_custom_action_18;
	public static final int accessibility_custom_action_19 = R.id.accessibility_custom_action_19;
	public static final int accessibility_custom_action_20 = R.id.accessibility_custom_action_20;
	public static final int accessibility_custom_action_21 = R.id.accessibility_custom_action_21;
	public static final int accessibility_custom_action_22 = R.id.accessibility_custom_action_22;
	public static final int accessibility_custom_action_23 = R.id.accessibility_custom_action_23;
	public static final int accessibility_custom_action_24 = R.id.accessibility_custom_action_24;
	public static final int accessibility_custom_action_25 = R.id.accessibility_custom_action_25;
	public static final int accessibility_custom_action_26 = R.id.accessibility_custom_action_26;
	public static final int accessibility_custom_action_27 = R.id.accessibility_custom_action_27;
	public static final int accessibility_custom_action_28 = R.id.accessibility_custom_action_28;
	public static final int accessibility_custom_action_29 = R.id.accessibility_custom_action_29;
	public static final int accessibility_custom_action_30 = R.id.accessibility_custom_action_30;
	public static final int accessibility_custom_action_31 = R.id.accessibility_custom_action_31;
	public static final int actions = R.id.actions;
	public static final int action_help = R.id.action_help;
	public static final int action_search = R.id.action_search;

	/**
	 * A view id carries no namespace, so when two views in one subtree share a name such as icon
	 * or title, findViewById returns whichever it meets first. Searching from the nearest
	 * enclosing view narrows the match.
	 */
	public static final int async = R.id.async;
	public static final int blocking = R.id.blocking;
	public static final int chronometer = R.id.chronometer;
	public static final int custom_toast_container = R.id.custom_toast_container;
	public static final int dialog_button = R.id.dialog_button;
	public static final int emptyView = R.id.emptyView;
	public static final int forever = R.id.forever;
	public static final int group_main = R.id.group_main;
	public static final int group_extra = R.id.group_extra;
	public static final int group_control = R.id.group_control;
	public static final int group_buttons = R.id.group_buttons;
	public static final int group_horizontal = R.id.group_horizontal;
	public static final int group_vertical = R.id.group_vertical;
	public static final int icon = R.id.icon;
	public static final int icon_main = R.id.icon_main;
	public static final int icon_mark = R.id.icon_mark;
	public static final int icon_selection = R.id.icon_selection;
	public static final int icon_group = R.id.icon_group;
	public static final int image_main = R.id.image_main;
	public static final int image_selection = R.id.image_selection;
	public static final int info = R.id.info;
	public static final int italic = R.id.italic;
	public static final int item_touch_helper_previous_elevation = R.id.item_touch_helper_previous_elevation;
	public static final int line1 = R.id.line1;
	public static final int line3 = R.id.line3;
	public static final int normal = R.id.normal;
	public static final int notification_background = R.id.notification_background;
	public static final int notification_main_column = R.id.notification_main_column;
	public static final int notification_main_column_container = R.id.notification_main_column_container;
	public static final int right_icon = R.id.right_icon;
	public static final int right_side = R.id.right_side;
	/**
	 * View.setTag(int, Object) throws IllegalArgumentException for keys whose top byte is below 2.
	 * Ids generated into an application's R carry a higher package byte, which is why resource ids
	 * like these are usable as tag keys where small literal ints are not.
	 */
	public static final int tag_transition_group = R.id.tag_transition_group;
	public static final int tag_unhandled_key_event_manager = R.id.tag_unhandled_key_event_manager;
	public static final int tag_unhandled_key_listeners = R.id.tag_unhandled_key_listeners;

	public static final int view_topDelimiter = R.id.view_topDelimiter;
	public static final int view_bottomDelimiter = R.id.view_bottomDelimiter;

	/**
	 * A single click listener can compare v.getId() with these fields in an if chain to tell which
	 * button fired.
	 */
	public static final int  button_apply = R.id.button_apply;
	public static final int  button_cancel = R.id.button_cancel;
	public static final int  button_clear = R.id.button_clear;
	public static final int  button_done = R.id.button_done;
	public static final int  button_resize = R.id.button_resize;

	/**
	 * Like every field here, this gives only the id; the view's class comes from the inflated XML.
	 * A cast after findViewById to the wrong class fails with ClassCastException, and the generic
	 * findViewById fails the same way at the assignment.
	 */
	public static final int  list_files = R.id.list_files;

	public static final int  text_hint = R.id.text_hint;
	public static final int  text_second = R.id.text_second;

	public static final int  colorPicker = R.id.colorPicker;
	public static final int  dataPicker = R.id.dataPicker;
	public static final int  timePicker = R.id.timePicker;
	public static final int  seekBar = R.id.seekBar;

	public static final int  image_state_button = R.id.image_state_button;
	public static final int  text_state_button = R.id.text_state_button;
	public static final int  group_state_button = R.id.group_state_button;

	public static final int webview_main = R.id.webview_main;

	public static final int layoutDesign = R.id.layoutDesign;
	public static final int text_orientationHint = R.id.text_orientationHint;
	/**
	 * RadioGroup.check(id) selects a button by view id, and getCheckedRadioButtonId returns -1
	 * when nothing is checked. Comparing its result against radioButton_left and its siblings
	 * therefore needs a separate branch for -1.
	 */
	public static final int radioButton_left = R.id.radioButton_left;
	public static final int radioButton_right = R.id.radioButton_right;
	public static final int radioButton_hCenter = R.id.radioButton_hCenter;
	public static final int text_horizontal = R.id.text_horizontal;
	public static final int radioButton_top = R.id.radioButton_top;
	public static final int radioButton_bottom = R.id.radioButton_bottom;
	public static final int radioButton_vCenter = R.id.radioButton_vCenter;
	public static final int text_vertical = R.id.text_vertical;
	public static final int checkbox_orientation = R.id.checkbox_orientation;

	public static final int checkbox_default = R.id.checkbox_default;
	public static final int checkbox_frame = R.id.checkbox_frame;
	public static final int checkbox_proportional = R.id.checkbox_proportional;

	/**
	 * View state is saved and restored keyed by id. Views with no id are skipped, and two views
	 * sharing one id in the same hierarchy overwrite each other's saved state.
	 */
	public static final int progress_horizontal = R.id.progress_horizontal;
	public static final int progressBar = R.id.progressBar;
	public static final int text_contrast = R.id.text_contrast;
	public static final int text_transparency = R.id.text_transparency;
	public static final int text = R.id.text;
	public static final int text2 = R.id.text2;
	public static final int text_details = R.id.text_details;
	public static final int text_main = R.id.text_main;
	public static final int text_message = R.id.text_message;
	public static final int text_title = R.id.text_title;
	public static final int title = R.id.title;

	public static final int time = R.id.time;
	public static final int top_margin = R.id.top_margin;

	public static final int tabHost = R.id.tabHost;

	/**
	 * When read with View.getTag(int), a key with nothing stored under it returns null rather than
	 * throwing.
	 */
	public static final int tag_accessibility_actions = R.id.tag_accessibility_actions;
	public static final int tag_accessibility_clickable_spans = R.id.tag_accessibility_clickable_spans;
	public static final int tag_accessibility_heading = R.id.tag_accessibility_heading;
	public static final int tag_accessibility_pane_title = R.id.tag_accessibility_pane_title;
	public static final int tag_screen_reader_focusable = R.id.tag_screen_reader_focusable;
}
