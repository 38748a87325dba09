/*
 * Provides a RecyclerView adapter base whose item count comes from an AsyncDataList and whose
 * list-change callbacks become RecyclerView's notify calls, so subclasses only create and bind
 * views. A nested item decoration draws a horizontal divider between adjacent visible rows and
 * reserves a gap above each row, except where the row above has an item id of Integer.MAX_VALUE. A
 * static helper gives a view the theme's selectableItemBackground drawable.
 */
package app.sectionlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zensavan.utilities.single.Single;

public abstract class BaseSectionAdapter<VH extends RecyclerView.ViewHolder, T extends AsyncDataList.KeyedItem>
        extends RecyclerView.Adapter<VH>
        implements AsyncDataList.PositionListener {

    public static void setSelectableBackground(View v) {
        // Resolves the attribute against the view's own context theme; the drawable is taken out
        // before recycle() releases the TypedArray.
        int[] attrs = {android.R.attr.selectableItemBackground};
        Context context = v.getContext();
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable d = ta.getDrawable(0);
        ta.recycle();
        v.setBackgroundDrawable(d);
    }

    /**
     * dividerOffset is the vertical gap reserved above a row and dividerHeight the drawn
     * thickness, which onDraw centres inside that gap.
     */
    public static class DividerDecoration extends RecyclerView.ItemDecoration {

        private final Drawable divider;
        private final int dividerHeight;
        private final int dividerOffset;

        public DividerDecoration(Drawable divider, int dividerHeight, int dividerOffset){
            this.divider = divider;
            this.dividerHeight = dividerHeight;
            this.dividerOffset = dividerOffset;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if(parent.getLayoutManager() == null)
                return;

            c.save();
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            // Stops one short of the last attached child, so nothing is drawn below the bottom
            // visible row.
            for(int i=0; i < childCount - 1; ++i){
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

                // Centres the divider in the gap: with dividerOffset 10 and dividerHeight 2 it
                // starts 4 px below the child's bottom margin and ends at 6.
                final int top = child.getBottom() + params.bottomMargin + (dividerOffset - dividerHeight)/2;
                int pos = parent.getChildAdapterPosition(child);
                long typeId = parent.getAdapter().getItemId(pos);
                // no divider below an item whose id is Integer.MAX_VALUE
                if(typeId != Integer.MAX_VALUE) {
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
            c.restore();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildAdapterPosition(view);
            // The first row, and any row following an item whose id is Integer.MAX_VALUE, gets no
            // top gap, matching the rows onDraw leaves without a divider.
            if(pos == 0 || parent.getAdapter().getItemId(pos - 1) == Integer.MAX_VALUE)
                outRect.set(0, 0, 0, 0);
            else
                outRect.set(0, dividerOffset, 0, 0);
        }
    }

    public interface RangeListener{
        void onRangeChanged(int beginIndex, int endIndex);
    }

    public interface ItemListener extends RangeListener{
        void onItemEvent(int index);
    }

    public BaseSectionAdapter(Single host){
        this.host = host;
        // The list is built with this adapter, whose callbacks below turn each change into the
        // matching RecyclerView notification.
        this.selection = new AsyncDataList<>(this);
    }

    protected RangeListener rangeListener;
    protected Single host;
    protected AsyncDataList<T> selection;

    @Override
    public int getItemCount() {
        return selection.size();
    }

    @Override
    public void onItemChanged(int index) {
        notifyItemChanged(index);
    }

    @Override
    public void onSelectionChanged() {
        // A whole-selection change carries no position, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public void onItemRemoved(int index) {
        notifyItemRemoved(index);
    }

    @Override
    public void onItemInserted(int index) {
        notifyItemInserted(index);
    }

    @Override
    public void onEmptyChanged(boolean empty) {

    }

    public AsyncDataList<T> getSelection(){
        return selection;
    }

    public void onSortChanged(RangeListener listener){
        // Only stores the listener in rangeListener; the list itself is not refreshed here.
        rangeListener = listener;
    }
}
