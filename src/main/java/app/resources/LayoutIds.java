/*
 * Names the layout resource ids from this package's R class, each field copying the R.layout
 * member of the same name. A caller inflates one with LayoutInflater.inflate or passes it to
 * Activity.setContentView. The id alone holds no views; the tree is built anew on each inflation.
 */
package app.resources;

/**
 * Contains layout identifiers used in resources.<br>
 * To get resources by identifiers, then use context.getResources() or activity.getResources(), if they are with the same application context with resources.
 */
public final class LayoutIds {

	/**
	 * LayoutInflater.inflate(id, parent, false) uses parent only to build the root's layout params
	 * and leaves attaching to the caller. Passing true adds the tree to parent and returns parent
	 * instead of the new root, which matters when the result is cast or searched.
	 */
	public static final int util_activity_dialog_config = R.layout.util_activity_dialog_config;
	public static final int util_apps_adapter_cell = R.layout.util_apps_adapter_cell;
	public static final int util_cell_two_lines = R.layout.util_cell_two_lines;
	public static final int util_dialog_progress_task = R.layout.util_dialog_progress_task;
	public static final int util_dialog_time_picker = R.layout.util_dialog_time_picker;
	public static final int util_file_chooser = R.layout.util_file_chooser;
	public static final int util_files_adapter_cell = R.layout.util_files_adapter_cell;
	public static final int util_grid_item_adapter_cell = R.layout.util_grid_item_adapter_cell;
	public static final int util_groups_color_picker = R.layout.util_groups_color_picker;
	public static final int util_part_state_button = R.layout.util_part_state_button;
	public static final int util_sections_adapter_section_cell = R.layout.util_sections_adapter_section_cell;
	public static final int util_popup_header_item = R.layout.util_popup_header_item;
	public static final int util_popup_menu_item = R.layout.util_popup_menu_item;
	public static final int util_share_text_view = R.layout.util_share_text_view;
	public static final int util_simple_web_view = R.layout.util_simple_web_view;
	public static final int util_toast_layout = R.layout.util_toast_layout;

	public static final int custom_dialog = R.layout.custom_dialog;

	/**
	 * When a layout id is given to RemoteViews, it is inflated in another process from the package
	 * named alongside it, so the id must belong to that package's resources.
	 */
	public static final int notification_action = R.layout.notification_action;
	public static final int notification_action_tombstone = R.layout.notification_action_tombstone;
	public static final int notification_template_custom_big = R.layout.notification_template_custom_big;
	public static final int notification_template_icon_group = R.layout.notification_template_icon_group;
	public static final int notification_template_part_chronometer = R.layout.notification_template_part_chronometer;
	public static final int notification_template_part_time = R.layout.notification_template_part_time;

}
