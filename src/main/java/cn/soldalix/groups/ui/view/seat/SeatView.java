/*
 * Shows a seat chart as a grid of seat cells that fills from the bottom up. setSeats turns the
 * seat records into one full list with a cell for every row and column, puts an empty cell
 * wherever no one sits, then attaches the inner adapter and a grid layout. The other methods read
 * or change that adapter's data one cell at a time. Every constructor runs init, so the adapter
 * exists before any of these methods is called.
 */
package cn.soldalix.groups.ui.view.seat;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 座位
 */
public class SeatView extends RecyclerView {

    private SeatAdapter seatAdapter;

    private List<GroupRelationInfo> seats;

    private int seatCount;

    private boolean supportRemark;

    /**
     * Created once from init, so every method that uses seatAdapter can rely on it being non-null.
     */
    private void initAdapter() {
        seatAdapter = new SeatAdapter();
        seatAdapter.openLoadAnimation();
    }

    /**
     * Optional; when it is null, setSeats simply skips reporting whether the chart is empty.
     */
    SeatInfoListener seatInfoListener;

    /**
     * 刷新全部
     */
    public void refreshAll() {
        seatAdapter.notifyDataSetChanged();
    }

    public interface SeatInfoListener {
        void onSeatStateChanged(boolean allEmpty);
    }

    public SeatView(Context context) {
        this(context, null);
    }

    public SeatView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeatView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        initAdapter();

