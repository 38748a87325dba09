/*
 * Records a list's scroll state as the first visible adapter position plus the pixel offset of
 * that item's top from the top padding, and can later scroll a list back to it. capture picks the
 * constructor by view type and returns null for any other view. Because the class is Runnable, the
 * restore can be posted; call setView first, since run restores whichever view was set last.
 */
package app.storage;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollPosition implements Runnable {
    private int position;
    private int offset;
    private View view;

    public ScrollPosition(GridView grid) {
        position = grid.getFirstVisiblePosition();

        View topView = grid.getChildAt(0);
        // With no child the offset falls back to 0. Example: a first child whose top is at -30,
        // with top padding 8, gives an offset of -38.
        offset = topView == null ? 0 : topView.getTop() - grid.getPaddingTop();
    }

    public ScrollPosition(ListView list) {
        position = list.getFirstVisiblePosition();

        View topView = list.getChildAt(0);
        offset = topView == null ? 0 : topView.getTop() - list.getPaddingTop();
    }

    public ScrollPosition(RecyclerView list) {
        RecyclerView.LayoutManager lm = list.getLayoutManager();
        // GridLayoutManager is tested before its superclass LinearLayoutManager. Any other layout
        // manager leaves position and offset at 0.
        if (lm instanceof GridLayoutManager) {
            GridLayoutManager manager = (GridLayoutManager) lm;
            position = manager.findFirstVisibleItemPosition();

            View topView = manager.getChildAt(0);
            offset = topView == null ? 0 : topView.getTop() - manager.getPaddingTop();
        } else if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager manager = (LinearLayoutManager) lm;
            position = manager.findFirstVisibleItemPosition();

            View topView = manager.getChildAt(0);
            offset = topView == null ? 0 : topView.getTop() - manager.getPaddingTop();
        }
    }

    public static ScrollPosition capture(View view) {
        if (view instanceof ListView) {
            return new ScrollPosition((ListView) view);
        }
        if (view instanceof GridView) {
            return new ScrollPosition((GridView) view);
        }
        if (view instanceof RecyclerView) {
            return new ScrollPosition((RecyclerView) view);
        }
        return null;
    }

    public void setView(View view) {
        this.view = view;
    }

    public void restore(Object view) {
        if (view instanceof ListView) {
            ((ListView) view).setSelectionFromTop(position, offset);
        } else if (view instanceof RecyclerView) {
            RecyclerView.LayoutManager lm = ((RecyclerView) view).getLayoutManager();
            if (lm instanceof GridLayoutManager) {
                ((GridLayoutManager) lm).scrollToPositionWithOffset(position, offset);
            } else if (lm instanceof LinearLayoutManager) {
                ((LinearLayoutManager) lm).scrollToPositionWithOffset(position, offset);
            }
        } else if (view instanceof GridView) {
            ((GridView) view).smoothScrollToPositionFromTop(position, offset, 0);
        }
    }

    @Override
    public void run() {
        restore(view);
    }
}
