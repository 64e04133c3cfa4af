/*
 * Shows the blanks of a fill-in question as a vertical list, one editable or read-only row per
 * answer option. loadPraxis binds a Question and a mode. Rows bound while the question is ungraded
 * and the mode is not "2" write typed text back into their AnswerItem through a per-EditText
 * watcher. getStudentAnswers copies each option's id and display content into a new Question for
 * the VcPraxisAnswerResponse. Visibility depends on the mode and on a result-visibility flag,
 * which may be set in either order.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 描述：填空题
 */
public class VcFillingView extends RecyclerView implements VcPraxisItem {

    private FillingAdapter adapter;
    /**
     * Set by loadPraxis and dereferenced by getStudentAnswers, so loadPraxis must run first.
     */
    private Question fillingData;
    private List<AnswerItem> items;
    /**
     * Taken from Question.getIsAnswer. When true, every row is read-only and shows the item's
     * answer text, plus a correctness icon if resultVisible is also true.
     */
    private boolean graded;
    private String mode;
    private boolean resultVisible = true;
    private VcPraxisAnswerResponse answerCallback;

    public VcFillingView(Context context) {
        this(context, null);
    }

    public VcFillingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcFillingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupList();
    }

    /**
     * Only mode "2" ties visibility to resultVisible. In other modes this leaves the view's
     * visibility unchanged.
     */
    private void updateVisibility() {
        if ("2".equals(mode)) {
            boolean v = resultVisible;
            setVisibility(v ? VISIBLE : GONE);
        }
    }

    private void setupList() {
        adapter = new FillingAdapter();
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        setAdapter(adapter);
    }

    @Override
    public void loadPraxis(Question data, String mode) {
        this.mode = mode;
        // Runs before the data is bound, so a mode "2" view with results switched off is hidden at
        // once.
        updateVisibility();
        graded = data.getIsAnswer();
        this.fillingData = data;
        items = data.getOptions();
        if (Utility.isNotEmpty(items)) {
            // Outside mode "2", each option's content is cleared so the blanks start empty.
            if (!"2".equals(mode)) {
                for (AnswerItem item : items) {
                    item.setContent((String) null);
                }
            }
        }
        adapter.setNewData(items);
    }

    @Override
    public void getStudentAnswers() {
        if (answerCallback == null)
            return;
        List<AnswerItem> options = fillingData.getOptions();
        if (Utility.isNotEmpty(options)) {
            // With no scheduler set, the chain runs synchronously, so onAnswer is called before
            // this method returns. No callback is made when there are no options.
            io.reactivex.Observable.fromIterable(options)
                    .map(new io.reactivex.functions.Function<AnswerItem, AnswerItem>() {
                        @Override
                        public AnswerItem apply(AnswerItem answerItem) {
                            // A fresh AnswerItem carries only the id and the shown content,
                            // leaving the loaded options untouched.
                            AnswerItem item = new AnswerItem();
                            item.setId(answerItem.getId());
                            item.setContent(answerItem.getDisplayContent());
                            return item;
                        }
                    })
                    .collect(new Callable<List<AnswerItem>>() {
                        @Override
                        public List<AnswerItem> call() {
                            return new ArrayList<>();
                        }
                    }, new io.reactivex.functions.BiConsumer<List<AnswerItem>, AnswerItem>() {
                        @Override
                        public void accept(List<AnswerItem> answerItems, AnswerItem answerItem) {
                            answerItems.add(answerItem);
                        }
                    })
                    .subscribe(new io.reactivex.functions.BiConsumer<List<AnswerItem>, Throwable>() {
                        @Override
                        public void accept(List<AnswerItem> answerItems, Throwable throwable) {
                            // The outgoing question carries only the original id and the collected
                            // options.
                            Question question = new Question();
                            question.setOptions(answerItems);
                            question.setId(fillingData.getId());
                            answerCallback.onAnswer(question);
                        }
                    });
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void setResultShowAnswerEnable(boolean resultShowAnswerEnable) {
        resultVisible = resultShowAnswerEnable;
        updateVisibility();
    }

    @Override
    public void setVcPraxisAnswerResponse(VcPraxisAnswerResponse response) {
        answerCallback = response;
    }

    public class FillingAdapter extends BaseQuickAdapter<AnswerItem, BaseViewHolder> {

        public FillingAdapter() {
            super(R.layout.item_vc_praxis_filling);
        }

        @Override
        protected void convert(BaseViewHolder helper, AnswerItem item) {
            helper.setText(R.id.serial_number, VcFillingView.this.getContext().getResources().getString(R.string.praxis_filling_serial_number, helper.getAdapterPosition() + 1));
            // setGone shows the icon only when the question is graded and results are visible.
            helper.setGone(R.id.is_correct, graded && resultVisible);
            EditText editText = helper.getView(R.id.edit_content);
            // Rows are editable only for an ungraded question outside mode "2".
            if (!graded && !"2".equals(mode)) {
                // The watcher lives in the EditText tag, so a recycled row reuses its single
                // watcher instead of adding another on each bind. setItem then points that watcher
                // at the row's current item.
                FillingTextWatcher watcher = (FillingTextWatcher) editText.getTag();
                if (watcher == null) {
                    watcher = new FillingTextWatcher();
                    editText.setTag(watcher);
                    editText.addTextChangedListener(watcher);
                }
                editText.setHint(R.string.img_text_homework_empty_toast);
                watcher.setItem(item);
                // Detaching the watcher while the stored text is filled in keeps this setText from
                // firing afterTextChanged and writing back into the item.
                editText.removeTextChangedListener(watcher);
                editText.setText(StringUtil.emptyIfNull(item.getDisplayContent()));
                editText.addTextChangedListener(watcher);
            } else {
                editText.setEnabled(false);
                if ("2".equals(mode)) {
                    editText.setText(StringUtil.emptyIfNull(item.getDisplayContent()));
                } else {
                    // A graded row shows the item's answer text, with the right icon when
                    // getIsCorrent equals the enabled flag and the wrong icon otherwise.
                    ImageView imageView = helper.getView(R.id.is_correct);
                    editText.setText(StringUtil.emptyIfNull(item.getAnswerText()));
                    imageView.setImageResource(Constants.ToggleFlag.ENABLED.equals(item.getIsCorrent()) ? R.drawable.ico_right : R.drawable.ico_wrong);
                }
            }
        }
    }

    public class FillingTextWatcher implements TextWatcher {
        AnswerItem item;

        public void setItem(AnswerItem item) {
            this.item = item;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Writes the full field text into the currently bound item on every edit. convert sets
            // the item before any text change can reach the watcher.
            item.setContent(s.toString());
        }
    }
}