        addItemDecoration(new RecyclerView.ItemDecoration() {

            int edgeSpacing = KeyboardUtils.dpToPx(getContext(), 5f);
            int topSpacing = KeyboardUtils.dpToPx(getContext(), 40f);

            @Override
            public void getItemOffsets(Rect outRect, int position, RecyclerView parent) {
                // Positions 0 to seatCount-1 are the seat cells and get 5dp on every side; a
                // position equal to seatCount can only occur if the adapter holds more items than
                // seats, and that item gets only a 40dp top gap.
                if (position == seatCount) {
                    outRect.top = topSpacing;
                    FileLogger.debug("SeatView", "getItemOffsets: " + position);
                } else {
                    outRect.top = edgeSpacing;
                    outRect.bottom = edgeSpacing;
                    outRect.left = edgeSpacing;
                    outRect.right = edgeSpacing;
                }
            }
        });
    }

    public void setSeats(int seatRow, int seatColumn, List<GroupRelationInfo> seats) {
        // A zero row or column count falls back to a 6 by 4 grid, giving seatCount 24.
        seatRow = seatRow == 0 ? 6 : seatRow;
        seatColumn = seatColumn == 0 ? 4 : seatColumn;

        seatCount = seatRow * seatColumn;

        List<GroupRelationInfo> seatList = new ArrayList<>(seatCount);

        // Data row r is stored at array row seatRow-r, so row 1 lands in the last array row; a row
        // or column outside 1..seatRow or 1..seatColumn makes this store throw.
        GroupRelationInfo[][] groupRelationInfo = new GroupRelationInfo[seatRow][seatColumn];

        for (GroupRelationInfo m : seats) {
            int seatTmpColumn = m.getColumn();
            int seatTmpRow = m.getRow();
            if (seatTmpColumn == 0 || seatTmpRow == 0) {
                continue;
            }
            FileLogger.debug("hhh", seatRow + "," + seatTmpRow + "," + seatTmpColumn);
            // 行或列为0表示未排座位，跳过
            groupRelationInfo[seatRow - 1 - (seatTmpRow - 1)][seatTmpColumn - 1] = m;
        }

        // Stays true only if no record landed in the grid, which is what the listener is told.
        boolean allEmpty = true;

        int index = 0;
        int row = seatRow;
        // Walks array rows from last to first, which is data row 1 upward, while index counts 0,
        // 1, ... as that data row minus one. For example, with 2 rows and 3 columns, a seat at row
        // 1 column 2 sits in array[1][1] and becomes list position 1.
        while (row-- > 0) {
            for (int column = 0; column < seatColumn; column++) {
                GroupRelationInfo groupRelationInfo1 = groupRelationInfo[row][column];
                if (groupRelationInfo1 != null) {
                    allEmpty = false;
                } else {
                    // An empty cell still carries its row and column, so later code can tell which
                    // spot it stands for.
                    groupRelationInfo1 = new GroupRelationInfo();
                    groupRelationInfo1.setRow(index + 1);
                    groupRelationInfo1.setColumn(column + 1);
                }
                seatList.add(groupRelationInfo1);
            }
            index++;
        }

        this.seats = seatList;

        seatAdapter.setNewData(this.seats);

        // reverseLayout is true, so list position 0, which is row 1, is drawn at the bottom and
        // later rows stack above it.
        setLayoutManager(new GridLayoutManager(getContext(), seatColumn, GridLayoutManager.VERTICAL, true));

        setAdapter(seatAdapter);

        // Called after the adapter is attached, so the listener sees the new data already set.
        if (null != seatInfoListener) {

            seatInfoListener.onSeatStateChanged(allEmpty);
        }
    }

    public void updateSeat(int position, GroupRelationInfo seat) {
        seatAdapter.setData(position, seat);
    }

    /**
     * 将该对象所在的座位替换为空座位
     *
     * @param seat 学生对象
     */
    public void replaceSeat(GroupRelationInfo seat) {
        List<GroupRelationInfo> list = seatAdapter.getData();
        if (list != null) {
            int position = 0;
            for (GroupRelationInfo info : list) {
                // Matches by equals, and only the first match is replaced; the new empty cell
                // keeps the row and column of the seat that was passed in.
                if (info.equals(seat)) {
                    GroupRelationInfo seatTmp = new GroupRelationInfo();
                    seatTmp.setRow(seat.getRow());
                    seatTmp.setColumn(seat.getColumn());
                    seatAdapter.setData(position, seatTmp);
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Compares by identity against the list built in setSeats, and refreshes every position that
     * holds that same object.
     */
    public void refreshSeat(GroupRelationInfo seat) {
        if (Utility.isNotEmpty(seats)) {
            for (int i = 0; i < seats.size(); i++) {
                GroupRelationInfo g = seats.get(i);
                if (g == seat) {
                    refreshItem(i);
                }
            }
        }
    }

    public List<GroupRelationInfo> getDatas() {
        return seats;
    }

    public GroupRelationInfo getSeat(int position) {
        return seatAdapter.getItem(position);
    }

    public void refreshItem(int position) {
        seatAdapter.notifyItemChanged(position);
    }

    public void setOnItemClick(BaseQuickAdapter.OnItemClickListener listener) {
        seatAdapter.setOnItemClickListener(listener);
    }

    public void setOnItemLongClick(BaseQuickAdapter.OnItemLongClickListener listener) {
        seatAdapter.setOnItemLongClickListener(listener);
    }

    public void setSeatInfoListener(SeatView.SeatInfoListener seatInfoListener) {
        this.seatInfoListener = seatInfoListener;
    }

    public class SeatAdapter extends BaseQuickAdapter<GroupRelationInfo, SeatHolder> {

        public SeatAdapter() {
            super(R.layout.seat_item);
        }

        @Override
        protected void convert(SeatHolder helper, GroupRelationInfo item) {
            // A null item or a non-unusual item gets the normal background.
            helper.setBackgroundRes(R.id.item, null != item && item.getIsUnusual() ? R.drawable.bg_seat_unusual
                    : R.drawable.bg_seat_normal);
            boolean showSelect = false;
            if (item == null) {
                helper.setText(R.id.remark, "");
                helper.setText(R.id.name, "");
                helper.setGone(R.id.remark, false);
            } else {
                helper.setText(R.id.remark, StringUtils.nullToEmpty(item.getRemark()));
                helper.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
                // setGone shows the remark only when supportRemark is true; a null item always
                // hides it.
                helper.setGone(R.id.remark, supportRemark);
                showSelect = item.getIsSelect();
            }
            // The select mark shows only for a non-null item whose select flag is set.
            helper.setVisible(R.id.select, showSelect);
        }
    }

    /**
     * Takes effect only when cells are bound again, so set it before setSeats or call refreshAll
     * afterwards.
     */
    public void setSupportRemark(boolean supportRemark) {
        this.supportRemark = supportRemark;
    }

    public static class SeatHolder extends BaseViewHolder {
        public SeatHolder(View view) {
            super(view);
        }
    }
}
