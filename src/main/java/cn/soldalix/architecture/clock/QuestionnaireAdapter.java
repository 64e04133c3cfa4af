/*
 * Renders each clock-in question as one list row whose layout depends on its type string.
 * getItemViewType maps the type to one of five view types, and getItemView inflates the matching
 * layout once per recycled row, keeping its views in a holder stored as the row tag. Every holder
 * except PrefItemHolder extends MediaHolder, so bindMedia draws the numbered question header the
 * same way for all four question layouts. Score questions show a nested grid fed by
 * ScoreGridAdapter.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.ui.adapter.BaseListAdapter;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.ui.view.QuestionnaireOptionView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridAdapter;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class QuestionnaireAdapter extends BaseListAdapter<QuestionInfo.QuestionItem> {

    /**
     * Used for the format strings in getItemView.
     */
    private final Context context;

    public QuestionnaireAdapter(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Base holder for layouts with a question media view; bindMedia accepts any subclass.
     */
    public class MediaHolder {
        QuestionnaireMediaView mediaView;
    }

    public class SingleChoiceHolder extends MediaHolder {

        QuestionnaireOptionView optionsView;

    }

    public class ScoreHolder extends MediaHolder {
        MemberGridExtGridView gridView;
    }

    /**
     * questionNo is the adapter position plus one, so header rows in the hosting list do not shift
     * the numbering.
     */
    private void bindMedia(QuestionInfo.QuestionItem questionItem, MediaHolder mediaHolder, int questionNo) {
        mediaHolder.mediaView.bindQuestion(questionItem, questionNo);
    }

    public class StaticsHolder extends MediaHolder {

        TextView staticsValue;
    }

    public class PrefItemHolder {
        TextView keyView;
        TextView valueView;
    }

    @Override
    public int getItemViewType(int position) {
        // Types "1" and "2" share view type 0, as does any unrecognised type; the results 0 to 4
        // must stay below getViewTypeCount.
        QuestionInfo.QuestionItem item = getItem(position);
        String type = item.getType();
        if ("1".equals(type) || "2".equals(type)) {
            return 0;
        } else if ("3".equals(type)) {
            return 1;
        } else if ("4".equals(type)) {
            return 2;
        } else if ("5".equals(type)) {
            return 3;
        } else if ("10".equals(type)) {
            return 4;
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must count every value getItemViewType can return, here 0 to 4.
        return 5;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // ListView reuses convertView only for the same view type, so the cast of its tag matches
        // the holder stored when it was inflated.
        int type = getItemViewType(position);
        QuestionInfo.QuestionItem item = getItem(position);
        if (type == 0) { // 1:单选 2:多选
            SingleChoiceHolder holder;
            if (convertView == null) {
                itemView = getInflater().inflate(R.layout.questionnaire_single_item, parent, false);
                holder = new SingleChoiceHolder();
                holder.mediaView = itemView.findViewById(R.id.questionnaire_media_view);
                holder.optionsView = itemView.findViewById(R.id.options_view);
                itemView.setTag(holder);
            } else {
                holder = (SingleChoiceHolder) itemView.getTag();
            }
            bindMedia(item, holder, position + 1);
            // Options are set on every bind because the row may be showing a recycled question.
            holder.optionsView.setOptionInfos(item.getOptions());
        } else if (type == 1) { // 3:文字题
            MediaHolder holder;
            if (convertView == null) {
                itemView = getInflater().inflate(R.layout.questionnaire_essay_item, parent, false);
                holder = new MediaHolder();
                holder.mediaView = itemView.findViewById(R.id.questionnaire_media_view);
                itemView.setTag(holder);
            } else {
                holder = (MediaHolder) itemView.getTag();
            }
            bindMedia(item, holder, position + 1);
        } else if (type == 2) { // 4:数值题
            StaticsHolder holder;
            if (convertView == null) {
                itemView = getInflater().inflate(R.layout.questionnaire_statics_item, parent, false);
                holder = new StaticsHolder();
                holder.mediaView = itemView.findViewById(R.id.questionnaire_media_view);
                holder.staticsValue = itemView.findViewById(R.id.statics_value);
                itemView.setTag(holder);
            } else {
                holder = (StaticsHolder) itemView.getTag();
            }
            bindMedia(item, holder, position + 1);
            List<QuestionInfo.QuestionOption> options = item.getOptions();
            // Without options the range line is hidden; otherwise the first option's start, end
            // and unit fill questionnaire_statics_fmt, with a null unit shown as empty text.
            if (options == null || options.isEmpty()) {
                holder.staticsValue.setVisibility(View.GONE);
            } else {
                QuestionInfo.QuestionOption option = options.get(0);
                int startValue = option.getStartValue();
                int endValue = option.getEndValue();
                String unit = StringUtils.nullToEmpty(option.getUnit());
                holder.staticsValue.setVisibility(View.VISIBLE);
                holder.staticsValue.setText(context.getString(R.string.questionnaire_statics_fmt, startValue, endValue, unit));
            }
        }else if (type == 3) { // 5, 计分题, 用gridView实现
            ScoreHolder holder;
            if (convertView == null) {
                itemView = getInflater().inflate(R.layout.questionnaire_score_item, parent, false);
                holder = new ScoreHolder();
                holder.mediaView = itemView.findViewById(R.id.questionnaire_media_view);
                holder.gridView = itemView.findViewById(R.id.grid);
                holder.gridView.setInScrollContainer(true);
                itemView.setTag(holder);
            } else {
                holder = (ScoreHolder) itemView.getTag();
            }
            bindMedia(item, holder, position + 1);
            List<QuestionInfo.QuestionOption> options = item.getOptions();
            if (options == null || options.isEmpty()) {
                holder.gridView.setVisibility(View.GONE);
            } else {
                // The first option's start value is used as the number of score cells; a value of
                // 5 gives cells labelled 1 to 5.
                int end = options.get(0).getStartValue();
                holder.gridView.setVisibility(View.VISIBLE);
                // A new grid adapter is made on each bind, so a recycled row shows this question's
                // count.
                ScoreGridAdapter adapter = new ScoreGridAdapter(end);
                holder.gridView.setMembers(adapter);
                holder.gridView.refreshMembers();
            }
        } else if (type == 4) { // 10, 数据采集
            PrefItemHolder holder;
            if (convertView == null) {
                itemView = getInflater().inflate(R.layout.pref_item, parent, false);
                holder = new PrefItemHolder();
                holder.keyView = itemView.findViewById(R.id.key);
                holder.valueView = itemView.findViewById(R.id.value);
                holder.valueView.setGravity(Gravity.RIGHT);
                itemView.setTag(holder);
            } else {
                holder = (PrefItemHolder) itemView.getTag();
            }
            // The key combines the row number, the question title and the data-collection label.
            String content = context.getString(R.string.questionnaire_title_fmt, position + 1, item.getTitle(), context.getString(R.string.data_collection_ques));
            holder.keyView.setText(StringUtils.nullToEmpty(content));
            List<QuestionInfo.QuestionOption> options = item.getOptions();
            if (options == null || options.isEmpty()) {
                // Cleared so a recycled row does not keep the previous question's unit.
                holder.valueView.setText("");
            } else {
                QuestionInfo.QuestionOption questionOption = options.get(0);
                holder.valueView.setText(context.getString(R.string.unit_fmt, questionOption.getUnit()));
            }
        }

        return itemView;
    }

    /**
     * Feeds the score grid with count cells, each labelled with its one-based position.
     */
    private class ScoreGridAdapter extends MemberGridAdapter {
        int count;

        public ScoreGridAdapter(int count) {
            this.count = count;
        }

        @Override
        public View getView(View itemView, LayoutInflater inflater, ViewGroup parent, int position) {
            ScoreItemHolder holder;
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.score_item, parent, false);
                holder = new ScoreItemHolder();
                holder.scoreText = itemView.findViewById(R.id.score_text);
                itemView.setTag(holder);
            } else {
                holder = (ScoreItemHolder) itemView.getTag();
            }
            holder.scoreText.setText(String.valueOf(position + 1));
            return itemView;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // The item is just its position.
            return position;
        }

        private class ScoreItemHolder {
            TextView scoreText;
        }
    }
}
