/*
 * Gives the attribute identifiers from the package's R class stable names under app.resources, one
 * public static final int per attribute, each copied from the R.attr member of the same name.
 * Because R is named without an import, it resolves to the R class in this same package. An
 * attribute id is not read with context.getResources() directly. It is resolved through a theme,
 * for example with Theme.resolveAttribute or obtainStyledAttributes, which look up the value the
 * current theme assigns to that attribute.
 */
package app.resources;

/**
 * Contains attribute identifiers used in resources.<br>
 */
public final class AttrIds {

	/**
	 * Being static and final, each field cannot be reassigned after initialization, and it holds
	 * only the id, never the attribute's resolved value.
	 */
	public static final int coolListDivider = R.attr.coolListDivider;
	public static final int fastScrollEnabled = R.attr.fastScrollEnabled;
	public static final int fastScrollHorizontalThumbDrawable = R.attr.fastScrollHorizontalThumbDrawable;
	public static final int fastScrollHorizontalTrackDrawable = R.attr.fastScrollHorizontalTrackDrawable;
	public static final int fastScrollVerticalThumbDrawable = R.attr.fastScrollVerticalThumbDrawable;
	public static final int fastScrollVerticalTrackDrawable = R.attr.fastScrollVerticalTrackDrawable;

	public static final int  mainThemeColor = R.attr.mainThemeColor;
	public static final int  mainThemeColorPressed = R.attr.mainThemeColorPressed;
	public static final int  secondaryThemeColor = R.attr.secondaryThemeColor;

	public static final int  buttonColor = R.attr.buttonColor;

	public static final int fontProviderAuthority =R.attr.fontProviderAuthority;
	public static final int fontProviderCerts = R.attr.fontProviderCerts;
	public static final int fontProviderFetchStrategy = R.attr.fontProviderFetchStrategy;
	public static final int fontProviderFetchTimeout = R.attr.fontProviderFetchTimeout;
	public static final int fontProviderPackage = R.attr.fontProviderPackage;
	public static final int fontProviderQuery = R.attr.fontProviderQuery;

	/**
	 * When several of these ids are passed together as an int array to obtainStyledAttributes, the
	 * returned TypedArray holds values by position in that array, so index 0 reads the value of
	 * the first id given, not the id itself.
	 */
	public static final int alpha = R.attr.alpha;
	public static final int font = R.attr.font;
	public static final int fontStyle = R.attr.fontStyle;
	public static final int fontVariationSettings = R.attr.fontVariationSettings;
	public static final int fontWeight = R.attr.fontWeight;
	public static final int ttcIndex = R.attr.ttcIndex;

	public static final int layoutManager = R.attr.layoutManager;
	public static final int recyclerViewStyle = R.attr.recyclerViewStyle;
	public static final int reverseLayout = R.attr.reverseLayout;
	public static final int spanCount = R.attr.spanCount;
	public static final int stackFromEnd = R.attr.stackFromEnd;

	// FontAwesome
	public static final int ic_fa_file_disk = R.attr.ic_fa_file_disk;
	/**
	 * Resolving one of these icon attributes with Theme.resolveAttribute fills a TypedValue whose
	 * resourceId names whatever drawable the active theme maps it to, so the same id can yield
	 * different drawables under different themes. If the theme does not define the attribute,
	 * resolveAttribute returns false.
	 */
	public static final int ic_fa_file_archive = R.attr.ic_fa_file_archive;
	public static final int ic_fa_file_apk = R.attr.ic_fa_file_apk;
	public static final int ic_fa_file_application = R.attr.ic_fa_file_application;
	public static final int ic_fa_file_image = R.attr.ic_fa_file_image;
	public static final int ic_fa_file_fb2 = R.attr.ic_fa_file_fb2;
	public static final int ic_fa_file_djvu = R.attr.ic_fa_file_djvu;
	public static final int ic_fa_file_mobi = R.attr.ic_fa_file_mobi;
	public static final int ic_fa_file_epub = R.attr.ic_fa_file_epub;
	public static final int ic_fa_file_pdf = R.attr.ic_fa_file_pdf;
	public static final int ic_fa_file_text = R.attr.ic_fa_file_text;
	public static final int ic_fa_file_table = R.attr.ic_fa_file_table;
	public static final int ic_fa_file_video = R.attr.ic_fa_file_video;
	public static final int ic_fa_file_audio = R.attr.ic_fa_file_audio;
	public static final int ic_fa_file_presentation = R.attr.ic_fa_file_presentation;
	public static final int ic_fa_file_document = R.attr.ic_fa_file_document;
	public static final int ic_fa_file_torrent = R.attr.ic_fa_file_torrent;
	public static final int ic_fa_folder = R.attr.ic_fa_folder;
	public static final int ic_fa_file = R.attr.ic_fa_file;
	public static final int ic_no_items = R.attr.ic_no_items;

}
