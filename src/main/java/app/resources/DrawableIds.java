/*
 * Integer ids for drawable resources, one public static final constant per drawable, named after
 * it and passed wherever an API takes a drawable resource id; ThumbnailLoader, for example, hands
 * util_mark_video to BitmapScaler as the overlay drawn on video thumbnails.
 */
package app.resources;

/**
 * The class holds only constants and is final, so no code extends it; callers pass these values as
 * plain ints, so changing one number changes which drawable every caller loads.
 */
public final class DrawableIds {
	public static final int notification_action_background = 2131099920;
	public static final int notification_bg = 2131099921;
	public static final int notification_bg_low = 2131099922;
	public static final int notification_bg_low_normal = 2131099923;
	public static final int notification_bg_low_pressed = 2131099924;
	public static final int notification_bg_normal = 2131099925;
	public static final int notification_bg_normal_pressed = 2131099926;
	public static final int notification_icon_background = 2131099927;
	public static final int notification_template_icon_bg = 2131099928;
	public static final int notification_template_icon_low_bg = 2131099929;
	public static final int notification_tile_bg = 2131099930;
	public static final int notify_panel_notification_icon_bg = 2131099931;
	/**
	 * The util_ constants continue after a gap in the numbering, so the ids do not form one
	 * unbroken run and none can be found by adding an offset to another.
	 */
	public static final int util_action_accept = 2131099937;
	public static final int util_action_help = 2131099938;
	public static final int util_action_search = 2131099939;
	public static final int util_action_share = 2131099940;
	public static final int util_divider_list_black = 2131099941;
	public static final int util_divider_list_white = 2131099942;
	public static final int util_filesadapter_file_archive = 2131099943;
	public static final int util_ic_green_robot = 2131099944;
	public static final int util_info_fail = 2131099945;
	public static final int util_info_success = 2131099946;
	public static final int util_mark_video = 2131099947;
	public static final int util_menu_back = 2131099948;
	public static final int util_menu_close = 2131099949;
	public static final int util_menu_open = 2131099950;
	public static final int util_popupmenu_background = 2131099951;
	public static final int util_popupmenu_background_dark = 2131099952;
	public static final int util_popupmenu_statusbar_background = 2131099953;
	public static final int util_toast_background = 2131099954;
	public static final int util_toast_background_white = 2131099955;
}
