package app.resources;

/**
 * Contains identifiers of segment resources.
 */
public final class SegmentIds {

	/**
	 * Fixed literals, not read from R; they change only when edited here.
	 */
	public static final int util_segment_file_chooser =  2131361799;
	public static final int util_segment_search_proxy =  2131361800;

}
