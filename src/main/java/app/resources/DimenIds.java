/*
 * Exposes dimension resource ids from the R class in this package under fixed names, each field
 * copying the R.dimen member of the same name. The ints are ids, not sizes. A caller turns one
 * into pixels with Resources.getDimension, getDimensionPixelSize or getDimensionPixelOffset, which
 * scale the stored value by the current display metrics. The fields fall into groups by name
 * prefix (dialog sizing, font sizes, row heights, margins, compat button and notification sizes),
 * and no code links one group to another.
 */
package app.resources;

/**
 * Contains identifiers for dimensions used in resources.<br>
 * To get resources by identifiers, then use context.getResources() or activity.getResources(), if they are with the same application context with resources.
 */
public final class DimenIds {

	/**
	 * For a value given in dp, getDimension returns value times density; 7dp at density 1.5 gives
	 * 10.5. getDimensionPixelSize rounds that to 11 and keeps at least one pixel for any nonzero
	 * size, while getDimensionPixelOffset truncates it to 10, so the two can differ by a pixel for
	 * the same id.
	 */
	public static final int utils_dialogDesign_fontSize = R.dimen.utils_dialogDesign_fontSize;
	public static final int utils_dialogDesign_lineWidth = R.dimen.utils_dialogDesign_lineWidth;
	public static final int utils_dialogDesign_maxPhoneFormHeight = R.dimen.utils_dialogDesign_maxPhoneFormHeight;
	public static final int utils_dialogDesign_maxPhoneFormWidth = R.dimen.utils_dialogDesign_maxPhoneFormWidth;
	public static final int utils_dialogDesign_minHeight = R.dimen.utils_dialogDesign_minHeight;
	public static final int utils_dialogDesign_minWidth = R.dimen.utils_dialogDesign_minWidth;
	public static final int utils_dialogDesign_resizeArea = R.dimen.utils_dialogDesign_resizeArea;
	public static final int utils_dialog_height_margin = R.dimen.utils_dialog_height_margin;
	public static final int utils_dialog_max_height = R.dimen.utils_dialog_max_height;
	public static final int utils_dialog_max_width = R.dimen.utils_dialog_max_width;
	public static final int utils_dialog_status_bar_height = R.dimen.utils_dialog_status_bar_height;
	public static final int utils_dialog_width_margin = R.dimen.utils_dialog_width_margin;


	/**
	 * A font size given in sp is scaled by the user's font setting, because getDimension then
	 * multiplies by scaledDensity instead of density. Passing the pixel result to
	 * TextView.setTextSize needs TypedValue.COMPLEX_UNIT_PX, since the single-argument form treats
	 * its argument as sp and would scale it a second time.
	 */
	public static final int utils_font_size_single_line = R.dimen.utils_font_size_single_line;
	public static final int utils_font_size_single_line_adaptive = R.dimen.utils_font_size_single_line_adaptive;
	public static final int utils_font_size_single_line_dense = R.dimen.utils_font_size_single_line_dense;
	public static final int utils_font_size_two_lines = R.dimen.utils_font_size_two_lines;
	public static final int utils_font_size_two_lines_adaptive = R.dimen.utils_font_size_two_lines_adaptive;
	public static final int utils_font_size_two_lines_dense = R.dimen.utils_font_size_two_lines_dense;
	public static final int utils_font_size_two_lines_secondary = R.dimen.utils_font_size_two_lines_secondary;
	public static final int utils_font_size_two_lines_secondary_adaptive = R.dimen.utils_font_size_two_lines_secondary_adaptive;
	public static final int utils_font_size_two_lines_secondary_dense = R.dimen.utils_font_size_two_lines_secondary_dense;

