/*
 * Hosts the app's main screen: a left sliding menu beside a content area whose pages are managed
 * by a NavigationManager. onCreate reads the launching action to tell apart a legacy
 * create-shortcut request, app widget configuration and a normal launch, and those flags later
 * decide what onCreateShortcutAction does with a finished shortcut. Menu taps, share intents and
 * composite intents each build a FragmentBuilder that is then shown in the content area. The
 * annotated callback methods are not called from this class itself; their annotation keys tie them
 * to events. activeMenuItemId is the menu highlight state, saved and restored across recreation.
 */
package com.zensavan.shortcuthelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.engine.BroadcastShortcut;
import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.shortcuthelper.engine.WidgetHandler;
import com.zensavan.shortcuthelper.gallery.AppChooser;
import com.zensavan.shortcuthelper.gallery.CompositeFolderConfig;
import com.zensavan.shortcuthelper.gallery.ContactSelectFragment;
import com.zensavan.shortcuthelper.gallery.ContactShortcutSegment;
import com.zensavan.shortcuthelper.gallery.ContentShortcutFragment;
import com.zensavan.shortcuthelper.gallery.FileShortcutSegment;
import com.zensavan.shortcuthelper.gallery.IconGalleryFragment;
import com.zensavan.shortcuthelper.gallery.IconThemesSetFragment;
import com.zensavan.shortcuthelper.gallery.IntroHelpPage;
import com.zensavan.shortcuthelper.gallery.IntroSegment;
import com.zensavan.shortcuthelper.gallery.FolderShortcutFragment;
import com.zensavan.shortcuthelper.gallery.MessageShortcutSegment;
import com.zensavan.shortcuthelper.gallery.PinnedItemsFragment;
import com.zensavan.shortcuthelper.gallery.SettingsShortcutListSegment;
import com.zensavan.shortcuthelper.gallery.ShortcutLinkSegment;
import com.zensavan.shortcuthelper.gallery.TransmutationShortcutSegment;
import com.zensavan.shortcuthelper.mpq.actions.ExecutorShortcutFragment;
import com.zensavan.shortcuthelper.mpq.collection.CollectionEditor;
import com.zensavan.utilities.single.CallbackController;
import com.zensavan.utilities.single.FragmentCallback;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ClickCallback;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

import app.dialog.AlertDialogFragment;
import app.dialog.NavigationManager;
import app.dialog.ResumeChecker;
import app.segment.FragmentBuilder;
import app.storage.BitmapScaler;

public class MainActivity extends Activity implements CallbackController.ArgsListener {

  /**
   * Shared singleton giving this class its context, logger, utils, storage and tracker.
   */
  private Single app = Single.instance;

  /**
   * Set in onCreate for ACTION_CREATE_SHORTCUT; the finished shortcut is then returned with
   * setResult instead of being installed.
   */
  private boolean isCreateShortcut = false;
  /**
   * Set in onCreate for ACTION_APPWIDGET_CONFIGURE; appWidgetId then holds the widget being
   * configured.
   */
  private boolean isAppWidgetConfig = false;
  private int appWidgetId = 0;
  /**
   * Only computed when neither flag above is set, so at most one of the three launch-mode flags is
   * true.
   */
  private boolean isFakeAddShortcut = false;
  /**
   * View id of the highlighted menu item, where 0 means none; it is saved under
   * "mainMenu_activeItem" and restored in onCreate.
   */
  private int activeMenuItemId = 0;

  private SlidingMenu slidingMenu;

  /**
   * Guards getTheme so the dark style is applied only on the first call.
   */
  private boolean themeApplied;

  private NavigationManager fragmentNavigator;

  /**
   * Called only from onCreate, on a fresh start when isFakeAddShortcut is set; the dialog has a
   * positive button only.
   */
  private void showNoPlayServiceDialog() {
    AlertDialogFragment dlg = new AlertDialogFragment();
    dlg.setTitle(getString(R.string.MainPrefs_noPlayService_title));
    dlg.setMessage(getString(R.string.MainActivity_launcherIssueMessage));
    dlg.setPositiveTitle(getString(R.string.SettingsShortcut_activityWarningButton));
    dlg.show(getFragmentManager(), null);
  }

