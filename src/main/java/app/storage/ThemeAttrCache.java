package app.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Values are cached per Context, keyed by attr. All getters share one cache, so an attr first read
 * as a color returns that cached value from getResourceId too.
 */
public class ThemeAttrCache {
    private SparseArray<Object> cache = new SparseArray<Object>();
    private Context context;

    // Возвращает resourceId, если attr указывает на ResourceId
    // возвращает сам attr если это не ресурс
    private Object resolveResourceId(int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        if (theme.resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a literal value instead of a resource
            // reference.
            cache.put(attr, value.resourceId);
            return value.resourceId;
        } else {
            //Возвращаем сам attr в виде Integer, чтобы заполнить кэш и отличить его от значения "null"
            cache.put(attr, attr);
            return attr;
        }
    }

    private Object resolveColor(int attr) {
        Resources.Theme theme = context.getTheme();
        TypedValue value = new TypedValue();
        Integer id = null;
        theme.resolveAttribute(attr, value, true);
        // Literal colors are stored as ARGB ints. References are resolved through the resources.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            id = value.data;
        } else if (value.type == TypedValue.TYPE_REFERENCE) {
            // ЭТО точно id ресурса!
            id = context.getResources().getColor(value.data);
        }
        // An unresolved color is not cached, so it is resolved again on each call and getColor
        // returns black.
        if (id != null) cache.put(attr, id);
        return id;
    }

    // Проверяет изменился ли контекст.
    // Если да - инвалидирует кэш, чтобы потом были извлечены значения для нового контекста
    private void checkContext(Context context) {
        // Identity comparison: a different Context object clears the cache even when its theme is
        // the same.
        if (context != this.context) {
            cache.clear();
            this.context = context;
        }
    }

    // возвращает resourceId если attr указывает на resourceId, или сам attr там где приходит не resourceId
    public int getResourceId(Context context, int attr) {
        checkContext(context);
        Object id = cache.get(attr);
        if (id == null) id = resolveResourceId(attr);
        return ((int) id);
    }

    // возвращает resourceId если attr указывает на resourceId, или defaultResourceId там где приходит не resourceId
    public int getResourceIdOrDefault(Context context, int attr, int defaultResourceId) {
        // A null context returns the default without touching the cache.
        if (context == null) return defaultResourceId;
        checkContext(context);
        Object id = cache.get(attr);
        if (id == null) {
            Resources.Theme theme = this.context.getTheme();
            TypedValue value = new TypedValue();
            if (theme.resolveAttribute(attr, value, true)) {
                cache.put(attr, value.resourceId);
                return value.resourceId;
            } else {
                // The default is not cached, so the next call resolves the attribute again.
                return defaultResourceId;
            }
        } else {
            return (int) id;
        }
    }

    public int getColor(Context context, int attr) {
        checkContext(context);
        Object c = cache.get(attr);
        if (c == null) c = resolveColor(attr);
        return c == null ? Color.BLACK : ((int) c);
    }
}