	/**
	 * Each stem here appears three times: plain, _adaptive and _dense. The three are separate ids,
	 * and nothing in this class pairs them, so a caller that switches to one variant has to select
	 * every height, font size and margin field with that same suffix.
	 */
	public static final int utils_height_double_list = R.dimen.utils_height_double_list;
	public static final int utils_height_double_list_adaptive = R.dimen.utils_height_double_list_adaptive;
	public static final int utils_height_double_list_dense = R.dimen.utils_height_double_list_dense;
	public static final int utils_height_single_line = R.dimen.utils_height_single_line;
	public static final int utils_height_single_line_adaptive = R.dimen.utils_height_single_line_adaptive;
	public static final int utils_height_single_line_dense = R.dimen.utils_height_single_line_dense;
	public static final int utils_height_two_lines = R.dimen.utils_height_two_lines;
	public static final int utils_height_two_lines_adaptive = R.dimen.utils_height_two_lines_adaptive;
	public static final int utils_height_two_lines_dense = R.dimen.utils_height_two_lines_dense;

	public static final int utils_marginHorizontal_area = R.dimen.utils_marginHorizontal_area;
	public static final int utils_marginVertical_list = R.dimen.utils_marginVertical_list;
	public static final int utils_marginVertical_list_adaptive = R.dimen.utils_marginVertical_list_adaptive;
	public static final int utils_marginVertical_list_dense = R.dimen.utils_marginVertical_list_dense;

	public static final int utils_activity_vertical_margin = R.dimen.utils_activity_vertical_margin;

	/**
	 * getDimension throws Resources.NotFoundException when an id resolves to a value that is not a
	 * dimension, so these ids must be read only with the dimension getters, and only through
	 * Resources of the package whose R supplied them.
	 */
	public static final int compat_button_inset_horizontal_material = R.dimen.compat_button_inset_horizontal_material;
	public static final int compat_button_inset_vertical_material = R.dimen.compat_button_inset_vertical_material;
	public static final int compat_button_padding_horizontal_material = R.dimen.compat_button_padding_horizontal_material;
	public static final int compat_button_padding_vertical_material = R.dimen.compat_button_padding_vertical_material;
	public static final int compat_control_corner_material = R.dimen.compat_control_corner_material;
	public static final int compat_notification_large_icon_max_height = R.dimen.compat_notification_large_icon_max_height;
	public static final int compat_notification_large_icon_max_width = R.dimen.compat_notification_large_icon_max_width;
	public static final int fastscroll_default_thickness = R.dimen.fastscroll_default_thickness;
	public static final int fastscroll_margin = R.dimen.fastscroll_margin;
	public static final int fastscroll_minimum_range = R.dimen.fastscroll_minimum_range;
	/**
	 * These are read as pixel sizes like the rest. Even a velocity-named dimension yields only a
	 * density-scaled number, so any per-frame or per-second meaning comes from the code that reads
	 * it.
	 */
	public static final int item_touch_helper_max_drag_scroll_per_frame = R.dimen.item_touch_helper_max_drag_scroll_per_frame;
	public static final int item_touch_helper_swipe_escape_max_velocity = R.dimen.item_touch_helper_swipe_escape_max_velocity;
	public static final int item_touch_helper_swipe_escape_velocity = R.dimen.item_touch_helper_swipe_escape_velocity;
	public static final int notification_action_icon_size = R.dimen.notification_action_icon_size;
	public static final int notification_action_text_size = R.dimen.notification_action_text_size;
	public static final int notification_big_circle_margin = R.dimen.notification_big_circle_margin;
	public static final int notification_content_margin_start = R.dimen.notification_content_margin_start;
	public static final int notification_large_icon_height = R.dimen.notification_large_icon_height;
	public static final int notification_large_icon_width = R.dimen.notification_large_icon_width;
	public static final int notification_main_column_padding_top = R.dimen.notification_main_column_padding_top;
	public static final int notification_media_narrow_margin = R.dimen.notification_media_narrow_margin;
	public static final int notification_right_icon_size = R.dimen.notification_right_icon_size;
	public static final int notification_right_side_padding_top = R.dimen.notification_right_side_padding_top;
	public static final int notification_small_icon_background_padding = R.dimen.notification_small_icon_background_padding;
	public static final int notification_small_icon_size_as_large = R.dimen.notification_small_icon_size_as_large;
	public static final int notification_subtext_size = R.dimen.notification_subtext_size;
	public static final int notification_top_pad = R.dimen.notification_top_pad;
	public static final int notification_top_pad_large_text = R.dimen.notification_top_pad_large_text;

}
