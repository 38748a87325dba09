/*
 * Caches findViewById results by id under a root view, so repeated lookups search the hierarchy
 * once per id. The cache is either the holder's own SparseArray (allocateNew) or one stored in the
 * root view's tag, created on first lookup. Every setter helper goes through findView.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("unchecked")
public class ViewHolder {
    @SuppressLint("StaticFieldLeak")
    private static final ViewHolder sharedHolder = new ViewHolder(null, false);
    private SparseArray<View> views;
    private View view;

    public ViewHolder(View rootView, boolean allocateNew) {
        this.view = rootView;
        if (allocateNew) views = new SparseArray<View>();
    }

    public static ViewHolder obtain(View rootView) {
        // Returns one shared holder rebound to rootView. It has no cache of its own, so each root
        // keeps its lookups in its own tag. A holder obtained earlier points at the newest root
        // after another obtain call.
        sharedHolder.view = rootView;
        return sharedHolder;
    }

    public void setVisibility(int id, int visibility) {
        findView(id).setVisibility(visibility);
    }

    public <T extends View> T findView(int id) {
        SparseArray<View> views = this.views;
        // The root's tag is taken over for the cache, so it must be unset or already hold such a
        // SparseArray, or the cast fails.
        if (views == null) views = (SparseArray<View>) view.getTag();
        if (views == null) {
            views = new SparseArray<View>();
            view.setTag(views);
        }
        View result = views.get(id);
        if (result == null) {
            result = view.findViewById(id);
            views.put(id, result);
        }
        return (T) result;
    }

    public void clearTag() {
        // Drops the tag cache so that the next findView starts a new one; a holder with its own
        // cache keeps its lookups.
        view.setTag(null);
    }

    public void setText(int id, CharSequence text) {
        ((TextView) findView(id)).setText(text);
    }

    public void setImageResource(int id, int resId) {
        ((ImageView) findView(id)).setImageResource(resId);
    }

    public void setImageBitmap(int id, Bitmap bitmap) {
        ((ImageView) findView(id)).setImageBitmap(bitmap);
    }

    public void setImageOrHide(boolean show, int id, int resId) {
        ImageView view = findView(id);
        if (show) {
            view.setVisibility(View.VISIBLE);
            view.setImageResource(resId);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void setEnabled(boolean enabled, int... ids) {
        for (int id : ids) {
            View c = findView(id);
            if (c != null) c.setEnabled(enabled);
        }
    }

    public void setChecked(int id, boolean checked) {
        CompoundButton button = findView(id);
        if (button != null) button.setChecked(checked);
    }


    public void setOnClickListeners(View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            findView(id).setOnClickListener(listener);
        }
    }

    public void setOnCheckedChangeListeners(CompoundButton.OnCheckedChangeListener listener, int... ids) {
        for (int id : ids) {
            CompoundButton button = findView(id);
            if (button != null) button.setOnCheckedChangeListener(listener);
        }
    }
}
