/*
 * Runs the app's settings screen, built from an XML preference resource, plus static helpers that
 * read and write the same default SharedPreferences from other code. onCreate wires click
 * listeners, fills summaries, attaches to app.tracker and then builds the pay-mode and executor
 * sections; the @StringCallback handlers rebuild those sections when their state changes. Layout
 * choices go out through startActivityForResult to ThemedLayoutConfiguration and come back in
 * onActivityResult, which stores the returned layout URI and refreshes that preference's summary.
 * Shortcut settings are saved per position as intent URIs, and initDefaultThemes seeds default
 * dialog layouts when none are stored.
 */
package com.zensavan.shortcuthelper;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.zensavan.shortcuthelper.engine.ExecutorConnection;
import com.zensavan.shortcuthelper.engine.PromoDialogs;
import com.zensavan.shortcuthelper.engine.ShortcutSettings;
import com.zensavan.shortcuthelper.gallery.SegmentWidgetAppearanceConfig;
import com.zensavan.utilities.providers.LogZipper;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.StringCallback;

import java.net.URISyntaxException;
import java.util.UUID;

import app.dialog.NavigationManager;
import app.segment.DialogLayoutParams;
import app.segment.FragmentBuilder;
import app.segment.WebViewFragment;

public class MainPrefsFragment
    extends PreferenceFragment
    implements Preference.OnPreferenceClickListener, LogZipper.IntentListener, NavigationManager.TitledFragment,
               Preference.OnPreferenceChangeListener
{
    /**
     * These request codes let onActivityResult tell which layout preference launched the
     * configuration screen, so they must stay distinct.
     */
    private static final int REQUEST_BROWSER = 1001;
    private static final int REQUEST_COLLECTION = 1002;
    /**
     * Key passed to app.storage.handleAction in updatePayModePrefs.
     */
    private static final UUID payModeKey = UUID.fromString("f6c62a84-9fea-4de6-82fd-83b6980af9b3");

    /**
     * Maps the stored browser theme name to the index saved in the "exT" extra: "dark" gives 1,
     * "light" gives 2, and any other value gives 0. An unset value reads as "light", so it also
     * gives 2. Only initDefaultThemes calls this, so changing the mapping affects only newly
     * seeded layouts.
     */
    private static int getBrowserThemeIndex(Context ctx)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ctx);

        String browserTheme = shared.getString("mainPrefs_theme_browser", "light");
        if (browserTheme.equals("dark"))
            return 1;
        if (browserTheme.equals("light"))
            return 2;
        return 0;
    }

    /**
     * Defaults to true when the value has never been stored.
     */
    public static boolean isProxyShortcut(Context ctx)
    {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ctx);
        return shared.getBoolean("mainPrefs_shortcut_proxy", true);

    }

    /**
     * Dark when the setting is "dark", or when it is "auto" and the configuration's night bits
     * equal UI_MODE_NIGHT_YES. An unset value reads as "light", so the result stays false until
     * the user picks another option.
     */
    public static boolean isDarkTheme(Context ctx)
    {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ctx);
        String name = shared.getString("mainPrefs_theme", "light");
        boolean isAuto = "auto".equals(name);
        return ("dark".equals(name)) ||
               (isAuto && (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Reads the flag written by markWidgetAdded; this class only ever sets it to true and never
     * clears it.
     */
    public static boolean isWidgetAdded(Context ctx)
    {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ctx);
        return shared.getBoolean("mainPrefs_widget_add", false);
    }

    /**
     * Builds the launch intent for ThemedLayoutConfiguration. initial is a stored layout URI
     * string and may be null when nothing was saved. The frame and button colors are resolved from
     * resources here, while color_control carries the resource id itself.
     */
    public static Intent createThemedLayoutIntent(Context ctx, String initial)
    {
        Intent intent = new Intent(ctx, ThemedLayoutConfiguration.class);
        intent.putExtra("layout_params", initial);
        intent.putExtra("background", 0xc0330066);
        intent.putExtra("color_frame", ctx.getResources().getColor(R.color.mainColor2));
        intent.putExtra("color_button", ctx.getResources().getColor(R.color.mainColor2));
        intent.putExtra("color_control", R.color.button_dark);

        return intent;
    }

    /**
     * Looks up the layout URI stored under key, or null if absent, and wraps it via
     * createThemedLayoutIntent. onPreferenceClick passes the preference's own key, so the
     * preference key and the storage key are the same string.
     */
    public static Intent createLayoutIntent(Context ctx, String key)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(ctx);
        String initial = shared.getString(key, null);
        return createThemedLayoutIntent(ctx, initial);
    }

    /**
     * Settings are stored under a fixed prefix plus ":" plus the position, so position 3 uses a
     * key ending in ":3". The value is an intent URI written by saveShortcut. A missing entry, an
     * unparsable URI or a null from fromIntent all fall through to fresh settings sized from app,
     * so callers always get a non-null object.
     */
    public static ShortcutSettings loadShortcut(Single app, int position)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app.context);
        String uriSettings = shared.getString("cd30ae1b-1813-48e5-8555-b5a03a9dcd02:" + position, null);
        ShortcutSettings settings = null;
        if (uriSettings != null)
        {
            try {
                // A malformed stored URI is caught and ignored, so the default settings below are
                // used instead of failing.
                Intent intent = Intent.parseUri(uriSettings, 0);
                settings = ShortcutSettings.fromIntent(intent);
            } catch (URISyntaxException e) { }
        }

        if (settings == null)
        {
            settings = new ShortcutSettings();
            settings.computeSizes(app);
        }

        return settings;
    }

    /**
     * Inverse of loadShortcut: toUri(0) writes the format that Intent.parseUri(..., 0) reads back,
     * and the key prefix must match loadShortcut exactly. apply() writes asynchronously.
     */
    public static void saveShortcut(Single app, ShortcutSettings settings, int position)
    {
        String uriSettings = settings.toIntent().toUri(0);
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app.context);
        shared.edit().putString("cd30ae1b-1813-48e5-8555-b5a03a9dcd02:" + position, uriSettings).apply();
    }

    /**
     * Set on each updateExecutorStatus run and passed to openExecutorApp when the status
     * preference is clicked, so it reflects the last refresh.
     */
    private boolean executorOutdated;
    private Single app = Single.instance;
    /**
     * Kept in a field because updateExecutorStatus may remove this preference from its category,
     * and this reference is what lets it be added back later.
     */
    private Preference executorPermissionsPref;

    /**
     * Both pay-mode notifications simply rebuild the pay-mode preferences.
     */
    @StringCallback("a19aaa67-4383-4539-a903-2f6c8413c00c")
    public void onPayModeRefresh(Object state)
    {
        updatePayModePrefs();
    }
    @StringCallback("965ce86b-4a3e-4edd-a928-0abae212d7a8")
    public void onPayModeReset(Object state)
    {
        updatePayModePrefs();
    }

    /**
     * Shows the first name from MainPrefs_modeNames, with a summary from app.storage.getTitle().
     * The buy preference stays and shows a price summary, or an empty one when getText returns
     * null.
     */
    @StringCallback("1f80ca74-424c-eb4e-8d25-ef473267ae5a")
    public void onProModeActivated(Object state)
    {
        Preference pref = this.findPreference("mainPrefs_curPayMode");
        pref.setTitle(getString(R.string.MainPrefs_curMode_title,
                                getResources().getStringArray(R.array.MainPrefs_modeNames)[0]));
        pref.setSummary(getString(R.string.MainPrefs_curMode_summary, app.storage.getTitle()));

        pref = this.findPreference("mainPrefs_buyProMode");
        if (pref != null)
        {
            String price = app.storage.getText();
            pref.setSummary(null == price ? "" : getString(R.string.MainPrefs_goToProMode_summary, price));
        }
    }
    /**
     * Shows the mode name at index 3 and drops the buy preference from its category. The null
     * check makes a repeated call harmless; once removed, findPreference no longer returns it for
     * the other handlers.
     */
    @StringCallback("0beef69a-845e-9933-a706-d34382ddc60c")
    public void onProModeRemoved(Object state)
    {
        Preference pref = this.findPreference("mainPrefs_curPayMode");
        pref.setTitle(
            getString(R.string.MainPrefs_curMode_title,
                      getResources().getStringArray(R.array.MainPrefs_modeNames)[3]));
        pref.setSummary(null);

        PreferenceCategory proModeCategory = (PreferenceCategory)this.findPreference("mainPrefs_proModeCategory");
        pref = this.findPreference("mainPrefs_buyProMode");
        if (pref != null)
            proModeCategory.removePreference(pref);
    }

    /**
     * Rebuilds the executor section whenever its status is reported as changed.
     */
    @StringCallback("5d78eec6-6def-453d-984d-288b302851d8")
    public void onExecutorStatusChanged(Object state)
    {
        this.updateExecutorStatus();
    }

    /**
     * Parses the layout URI stored under prefKey into DialogLayoutParams and shows the result of
     * buildThemeSummary as that preference's summary. A missing value reaches loadFromUri as null.
     */
    private void updateSummary(String prefKey)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        String value = shared.getString(prefKey, null);
        DialogLayoutParams params = new DialogLayoutParams();
        params.loadFromUri(app, value);
        CharSequence summary = buildThemeSummary(app, params);

        Preference pref = this.findPreference(prefKey);
        pref.setSummary(summary);
    }
    /**
     * Stores the "layout_params" extra returned by the configuration screen under prefKey, then
     * refreshes the summary so the new choice shows at once.
     */
    private void saveLayoutResult(String prefKey, Intent data)
    {
        String prefUri = data.getStringExtra("layout_params");
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        shared.edit().putString(prefKey, prefUri).apply();
        updateSummary(prefKey);
    }

    /**
     * Acts only when handleAction returns false for payModeKey: the title then uses mode name
     * index 1, and the buy preference, if still present, shows its price or an empty summary. When
     * handleAction returns true, nothing here changes.
     */
    private void updatePayModePrefs()
    {
        if (!app.storage.handleAction(payModeKey, null))
        {
            Preference pref = this.findPreference("mainPrefs_curPayMode");
            pref.setTitle(
                getString(R.string.MainPrefs_curMode_title,
                                    getResources().getStringArray(R.array.MainPrefs_modeNames)[1]));
            pref.setSummary(null);

            pref = this.findPreference("mainPrefs_buyProMode");
            if (pref != null)
            {
               String price = app.storage.getText();
               pref.setSummary(null == price ? "" : getString(R.string.MainPrefs_goToProMode_summary, price));
            }
        }
    }

    /**
     * Rebuilds the executor category from ExecutorConnection. When installed, the summary is the
     * version text, an extra notice if the version sorts below "1.0.2", four spaces, and then the
     * signature verdict colored green or red. The permissions preference is shown only when the
     * executor is installed with a valid signature.
     */
    private void updateExecutorStatus()
    {
        Preference executorPref = findPreference("mainPrefs_executorStatus");
        PreferenceCategory executorCategory = (PreferenceCategory)findPreference("mainPrefs_executorCategory");

        ExecutorConnection connection = ExecutorConnection.from(app);
        final boolean installed = connection.isInstalled();
        boolean correctSignature = connection.isSignatureValid();

        if (installed)
        {
            SpannableStringBuilder summary = new SpannableStringBuilder();

            String version = connection.getExecutorVersion();
            summary.append(app.getFormattedString(R.string.MainPrefs_executorVersionTemplate, version));
            // This is a case-insensitive string comparison, not a numeric version parse, and its
            // result also sets executorOutdated.
            if (version.compareToIgnoreCase("1.0.2") < 0)
            {
                summary.append(app.getFormattedString(R.string.MainPrefs_executorLastVersionTemplate,
                                                      "1.0.2"));
                executorOutdated = true;
            } else {
                executorOutdated = false;
            }

            summary.append("    ");

            SpannableString signatureText = new SpannableString(app.getString(correctSignature ? R.string.MainPrefs_executorCorrectSignature : R.string.MainPrefs_executorIncorrectSignature));
            // The color span covers the whole verdict text, from 0 to its length.
            signatureText.setSpan(new ForegroundColorSpan(correctSignature ? 0xff00c81e : 0xffc80000), 0, signatureText.length(), 0);
            summary.append(signatureText);

            executorPref.setSummary(summary);
        }
        else
        {
            executorPref.setSummary(app.getString(R.string.MainPrefs_executor_notInstalled));
        }

        if (!installed || !correctSignature)
        {
            // Removal goes through the category, while the object itself survives in
            // executorPermissionsPref for a later re-add.
            executorCategory.removePreference(executorPermissionsPref);
        }
        else
        {
            String summary = connection.getPermissionText();
            boolean enoughPermissions = connection.hasAllPermissions();

            // When permissions are missing, a prompt is appended, on a new line only if there is
            // already text, so an empty permission text yields just the prompt.
            if (!enoughPermissions) {
                if (summary.length() != 0)
                    summary += "\n";
                summary += app.getString(R.string.MainPrefs_executorGetMissingPermissions);
            }

            executorPermissionsPref.setSummary(summary);

            // Re-adds the preference only if an earlier call removed it, which avoids a duplicate
            // entry.
            if (executorCategory.findPreference("mainPrefs_executorPermissions") == null)
                executorCategory.addPreference(executorPermissionsPref);
        }
    }

    public static void markWidgetAdded(Context context)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        shared.edit().putBoolean("mainPrefs_widget_add", true).apply();
    }

    /**
     * Seeds each of the two dialog layouts only when its key is unset, so stored choices are never
     * overwritten. Both get the same flags, background value and black dim color. They differ only
     * in "exT", which for the browser comes from getBrowserThemeIndex (2 when the theme setting is
     * unset) and for the collection is fixed at "2".
     */
    public static void initDefaultThemes(Single app)
    {
        final SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(app.context);

        String browserTheme = shared.getString("mainPrefs_layout_browser", null);
        if (browserTheme == null)
        {
            DialogLayoutParams params = new DialogLayoutParams();
            params.setFlag(DialogLayoutParams.Flags.STATIC, true);
            params.setFlag(DialogLayoutParams.Flags.SHARED_BOUNDS, true);
            params.setBackgroundAlpha(0xffffffff);
            params.setDimColor(0xff000000);
            params.putExtra("exT", Integer.toString(getBrowserThemeIndex(app.context)));

            browserTheme = params.toUri();
            shared.edit().putString("mainPrefs_layout_browser", browserTheme).apply();
        }

        String collectionTheme = shared.getString("mainPrefs_theme_collection", null);
        if (collectionTheme == null)
        {
            DialogLayoutParams params = new DialogLayoutParams();
            params.setFlag(DialogLayoutParams.Flags.STATIC, true);
            params.setFlag(DialogLayoutParams.Flags.SHARED_BOUNDS, true);
            params.setBackgroundAlpha(0xffffffff);
            params.setDimColor(0xff000000);
            params.putExtra("exT", "2");

            collectionTheme = params.toUri();
            shared.edit().putString("mainPrefs_theme_collection", collectionTheme).apply();
        }

    }

    /**
     * Builds one of two summary forms. When params has flag 8, it shows background and foreground
     * labels, each followed by three block characters tinted with getBackgroundAlpha and
     * getDimColor. Otherwise it shows the theme prefix and a browser theme name chosen by the
     * "exT" extra.
     */
    public static CharSequence buildThemeSummary(Single app, DialogLayoutParams params)
    {
        CharSequence summary;

        if (params.hasFlag(8))
        {
            String str = app.getString(R.string.MainPrefs_background) + " " + "\u2588\u2588\u2588";

            int alpha = params.getBackgroundAlpha();
            SpannableStringBuilder strBuilder = new SpannableStringBuilder(str);
            summary = strBuilder;
            // The span starts at length minus 4, so it covers the separating space and the three
            // blocks; the second span repeats the same arithmetic on the longer builder.
            strBuilder.setSpan(new ForegroundColorSpan(alpha), str.length() - 4, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            strBuilder.append("  ").append(app.getString(R.string.MainPrefs_foreground)).
                        append(" ").append("\u2588\u2588\u2588");
            strBuilder.setSpan(new ForegroundColorSpan(params.getDimColor()), strBuilder.length() - 4, strBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            String prefix = app.getString(R.string.MainPrefs_theme);
            String[] titles = app.context.getResources().getStringArray(R.array.MainPrefs_browserThemeNames);
            // A missing extra defaults to "0". The value -1 selects the inheritance text, and any
            // other value indexes MainPrefs_browserThemeNames, so "2" shows the third title. Text
            // that is not a number makes parseInt throw.
            int browserTheme = Integer.parseInt(params.getExtra("exT", "0"));
            summary = browserTheme == -1 ?
                         prefix + " " + app.getString(R.string.MainPrefs_browserInheritence) :
                         prefix + " " + titles[browserTheme];
        }

        return summary;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_preferences);

        // The version summary comes from the installed package info; if the lookup fails, the
        // error is logged and the summary keeps its resource value.
        Preference about = this.findPreference("mainPrefs_version");
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            about.setSummary(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            app.logger.logException("Could not obtain package info", e);
        }

        // Every key here must exist in main_preferences, because the loop calls
        // setOnPreferenceClickListener on findPreference's result without a null check. Each key
        // is then handled in onPreferenceClick.
        final String[] ids = {
            "mainPrefs_sendLogs",
            "mainPrefs_rateApp",
            "mainPrefs_curPayMode",
            "mainPrefs_buyProMode",
            "mainPrefs_thirdparty",
            "mainPrefs_shareWithFriends",
            "mainPrefs_privacyPolicy",
            "mainPrefs_executorStatus",
            "mainPrefs_executorPermissions",
            "mainPrefs_theme_collection",
            "mainPrefs_layout_browser",
            "mainPrefs_widget_appearance",
        };
        for(String id: ids)
            findPreference(id).setOnPreferenceClickListener(this);

        // Both layout summaries are filled from whatever URIs are stored at this point.
        this.updateSummary("mainPrefs_layout_browser");
        this.updateSummary("mainPrefs_theme_collection");

        app.tracker.attach(this);

        // Must be captured before updateExecutorStatus runs below, because that call may remove
        // the preference from the hierarchy, after which findPreference could not return it.
        executorPermissionsPref = this.findPreference("mainPrefs_executorPermissions");

        this.updatePayModePrefs();
        this.updateExecutorStatus();

        // The theme list shows its current entry as its summary, and its change listener recreates
        // the activity.
        ListPreference theme = (ListPreference)findPreference("mainPrefs_theme");
        theme.setSummary(theme.getEntry());
        theme.setOnPreferenceChangeListener(this);

        // The add-widget preference stays only on API 26 and later when AppWidgetManager reports
        // pin support; older versions skip the check and remove it.
        boolean installed = false;
        final int SDK_INT = Build.VERSION.SDK_INT;
        if (SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app.context);
            installed = appWidgetManager.isRequestPinAppWidgetSupported();
        }

        if (!installed)
        {
            PreferenceCategory widgetsCategory = (PreferenceCategory)this.findPreference("mainPrefs_widgetsCategory");
            Preference pref = this.findPreference("mainPrefs_widget_add");
            widgetsCategory.removePreference(pref);
        }
    }

    /**
     * Detaches from app.tracker, matching the attach in onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        app.tracker.detach(this);
    }

    /**
     * Dispatches on the preference key, and returning true marks the click as handled. The widget
     * appearance case opens its config but returns false, as unknown keys do.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        switch (preference.getKey())
        {
            // Starts log collection into a zip task; when it is ready, onIntentReady receives the
            // send intent because this fragment is the task's listener.
            case "mainPrefs_sendLogs":
            {
                app.logger.error(this, "SELECT_SEND_LOGS");
                LogZipper.ZipTask task = LogZipper.getInstance().createTask();
                task.setListener(this);
                task.setSubject( getString(R.string.MainPrefs_email_subject));
                task.setEmail("logs@mail.example");
                task.setBody(getString(R.string.MainPrefs_email_text));

                app.logger.collectLogs(task, true);
                return true;
            }
            case "mainPrefs_buyProMode":
            {
                // The purchase is not handled here; the request is dispatched by id through the
                // callback controller for this fragment manager.
                app.getCallbackController(getFragmentManager()).dispatch("22005af0-1124-43a1-b03a-9cdc36fbc5c6");
                return true;
            }
            case "mainPrefs_curPayMode":
                PromoDialogs.from(app).showProAbilities(getFragmentManager());
                return true;
            case "mainPrefs_rateApp":
                PromoDialogs.from(app).openRatePage(getActivity());
                return true;
            // Both web pages open in a WebViewFragment titled with the clicked preference's title.
            case "mainPrefs_thirdparty":
            {
                FragmentBuilder builder = WebViewFragment.forUrl(app.getString(R.string.MainPrefs_licenceUrl));
                builder.setTitle( preference.getTitle().toString());
                builder.addTo(getFragmentManager());
                return true;
            }
            case "mainPrefs_executorStatus":
                ExecutorConnection.from(app).openExecutorApp(getActivity(), executorOutdated);
                return true;
            case "mainPrefs_executorPermissions":
                ExecutorConnection.from(app).requestPermissions(getActivity());
                return true;
            case "mainPrefs_shareWithFriends":
                PromoDialogs.from(app).shareApp(getActivity());
                return true;
            case "mainPrefs_privacyPolicy":
            {
                FragmentBuilder builder = WebViewFragment.forUrl(app.getString(R.string.MainPrefs_privacyUrl));
                builder.setTitle( preference.getTitle().toString());
                builder.addTo( getFragmentManager());
                return true;
            }
            // The request code tells onActivityResult which key to save the returned layout under.
            case "mainPrefs_theme_collection":
                startActivityForResult( createLayoutIntent(getActivity(), preference.getKey()), REQUEST_COLLECTION);
                return true;
            case "mainPrefs_layout_browser":
                startActivityForResult( createLayoutIntent(getActivity(), preference.getKey()), REQUEST_BROWSER);
                return true;
            case "mainPrefs_widget_appearance":
            {
                // Opens the widget appearance config with a one-element id array holding 0.
                FragmentBuilder widgetConfig = SegmentWidgetAppearanceConfig.createConfig(app, new int[] { 0 });
                widgetConfig.show( getFragmentManager());
                return false;
            }
            default:
                return false;
        }
    }

    /**
     * Only RESULT_OK results are stored, so a cancel leaves the preference unchanged; every result
     * is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_BROWSER:
                    saveLayoutResult("mainPrefs_layout_browser", data);
                break;
                case REQUEST_COLLECTION:
                    saveLayoutResult("mainPrefs_theme_collection", data);
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // LogZipper.IntentListener
    @Override
    public void onIntentReady(Intent intent)
    {
        // A null intent is only logged; otherwise the user picks a target from a chooser.
        if (intent != null)
        {
            getActivity().startActivity( Intent.createChooser(intent, getString(R.string.MainPrefs_emailChooser_title)));
        }
        else
        {
            app.logger.error( this, "The callback for send logs return null intent!");
        }
    }

    /**
     * Supplies the screen title through NavigationManager.TitledFragment; the subtitle is always
     * null.
     */
    @Override
    public String getTitle()
    {
        return app.getString( R.string.action_settings);
    }

    @Override
    public CharSequence getSubtitle()
    {
        return null;
    }

    /**
     * Only the theme list registers this listener. A theme change recreates the activity, and
     * returning true lets the new value be stored; any other key is rejected.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        boolean result;
        if ( "mainPrefs_theme".equals(preference.getKey())) {
            getActivity().recreate();
            result = true;
        }
        else
            result = false;

        return result;
    }
}
