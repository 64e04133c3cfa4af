/*
 * Shows a single score question as a grid of cells numbered 1 to N and reports a tap as a 1-based
 * score. N is the start value of the question's first option. setScoreInfo takes the selected
 * score from the caller. setQuestionInfo restores it from cached answers when a listener is set,
 * or from the option's own content when it is not. Only setQuestionInfo registers the grid's
 * item-click handler, so setListener and setCacheData must be called before it. Both binders
 * record the question and option ids that onItemClick passes on.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.ui.comm_view.ExtendGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuestionScoreGridView extends ExtendGridView implements AdapterView.OnItemClickListener {

    /**
     * Receives the chosen score; in setQuestionInfo, whether it is set also decides if taps are
     * handled at all.
     */
    private OnScoreSelectListener listener;

    /**
     * Question id from the last bind; together with optionId below, it is reported with every
     * selection.
     */
    private Long questionId;

    private ScoreAdapter scoreAdapter;

    private Long optionId;

    /**
     * Answers keyed by question id; the first option's content holds the chosen score as decimal
     * text.
     */
    private HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData;

    public QuestionScoreGridView(Context context) {
        super(context);
    }

    public QuestionScoreGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionScoreGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionScoreGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Binds the grid with an explicit selected score. A selectPosition of 0 or less leaves the
     * adapter at its default 0, which matches no cell because cells start at 1. This binder does
     * not register the item-click handler.
     */
    public void setScoreInfo(QuestionInfo.QuestionItem questionItem, int selectPosition) {
        setInScrollContainer(true);
        if (questionItem == null) {
            setVisibility(View.GONE);
            return;
        } else {
            questionId = questionItem.getId();
        }
        List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
        if (options == null || options.isEmpty()) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }
        QuestionInfo.QuestionOption option = options.get(0);
        optionId = option.getId();

        // The first option's start value is the cell count, e.g. 5 gives cells labelled 1 to 5.
        int scoreCount = option.getStartValue();
        scoreAdapter = new ScoreAdapter(scoreCount, getContext());
        if (selectPosition > 0) {
            scoreAdapter.setSelectedPosition(selectPosition);
        }

        setAdapter(scoreAdapter);
        scoreAdapter.notifyDataSetChanged();
    }

    /**
     * Converts the 0-based grid position to the score shown in the cell and then highlights that
     * cell; e.g. the third cell (position 2) reports 3. While no listener is set, nothing happens,
     * not even the highlight.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            position += 1;
            listener.onScoreSelected(questionId, optionId, position);
            if (scoreAdapter != null) {
                scoreAdapter.setSelectedPosition(position);
                scoreAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setCacheData(HashMap<Long, ArrayList<QuestionInfo.QuestionOption>> cacheData) {
        this.cacheData = cacheData;
    }

    public interface OnScoreSelectListener {
        void onScoreSelected(Long questionId, Long optionId, int score);
    }

    /**
     * Adapter whose items are just their indices. selectedPosition is compared with the 1-based
     * labels, so its default 0 highlights nothing.
     */
    private class ScoreAdapter extends BaseAdapter {


        private final LayoutInflater inflater;

        private int count;

        private int selectedPosition;

        public ScoreAdapter(int count, Context context) {
            this.count = count;
            inflater = LayoutInflater.from(context);
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScoreViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.score_item, parent, false);
                holder = new ScoreViewHolder();
                holder.scoreText = (TextView) convertView.findViewById(R.id.score_text);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (ScoreViewHolder) convertView.getTag();
            }
            // Shifting to 1-based makes the label and the highlight test use the same numbering as
            // the stored selection.
            position += 1;
            holder.scoreText.setText(String.valueOf(position));
            holder.scoreText.setTextColor(position != selectedPosition ?
                    getResources().getColor(R.color.rating_childs_bar_item_text) :
                    getResources().getColor(R.color.rating_childs_bar_item_text_pressed));

            holder.icon.setBackgroundResource(position == selectedPosition ?
                    R.drawable.bg_rating_childs_bar_item_pressed : R.drawable.bg_rating_childs_bar_item);
            return convertView;
        }

        private class ScoreViewHolder {
            TextView scoreText;
            ImageView icon;
        }
    }

    /**
     * Binds the grid for answering or viewing. With a listener, the grid becomes tappable and the
     * preselected score comes from the first cached option for this question. Without one, the
     * grid is display-only and the option's own content gives the score.
     */
    public void setQuestionInfo(QuestionInfo.QuestionItem questionItem) {
        setInScrollContainer(true);
        if (questionItem == null) {
            setVisibility(View.GONE);
            return;
        } else {
            questionId = questionItem.getId();
        }
        List<QuestionInfo.QuestionOption> options = questionItem.getOptions();
        if (options == null || options.isEmpty()) {
            setVisibility(View.GONE);
            return;
        } else {
            setVisibility(View.VISIBLE);
        }
        QuestionInfo.QuestionOption option = options.get(0);
        optionId = option.getId();

        String content = null;
        int scoreTotal = option.getStartValue();
        scoreAdapter = new ScoreAdapter(scoreTotal, getContext());
        if (listener != null) {
            setOnItemClickListener(this);
            if (cacheData != null && cacheData.containsKey(questionId)) {
                ArrayList<QuestionInfo.QuestionOption> value = cacheData.get(questionId);
                if (value != null && !value.isEmpty()) {
                    QuestionInfo.QuestionOption info = value.get(0);
                    content = info.getContent();
                }
            }
        } else {
            content = option.getContent();
        }

        // The content must be integer text: "4" highlights the cell labelled 4, while non-numeric
        // text makes Integer.parseInt throw.
        if (!StringUtils.isEmpty(content)) {
            scoreAdapter.setSelectedPosition(Integer.parseInt(content));
        }

        setAdapter(scoreAdapter);
        scoreAdapter.notifyDataSetChanged();
    }

    public void setListener(OnScoreSelectListener listener) {
        this.listener = listener;
    }
}
