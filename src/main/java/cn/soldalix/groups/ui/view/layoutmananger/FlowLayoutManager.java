/*
 * Places RecyclerView items left to right and starts a new row whenever the next item would pass
 * the available width; the list scrolls vertically. onLayoutChildren measures every item, records
 * its content-space Rect in childRects and groups the items into Row objects. finishRow then moves
 * shorter items down to the vertical centre of their row. layoutVisibleRows attaches only the rows
 * that meet the window shifted by scrollOffset and recycles the rest. scrollVerticallyBy clamps
 * scrollOffset and lays the rows out again.
 */
package cn.soldalix.groups.ui.view.layoutmananger;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class FlowLayoutManager extends RecyclerView.LayoutManager {
    protected int contentWidth;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    /**
     * Width a row may fill: contentWidth minus the left and right padding.
     */
    private int maxLineWidth;

    /**
     * 保存所有的Item的上下左右的偏移量信息
     */
    private SparseArray<Rect> childRects = new SparseArray<>();

    /**
     * 记录当前滚动到屏幕的哪个Y坐标
     */
    private int scrollOffset = 0;

    /**
     * 所有Item的高度之和
     */
    protected int totalHeight = 0;

    /**
     * One placed child. height is its decorated measured height, and rect is the same Rect object
     * held in childRects, so a change to one shows in both.
     */
    public class Item {
        int height;
        View view;
        Rect rect;

        public Item(int height, View view, Rect rect) {
            this.height = height;
            this.view = view;
            this.rect = rect;
        }

        public void setRect(Rect rect) {
            this.rect = rect;
        }
    }

    /**
     * top is the row's y in content space, and height is the tallest item seen so far.
     */
    public class Row {
        float top;
        float height;
        List<Item> items = new ArrayList<>();

        public void setTop(float top) {
            this.top = top;
        }

        public void addItem(Item item) {
            items.add(item);
        }

        public void setHeight(float height) {
            this.height = height;
        }
    }

    private Row currentRow = new Row();
    private List<Row> rows = new ArrayList<>();

    /**
     * Moves each item whose top lies above the centred position down so that it is centred in the
     * row, keeping its left and right. E.g. row top 100, row height 60, item height 40: the top
     * becomes 110 and the bottom 150. Items as tall as the row are left alone. The row is then
     * stored and a fresh one begun.
     */
    private void finishRow() {
        List<Item> items = currentRow.items;
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            View view = items.get(i).view;
            int position = this.getPosition(view);
            if (childRects.get(position).top < currentRow.top + (currentRow.height - items.get(i).height)/2f){
                Rect rect = childRects.get(position) != null ? childRects.get(position) : new Rect();
                rect.set(
                        childRects.get(position).left,
                        (int)(currentRow.top + (currentRow.height - items.get(i).height)/2f),
                        childRects.get(position).right,
                        (int)(currentRow.top + (currentRow.height - items.get(i).height)/2f + getDecoratedMeasuredHeight(view)));
                childRects.put(position, rect);
                item.setRect(rect);
                items.set(i,item);
            }
        }

        this.currentRow.items = items;
        rows.add(this.currentRow);
        currentRow = new Row();
    }

    public FlowLayoutManager() {
        // Auto-measure lets RecyclerView run this layout to size itself when it wraps its content.
        this.setAutoMeasureEnabled(true);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
    }


    private int getUsableHeight() {
        return getHeight() - getPaddingBottom() - getPaddingTop();
    }

    /**
     * Protected hook that wraps when the used width plus the next item passes maxLineWidth, e.g.
     * 250 used plus 60 against 300 wraps. This base check does not read position.
     */
    protected boolean wouldExceedWidth(int usedSpace, int width, int position) {
        return usedSpace + width > maxLineWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        totalHeight = 0;
        // The paddings and maxLineWidth below are refreshed only when getChildCount() is 0. Otherwise the
        // values from an earlier pass are kept.
        int offsetY = getPaddingTop();

        //如果没有item，直接返回
        //跳过preLayout，preLayout主要用于支持动画
        currentRow = new Row();
        // Each pass rebuilds rows and rects from scratch.
        rows.clear();
        childRects.clear();
        requestSimpleAnimationsInNextLayout();
        // With an empty adapter every view is scrapped and scrolling resets to the top.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            this.scrollOffset = 0;
            return;
        } else if (getChildCount() == 0 && state.isPreLayout()) {
            return;
        }
        int lineSpace = 0;
        int lineWidth = 0;
        detachAndScrapAttachedViews(recycler);
        if (getChildCount() == 0) {
            contentWidth = getWidth();
            getHeight();
            this.paddingLeft = getPaddingLeft();
            this.paddingRight = getPaddingRight();
            this.paddingTop = getPaddingTop();
            maxLineWidth = contentWidth - this.paddingLeft - this.paddingRight;
        }
        for (int index = 0; index < getItemCount(); index++) {
            View scrap = recycler.getViewForPosition(index);
            //Measure child view
            if (View.GONE != scrap.getVisibility()) {
                // GONE items are fetched but get no rect and join no row, so they take no space.
                measureChildWithMargins(scrap, 0, 0);
                int width = getDecoratedMeasuredWidth(scrap);
                int height = getDecoratedMeasuredHeight(scrap);

                if (wouldExceedWidth(lineWidth, width, index)) {
                    //需要进行换行了，保存前面的Item的布局位置
                    finishRow();
                    // lineSpace still holds the previous row's tallest height, so offsetY and
                    // totalHeight move down by it, and the new row starts at paddingLeft.
                    offsetY += lineSpace;
                    totalHeight += lineSpace;
                    lineWidth = 0;
                    //直接使用原布局
                    int left = this.paddingLeft + lineWidth;
                    int top = offsetY;
                    int right = left + width;
                    int bottom = top + height;
                    //保存Item 布局位置信息
                    Rect rect = childRects.get(index) != null ? childRects.get(index) : new Rect();
                    rect.set(left, top, right, bottom);
                    childRects.put(index, rect);
                    lineSpace = height;
                    lineWidth = width;
                    currentRow.addItem(new Item(height, scrap, rect));
                    currentRow.setTop(top);
                    currentRow.setHeight(lineSpace);
                } else {
                    //不需要换行
                    int left = this.paddingLeft + lineWidth;
                    int top = offsetY;
                    int right = left + width;
                    int bottom = top + height;

                    //保存Item 布局位置信息
                    Rect rect = childRects.get(index) != null ? childRects.get(index) : new Rect();
                    rect.set(left, top, right, bottom);
                    childRects.put(index, rect);
                    lineWidth += width;
                    // The row grows to its tallest item; shorter items are centred later in
                    // finishRow.
                    lineSpace = Math.max(lineSpace, height);
                    currentRow.addItem(new Item(height, scrap, rect));
                    currentRow.setTop(top);
                    currentRow.setHeight(lineSpace);
                }

            }
            // The last index closes the final row even if that item is GONE. totalHeight ends as
            // the sum of the row heights, e.g. rows of 40 and 60 give 100.
            if (index == getItemCount() - 1) {
                finishRow();
                totalHeight += lineSpace;
            }
        }
        layoutVisibleRows(recycler, state);
    }

    private void layoutVisibleRows(RecyclerView.Recycler recycler, RecyclerView.State
            state) {
        if (state.isPreLayout()) {
            return;
        }
        // Visible window in content coordinates: the padded viewport moved down by scrollOffset.
        Rect displayFrame = new Rect(getPaddingLeft(), getPaddingTop() + scrollOffset, getWidth() - getPaddingRight(), scrollOffset + (getHeight() - getPaddingBottom()));
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            float rowTop = row.top;
            float rowBottom = row.top + row.height;
            // A row is kept if it overlaps the window at all, even partly.
            if (rowTop < displayFrame.bottom && displayFrame.top < rowBottom) {
                List<Item> items = row.items;
                for (int k = 0; k < items.size(); k++) {
                    View scrap = items.get(k).view;
                    measureChildWithMargins(scrap, 0, 0);
                    addView(scrap);
                    Rect frame = items.get(k).rect;
                    // Content-space rects are moved up by scrollOffset to give on-screen
                    // positions.
                    layoutDecoratedWithMargins(scrap, frame.left, frame.top - scrollOffset, frame.right, frame.bottom - scrollOffset);
                }
            } else {
                List<Item> items = row.items;
                for (int k = 0; k < items.size(); k++) {
                    View view = items.get(k).view;
                    removeAndRecycleView(view, recycler);
                }
            }
        }
    }

    /**
     * 监听竖直方向的滑动事件
     *
     * @param dx       竖直方向滑动的像素距离
     * @return 应该滑动的真正距离
     */
    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        //实际要滑动的距离
        int travel = dx;
        //如果上测出界
        if (scrollOffset + dx < 0) {
            // Scrolling stops exactly at the top, e.g. offset 30 with a request of -50 gives
            // travel -30.
            travel = -scrollOffset;
        }
        //如果下侧出界
        else if (scrollOffset + dx > Math.max(totalHeight - getUsableHeight(), 0)) {
            // The bottom limit is totalHeight minus the usable height, never below 0. E.g.
            // totalHeight 1000, usable 600, offset 350 and a request of 100 give travel 50.
            travel = Math.max(totalHeight - getUsableHeight(), 0) - scrollOffset;
        }
        //将竖直方向的偏移量+travel
        scrollOffset += travel;
        //平移容器内的item
        offsetChildrenVertical(-travel);

        layoutVisibleRows(recycler, state);
        // Returning the clamped distance tells RecyclerView how far it actually scrolled.
        return travel;
    }

    //允许滑动
    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