  /**
   * Starts loading themes, registers the loader with the resume checker and the executor
   * connection as a background listener, then refreshes the themes counter. It must run after
   * setupSlidingMenu, because updateThemesCount looks up its view inside slidingMenu.
   */
  private void openMainFragment() {
    ResumeChecker checker = ResumeChecker.obtain(getFragmentManager());
    ThemeLoader loader = ThemeLoader.from(app);
    loader.startLoading();
    checker.addListener(loader);
    checker.addBackgroundListener(ExecutorConnection.from(app));

    updateThemesCount();
  }

  /**
   * Picks a page for shared content. Plain text whose EXTRA_TEXT is a valid URL goes to the link
   * page. Anything else goes to the folder page when the "extra_folder" boolean is true,
   * configured from the intent's data string, and to the generic content page otherwise. The link
   * and content pages receive the whole intent as "entryId". Example: a "text/plain" share holding
   * an http URL reaches the link page, and an image share without "extra_folder" reaches the
   * content page.
   */
  private void handleSendIntent(Intent intent) {
    FragmentBuilder builder;

    String type = intent.getType();

    boolean success = false;
    if("text/plain".equals(type)) {
      String value = intent.getStringExtra(Intent.EXTRA_TEXT);
      // A null or empty EXTRA_TEXT fails isValidUrl, so a text share without a URL falls through
      // to the folder or content branch.
      success = URLUtil.isValidUrl(value);
    }

    if(success) {
      builder = ShortcutLinkSegment.createSegment(app);
      builder.putParcelable("entryId", intent);
    } else {
      boolean isFolder = intent.getBooleanExtra("extra_folder", false);
      if(isFolder) {
        builder = FolderShortcutFragment.createConfigIntent(app);
        builder.setParameters(FolderShortcutFragment.createArguments(intent.getDataString()));
      } else {
        builder = ContentShortcutFragment.createSegment(app);
        builder.putParcelable("entryId", intent);
      }
    }

    builder.showWhenReady(getFragmentManager());
  }

  /**
   * Removes the highlight from the active item and restores the theme's selectableItemBackground.
   * When activeMenuItemId matches no menu view, for example 0, nothing changes and the id is kept.
   */
  private void clearMenuSelection() {
    View oldItem = slidingMenu.getMenu().findViewById(activeMenuItemId);
    if(oldItem != null) {
      oldItem.setSelected(false);

      // Reads the theme's default item background; the TypedArray must be recycled once the
      // drawable has been taken from it.
      TypedArray attrs = obtainStyledAttributes(new int[] {
          android.R.attr.selectableItemBackground
      });

      Drawable background = attrs.getDrawable(0);
      attrs.recycle();

      app.utils.setBackground(oldItem, 0, background);

      // clear pointer to active menu item if it presents on menu
      activeMenuItemId = 0;
    }
  }

  /**
   * Opens the composite folder page for "extra_composite_id" and passes the "extra_composite_data"
   * path list on as "extraPaths".
   */
  private void handleCompositeIntent(Intent intent) {
    String compositeId = intent.getStringExtra("extra_composite_id");
    ArrayList<String> paths = intent.getStringArrayListExtra("extra_composite_data");

    FragmentBuilder builder = CompositeFolderConfig.createArguments(app, compositeId);
    builder.putStringArrayList("extraPaths", paths);
    builder.showWhenReady(getFragmentManager());
  }

  /**
   * Resolves the string resource and delegates to the CharSequence overload.
   */
  public static void showStatusToast(Single app, boolean success, int rid) {
    showStatusToast(app, success, app.getString(rid));
  }

  /**
   * Builds a success or failure icon for the toast and tints it green or red. The dark theme gets
   * the half-intensity shade, for example 0xff008000 instead of 0xff00ff00 on success, and the
   * same dark flag is passed to showIconToast.
   */
  public static void showStatusToast(Single app, boolean success, CharSequence text) {
    BitmapScaler scaler = new BitmapScaler(app.context);
    boolean isDark = MainPrefsFragment.isDarkTheme(app.context);

    if(success) {
      scaler.setIcon(R.drawable.util_info_success);
      scaler.setColor(isDark ? 0xff008000 : 0xff00ff00);
    } else {
      scaler.setIcon(R.drawable.util_info_fail);
      scaler.setColor(isDark ? 0xff800000 : 0xffff0000);
    }

    app.utils.showIconToast(isDark, scaler.build(), text);
  }

  @SuppressLint("SetTextI18n")
  private void updateThemesCount() {
    ThemeLoader loader = ThemeLoader.from(app);
    TextView tvThemes = slidingMenu.findViewById(R.id.text_themesCount);
    tvThemes.setText(Integer.toString(loader.getTotalThemes()));
  }

