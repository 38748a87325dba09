/*
 * Holds string resource ids under stable names, each field copying the R.string member of the same
 * name from this package's R class. The text itself is looked up at use time with getString or
 * getText, which pick the translation for the current locale of the Resources used, so the same id
 * can give different text in different configurations. Fields are grouped by name prefix into
 * storage, file browser, size counting, general words, layout configuration, messages and colour
 * picker.
 */
package app.resources;

/**
 * Contains identifiers for texts used in resources.<br>
 * To get resources by identifiers, then use context.getResources() or activity.getResources(), if they are with the same application context with resources.
 */
public final class StringIds {

	/**
	 * getString returns plain text and drops styling, while getText keeps spans such as bold from
	 * the resource. Use getText when the string may carry markup that should show.
	 */
	public static final int ALUtilities_DStorage_saveDocument   = R.string.ALUtilities_DStorage_saveDocument;
	public static final int ALUtilities_DStorage_selectSaveOption   = R.string.ALUtilities_DStorage_selectSaveOption;
	public static final int ALUtilities_DStorage_sendExternal   = R.string.ALUtilities_DStorage_sendExternal;

	public static final int ALUtilities_FileBrowserFragment_NoFiles   = R.string.ALUtilities_FileBrowserFragment_NoFiles;
	public static final int ALUtilities_FileBrowserFragment_Root      = R.string.ALUtilities_FileBrowserFragment_Root;
	public static final int ALUtilities_FileBrowserFragment_Section_FileSystem   = R.string.ALUtilities_FileBrowserFragment_Section_FileSystem;
	public static final int ALUtilities_FileBrowserFragment_Section_RecentFolders   = R.string.ALUtilities_FileBrowserFragment_Section_RecentFolders;
	public static final int ALUtilities_FileBrowserFragment_SelectFile   = R.string.ALUtilities_FileBrowserFragment_SelectFile;
	public static final int ALUtilities_FileBrowserFragment_contentStorage   = R.string.ALUtilities_FileBrowserFragment_contentStorage;

	/**
	 * When a string holds format placeholders, getString(id, args) fills them by String.format
	 * rules in the current locale; for a hypothetical template "%1$s of %2$s" with args "3" and
	 * "10", the result is "3 of 10". An argument of the wrong type for a placeholder, such as a
	 * String for %d, throws an IllegalFormatException at call time.
	 */
	public static final int ALUtilities_count_bi_add   = R.string.ALUtilities_count_bi_add;
	public static final int ALUtilities_count_bi_base   = R.string.ALUtilities_count_bi_base;
	public static final int ALUtilities_count_bytes   = R.string.ALUtilities_count_bytes;
	public static final int ALUtilities_count_bytes_small   = R.string.ALUtilities_count_bytes_small;
	public static final int ALUtilities_count_si_base   = R.string.ALUtilities_count_si_base;
	public static final int ALUtilities_count_template   = R.string.ALUtilities_count_template;

