/*
 * Shows the stored answer of a sort question as a read-only grid. onCreate parses the question
 * from the "text" argument and finishes the screen when the argument is missing or does not parse.
 * onActivityCreated then puts the options into a cached adapter that shows the answer state. A
 * direction of "1" lays the options out in one row; any other direction gives one column.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.adapter.DragGridAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.ui.comm_view.DragGridView;

import java.util.List;

/**
 * 排序结果
 */
@FragmentName("PraxisSortResultFragment")
public class PraxisSortResultFragment extends BaseFragment implements View.OnClickListener {

    private DragGridView gridView;
    private cn.soldalix.groups.logic.transport.data.Question result;
    private cn.soldalix.groups.ui.adapter.DragGridAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        String jsonString = bundle.getString("text");
        if (cn.soldalix.groups.utils.StringUtils.isEmpty(jsonString)) {
            finishCurrent();
            return;
        }
        result = cn.soldalix.groups.logic.transport.data.Question.parse(jsonString);
        if (result == null) {
            finishCurrent();
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drop_grid_view_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.praxis_answer_result_title);
        gridView = (DragGridView) view.findViewById(R.id.grid);
        // Moving is turned off, so the options stay in their stored order.
        gridView.setMoveEnable(false);
        gridView.setDragResponseMS(50L);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (result == null) {
            return;
        }
        List<cn.soldalix.groups.logic.transport.data.AnswerItem> list = result.getOptions();
        cn.soldalix.groups.ui.adapter.DragGridAdapter gridAdapter = popFragment();
        gridAdapter.setDisplayMode(result.getMediaType());
        gridAdapter.setItems(list);
        // In the horizontal layout each option gets its own column: four options give four
        // columns. An empty or null option list still gets one column, because a grid needs at
        // least one.
        if ("1".equals(result.getDirection())) {
            //水平
            gridView.setNumColumns((list != null && list.size() > 0) ? list.size() : 1);
        } else {
            gridView.setNumColumns(1);
        }
        gridView.setAdapter(gridAdapter);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Creates the adapter once and reuses it; the horizontal flag is fixed from the direction at
     * that first call.
     */
    private DragGridAdapter popFragment() {
        if (adapter == null) {
            String dir = result.getDirection();
            adapter = new DragGridAdapter(getActivity(), "1".equals(dir));
            adapter.setShowAnswerState(true);
        }
        return adapter;
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled; any other click does nothing.
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
    }
}
