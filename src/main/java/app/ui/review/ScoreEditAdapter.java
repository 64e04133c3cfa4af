/*
 * Lists homework answers with a score editor whose form follows the score type. Type "0" shows a
 * numeric text field whose edits are written back into the answer. Type "2" shows a five-star
 * rating derived from the stored score. Any other type shows the answer's option value with an
 * arrow, colored as a warning when the answer's value equals the disabled flag. Rows are reused
 * through a view holder, and setScoreType redraws the whole list.
 */
package app.ui.review;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.utils.PercentHelper;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;

public class ScoreEditAdapter extends BaseListAdapter2<Homework.Answer> {
    /**
     * One filter instance is shared by every row; it is created when the first row is inflated.
     */
    private Utility.ByteLengthFilter limiter;
    private String mScoreType;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public ScoreEditAdapter(Context context) {
        super(context);
    }

    private class ScoreTextWatcher extends SimpleTextWatcher {
        private EditText editText;

        public ScoreTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The answer is read from the field's tag rather than captured, because the row and
            // its single watcher are reused for other positions; a null tag means no answer is
            // bound yet.
            Homework.Answer answer = (Homework.Answer) editText.getTag();
            if (answer == null) {
                return;
            }

            // Clearing the field stores null rather than an empty score.
            answer.setScore(s.length() >= 0 && !StringUtil.isEmpty(s.toString()) ? s.toString() : null);
        }
    }

    class ScoreViewHolder {
        TextView keyView;
        TextView valueView;

        ImageView arrowView;

        EditText editView;

        TextView gradeView;

        RatingBar ratingBar;
    }

    /**
     * Existing filters keep their order and the new one goes last: two filters become three, and a
     * null array becomes a one-element array.
     */
    private InputFilter[] appendFilter(InputFilter[] dest, InputFilter add) {
        InputFilter[] ret = new InputFilter[dest != null ? dest.length + 1 : 1];
        if (dest != null && dest.length > 0) {
            System.arraycopy(dest, 0, ret, 0, dest.length);
        }
        ret[ret.length - 1] = add;
        return ret;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        ScoreViewHolder holder;
        if (convertView == null) {
            holder = new ScoreViewHolder();
            convertView = getInflater().inflate(R.layout.pref_item_score_edit, parent, false);
            holder.keyView = (TextView) convertView.findViewById(R.id.key);
            holder.valueView = (TextView) convertView.findViewById(R.id.value);
            holder.editView = (EditText) convertView.findViewById(R.id.edit);
            holder.editView.setHint(getContext().getString(R.string.grade_input_hint));
            holder.editView.setInputType(InputType.TYPE_CLASS_NUMBER);
            holder.gradeView = (TextView) convertView.findViewById(R.id.grade);

            if (limiter == null) {
                limiter = new Utility.ByteLengthFilter(getContext());
            }
            // This branch runs only when a row is inflated, so each field gets the limiter
            // appended exactly once.
            holder.editView.setFilters(appendFilter(holder.editView.getFilters(), limiter));
            // These settings act on the shared limiter and therefore apply to every row, with a
            // limit of 4.
            limiter.setMaxLength(4);
            limiter.setToastMessage(null);

            holder.editView.addTextChangedListener(new ScoreTextWatcher(holder.editView));

            holder.arrowView = (ImageView) convertView.findViewById(R.id.arrow);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rating_bar);
            holder.ratingBar.setNumStars(5);
            convertView.setTag(holder);
        } else {
            holder = (ScoreViewHolder) convertView.getTag();
        }

        Homework.Answer answer = getItem(position);
        holder.keyView.setText(StringUtil.nullToEmpty(answer.getUserName()));

        if (StringUtil.isEmpty(answer.getExtension())) {
            holder.gradeView.setVisibility(View.GONE);
        } else {
            holder.gradeView.setVisibility(View.VISIBLE);
            holder.gradeView.setText(StringUtil.nullToEmpty(answer.getExtension()));
        }

        if ("0".equals(getScoreType())) {      // 评分
            holder.valueView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.GONE);
            String score = answer.getScore() != null ? String.valueOf(answer.getScore()) : "";
            // The tag is set before setText, so the change callback that setText triggers writes
            // the shown score into this answer and not into the row's previous one.
            holder.editView.setTag(answer);
            holder.editView.setText(score);
            holder.editView.setVisibility(View.VISIBLE);
        } else if ("2".equals(getScoreType())) {
            holder.valueView.setVisibility(View.GONE);
            holder.arrowView.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            holder.ratingBar.setVisibility(View.VISIBLE);
            // -1 stands for no score. Stored text must parse as a float, and a value such as
            // "87.5" is truncated to 87 before the five-star segment is looked up.
            float score = -1;
            String temp = answer.getScore() != null ? answer.getScore() : "";
            if (StringUtil.hasText(temp)) {
                score = Float.valueOf(temp);
            }
            int drawbledRating = PercentHelper.findSegment(holder.ratingBar.getNumStars(), (int)score);
            holder.ratingBar.setRating(drawbledRating);
        } else {
            holder.valueView.setVisibility(View.VISIBLE);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.ratingBar.setVisibility(View.GONE);
            holder.editView.setVisibility(View.GONE);
            holder.valueView.setText(StringUtil.nullToEmpty(answer.getOptionValue()));
            // The disabled flag is compared in its string form against the answer's value.
            if (String.valueOf(Constants.ToggleFlag.DISABLED).equals(answer.getValue())) {
                holder.valueView.setTextColor(getContext().getResources().getColor(R.color.text_warn));
            } else {
                holder.valueView.setTextColor(getContext().getResources().getColor(R.color.pref_item_value_normal));
            }
        }

        return convertView;
    }

    /**
     * Changing the type redraws every row, because each row's layout depends on it.
     */
    public void setScoreType(String type) {
        mScoreType = type;
        notifyDataSetChanged();
    }

    public String getScoreType() {
        return mScoreType;
    }
}
