/*
 * Carries one shortcut's label, target intent and icon between a create-shortcut flow, the
 * launcher and the app's own stores. An instance is filled either from legacy EXTRA_SHORTCUT_*
 * extras or field by field, then usually passed through prepare() before being returned as a
 * result (toIntent), pinned (install) or stored as widget content (createWidget). Android 8.0 and
 * later go through ShortcutManager with a ShortcutInfo; older versions use the legacy extras and
 * broadcast. The icon is either a bitmap or a package resource, and the bitmap wins when both are
 * set.
 */
package com.zensavan.shortcuthelper.engine;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zensavan.shortcuthelper.MainPrefsFragment;
import com.zensavan.shortcuthelper.ShortcutActivity;
import com.zensavan.shortcuthelper.ShortcutReceiver;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.utilities.single.Single;

import java.util.UUID;

/** A shortcut built by a configuration screen or received as a legacy install/create-shortcut intent. */
public class BroadcastShortcut implements Parcelable {
    /**
     * Carried through parcelling; nothing in this class assigns it otherwise.
     */
    public long id;
    public String label;
    public Intent intent;
    /**
     * Creation time in milliseconds since the epoch; a parcelled copy keeps the original time.
     */
    public long created = System.currentTimeMillis();
    public Bitmap bitmap;
    /** owner of the icon resource, or the source of the shortcut */
    public String packageName;
    public String resourceName;

    public BroadcastShortcut() {
    }

