package com.ixlalor.mobile.android.sharebox.ui.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the views of its adapter as equal cells (columnWidth x lineHeight) that flow along a
 * line and wrap to the next one: orientation 0 fills rows left to right, 1 fills columns top to
 * bottom. The room left on a line is shared out as gaps between its cells.
 */
public class AdvFlowLayout extends ViewGroup {

    private ListAdapter adapter;
    private int lineHeight;
    private int columnWidth;
    private int orientation;
    private final SparseArray<List<View>> recycled = new SparseArray<List<View>>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public AdvFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        requestLayout();
    }

    public void setColumnWidth(int columnWidth) {
        this.columnWidth = columnWidth;
        requestLayout();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        if ( this.adapter == adapter ) {
            return;
        }
        if ( this.adapter != null ) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if ( adapter != null ) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    /**
     * Rebuilds the children from the adapter, handing each old child back as the convert view of
     * a position of the same view type.
     */
    private void fill() {
        for ( int i = 0; i < getChildCount(); i++ ) {
            final View child = getChildAt(i);
            final Object type = child.getTag(TYPE_KEY);
            List<View> views = recycled.get((Integer) type);
            if ( views == null ) {
                views = new ArrayList<View>();
                recycled.put((Integer) type, views);
            }
            views.add(child);
        }
        removeAllViews();
        final int count = adapter == null ? 0 : adapter.getCount();
        for ( int i = 0; i < count; i++ ) {
            final int type = adapter.getItemViewType(i);
            final List<View> views = recycled.get(type);
            final View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
            final View child = adapter.getView(i, convertView, this);
            child.setTag(TYPE_KEY, type);
            addView(child, new LayoutParams(columnWidth, lineHeight));
        }
    }

    /** Cells in one line: as many as fit along the available length, at least one. */
    private int perLine(int length) {
        final int cell = orientation == 0 ? columnWidth : lineHeight;
        return cell <= 0 ? 1 : Math.max(1, length / cell);
    }

    private int gap(int length, int perLine) {
        final int cell = orientation == 0 ? columnWidth : lineHeight;
        return perLine <= 1 ? 0 : Math.max(0, (length - perLine * cell) / (perLine - 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int cellWidth = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
        final int cellHeight = MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY);
        for ( int i = 0; i < getChildCount(); i++ ) {
            getChildAt(i).measure(cellWidth, cellHeight);
        }
        final int count = getChildCount();
        if ( orientation == 0 ) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int perLine = perLine(width);
            final int lines = (count + perLine - 1) / perLine;
            final int gap = gap(width, perLine);
            setMeasuredDimension(width, Math.max(0, lines * lineHeight + (lines - 1) * gap));
        } else {
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            final int perLine = perLine(height);
            final int lines = (count + perLine - 1) / perLine;
            final int gap = gap(height, perLine);
            setMeasuredDimension(Math.max(0, lines * columnWidth + (lines - 1) * gap), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int length = orientation == 0 ? r - l : b - t;
        final int perLine = perLine(length);
        final int gap = gap(length, perLine);
        for ( int i = 0; i < getChildCount(); i++ ) {
            final int line = i / perLine;
            final int pos = i % perLine;
            final int x = orientation == 0 ? pos * (columnWidth + gap) : line * (columnWidth + gap);
            final int y = orientation == 0 ? line * (lineHeight + gap) : pos * (lineHeight + gap);
            getChildAt(i).layout(x, y, x + columnWidth, y + lineHeight);
        }
    }

    /** Tag key under which each child keeps the view type it was made for. */
    private static final int TYPE_KEY = 0x7f7f0002;
}
