/*
 * Shows a question's options as a two-column grid and tracks which ones are picked. loadPraxis
 * stores the Question and user type, seeds selectedOptions from options already marked selected,
 * and hands the list to GroupAdapter, whose rows are VcPraxisOptionView instances. Taps on a row
 * and taps on its content both reach toggleOption, which flips the option's selection and redraws
 * the grid. getStudentAnswers later reads the selection flags straight from the Question's options
 * and reports the chosen ids through the VcPraxisAnswerResponse.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.GridDividerDecoration;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class VcPraxisOptionGroup extends RecyclerView implements BaseQuickAdapter.OnItemClickListener, VcPraxisItem {

    /**
     * Options in the order they were picked; for single-choice types it holds at most one entry.
     * toggleOption and loadPraxis update it, but getStudentAnswers does not read it.
     */
    private List<AnswerItem> selectedOptions = new ArrayList<>();
    /**
     * Passed to each row on bind; stays true until setResultShowAnswerEnable changes it.
     */
    private boolean showAnswer = true;
    private GroupAdapter adapter;
    public String userType;
    private Question praxis;
    private String praxisType;
    VcPraxisAnswerResponse answerResponse;

    /**
     * Binds one AnswerItem per row and reads showAnswer, userType and praxis from the enclosing
     * group, so those must be current before any rebind.
     */
    public class GroupAdapter extends BaseQuickAdapter<AnswerItem, BaseRVHolderWrapper> {

        public GroupAdapter() {
            super(R.layout.item_vc_lib_option);
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, AnswerItem item) {
            // Rows only exist after loadPraxis has set data, so praxis is non-null here. The flag
            // is set before bind because bind reads it when choosing colors and visibility.
            VcPraxisOptionView optionView = helper.getView(R.id.options_view);
            optionView.setResultShowAnswerEnable(showAnswer);
            optionView.setOptionClickListener(optionClickListener);
            optionView.bind(item, praxis.getIsAnswer(), userType);

        }

    }

    public VcPraxisOptionGroup(Context context) {
        this(context, null);
    }

    public VcPraxisOptionGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public VcPraxisOptionGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Shared by all rows, so taps on an option's content follow the same path as whole-row clicks.
     */
    VcPraxisOptionView.OptionClickListener optionClickListener = new VcPraxisOptionView.OptionClickListener() {
        @Override
        public void onOptionClick(AnswerItem option) {
            toggleOption(option);
        }
    };

    /**
     * Ignores taps when userType is "2", when the question's isAnswer flag is set, or when the
     * type is empty. Otherwise it flips the option: if setSelected with the flipped state returns
     * true, the option is added, else it is removed. When adding for any type but "7", the oldest
     * pick is dropped and deselected first. For example, A picked and then a tap on B gives [B]
     * with A cleared; for type "7" the same taps give [A, B].
     */
    private void toggleOption(AnswerItem option) {


        if (!"2".equals(userType)) {
            if (!praxis.getIsAnswer()) {
                if (StringUtils.isNotEmpty(praxisType)) {

                    if (option.setSelected(!option.isSelected())) {

                        // all types except "7" keep a single selection
                        if (!"7".equals(praxisType)) {
                            if (selectedOptions.size() >= 1) {
                                AnswerItem remove = selectedOptions.remove(0);
                                remove.setSelected(false);
                            }
                        }
                        selectedOptions.add(option);
                    } else {
                        selectedOptions.remove(option);
                    }
                    // A full redraw is needed because a previously picked row may also have been
                    // deselected.
                    adapter.notifyDataSetChanged();
                }

            }
        }

    }

    private void initViews() {
        adapter = new GroupAdapter();
        // Two columns; the divider spacing is 10dp converted to pixels.
        setLayoutManager(new GridLayoutManager(getContext(), 2));
        setAdapter(adapter);
        // Whole-row clicks arrive in onItemClick.
        adapter.setOnItemClickListener(this);
        addItemDecoration(new GridDividerDecoration(KeyboardUtils.dpToPx(getContext(), 10.0f), 0));
    }

    /**
     * Must be called before any tap or getStudentAnswers, since both read praxis. Earlier picks
     * are discarded and rebuilt from the model's own selection flags, so the grid reflects
     * whatever state the Question already carries.
     */
    @Override
    public void loadPraxis(Question model, String userType) {
        this.userType = userType;
        this.praxis = model;
        this.praxisType = praxis.getType();

        List<AnswerItem> options = praxis.getOptions();
        selectedOptions.clear();
        if (Utility.isNotEmpty(options)) {
            for (AnswerItem option : options) {
                if (option.isSelected()) {
                    selectedOptions.add(option);
                }
            }
        }
        adapter.setNewData(options);
    }

    public List<AnswerItem> getSelectOptions() {
        return selectedOptions;
    }

    /**
     * Runs synchronously on the caller's thread because no scheduler is applied. Without a
     * listener nothing happens, and with no options no callback fires. With options but none
     * selected, collect still emits an empty list, so onAnswer receives a Question with no
     * options.
     */
    @Override
    public void getStudentAnswers() {
        if (answerResponse == null) {
            return;
        }
        List<AnswerItem> src = praxis.getOptions();
        if (Utility.isNotEmpty(src)) {
            Observable.fromIterable(src)
                    .filter(new Predicate<AnswerItem>() {
                        @Override
                        public boolean test(AnswerItem answerItem) {
                            return answerItem.isSelected();
                        }
                    })
                    .map(new Function<AnswerItem, AnswerItem>() {
                        @Override
                        public AnswerItem apply(AnswerItem answerItem) {
                            // Copies only the id, so the reported answer carries no content or
                            // selection state.
                            AnswerItem temp = new AnswerItem();
                            temp.setId(answerItem.getId());
                            return temp;
                        }
                    })
                    .collect(new Callable<List<AnswerItem>>() {
                        @Override
                        public List<AnswerItem> call() {
                            return new ArrayList<>();
                        }
                    }, new BiConsumer<List<AnswerItem>, AnswerItem>() {
                        @Override
                        public void accept(List<AnswerItem> answerItems, AnswerItem answerItem) {
                            answerItems.add(answerItem);
                        }
                    })
                    .subscribe(new BiConsumer<List<AnswerItem>, Throwable>() {
                        @Override
                        public void accept(List<AnswerItem> answerItems, Throwable e) {
                            // The reply Question holds just the question id and the selected
                            // option ids.
                            Question question = new Question();
                            question.setOptions(answerItems);
                            question.setOptions(answerItems);
                            question.setId(praxis.getId());
                            answerResponse.onAnswer(question);
                        }
                    });
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * The parameter shadows the field, hence this.adapter for the item lookup.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        AnswerItem answerItem = this.adapter.getItem(position);
        toggleOption(answerItem);
    }

    /**
     * Rebinds every row so each VcPraxisOptionView picks up the new flag.
     */
    @Override
    public void setResultShowAnswerEnable(boolean enable) {
        this.showAnswer = enable;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setVcPraxisAnswerResponse(VcPraxisAnswerResponse answerResponse) {
        this.answerResponse = answerResponse;
    }


}
