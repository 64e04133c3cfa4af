/*
 * Draws one row of answer statistics: a name line, an answer or ratio line, an answer time and two
 * optional buttons. bindAnswer rebuilds the whole row from one AnswerItem each time it is called,
 * as the adapter in VcPraxisAnswerGroup does on every bind. Team rows show only a group icon and
 * the correct ratio. Individual rows show the user name, the joined answer options coloured by
 * correctness, and the time spent.
 */
package cn.soldalix.groups.ui.view.vclib;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.AnswerStatsResp;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

public class VcPraxisAnswerView extends FrameLayout {
    private TextView nameView;
    private TextView answerTimeView;
    private VcHtmlTextView answerTextView;
    private ImageView openButton;
    private ImageView evaluateButton;
    private String questionType;

    public VcPraxisAnswerView(@NonNull Context context) {
        this(context, null);
    }

    public VcPraxisAnswerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VcPraxisAnswerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_vc_lib_praxis_answer, this, true);
        nameView = findViewById(R.id.name);
        answerTimeView = findViewById(R.id.answer_time);
        answerTextView = findViewById(R.id.answer_text);
        openButton = findViewById(R.id.open_btn);
        evaluateButton = findViewById(R.id.evaluate_btn);
    }

    /**
     * Returns the right-answer colour for true and the wrong-answer colour for false.
     */
    public int getResultColor(boolean correct) {
        return correct ? getContext().getResources().getColor(R.color.vc_liv_praxis_right_color) :
                getContext().getResources().getColor(R.color.vc_liv_praxis_error_color);
    }

    public void bindAnswer(AnswerStatsResp.AnswerItem answer, boolean showOpenButton, String questionType) {
        boolean isTeam = answer.getIsTeam();
        this.questionType = questionType;
        Resources resources = getContext().getResources();
         if (isTeam) {
            // The team name is a single space carrying an ImageSpan, so the row shows only the
            // icon: the red drawable for SelectionMode.SINGLE and the other drawable for any other
            // value.
            int redGroupIcon = R.drawable.ico_vc_lib_group_red;
            boolean isDrawRedIcon = Constants.SelectionMode.SINGLE.equals(answer.getChallengerTeam());
            int groupIcon = isDrawRedIcon ? redGroupIcon : R.drawable.ico_vc_lib_group_greed;

            ImageSpan groupIconSpan = new ImageSpan(getContext(), groupIcon);
            SpannableString groupName = new SpannableString(" ");
            groupName.setSpan(groupIconSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(groupName);
            answerTextView.setText(resources.getString(
                    R.string.answer_corrent_ratio, answer.getCorrentRatio()));
            // For question type 8, INVISIBLE is used rather than GONE so the line keeps its space.
            answerTextView.setVisibility("8".equals(this.questionType) ? View.INVISIBLE : View.VISIBLE);
        } else {
            SpannableStringBuilder name = new SpannableStringBuilder(answer.getUserName());
            // A user on a team gets the icon appended after the name. The span covers exactly the
            // added space, from the name length to the length plus one, for example 4 to 5 for a
            // four-letter name. A null or NONE challengerTeam adds no icon.
            if (answer.challengerTeam != null && !Constants.SelectionMode.NONE.equals(answer.challengerTeam)) {
                int redGroupIcon = R.drawable.ico_vc_lib_group_red;
                boolean isDrawRedIcon = Constants.SelectionMode.SINGLE.equals(answer.challengerTeam);
                int groupIcon = isDrawRedIcon ? redGroupIcon : R.drawable.ico_vc_lib_group_greed;

                ImageSpan groupIconSpan = new ImageSpan(getContext(), groupIcon);
                name.append(" ");
                name.setSpan(groupIconSpan, answer.getUserName().length(), answer.getUserName().length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            nameView.setText(name);
            List<AnswerItem> options = answer.getOptions();
            StringBuilder answerContent = new StringBuilder();
            if (Utility.isNotEmpty(options)) {
                // Types 6, 7 and 14 list the option serial numbers, and every other type lists the
                // answer texts. Options with an empty value are skipped.
                switch (questionType) {
                    case "6":
                    case "7":
                    case "14":
                        for (AnswerItem option : options) {
                            if (StringUtils.isEmpty(option.getSerialNumber())) {
                                continue;
                            }
                            answerContent.append(option.getSerialNumber()).append(",");
                        }
                        break;
                    default:
                        for (AnswerItem option : options) {
                            if (StringUtils.isEmpty(option.getAnswerText())) {
                                continue;
                            }
                            answerContent.append(option.getAnswerText()).append(",");
                        }
                        break;
                }
            }
            // Drops the trailing comma, so options A, empty and C build "A,C," and give "A,C". If
            // nothing was appended the text is null, and nullToEmpty turns it into an empty slot
            // in the format string.
            String answerText = answerContent.length() > 0 ? answerContent.substring(0, answerContent.length() - 1) : null;
            answerTextView.setHtmlText(resources.getString(
                    R.string.answer_content_fmt, StringUtils.nullToEmpty(answerText)));
            answerTextView.setVisibility(View.VISIBLE);
            // Question type 8 uses the neutral praxis text colour. Any other type uses the right
            // or wrong colour, chosen by whether isCorrent equals ToggleFlag.ENABLED.
            answerTextView.setTextColor("8".equals(this.questionType)
                    ? getContext().getResources().getColor(R.color.vc_lib_praxis_text_color)
                    : getResultColor(Constants.ToggleFlag.ENABLED.equals(answer.isCorrent)));
            answerTimeView.setText(resources.getString(R.string.answer_speed_time,
                    StringUtils.nullToEmpty(answer.getSpendTime())));
        }
        // The time text is set only for individual rows; for team rows it is hidden but keeps its
        // space.
        answerTimeView.setVisibility(isTeam ? View.INVISIBLE : View.VISIBLE);

        openButton.setVisibility( showOpenButton ? VISIBLE : GONE);
        evaluateButton.setVisibility( showOpenButton ? VISIBLE : GONE);
        // The open button shows as selected when isOpen is "1".
        openButton.setSelected("1".equals(answer.getIsOpen()));
    }
}
