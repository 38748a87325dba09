/*
 * Builds a shortcut to a settings action, a specific activity or an app's details page, depending
 * on which argument the segment was opened with. onAttached checks arg.action first, then
 * arg.applicationInfo, then arg.activityInfo, and sets at most one of resolveInfo, appInfo and
 * activityInfo along with label, subtitle and icon. setRootView shows these through updateViews.
 * createIntent builds the launch intent from whichever field is set and returns null when none is.
 */
package com.zensavan.shortcuthelper.gallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.storage.DrawableScaler;
import app.storage.ThemeAttrCache;
import app.segment.FragmentBuilder;
import app.segment.Segment;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.engine.ThemeLoader;
import com.zensavan.utilities.single.Single;

import java.util.List;

public class SettingsShortcutSegment extends Segment implements ShortcutNameSegment.ShortcutIntentProvider {

	/**
	 * At most one of these three is non-null; it decides both the description text and the kind of
	 * intent produced.
	 */
	private ResolveInfo resolveInfo;
	private ActivityInfo activityInfo;
	private ApplicationInfo appInfo;
	private String subtitle;
	private String label;
	private Drawable icon;

	private DrawableScaler iconProcessor;

	/**
	 * Does nothing until the root view exists; a null subtitle hides the second line, and the
	 * label also prefills the shortcut name field.
	 */
	private void updateViews() {
		if (this.rootView != null) {
			((ImageView) this.findView(R.id.icon_main)).setImageDrawable(iconProcessor.scale(this.icon));
			((TextView) this.findView(R.id.text_main)).setText(this.label);

			TextView textView = this.findView(R.id.text_second);
			if (this.subtitle != null) {
				textView.setText(this.subtitle);
			} else {
				textView.setVisibility(View.GONE);
			}

			((EditText) this.findView(R.id.edit_shortcut_name)).setText(this.label);

			TextView text = this.findView(R.id.text_actionDescription);

			if (this.resolveInfo != null) {
				text.setText(host.getString(R.string.SettingsShortcut_originalAction));
			} else if (this.activityInfo != null) {
				text.setText(host.getString(R.string.SettingsShortcut_originalActivity));

			}
			else if (this.appInfo != null) {
				text.setText(host.getString(R.string.ConfigIntent_OriginalApp));
			}
		}
	}


	public static FragmentBuilder createSegment(Single host) {
		FragmentBuilder builder = new FragmentBuilder();
		builder.setTag("SegmentSettingsConfigIntent");
		builder.setSegmentClass(SettingsShortcutSegment.class);
		builder.setMainSegmentName("SegmentSettingsConfigIntent");
		builder.setRootLayoutId(R.layout.segment_shortcut_settings_configure);
		builder.setTitle(host.getString(R.string.IntroActivity_settings_shortcut));
		return builder;
	}

	@Override
	protected void onAttached() {
		super.onAttached();

		// Zero means no icon resource is known, which skips the themed reload below.
		int iconResource = 0;
		ApplicationInfo applicationInfo = null;

		PackageManager pm = host.context.getPackageManager();
		iconProcessor = new DrawableScaler(host);

		String action = arguments.getString("arg.action");
		if (action != null) {
			this.subtitle = action;
			// Only the first resolved activity is used; an empty result leaves label, icon and
			// resolveInfo null.
			List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(new Intent(action), 0);
			if (resolveInfoList.size() > 0) {
				this.resolveInfo = resolveInfoList.get(0);

				this.label = this.resolveInfo.loadLabel(pm).toString();
				this.icon = this.resolveInfo.loadIcon(pm);
				iconResource = this.resolveInfo.getIconResource();
				applicationInfo = this.resolveInfo.activityInfo != null ? this.resolveInfo.activityInfo.applicationInfo : null;
			}
		}
		else {
			this.appInfo = (ApplicationInfo) arguments.getParcelable("arg.applicationInfo");
			if (this.appInfo != null) {
				this.subtitle = null;
				this.label = pm.getApplicationLabel(this.appInfo).toString();
				this.icon = pm.getApplicationIcon(this.appInfo);
				applicationInfo = this.appInfo;
				iconResource = applicationInfo.icon;
			} else {
				this.activityInfo = (ActivityInfo) arguments.getParcelable("arg.activityInfo");
				if (this.activityInfo != null) {
					this.subtitle = this.activityInfo.name;
					this.label = this.activityInfo.loadLabel(pm).toString();
					this.icon = this.activityInfo.loadIcon(pm);
					// Falls back to the application's icon when the activity declares none of its
					// own.
					iconResource = this.activityInfo.icon != 0 ? this.activityInfo.icon : this.activityInfo.applicationInfo.icon;
					applicationInfo = this.activityInfo.applicationInfo;
				}
			}
		}

		// пробуем найти по ресурсам, насколько этот айдишник пришиблен к теме вообще
		if (iconResource != 0 && applicationInfo != null) {
			try {
				Resources resources = pm.getResourcesForApplication(applicationInfo);
				this.icon = ThemeLoader.from(host).loadDrawable(resources, iconResource);
			} catch (PackageManager.NameNotFoundException exc) {
				host.logger.logException("", exc);
			}
		}

		// мало ли не тот цвет
		int color = manager.resources.getColor(this.manager.activity, R.attr.mainThemeColor);
		// The icon is tinted with the theme's mainThemeColor before the null check below.
		this.icon = host.utils.tintDrawable(this.icon, color);

		// Fallback when no icon was obtained: the theme's ic_settings attribute, or
		// ic_group_settings if the theme lacks it.
		if (this.icon == null) {
			ThemeAttrCache cache = new ThemeAttrCache();
			iconResource = cache.getResourceIdOrDefault(manager.activity, R.attr.ic_settings, R.drawable.ic_group_settings);
			this.icon = host.utils.getDrawable(iconResource);
		}

		IconChooser drawables = IconChooser.attach(this, R.id.imagebutton_icon);
		drawables.setDrawableIcon(iconProcessor.scale(this.icon), 0);
		ShortcutNameSegment configCover = ShortcutNameSegment.create(this, this, drawables, R.id.edit_shortcut_name);
		configCover.setAnalyticsEvent("ACTION_ADD_SETTINGS_SHORTCUT");
	}

	@Override
	public Intent createIntent(boolean ignore) {
		// Stays null when onAttached resolved nothing, so no intent is provided.
		Intent intent = null;

		if (this.resolveInfo != null) {
			// The action is read again from the arguments; the intent stays implicit, so the
			// system picks the handler at launch.
			String actionNormalized = arguments.getString("arg.action");
			intent = new Intent(actionNormalized);
		} else if (this.activityInfo != null) {
			final String packageName = this.activityInfo.packageName;
			final String className = this.activityInfo.name;

			// Explicit launch of the stored activity by package and class name.
			intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(packageName, className);
		} else if (this.appInfo != null) {
			intent = new Intent();
			// Opens the app's details settings page, for example with data
			// package:com.example.app.
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + this.appInfo.packageName);
			intent.setData(uri);
		}
		return intent;
	}

	@Override
	protected void setRootView(View rootView) {
		super.setRootView(rootView);

		this.updateViews();
	}

	@Override
	public void applyTo(FragmentBuilder builder) {
		// Tags the created shortcut with id 4.
		builder.putLong("tag_id", 4L);
	}
}
