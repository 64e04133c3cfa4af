/*
 * Builds one PraxisView per Question, passing the adapter's stored flags, listeners and shared
 * selection state to each view. Callers configure the adapter through its setters. Their values
 * take effect when rows are next built by getItemView, because no setter refreshes the list. Each
 * row is inflated anew rather than recycled, so every call pays for a full inflate and bind.
 * Whether a row shows as selected depends on selectedIds.
 */
package cn.soldalix.groups.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.ui.view.CompletionInputView;
import cn.soldalix.groups.ui.view.PraxisCorrectView;
import cn.soldalix.groups.ui.view.PraxisOptionsView;
import cn.soldalix.groups.ui.view.PraxisScoreBar;
import cn.soldalix.groups.ui.view.PraxisSingleImageView;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaValueView;
import cn.soldalix.groups.ui.view.QuestionAnswerMediaView;
import cn.soldalix.groups.ui.view.praxismatch.PraxisMatchView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PraxisAdapter extends BaseListAdapter2<Question> {

    private String sourceId;
    /**
     * viewMode and sourceType stay -1 until set. viewMode goes to bindQuestion, and sourceType
     * goes to setPosition together with sourceId.
     */
    private int viewMode = -1;
    private int sourceType = -1;
    /**
     * readOnly, editable and teacherView are fixed by the constructor and passed to bindQuestion
     * for every row.
     */
    private boolean readOnly;
    private boolean editable;
    private boolean  teacherView;
    private boolean correctEnable;
    private boolean displayUncorrect;
    /**
     * Set through setTeacher and passed to setIsTeacher. It is separate from teacherView, which
     * goes to bindQuestion.
     */
    private boolean teacherFlag;
    private boolean joinFlag;
    private boolean praxisAnswerControl;
    private boolean showDragView;
    /**
     * When true, each row also receives setJoinCount with its question.
     */
    private boolean joinCount;
    private boolean showLineAuto;
    /**
     * When true, getItemView sets the show-answer flag on each question it binds.
     */
    private boolean showAnswer;
    private boolean showAnalysis;
    private String answerInfo;
    /** The type of the praxis the questions belong to. */
    private String type;
    private PraxisView.ItemActionListener praxisListener;
    private PraxisView.SelectListener praxisItemListener;
    /**
     * Held by reference, not copied, so changes the caller makes appear at the next bind.
     */
    private ArrayList<String> selectedIds;
    /**
     * Held by reference and handed unchanged to every row's PraxisView.
     */
    private HashMap<String, List<AnswerItem>> optionSelectMap;
    private PraxisOptionsView.AnswerDetailListener answerDetailListener;
    private PraxisOptionsView.OptionSelectListener optionSelectListener;
    private PraxisCorrectView.ItemClickListener correctListener;
    private CompletionInputView.CompletionInputListener completionInputListener;
    private PraxisSingleImageView.ImageClickListener singleImageListener;
    private QuestionAnswerMediaView.AnswerMediaListener answerListener;
    private QuestionAnswerMediaValueView.ImageItemClickListener itemImgClickListener;
    private PraxisScoreBar.ScoreListener scoreListener;
    private PraxisView.TextSortListener praxisTextSortListener;
    private PraxisMatchView.PraxisMatchListener praxisMatchListener;
    private int fixedPosition = -1;

    /**
     * Only these three flags and two listeners are set here. Every other setting has a setter and
     * defaults to false, null or -1.
     */
    public PraxisAdapter(Context context,
                         boolean readOnly,
                         boolean editable,
                         boolean teacherView,
                         PraxisView.ItemActionListener praxisListener,
                         PraxisView.SelectListener praxisItemListener) {
        super(context);
        this.readOnly = readOnly;
        this.editable = editable;
        this.teacherView = teacherView;
        this.praxisListener = praxisListener;
        this.praxisItemListener = praxisItemListener;
    }

    /**
     * @param optionSelectListener 选项监听
     */
    public void setOptionSelectListener(PraxisOptionsView.OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }

    public void setAnswerDetailListener(PraxisOptionsView.AnswerDetailListener answerDetailListener) {
        this.answerDetailListener = answerDetailListener;
    }

    public void setCorrectListener(PraxisCorrectView.ItemClickListener correctListener) {
        this.correctListener = correctListener;
    }

    public void setCompletionInputListener(CompletionInputView.CompletionInputListener completionInputListener) {
        this.completionInputListener = completionInputListener;
    }

    public void setSingleImageListener(PraxisSingleImageView.ImageClickListener singleImgListener) {
        this.singleImageListener = singleImgListener;
    }

    public void setAnswerListener(QuestionAnswerMediaView.AnswerMediaListener answerListener) {
        this.answerListener = answerListener;
    }

    public void setItemImgClickListener(QuestionAnswerMediaValueView.ImageItemClickListener itemImgClickListener) {
        this.itemImgClickListener = itemImgClickListener;
    }

    public void setScoreListener(PraxisScoreBar.ScoreListener scoreListener) {
        this.scoreListener = scoreListener;
    }

    public void setPraxisTextSortListener(PraxisView.TextSortListener praxisTextSortListener) {
        this.praxisTextSortListener = praxisTextSortListener;
    }

    public void setPraxisMatchListener(PraxisMatchView.PraxisMatchListener praxisMatchListener) {
        this.praxisMatchListener = praxisMatchListener;
    }

    /**
     * Stored by reference. When it is null, every row is shown unselected.
     */
    public void setSelectedIds(ArrayList<String> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void setOptionSelectMap(HashMap<String, List<AnswerItem>> optionSelectMap) {
        this.optionSelectMap = optionSelectMap;
    }

    /**
     * Passed to setCorrectEnable on every row before the question is bound.
     */
    public void setCorrectEnable(boolean correctEnable) {
        this.correctEnable = correctEnable;
    }

    public void setDisplayUncorrect(boolean displayUncorrect) {
        this.displayUncorrect = displayUncorrect;
    }

    /**
     * 是否为老师显示
     * @param teacherFlag
     */
    public void setTeacher(boolean teacherFlag) {
        this.teacherFlag = teacherFlag;
    }

    /**
     * Passed to each row through setJoinFlag. This is unrelated to joinCount.
     */
    public void setJoinFlag(boolean joinFlag) {
        this.joinFlag = joinFlag;
    }

    /**
     * Passed as the last argument to bindQuestion.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public void setPraxisAnswerControl(boolean praxisAnswerControl) {
        this.praxisAnswerControl = praxisAnswerControl;
    }

    /**
     * Both values go to PraxisView.setPosition for every row.
     */
    public void setSource(int sourceType, String sourceId) {
        this.sourceType = sourceType;
        this.sourceId = sourceId;
    }

    /**
     * Applied first to each new row, before the listeners are set.
     */
    public void setShowDragView(boolean showDragView) {
        this.showDragView = showDragView;
    }

    public void setJoinCount(boolean joinCount) {
        this.joinCount = joinCount;
    }

    /**
     *
     * @param showLineAuto 是否自动连接线条
     */
    public void setShowLineAuto(boolean showLineAuto) {
        this.showLineAuto = showLineAuto;
    }

    /**
     * Only turning it on changes the questions. Rows bound while it is true set their question's
     * flag, and turning it off later does not clear those flags.
     */
    public void setShowAnswer(boolean showAnswer) {
        this.showAnswer = showAnswer;
    }

    public void setShowAnalysis(boolean showAnalysis) {
        this.showAnalysis = showAnalysis;
    }

    public void setAnswerInfo(String answerInfo) {
        this.answerInfo = answerInfo;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * 获取一个{@link View}
     *
     * @param position    位置
     * @param convertView 视图
     * @param parent      容器
     * @return 如指定位置上的练习项的视图
     */
    @SuppressWarnings("unused")
    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A fresh holder and view are created on every call and convertView is ignored, so no
        // state carries over between rows. The holder is never stored as a tag.
        ViewHolder viewHolder = new ViewHolder();
        LayoutInflater inflater = getInflater();
        convertView = inflater.inflate(R.layout.praxis_view, parent, false);
        viewHolder.praxisView = (PraxisView) convertView.findViewById(R.id.praxis_view);
        Question item = getItem(position);
        viewHolder.praxisView.setShowDragView(showDragView);
        // The listeners and flags are applied before bindQuestion, so the view already has them
        // when it binds the question.
        viewHolder.praxisView.setOptionSelectListener(optionSelectListener);
        viewHolder.praxisView.setAnserDetailListener(answerDetailListener);
        viewHolder.praxisView.setAnswerListener(answerListener);
        viewHolder.praxisView.setSingleImageListener(singleImageListener);
        viewHolder.praxisView.setOptionSelectMap(optionSelectMap);
        viewHolder.praxisView.setJoinFlag(joinFlag);
        viewHolder.praxisView.setIsTeacher(teacherFlag);
        viewHolder.praxisView.setCorrectListener(correctListener);
        viewHolder.praxisView.setCompletionInputListener(completionInputListener);
        viewHolder.praxisView.setDisplayUncorrect(displayUncorrect);
        viewHolder.praxisView.setPraxisMatchListener(praxisMatchListener);
        viewHolder.praxisView.setPraxisTextSorttListener(praxisTextSortListener);
        viewHolder.praxisView.setPraxisAnswerControl(praxisAnswerControl);
        viewHolder.praxisView.setScoreListener(scoreListener);
        viewHolder.praxisView.setItemImgClickListener(itemImgClickListener);
        int i = position;
        if (fixedPosition != -1) {
            i = fixedPosition - 1;
        }
        viewHolder.praxisView.setShowLineAuto(showLineAuto);
        viewHolder.praxisView.setAnalysis(showAnalysis);
        if (showAnswer) {
            // Changes the Question object itself, not just this view.
            item.setIsShowAnswer(true);
        }
        viewHolder.praxisView.setCorrectEnable(correctEnable);
        // setPosition receives the source type and id, not the row position.
        viewHolder.praxisView.setPosition(sourceType, sourceId);
        // Passes the row index, the three constructor flags, both core listeners, selectedIds and
        // viewMode.
        viewHolder.praxisView.bindQuestion(i, item, editable, readOnly, teacherView,
                praxisListener, praxisItemListener, selectedIds, viewMode);
        if (joinCount) {
            viewHolder.praxisView.setJoinCount(item);
        }
        // Ids are compared as strings. For a question whose id is 12, selectedIds must contain
        // "12" for the row to show as selected.
        if (selectedIds != null  && selectedIds.contains(String.valueOf(item.getId()))) {
            viewHolder.praxisView.setSelected(true);
        } else {
            viewHolder.praxisView.setSelected(false);
        }

        return convertView;
    }

    /**
     * Holds only the PraxisView, and only for the duration of one getItemView call.
     */
    class ViewHolder {
        PraxisView praxisView;
    }
}
