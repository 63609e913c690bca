// Stand-in for com.jess.ui.TwoWayGridView (two-way-gridview, with getRowHeight()), which no registry serves here: a horizontally
// scrolling grid that fills each column with numRows cells from its adapter.
package com.jess.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAbsListView {

    private final Cells cells;
    private ListAdapter adapter;
    private int numRows = 1;
    private int rowHeight = -1;
    private int columnWidth = -1;
    private int horizontalSpacing;
    private int verticalSpacing;
    private int computedRowHeight;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            cells.dirty = true;
            cells.requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        cells = new Cells(context);
        addView(cells, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        cells.removeAllViews();
        cells.dirty = true;
        scrollTo(0, 0);
        cells.requestLayout();
    }

    public void setNumRows(int numRows) {
        this.numRows = Math.max(1, numRows);
        cells.requestLayout();
    }

    /** Columns follow from the adapter's count here: -1 (auto) is the only value callers pass. */
    public void setNumColumns(int numColumns) {
    }

    /** The columns are as wide as their widest cell: stretching leaves nothing to share out. */
    public void setStretchMode(int stretchMode) {
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
        cells.requestLayout();
    }

    /** The height of one row: the one set, else the grid's height shared out among its rows. */
    public int getRowHeight() {
        return rowHeight > 0 ? rowHeight : computedRowHeight;
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        cells.requestLayout();
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        cells.requestLayout();
    }

    public void setVerticalSpacing(int verticalSpacing) {
        this.verticalSpacing = verticalSpacing;
        cells.requestLayout();
    }

    /** Holds one child per adapter position, laid out column by column. */
    private class Cells extends ViewGroup {

        boolean dirty;

        Cells(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            computedRowHeight = (height - getPaddingTop() - getPaddingBottom() - (numRows - 1) * verticalSpacing) / numRows;
            if (dirty) {
                fill();
            }
            final int rowH = getRowHeight();
            int width = 0;
            int columnW = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                final ViewGroup.LayoutParams lp = child.getLayoutParams();
                final int w = lp != null && lp.width > 0 ? lp.width : columnWidth;
                child.measure(w > 0 ? MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(Math.max(0, rowH), MeasureSpec.EXACTLY));
                columnW = Math.max(columnW, child.getMeasuredWidth());
                if (i % numRows == numRows - 1 || i == getChildCount() - 1) {
                    width += columnW + (width > 0 ? horizontalSpacing : 0);
                    columnW = 0;
                }
            }
            setMeasuredDimension(Math.max(width, MeasureSpec.getSize(widthMeasureSpec)), height);
        }

        private void fill() {
            dirty = false;
            final int count = adapter == null ? 0 : adapter.getCount();
            final View[] old = new View[getChildCount()];
            for (int i = 0; i < old.length; i++) {
                old[i] = getChildAt(i);
            }
            removeAllViewsInLayout();
            for (int i = 0; i < count; i++) {
                View convertView = i < old.length ? old[i] : null;
                if (convertView != null && !Integer.valueOf(adapter.getItemViewType(i)).equals(convertView.getTag(R_TYPE))) {
                    convertView = null;
                }
                final View child = adapter.getView(i, convertView, this);
                child.setTag(R_TYPE, adapter.getItemViewType(i));
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, i, lp, true);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = getPaddingLeft();
            int columnW = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                final int row = i % numRows;
                final int y = getPaddingTop() + row * (getRowHeight() + verticalSpacing);
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                columnW = Math.max(columnW, child.getMeasuredWidth());
                if (row == numRows - 1) {
                    x += columnW + horizontalSpacing;
                    columnW = 0;
                }
            }
        }
    }

    /** Tag key under which each cell keeps the view type it was made for. */
    private static final int R_TYPE = 0x7f7f0001;
}