  /**
   * Builds the left sliding menu, attaches it to this activity and inflates view_menu into it. The
   * open and close listeners toggle the navigator's close icon, so fragmentNavigator must be set
   * before the menu can move. The method also fills in the version label and disables the contact
   * entry when contacts cannot be resolved.
   */
  private void setupSlidingMenu() {
    slidingMenu = new SlidingMenu(this);
    slidingMenu.setTouchModeAbove(0);
    slidingMenu.setShadowWidthRes(R.dimen.menu_shadow_width);
    slidingMenu.setShadowWidth(20);
    slidingMenu.setMode(SlidingMenu.LEFT);
    slidingMenu.setShadowDrawable(R.drawable.mainmenu_shadow);
    slidingMenu.setBehindWidthRes(R.dimen.menu_offset);
    slidingMenu.setFadeDegree(0.35f);
    slidingMenu.attachToActivity(this, 1);
    slidingMenu.setMenu(R.layout.view_menu);

    slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
          @Override
          public void onClose() {
            fragmentNavigator.setShowCloseIcon(false);
          }
        });
    slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
          @Override
          public void onOpen() {
            fragmentNavigator.setShowCloseIcon(true);
          }
        });

    TextView tvVersion = slidingMenu.findViewById(R.id.text_version);
    // If the package info cannot be found, the version label keeps its layout text and the
    // exception is only logged.
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      tvVersion.setText(
          getString(R.string.MainMenu_VersionTemplate, info.versionName));
    } catch (PackageManager.NameNotFoundException e) {
      app.logger.logException("", e);
    }

    if(!ContactShortcutSegment.canResolveContact(app)) {
      slidingMenu.findViewById(R.id.menu_shortcut_contact).setEnabled(false);
    }
  }

  /**
   * Closes the menu and shows the preferences page under the tag "preferences" only when it is not
   * already present, so repeated taps do not replace it again; it returns true in every case.
   */
  @ClickCallback(R.id.menu_preferences)
  public boolean onPreferencesSelected(CallbackController dialog) {
    slidingMenu.showContent(true);

    final String kPreferencesTag = "preferences";
    if(!fragmentNavigator.containsFragment(kPreferencesTag)) {
      app.logger.error(this, "SHOW_PREFERENCES");
      fragmentNavigator.replaceFragment(new MainPrefsFragment(), kPreferencesTag);
    }

    return true;
  }

  /**
   * Takes the finished shortcut from the result bundle under "intent". A create-shortcut request
   * saves it, returns wrapper.toIntent() as the result and finishes. Widget configuration saves
   * it, builds the widget for appWidgetId, returns that id and finishes. Fake-add saves it and
   * shows a dialog without installing. A normal launch installs it on the home screen. A null
   * wrapper is only logged, and the method still returns true.
   */
  @FragmentCallback("bcc5b993-4b0a-49ad-8b2b-fec38fc50db4")
  public boolean onCreateShortcutAction(CallbackController builder) {
    Bundle extras = builder.getResultBundle();
    BroadcastShortcut wrapper = extras.getParcelable("intent");
    if(wrapper == null) {
      app.logger.info(this, "wrapper in actionCreateShortcut is null!");
    } else {
      // Proxy preparation runs before any branch, so the saved, returned or installed shortcut is
      // always the prepared one.
      if(MainPrefsFragment.isProxyShortcut(this)) {
        // proxyfying shortcut
        wrapper.prepare();
      }

      if(isCreateShortcut) {
        GlobalDbHelper.fromServices(app).shortcuts
            .saveShortcut(wrapper, app.context.getPackageName());
        setResult(RESULT_OK, wrapper.toIntent());
        finish();
      } else if(isAppWidgetConfig) {
        GlobalDbHelper.fromServices(app).shortcuts
            .saveShortcut(wrapper, app.context.getPackageName());

        wrapper.createWidget(app, appWidgetId);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
      } else if(isFakeAddShortcut) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setTitle(app.getString(R.string.MainPrefs_noPlayService_title));
        fragment.setMessage(app.getString(R.string.MainActivity_fakeAddShortcutMessage));
        fragment.setPositiveTitle(app.getString(R.string.ALUtilities_gen_Close));
        fragment.show(getFragmentManager(), "launcherissue");

        GlobalDbHelper.fromServices(app).shortcuts
            .saveShortcut(wrapper, app.context.getPackageName());
      } else {
        // default variant just install shortcut on home.
        wrapper.install(app);
      }
    }

    return true;
  }

  /**
   * The dark overlay is applied with force=true on top of the base theme, only on the first call.
   * The preference is read just that once, so changing it takes effect only in a new activity
   * instance.
   */
  @Override
  public Resources.Theme getTheme() {
    if(themeApplied) {
      return super.getTheme();
    }

    themeApplied = true;

    Resources.Theme theme = super.getTheme();

    boolean isDark = MainPrefsFragment.isDarkTheme(this);
    if(isDark) {
      theme.applyStyle(R.style.AppTheme_Dark, true);
    }

    return theme;
  }

  @StringCallback("e4ce9dd2-7c13-4c19-a819-8c903c7251ab")
  public void onThemesChanged(Object sender) {
    updateThemesCount();
  }

  /**
   * When storage holds a purchase PendingIntent, it is launched with request code 1001 and its
   * result is stored by onActivityResult; otherwise a dialog says the service is unavailable.
   */
  @FragmentCallback("22005af0-1124-43a1-b03a-9cdc36fbc5c6")
  public boolean onPurchaseAction(CallbackController builder) {
    PendingIntent purchaseIntent = app.storage.getPendingIntent();
    if(purchaseIntent != null) {
      startPendingIntent(purchaseIntent);
    } else {
      AlertDialogFragment dlg = new AlertDialogFragment();
      dlg.setTitle(app.getString(R.string.MainPrefs_noPlayService_title));
      dlg.setMessage(app.getString(R.string.MainPrefs_noPlayService_message));
      dlg.setPositiveTitle(app.getString(R.string.ALUtilities_gen_Close));
      dlg.show(getFragmentManager(), "alert");
    }

    return true;
  }

  /**
   * A tap on the item that is already active is ignored. Otherwise the highlight moves to the
   * tapped view, the menu closes, and a page is built for its id. Navigation is posted on the
   * view's handler 350 ms later. An id not listed in the switch leaves section null, so the
   * highlight moves but no page opens.
   */
  public void menuItemSelected(View view) {
    SlidingMenu menu = slidingMenu;

    // With activeMenuItemId 0 or absent from the menu, findViewById returns null and equals is
    // false, so the selection goes ahead.
    if(view.equals(menu.getMenu().findViewById(activeMenuItemId))) {
      // we selected already selected item
      return;
    }

    clearMenuSelection();

    activeMenuItemId = view.getId();
    app.utils.setBackground(view, R.drawable.background_menu_item_selected, null);
    view.setSelected(true);

    menu.showContent(true);

    FragmentBuilder section = null;
    switch(view.getId()) {
    case R.id.menu_collection:
      app.logger.error(this, "SELECT_COLLECTION");
      section = CollectionEditor.describe(app);
      break;
    case R.id.menu_icons_gallery:
      app.logger.error(this, "SELECT_ICON_GALLERY");
      section = IconGalleryFragment.newFragment(app, false);
      break;
    case R.id.menu_icons_themes:
      app.logger.error(this, "SELECT_ICON_THEMES");
      section = IconThemesSetFragment.createDescriptor(app);
      break;
    case R.id.menu_launcher:
      app.logger.error(this, "SELECT_PINNED_ITEMS");
      section = PinnedItemsFragment.createPage(app);
      break;
    case R.id.menu_shortcut_app:
      app.logger.error(this, "SELECT_APP_SHORTCUT");
      section = AppChooser.newPage(app);
      break;
    case R.id.menu_shortcut_contact:
      app.logger.error(this, "SELECT_CONTACT_SHORTCUT");
      section = ContactSelectFragment.buildConfig(app);
      break;
    case R.id.menu_shortcut_executor:
      section = ExecutorShortcutFragment.createDescriptor(app);
      break;
    case R.id.menu_shortcut_file:
      app.logger.error(this, "SELECT_FILE_SHORTCUT");
      section = FileShortcutSegment.createSegmentIntent(app);
      break;
    case R.id.menu_shortcut_message:
      app.logger.error(this, "SELECT_MESSAGE_SHORTCUT");
      section = MessageShortcutSegment.createSegment(app);
      break;
    case R.id.menu_shortcut_settings:
      app.logger.error(this, "SELECT_SETTINGS_SHORTCUT");
      section = SettingsShortcutListSegment.newInstance(app);
      break;
    case R.id.menu_shortcut_transmutation:
      app.logger.error(this, "SELECT_TRANSMUTATION_SHORTCUT");
      section = TransmutationShortcutSegment.createSegment(app);
      break;
    }

    if(section != null) {
      // Copied into a final local so the anonymous Runnable can capture it.
      final FragmentBuilder fragment = section;
      view.getHandler().postDelayed(new Runnable() {
        @Override
        public void run() {
          fragment.navigateTo(getFragmentManager());
        }
      }, 350);
    }
  }

  /**
   * Requests READ_CONTACTS with the false flag. When requestPermission returns false, a dialog is
   * shown whose title and message come from the callback's key and title. Its tag is the one
   * onContactsPermissionDialogOk checks before repeating the request with true.
   */
  @FragmentCallback("83f9c60b-9667-4d1a-8d20-86bfd920c394")
  public boolean onReadContactsPermissionAction(CallbackController args) {
    if (!app.utils.requestPermission(Manifest.permission.READ_CONTACTS,this, false)) {
      AlertDialogFragment frg = new AlertDialogFragment();
      frg.setTitle(args.getKey());
      frg.setMessage(args.getTitle());
      frg.setPositiveTitle(app.getString(R.string.FileShortcut_requestAccess));
      frg.show(getFragmentManager(), "MainActivityReadContactsPermissionDialog");
    }

    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    // Only request code 1001, the purchase flow started by startPendingIntent, is handled here;
    // every other code goes to the default handling.
    if(requestCode != 1001) {
      super.onActivityResult(requestCode, resultCode, resultIntent);
      return;
    }

    if(resultCode == RESULT_OK) {
      // Only a successful purchase result is stored; a cancelled one leaves storage unchanged.
      app.storage.setIntent(resultIntent);
    }
  }

  @Override
  public void onBackPressed() {
    // Order matters: the menu check comes first, then fragments get a chance to handle back, and
    // opening the menu is the last resort.
    if(slidingMenu.isMenuShowing()) {
      // With the menu open, back goes to the default Activity handling rather than closing the
      // menu.
      super.onBackPressed();
    } else if(fragmentNavigator.handleBack()) {
      // back was handled by fragment
    } else {
      // When no fragment handles back, the menu is opened instead of leaving the activity.
      slidingMenu.showMenu(true);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The launch-mode flags are set first, because the widget result, the intro message and later
    // shortcut handling all read them.
    isCreateShortcut = Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
    isAppWidgetConfig = AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(getIntent().getAction());

    if(!isCreateShortcut && !isAppWidgetConfig) {
      isFakeAddShortcut = BroadcastShortcut.isFakeAddNeeded(app);
    }

    // If WidgetHandler.isValid accepts the id, the activity reports OK and finishes. Otherwise it
    // reports CANCELED up front, so leaving without a shortcut cancels the widget, and
    // onCreateShortcutAction replaces that result with OK later. finish() does not end onCreate,
    // so the rest of the method still runs.
    if(isAppWidgetConfig) {
      Bundle extras = getIntent().getExtras();
      // Without extras the id stays INVALID_APPWIDGET_ID.
      appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
      if (extras != null) {
        appWidgetId = extras.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      }

      Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      if(WidgetHandler.isValid(appWidgetId)) {
        setResult(RESULT_OK, resultValue);
        finish();
      } else {
        setResult(RESULT_CANCELED, resultValue);
      }
    }

    setContentView(R.layout.activity_main);

    app.getCallbackController(getFragmentManager()).attachListener(PromoDialogs.from(app));

    // The navigator is created before setupSlidingMenu because the menu listeners use it, and the
    // menu is created before openMainFragment because the themes counter lives in it.
    fragmentNavigator = NavigationManager.attach(getFragmentManager(), R.string.app_name, R.id.content);
    fragmentNavigator.enableRootMenu();

    setupSlidingMenu();

    openMainFragment();

    // On a fresh start the launching action picks the first page. On recreation the fragments come
    // back through the framework, and only the menu highlight is reapplied from the saved id.
    if(savedInstanceState == null) {
      String action = getIntent().getAction();
      if(Intent.ACTION_SEND.equals(action)
          || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
        handleSendIntent(getIntent());
      } else if("shortcuthelper.intent.action.INTEGRATE_COMPOSITE".equals(action)) {
        handleCompositeIntent(getIntent());
      } else {
        FragmentBuilder intro = IntroSegment.createSegment(app);
        if(isCreateShortcut || isFakeAddShortcut || isAppWidgetConfig) {
          // Fake-add gets its own intro message, while create-shortcut and widget configuration
          // share the restore message; the resource id is stored as a long.
          intro.putLong("main_text",
              isFakeAddShortcut ? R.string.IntroSegment_fakeShortcutMsg :
              R.string.IntroSegment_restoreShortcutMsg);
        }

        intro.showWhenReady(getFragmentManager());

        TaskExecutor.INSTANCE.runOnMain(new Runnable() {
          @Override
          public void run() {
            slidingMenu.showMenu(true);
          }
        });
      }
    } else {
      activeMenuItemId = savedInstanceState.getInt("mainMenu_activeItem");
      View menuItem = slidingMenu.getMenu().findViewById(activeMenuItemId);
      if(menuItem != null) {
        app.utils.setBackground(menuItem, R.drawable.background_menu_item_selected, null);
        menuItem.setSelected(true);
      }
    }

    // The no-Play-service dialog appears only on a fresh fake-add start; every other start,
    // including each recreation, goes through the first-help check instead.
    if(savedInstanceState == null && isFakeAddShortcut) {
      showNoPlayServiceDialog();
    } else {
      IntroHelpPage.showFirstHelpIfNeeded(app, this);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // In a running instance, only share and composite intents are acted on: the highlight is
    // cleared, the menu closes and the page opens. Other actions are ignored.
    String action = intent.getAction();
    if(Intent.ACTION_SEND.equals(action)
        || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      clearMenuSelection();
      slidingMenu.showContent(true);
      handleSendIntent(intent);
    } else if("shortcuthelper.intent.action.INTEGRATE_COMPOSITE".equals(action)) {
      clearMenuSelection();
      slidingMenu.showContent(true);
      handleCompositeIntent(intent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Paired with tracker.attach in onResume.
    app.tracker.detach(this);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Each granted permission dispatches the callback with the permission name as its key. Denied
    // permissions dispatch nothing, and requestCode is not checked.
    for(int idx =0; idx < grantResults.length; ++idx) {
      if(grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
        app.getCallbackController(getFragmentManager())
            .withKey(permissions[idx]).dispatch("0927798e-64e1-45c9-9fee-163be8106975");
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    app.tracker.attach(this);
    // Refreshes the counter on every resume and checks whether the trial-end dialog is due.
    updateThemesCount();

    PromoDialogs promoDialogs = PromoDialogs.from(app);
    promoDialogs.showTrialEndIfNeeded(getFragmentManager());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate to restore the menu highlight.
    outState.putInt("mainMenu_activeItem", activeMenuItemId);
  }

  public void startPendingIntent(PendingIntent pendingIntent) {
    try {
      // Request code 1001 ties the result to onActivityResult; if sending fails, it is only
      // logged.
      startIntentSenderForResult(pendingIntent.getIntentSender(),
          1001, new Intent(), 0, 0, 0);
    } catch (IntentSender.SendIntentException e) {
      app.logger.logException("Some exception while execute pending intent for buy something", e);
    }
  }

  @StringCallback("965ce86b-4a3e-4edd-a928-0abae212d7a8")
  public void onEngineEvent(Object messageObject) {
    PromoDialogs dlgs = PromoDialogs.from(app);
    dlgs.showTrialEndIfNeeded(getFragmentManager());
  }

  @FragmentCallback("b1a7129c-485a-4d19-916f-c4aa2cc3e356")
  public boolean onContactsPermissionDialogOk(CallbackController builder) {
    // Acts only on the dialog tagged in onReadContactsPermissionAction, requesting READ_CONTACTS
    // with the true flag; any other dialog makes this return false.
    if(builder.hasName("MainActivityReadContactsPermissionDialog")) {
      app.utils.requestPermission(Manifest.permission.READ_CONTACTS, this, true);
      return true;
    }

    return false;
  }

  public void sendCallback(View v) {
    app.getCallbackController(getFragmentManager()).dispatchClick(v);
  }

  @FragmentCallback("dc09a3e4-7577-4612-b682-ad1861b3b242")
  public boolean onDrawerToggle(CallbackController args) {
    // A true flag opens the menu and a false one closes it.
    if(args.getFlag()) {
      slidingMenu.showMenu(true);
    } else {
      slidingMenu.showContent(true);
    }

    return true;
  }

  // true when we have target for create shortcut action
  @FragmentCallback("164af003-057a-42d4-88de-99e845c73c26")
  public boolean isShortcutRequest(CallbackController args) {
    return isCreateShortcut || isAppWidgetConfig;
  }

}
