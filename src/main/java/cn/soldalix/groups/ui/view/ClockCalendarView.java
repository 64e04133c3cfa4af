/*
 * Shows punch records in a six-column grid whose cells an inner adapter draws in one of two modes
 * chosen by the teacher flag. setData replaces the records, a tapped cell passes its record to the
 * OnItemSelectListener, and the caller marks a record with setCurrentSelectData, which redraws
 * every cell so only that instance looks selected. setIsTeacher only stores the flag, so cells
 * change only after refresh or new data.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.PunchDataResp;
import cn.soldalix.groups.utils.GridDividerDecoration;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public final class ClockCalendarView extends RecyclerView implements BaseQuickAdapter.OnItemClickListener {
    /**
     * May be null, in which case taps are ignored.
     */
    OnItemSelectListener itemClickListener;
    private ClockCalendarAdapter adapter;
    public boolean teacher;
    /**
     * Compared by reference in convert, so an equal record from a new list does not count as
     * selected.
     */
    public PunchDataResp.PunchRecord currentSelected;

    public ClockCalendarView(Context context) {
        this(context, null);
    }

    public ClockCalendarView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockCalendarView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        adapter = new ClockCalendarAdapter();

        adapter.setOnItemClickListener(this);

        setLayoutManager(new GridLayoutManager(getContext(), 6));
        // A 5 dp gap converted to pixels and passed with the transparent color, spacing the cells
        // without a visible line.
        int space = KeyboardUtils.dpToPx(getContext(), 5.0F);
        addItemDecoration(new GridDividerDecoration(space, getResources().getColor(R.color.transparent)));

        setAdapter(adapter);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Reads from this view's adapter field; the parameter is the same object, since initView
        // registers this view on it.
        PunchDataResp.PunchRecord record = this.adapter.getItem(position);
        if(null!=itemClickListener){
            itemClickListener.onSelect(record);
        }
    }

    public void setCurrentSelectData(PunchDataResp.PunchRecord record) {
        this.currentSelected = record;
        adapter.notifyDataSetChanged();
    }

    public void setData(List<PunchDataResp.PunchRecord> records) {
        adapter.setNewData(records);
    }

    public void setIsTeacher(boolean isTeacher) {
        this.teacher = isTeacher;
    }

    public void setOnItemClickListener(OnItemSelectListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    public class ClockCalendarAdapter extends BaseQuickAdapter<PunchDataResp.PunchRecord, BaseViewHolder> {
        public ClockCalendarAdapter() {
            super(R.layout.item_clock_calendar);
        }

        @Override
        protected void convert(BaseViewHolder helper, PunchDataResp.PunchRecord item) {
            String date = StringUtil.nullToEmpty(item.getSdate());
            String isShow = item.getIsShow();
            Resources resources = ClockCalendarView.this.getContext().getResources();
            String text;
            int textColor = R.color.remark_text_color;
            int remarkColor = R.color.first_text_color;
            if (teacher) {
                // Teacher cells show count over total, e.g. 3 and 10 give "3/10", and the remark
                // shows unless isShow is "0".
                text = item.getCount() + "/" + item.getTotal();
                helper.setGone(R.id.remark, !"0".equals(isShow));
            } else {
                // Student cells show the already mark when havePunch is "1"; the remark shows only
                // when not punched and isShow is not "0", reading ready_clock for "2" and
                // not_clock otherwise. The date is dimmed for isShow "0", and the remark uses the
                // first text color only for "1".
                boolean isSign = "1".equals(item.getHavePunch());
                textColor = "0".equals(isShow) ? R.color.remark_text_color : R.color.first_text_color;
                remarkColor = "1".equals(isShow) ? R.color.first_text_color : R.color.remark_text_color;
                helper.setGone(R.id.already, isSign);

                helper.setGone(R.id.remark, !(isSign || "0".equals(isShow)));
                text = "2".equals(isShow) ? resources.getString(R.string.ready_clock) : resources.getString(R.string.not_clock);
            }
            helper.setText(R.id.date, date);
            helper.setText(R.id.remark, text);
            helper.setTextColor(R.id.date, resources.getColor(textColor));
            helper.setTextColor(R.id.remark, resources.getColor(remarkColor));
            // Identity comparison, so only the exact record instance passed to
            // setCurrentSelectData is highlighted.
            helper.getView(R.id.root).setSelected(currentSelected != null && currentSelected == item);
        }
    }

    public interface OnItemSelectListener {
        void onSelect(PunchDataResp.PunchRecord item);
    }
}
