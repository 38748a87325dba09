/*
 * Widget content lives in the store's widget rows, keyed by app widget id; createViews turns one
 * row into RemoteViews, using its appearance intent for the layout and icon styling. onUpdate
 * redraws only ids that have a row, onDeleted removes the rows of removed widgets, and onRestored
 * renames rows when a restore gives the widgets new ids.
 */
package com.zensavan.shortcuthelper.engine;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.zensavan.shortcuthelper.R;
import com.zensavan.shortcuthelper.collection.GlobalDbHelper;
import com.zensavan.shortcuthelper.collection.WidgetStore;
import com.zensavan.utilities.single.Single;

/**
 * The home-screen widget: draws a stored widget_info row and keeps the rows in step with the
 * widget ids the launcher holds.
 */
public class WidgetHandler extends AppWidgetProvider {

    /** True when the widget already has its stored shortcut. */
    public static boolean isValid(int appWidgetId) {
        return GlobalDbHelper.fromServices(Single.instance).widgets.getWidget(appWidgetId) != null;
    }

    public static RemoteViews createViews(Context context, WidgetStore.WidgetEntry entry) {
        ShortcutSettings settings = ShortcutSettings.fromIntent(entry.appearance);
        // The layout id comes from the stored appearance, so each widget can use its own layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), settings.getLayoutId());
        // Without an icon the layout's own image stays as it is.
        if (entry.icon != null) settings.applyTo(views, entry.icon);
        views.setTextViewText(R.id.text_main, entry.name);
        // Using the widget id as request code keeps one PendingIntent per widget;
        // FLAG_UPDATE_CURRENT replaces its intent when the widget is redrawn with a new target.
        views.setOnClickPendingIntent(R.id.group_main, PendingIntent.getActivity(context, entry.widgetId,
                entry.intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        WidgetStore widgets = GlobalDbHelper.fromServices(Single.instance).widgets;
        for (int id : appWidgetIds) {
            WidgetStore.WidgetEntry entry = widgets.getWidget(id);
            // Widgets placed but not yet configured have no row and are left undrawn.
            if (entry != null) manager.updateAppWidget(id, createViews(context, entry));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetStore widgets = GlobalDbHelper.fromServices(Single.instance).widgets;
        for (int id : appWidgetIds) widgets.deleteWidget(id);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        GlobalDbHelper.fromServices(Single.instance).widgets.updateWidgetIds(oldWidgetIds, newWidgetIds);
    }
}
