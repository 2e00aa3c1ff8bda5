// Stand-in for AndroidX RecyclerView: a small working list. It keeps one holder per adapter item
// (created with onCreateViewHolder, one view type, bound with onBindViewHolder; no recycling, no
// animations), re-binds them all on notifyDataSetChanged, and lays the item views out in a line
// (LinearLayoutManager) or in rows/columns of spanCount cells (GridLayoutManager). The content
// scrolls along the layout's axis by scrollBy/scrollTo and to show the child that takes focus.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final long NO_ID = -1;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    @SuppressWarnings("rawtypes")
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private int contentLength;

    public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public void setAdapter(Adapter<?> newAdapter) {
        if (adapter != null) adapter.owners.remove(this);
        holders.clear();
        removeAllViews();
        adapter = newAdapter;
        if (newAdapter != null) newAdapter.owners.add(this);
        dataChanged();
    }

    public Adapter<?> getAdapter() { return adapter; }

    /** Every item keeps its own holder here, so there is no cache to size. */
    public void setItemViewCacheSize(int size) {}

    /**
     * Gives the holder for any position in range, since every item has one; RecyclerView gives
     * null for items not currently laid out as children or while adapter updates are pending.
     */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        return position >= 0 && position < holders.size() ? holders.get(position) : null;
    }

    /** Creates holders for new items, drops extra ones, and binds every item again. */
    @SuppressWarnings("unchecked")
    void dataChanged() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) removeView(holders.remove(holders.size() - 1).itemView);
        for (int i = 0; i < count; i++) {
            if (i == holders.size()) {
                // The view type is always 0; RecyclerView passes the type from the adapter's
                // getItemViewType(position), which this stub does not have.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                addView(holder.itemView, i);
            }
            adapter.onBindViewHolder(holders.get(i), i);
        }
        requestLayout();
        invalidate();
    }

    /**
     * With no layout manager the children still lay out as a vertical list; RecyclerView skips
     * layout then and shows no children.
     */
    private boolean vertical() { return layoutManager == null || layoutManager.orientation() == VERTICAL; }

    private int spans() { return layoutManager == null ? 1 : Math.max(1, layoutManager.spans()); }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        boolean vertical = vertical();
        int spans = spans(), count = getChildCount();
        int mainSpec = vertical ? heightSpec : widthSpec, crossSpec = vertical ? widthSpec : heightSpec;
        int mainPad = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int crossPad = vertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int cell = MeasureSpec.getMode(crossSpec) == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, MeasureSpec.getSize(crossSpec) - crossPad) / spans;
        int mainRoom = MeasureSpec.getMode(mainSpec) == MeasureSpec.UNSPECIFIED ? -1 : Math.max(0, MeasureSpec.getSize(mainSpec) - mainPad);
        int content = 0, line = 0, lineCross = 0, widest = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int mainMargin = vertical ? lp.topMargin + lp.bottomMargin : lp.leftMargin + lp.rightMargin;
            int crossMargin = vertical ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
            int mainSize = vertical ? lp.height : lp.width, crossSize = vertical ? lp.width : lp.height;
            int childCross = cell >= 0 ? getChildMeasureSpec(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), crossMargin, crossSize)
                    : crossSize >= 0 ? MeasureSpec.makeMeasureSpec(crossSize, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childMain = mainSize >= 0 ? MeasureSpec.makeMeasureSpec(mainSize, MeasureSpec.EXACTLY)
                    : mainSize == LayoutParams.MATCH_PARENT && mainRoom >= 0 ? MeasureSpec.makeMeasureSpec(Math.max(0, mainRoom - mainMargin), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(vertical ? childCross : childMain, vertical ? childMain : childCross);
            line = Math.max(line, (vertical ? child.getMeasuredHeight() : child.getMeasuredWidth()) + mainMargin);
            lineCross += (vertical ? child.getMeasuredWidth() : child.getMeasuredHeight()) + crossMargin;
            if (i % spans == spans - 1 || i == count - 1) {
                content += line;
                widest = Math.max(widest, lineCross);
                line = 0;
                lineCross = 0;
            }
        }
        int mainWanted = Math.max(content + mainPad, vertical ? getSuggestedMinimumHeight() : getSuggestedMinimumWidth());
        int crossWanted = Math.max(widest + crossPad, vertical ? getSuggestedMinimumWidth() : getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(vertical ? crossWanted : mainWanted, widthSpec), resolveSize(vertical ? mainWanted : crossWanted, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean vertical = vertical();
        int spans = spans(), count = getChildCount();
        int crossStart = vertical ? getPaddingLeft() : getPaddingTop();
        int cell = Math.max(0, (vertical ? right - left - getPaddingRight() : bottom - top - getPaddingBottom()) - crossStart) / spans;
        int main = vertical ? getPaddingTop() : getPaddingLeft(), line = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
            int crossPos = crossStart + (i % spans) * cell + (vertical ? lp.leftMargin : lp.topMargin);
            int mainPos = main + (vertical ? lp.topMargin : lp.leftMargin);
            int x = vertical ? crossPos : mainPos, y = vertical ? mainPos : crossPos;
            child.layout(x, y, x + width, y + height);
            line = Math.max(line, vertical ? height + lp.topMargin + lp.bottomMargin : width + lp.leftMargin + lp.rightMargin);
            if (i % spans == spans - 1 || i == count - 1) {
                main += line;
                line = 0;
            }
        }
        contentLength = main + (vertical ? getPaddingBottom() : getPaddingRight());
        scrollTo(getScrollX(), getScrollY());
    }

    /** Scrolls the least distance that shows the child whole (its start, if it is too long). */
    private void reveal(View child) {
        boolean vertical = vertical();
        int scroll = vertical ? getScrollY() : getScrollX();
        int start = (vertical ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft());
        int end = vertical ? child.getBottom() + getPaddingBottom() - getHeight() : child.getRight() + getPaddingRight() - getWidth();
        int target = start < scroll ? start : end > scroll ? Math.min(start, end) : scroll;
        if (vertical) scrollTo(0, target); else scrollTo(target, 0);
    }

    private int maxScroll() { return Math.max(0, contentLength - (vertical() ? getHeight() : getWidth())); }

    @Override
    public void scrollTo(int x, int y) {
        int max = maxScroll();
        if (vertical()) super.scrollTo(0, Math.max(0, Math.min(y, max)));
        else super.scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    protected int computeVerticalScrollRange() { return vertical() ? contentLength : super.computeVerticalScrollRange(); }

    @Override
    protected int computeHorizontalScrollRange() { return vertical() ? super.computeHorizontalScrollRange() : contentLength; }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        reveal(child);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Works with or without a layout manager; RecyclerView asks its LayoutManager instead and
        // throws IllegalStateException when none is set.
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) { return new LayoutParams(getContext(), attrs); }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) { return p instanceof LayoutParams; }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(int width, int height) { super(width, height); }
        public LayoutParams(Context context, AttributeSet attrs) { super(context, attrs); }
        public LayoutParams(MarginLayoutParams source) { super(source); }
        public LayoutParams(ViewGroup.LayoutParams source) { super(source); }
    }

    /** Decides the axis and the number of cells across it; see LinearLayoutManager and GridLayoutManager. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        abstract int orientation();

        int spans() { return 1; }

        void changed() { if (recyclerView != null) recyclerView.requestLayout(); }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> owners = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public abstract int getItemCount();

        /** Every item keeps its own holder, matched by position, so ids are not used. */
        public long getItemId(int position) { return NO_ID; }
        /**
         * Ignored, and it never throws; in RecyclerView it sets the stable-ids flag and throws
         * IllegalStateException while the adapter has registered observers.
         */
        public void setHasStableIds(boolean hasStableIds) {}

        /**
         * Creates and binds every item at once, within this call; RecyclerView only marks the data
         * as changed and binds just the items it lays out on its next layout pass.
         */
        public final void notifyDataSetChanged() { for (RecyclerView view : new ArrayList<>(owners)) view.dataChanged(); }
    }
}
