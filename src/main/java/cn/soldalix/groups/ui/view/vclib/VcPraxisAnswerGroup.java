/*
 * Shows answer statistics as a nested RecyclerView whose rows are VcPraxisAnswerView items, and
 * turns row and button taps into numbered actions for a single AnswerEventListener. setAnswers
 * stores the question type and the group size before it hands the list to the adapter. Each row
 * reads showOpenButton and questionType only when it binds, so set both before the data arrives or
 * call refresh() afterwards. Action codes: 0 and 1 evaluate a single or a team answer, 2 and 3
 * open one, and 4 is a tap on a non-team row.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.view.NestedRecyclerView;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.SpaceItemDecoration2;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class VcPraxisAnswerGroup extends NestedRecyclerView implements BaseQuickAdapter.OnItemChildClickListener, BaseQuickAdapter.OnItemClickListener {
    private PraxisAnswerAdapter answerAdapter;
    private boolean showOpenButton;
    private VcGroupAnswerLayoutManager layoutManager;
    private String questionType;
    /**
     * Receives every action; it stays null until setEventListener is called.
     */
    AnswerEventListener eventListener;

    public VcPraxisAnswerGroup(Context context) {
        this(context, null);
    }

    public VcPraxisAnswerGroup(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcPraxisAnswerGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        layoutManager = new VcGroupAnswerLayoutManager();
        setLayoutManager(layoutManager);
        // Puts a 4 dp gap between items.
        addItemDecoration(new SpaceItemDecoration2(KeyboardUtils.dpToPx(getContext(), 4.0F)));
        answerAdapter = new PraxisAnswerAdapter();
        answerAdapter.setOnItemChildClickListener(this);
        answerAdapter.setOnItemClickListener(this);
        setAdapter(answerAdapter);
    }

    /**
     * The group size comes from the first team item whose challengerTeam equals
     * SelectionMode.SINGLE: its child count plus one for the team row itself, so 3 children give
     * 4. If no item matches, the size from an earlier call stays in place. questionType is stored
     * even when there is no adapter.
     */
    public void setAnswers(List<AnswerStatsResp.AnswerItem> data, String questionType) {
        this.questionType = questionType;
        if (answerAdapter == null)
            return;
        if (Utility.isNotEmpty(data)) {
            for (AnswerStatsResp.AnswerItem datum : data) {
                if (!datum.getIsTeam() || !Constants.SelectionMode.SINGLE.equals(datum.challengerTeam)) {
                    continue;
                }
                List<AnswerStatsResp.AnswerItem> children = datum.getChildren();
                int size;
                if (children != null) {
                    size = children.size() + 1;
                } else {
                    size = 1;
                }
                layoutManager.setGroupItemCount(size);
                break;
            }
        }
        answerAdapter.setNewData(data);
    }

    public void setShowOpenButton(boolean open) {
        this.showOpenButton = open;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        if (eventListener == null) {
            return;
        }
        int id = view.getId();
        // The action stays -1 when the tapped child is neither button, and -1 is still passed to
        // the listener.
        int action = -1;
        AnswerStatsResp.AnswerItem item = answerAdapter.getItem(position);
        boolean isGroup = item.getIsTeam();
        if (id == R.id.open_btn) {
            action = isGroup ? 3 : 2;
        } else if (id == R.id.evaluate_btn) {
            action = isGroup ? 1 : 0;
        }
        eventListener.onAnswerAction(action, item);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AnswerStatsResp.AnswerItem item = answerAdapter.getItem(position);
        // Team rows report no plain click; any other row sends action 4.
        if (!item.getIsTeam()) {
            eventListener.onAnswerAction(4, item);
        }
    }

    public void setEventListener(AnswerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Rebinds every row, which setShowOpenButton needs because the flag is only read while rows
     * bind.
     */
    public void refresh() {
        answerAdapter.notifyDataSetChanged();
    }

    public class PraxisAnswerAdapter extends BaseQuickAdapter<AnswerStatsResp.AnswerItem, BaseRVHolderWrapper> {

        public PraxisAnswerAdapter() {
            super(R.layout.item_vc_lib_praxis_answer);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, AnswerStatsResp.AnswerItem item) {
            // The row layout holds one VcPraxisAnswerView. The click targets registered below must
            // match the ids it inflates so that taps reach onItemChildClick.
            VcPraxisAnswerView holder = helper.getView(R.id.answer_view);

            holder.bindAnswer(item, showOpenButton, questionType);
            helper.addOnClickListener(R.id.open_btn);
            helper.addOnClickListener(R.id.evaluate_btn);
        }
    }

    public interface AnswerEventListener {
        void onAnswerAction(int action, AnswerStatsResp.AnswerItem answerItem);
    }
}