	/**
	 * Each of these is a separate id, so a label is set by passing the field to
	 * TextView.setText(int) or getString. setText(int) resolves the id through the view's own
	 * context resources.
	 */
	public static final int ALUtilities_gen_Add   = R.string.ALUtilities_gen_Add;
	public static final int ALUtilities_gen_Apply   = R.string.ALUtilities_gen_Apply;
	public static final int ALUtilities_gen_Bottom   = R.string.ALUtilities_gen_Bottom;
	public static final int ALUtilities_gen_Cancel   = R.string.ALUtilities_gen_Cancel;
	public static final int ALUtilities_gen_Center   = R.string.ALUtilities_gen_Center;
	public static final int ALUtilities_gen_Clear   = R.string.ALUtilities_gen_Clear;
	public static final int ALUtilities_gen_Close   = R.string.ALUtilities_gen_Close;
	public static final int ALUtilities_gen_Copy   = R.string.ALUtilities_gen_Copy;
	public static final int ALUtilities_gen_Create   = R.string.ALUtilities_gen_Create;
	public static final int ALUtilities_gen_Delete   = R.string.ALUtilities_gen_Delete;
	public static final int ALUtilities_gen_Edit   = R.string.ALUtilities_gen_Edit;
	public static final int ALUtilities_gen_Empty   = R.string.ALUtilities_gen_Empty;
	public static final int ALUtilities_gen_Export   = R.string.ALUtilities_gen_Export;
	public static final int ALUtilities_gen_Failure   = R.string.ALUtilities_gen_Failure;
	public static final int ALUtilities_gen_Help   = R.string.ALUtilities_gen_Help;
	public static final int ALUtilities_gen_Import   = R.string.ALUtilities_gen_Import;
	public static final int ALUtilities_gen_Info   = R.string.ALUtilities_gen_Info;
	public static final int ALUtilities_gen_Install   = R.string.ALUtilities_gen_Install;
	public static final int ALUtilities_gen_Left   = R.string.ALUtilities_gen_Left;
	public static final int ALUtilities_gen_Move   = R.string.ALUtilities_gen_Move;
	public static final int ALUtilities_gen_Organize   = R.string.ALUtilities_gen_Organize;
	public static final int ALUtilities_gen_Paste   = R.string.ALUtilities_gen_Paste;
	public static final int ALUtilities_gen_Rename   = R.string.ALUtilities_gen_Rename;
	public static final int ALUtilities_gen_Resize   = R.string.ALUtilities_gen_Resize;
	public static final int ALUtilities_gen_Right   = R.string.ALUtilities_gen_Right;
	public static final int ALUtilities_gen_Save   = R.string.ALUtilities_gen_Save;
	public static final int ALUtilities_gen_Search   = R.string.ALUtilities_gen_Search;
	public static final int ALUtilities_gen_Select   = R.string.ALUtilities_gen_Select;
	public static final int ALUtilities_gen_Share   = R.string.ALUtilities_gen_Share;
	public static final int ALUtilities_gen_Success   = R.string.ALUtilities_gen_Success;
	public static final int ALUtilities_gen_Top   = R.string.ALUtilities_gen_Top;
	public static final int ALUtilities_gen_Warning   = R.string.ALUtilities_gen_Warning;
	public static final int ALUtilities_gen_emptyList   = R.string.ALUtilities_gen_emptyList;

	/**
	 * Ids do not change with locale; only the resolved text does. Storing an id in saved state and
	 * resolving it later picks up a locale change, while storing the resolved text does not.
	 */
	public static final int ALUtilities_lConf_default   = R.string.ALUtilities_lConf_default;
	public static final int ALUtilities_lConf_frame   = R.string.ALUtilities_lConf_frame;
	public static final int ALUtilities_lConf_horizontally   = R.string.ALUtilities_lConf_horizontally;
	public static final int ALUtilities_lConf_moveHint   = R.string.ALUtilities_lConf_moveHint;
	public static final int ALUtilities_lConf_orientation   = R.string.ALUtilities_lConf_orientation;
	public static final int ALUtilities_lConf_orientation_hint   = R.string.ALUtilities_lConf_orientation_hint;
	public static final int ALUtilities_lConf_proportional   = R.string.ALUtilities_lConf_proportional;
	public static final int ALUtilities_lConf_vertically   = R.string.ALUtilities_lConf_vertically;

	/**
	 * Resolving an id that the given Resources cannot find throws Resources.NotFoundException.
	 * This happens when the Resources belong to a different package from the one whose R supplied
	 * these values.
	 */
	public static final int ALUtilities_not_enough_space   = R.string.ALUtilities_not_enough_space;
	public static final int ALUtilities_please_wait   = R.string.ALUtilities_please_wait;
	public static final int ALUtilities_select_app   = R.string.ALUtilities_select_app;
	public static final int ALUtilities_select_file   = R.string.ALUtilities_select_file;
	public static final int ALUtilities_utility_tablet   = R.string.ALUtilities_utility_tablet;

	public static final int ALUtilities_colorPicker_contrastTempalte =  R.string.ALUtilities_colorPicker_contrastTempalte;
	public static final int ALUtilities_colorPicker_transparency =  R.string.ALUtilities_colorPicker_transparency;

	/**
	 * These two names sit outside the ALUtilities_ prefix but are read the same way as the rest.
	 */
	public static final int app_name = R.string.app_name;

	public static final int status_bar_notification_info_overflow = R.string.status_bar_notification_info_overflow;

}
