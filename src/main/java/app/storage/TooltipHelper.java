/*
 * Shows a small toast under a view when that view is long-pressed, using text registered per view
 * id as either a string or a string resource id. Register the tooltips first, then call attachTo:
 * it stores the root's context and sets this listener on every registered id found under the root,
 * so ids added later get no listener.
 */
package app.storage;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class TooltipHelper implements View.OnLongClickListener {
    private Context context;
    private SparseArray<Object> tooltips = new SparseArray<Object>();

    private void showToast(View v, String title) {
        LayoutInflater li = LayoutInflater.from(context);
        View view = li.inflate(LayoutIds.util_toast_layout, null);
        TextView tv = view.findViewById(ViewIds.text);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        tv.setText(title);
        ImageView imageView = view.findViewById(ViewIds.icon);
        imageView.setVisibility(View.GONE);
        view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Toast toast = new Toast(context);
        toast.setView(view);

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int x = loc[0];
        int y = loc[1];
        // Centers the toast under the view: a view at x=100 that is 80 wide, with a toast 120
        // wide, gives x = 100 + (80 - 120) / 2 = 80. y is the view's bottom edge.
        x += (v.getWidth() - view.getMeasuredWidth()) / 2;
        y += v.getHeight();

        toast.setGravity(Gravity.LEFT | Gravity.TOP, x, y);
        toast.show();
    }

    @Override
    public boolean onLongClick(View v) {
        Object o = tooltips.get(v.getId());
        if (o != null) {
            String title = null;
            if (o instanceof String) title = (String) o;
            else if (o instanceof Integer) title = context.getString((Integer) o);
            showToast(v, title);
            // Returning true marks the long click as handled.
            return true;
        } else {
            return false;
        }
    }

    public void addTooltipResource(int viewId, int title) {
        tooltips.put(viewId, title);
    }

    public void addTooltip(int viewId, String title) {
        tooltips.put(viewId, title);
    }

    public void attachTo(View rootView) {
        context = rootView.getContext();
        for (int i = 0, count = tooltips.size(); i < count; i++) {
            View v = rootView.findViewById(tooltips.keyAt(i));
            if (v != null) v.setOnLongClickListener(this);
        }
    }
}
