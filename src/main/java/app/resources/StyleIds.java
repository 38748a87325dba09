/*
 * Names style and theme resource ids from this package's R class, each copying the R.style member
 * of the same name. A theme id is applied with Context.setTheme, a ContextThemeWrapper, or a
 * dialog constructor that takes a theme id. A text appearance id goes to
 * TextView.setTextAppearance.
 */
package app.resources;

/**
 * Contains style identifiers used in resources.<br>
 * To get resources by identifiers, then use context.getResources() or activity.getResources(), if they are with the same application context with resources.
 */
public final class StyleIds {

	/**
	 * In an activity, setTheme has to run before setContentView, since views that are already
	 * inflated keep the attribute values they resolved when they were created.
	 */
	public static final int GeneralDialog = R.  style.GeneralDialog;
	public static final int GeneralDialog_Light = R.  style.GeneralDialog_Light;
	public static final int GeneralDialog_Light_NoFrame = R.  style.GeneralDialog_Light_NoFrame;
	public static final int GeneralDialog_NoFrame = R.  style.GeneralDialog_NoFrame;
	public static final int UtilBaseDarkTheme = R.  style.UtilBaseDarkTheme;
	public static final int UtilTransparentTheme = R.  style.UtilTransparentTheme;

	public static final int ProgressIndeterminate = R.  style.ProgressIndeterminate;

	public static final int TextAppearance_Compat_Notification = R.  style.TextAppearance_Compat_Notification;
	public static final int TextAppearance_Compat_Notification_Info = R.  style.TextAppearance_Compat_Notification_Info;
	public static final int TextAppearance_Compat_Notification_Line2 = R.  style.TextAppearance_Compat_Notification_Line2;
	public static final int TextAppearance_Compat_Notification_Time = R.  style.TextAppearance_Compat_Notification_Time;
	public static final int TextAppearance_Compat_Notification_Title = R.  style.TextAppearance_Compat_Notification_Title;

	public static final int Widget_Compat_NotificationActionContainer = R.  style.Widget_Compat_NotificationActionContainer;
	public static final int Widget_Compat_NotificationActionText = R.  style.Widget_Compat_NotificationActionText;

}
