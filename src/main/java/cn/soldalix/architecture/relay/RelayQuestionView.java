/*
 * A RecyclerView that lists one question's options and lets the user tap to select them, in
 * single- or multi-select mode. The selection lives in selectOptions, which the adapter reads to
 * mark each row's text view as selected. Every tap updates that list and redraws all rows. The
 * caller turns on multi-select, loads a question with setData, and later reads the selection
 * through getSelectOptions.
 */
package cn.soldalix.architecture.relay;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.DividerItemDecoration;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class RelayQuestionView extends RecyclerView implements BaseQuickAdapter.OnItemClickListener {

    private RelayQuestionAdapter adapter;

    private boolean multiSelect = false;

    /**
     * Matched through equals by contains and remove; getSelectOptions returns this very list, so
     * callers share it.
     */
    public List<QuestionInfo.QuestionOption> selectOptions = new ArrayList<>();

    public RelayQuestionView(Context context) {
        this(context, null);
    }

    public RelayQuestionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RelayQuestionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setup();
    }

    private void setup() {
        adapter = new RelayQuestionAdapter();
        setLayoutManager(new LinearLayoutManager(getContext()));
        addItemDecoration(new DividerItemDecoration(getContext(), 1));
        adapter.setOnItemClickListener(this);
        setAdapter(adapter);
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public List<QuestionInfo.QuestionOption> getSelectOptions() {
        return selectOptions;
    }

    @Override
    public void onItemClick(BaseQuickAdapter quickAdapter, View view, int position) {
        QuestionInfo.QuestionOption item = adapter.getItem(position);
        // Tapping a selected option unselects it. Otherwise, with A selected, tapping B gives [B]
        // in single mode and [A, B] in multi mode.
        if (selectOptions.contains(item)) {
            selectOptions.remove(item);
        } else {
            if (!multiSelect) {
                selectOptions.clear();
            }

            selectOptions.add(item);
        }

        // All rows are redrawn because in single mode the previously selected row changes too.
        adapter.notifyDataSetChanged();
    }

    public void setData(QuestionInfo.QuestionItem item) {
        // The current selection is not cleared when new options are loaded.
        adapter.setNewData(item.getOptions());
    }

    public class RelayQuestionAdapter extends BaseQuickAdapter<QuestionInfo.QuestionOption, BaseRVHolderWrapper> {

        public RelayQuestionAdapter() {
            super(R.layout.relay_question_item);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, QuestionInfo.QuestionOption item) {
            helper.setText(R.id.tv, item.getContent());
            helper.getView(R.id.tv).setSelected(selectOptions.contains(item));
        }
    }
}