    /** Reads the EXTRA_SHORTCUT_* extras of an install-shortcut broadcast or a create-shortcut result. */
    public BroadcastShortcut(Intent data) {
        // A null intent leaves every field empty, so callers still get an instance.
        if (data == null)
            return;
        intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        CharSequence name = data.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME);
        label = name == null ? null : name.toString();
        bitmap = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        Intent.ShortcutIconResource icon = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (icon != null) {
            packageName = icon.packageName;
            resourceName = icon.resourceName;
        }
    }

    /** True when the launcher accepts no pinned shortcuts, so a shortcut can only be recorded. */
    public static boolean isFakeAddNeeded(Single app) {
        if (Build.VERSION.SDK_INT < 26)
            return false;
        ShortcutManager manager = app.context.getSystemService(ShortcutManager.class);
        // A missing ShortcutManager counts the same as a launcher that refuses pinning.
        return manager == null || !manager.isRequestPinShortcutSupported();
    }

    /** Routes the target intent through ShortcutActivity, which reports a missing target app. */
    public void prepare() {
        // Intents whose action carries the app's own prefix already go through the app, so
        // wrapping them again would nest proxies; a null intent is left alone.
        if (intent == null || (intent.getAction() != null && intent.getAction().startsWith("shortcuthelper.intent.action.")))
            return;
        Context context = Single.instance.context;
        Intent proxy = new Intent("shortcuthelper.intent.action.FORWARD_GENERAL_SHORTCUT");
        proxy.setClassName(context, ShortcutActivity.class.getName());
        // The target travels as an intent URI string with flags 0, to be rebuilt from that string
        // on the other side.
        proxy.putExtra("extra_intentUri", intent.toUri(0));
        intent = proxy;
    }

    /** The result of an ACTION_CREATE_SHORTCUT request. */
    public Intent toIntent() {
        Context context = Single.instance.context;
        Intent result = null;
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null)
                result = manager.createShortcutResultIntent(buildInfo(context));
        }
        // Legacy extras are added even to the ShortcutManager result, so launchers that read
        // either form get the shortcut.
        return putExtras(result == null ? new Intent() : result);
    }

    /** Pins the shortcut on the home screen; the launcher's answer comes to ShortcutReceiver. */
    public void install(Single app) {
        Context context = app.context;
        if (Build.VERSION.SDK_INT >= 26) {
            // FLAG_IMMUTABLE keeps the launcher from filling in the callback intent; the receiver
            // only learns that the pin happened.
            Intent added = new Intent("shortcuthelper.intent.action.SHORTCUT_ADDED").setClass(context, ShortcutReceiver.class);
            PendingIntent callback = PendingIntent.getBroadcast(context, 0, added, PendingIntent.FLAG_IMMUTABLE);
            context.getSystemService(ShortcutManager.class).requestPinShortcut(buildInfo(context), callback.getIntentSender());
        } else {
            Intent install = putExtras(new Intent("com.android.launcher.action.INSTALL_SHORTCUT"));
            install.putExtra("com.zensavan.shortcuthelper.createdInApp", true);
            context.sendBroadcast(install);
        }
    }

    /** Stores the shortcut as the content of an app widget and draws it. */
    public void createWidget(Single app, int appWidgetId) {
        WidgetStore.WidgetEntry entry = new WidgetStore.WidgetEntry();
        entry.widgetId = appWidgetId;
        entry.name = label;
        entry.intent = intent;
        entry.icon = loadIcon(app);
        // The widget's look is taken from the settings stored as shortcut 0, turned into an
        // intent.
        entry.appearance = MainPrefsFragment.loadShortcut(app, 0).toIntent();
        // The entry is saved before drawing, so later onUpdate calls can redraw it from the store.
        GlobalDbHelper.fromServices(app).widgets.saveWidget(entry, true);
        AppWidgetManager.getInstance(app.context).updateAppWidget(appWidgetId, WidgetHandler.createViews(app.context, entry));
    }

    /** The bitmap icon, or the icon resource of packageName; null when there is none. */
    public Bitmap loadIcon(Single app) {
        if (bitmap != null || packageName == null || resourceName == null)
            return bitmap;
        try {
            Resources res = app.context.getPackageManager().getResourcesForApplication(packageName);
            // With null type and package, resourceName must be in the fully qualified form
            // package:type/name; 0 means not found.
            int resId = res.getIdentifier(resourceName, null, null);
            return resId == 0 ? null : app.utils.drawableToBitmap(res.getDrawable(resId, null), 0, 0);
        } catch (Exception e) {
            app.logger.logException("Fail to load icon " + resourceName, e);
            return null;
        }
    }

    private Intent putExtras(Intent target) {
        target.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        target.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
        // Only one icon extra is added, and the bitmap takes precedence over the resource.
        if (bitmap != null)
            target.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
        else if (packageName != null && resourceName != null) {
            Intent.ShortcutIconResource icon = new Intent.ShortcutIconResource();
            icon.packageName = packageName;
            icon.resourceName = resourceName;
            target.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        }
        return target;
    }

    private ShortcutInfo buildInfo(Context context) {
        // ShortcutInfo needs an intent with an action; one without gets a copy with ACTION_MAIN,
        // leaving the field itself unchanged.
        Intent target = intent.getAction() == null ? new Intent(intent).setAction(Intent.ACTION_MAIN) : intent;
        // A random id makes every pin or result a new shortcut rather than an update of an earlier
        // one.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, UUID.randomUUID().toString())
                .setShortLabel(TextUtils.isEmpty(label) ? " " : label)
                .setIntent(target);
        Bitmap icon = loadIcon(Single.instance);
        if (icon != null)
            builder.setIcon(Icon.createWithBitmap(icon));
        return builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match createFromParcel exactly; a new field must go at the same
        // position in both.
        dest.writeLong(id);
        dest.writeString(label);
        dest.writeParcelable(intent, flags);
        dest.writeLong(created);
        dest.writeParcelable(bitmap, flags);
        dest.writeString(packageName);
        dest.writeString(resourceName);
    }

    public static final Creator<BroadcastShortcut> CREATOR = new Creator<BroadcastShortcut>() {
        @Override
        public BroadcastShortcut createFromParcel(Parcel in) {
            BroadcastShortcut shortcut = new BroadcastShortcut();
            shortcut.id = in.readLong();
            shortcut.label = in.readString();
            shortcut.intent = in.readParcelable(Intent.class.getClassLoader());
            shortcut.created = in.readLong();
            shortcut.bitmap = in.readParcelable(Bitmap.class.getClassLoader());
            shortcut.packageName = in.readString();
            shortcut.resourceName = in.readString();
            return shortcut;
        }

        @Override
        public BroadcastShortcut[] newArray(int size) {
            return new BroadcastShortcut[size];
        }
    };
}
