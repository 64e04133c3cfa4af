/*
 * Shows a self-appraisal location result in a single text view that is inflated into this layout
 * when the view is constructed. In statistics mode setData shows a link-coloured prompt to check
 * locations and ignores the item. Otherwise it shows the title and address parsed from the JSON in
 * the first option's content, or a "no location" text when there is none. setIsStatisticsState
 * only takes effect on the next setData call.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 问卷定位题的结果
 *
 */
public class QuestionnaireMapResultView extends LinearLayout {


    private TextView resultText;
    /**
     * 自我评价结果布局
     */
    private View resultItem;
    private View rootView;
    /**
     * 是否为统计状态
     */
    private boolean statisticsState;
    /**
     * Saved at inflation so that leaving statistics mode can restore the original text colours.
     */
    private ColorStateList defaultTextColors;

    public QuestionnaireMapResultView(Context context) {
        // Every constructor chains to the three-argument one, so the layout is always inflated.
        this(context, null);
    }

    public QuestionnaireMapResultView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuestionnaireMapResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Because attachToRoot is true, inflate returns this view itself, so rootView is this
        // view.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.item_self_appraisal_result, this, true);
        resultText = (TextView) rootView.findViewById(R.id.tv_self_result);
        defaultTextColors = resultText.getTextColors();
        resultItem = rootView.findViewById(R.id.item_self_result);
        resultItem.setVisibility(View.VISIBLE);
    }


    public void setData(QuestionInfo.QuestionItem questionItem){
        String content = getContext().getString(R.string.not_location);

        if(statisticsState){
            content = getContext().getString(R.string.check_location);
            // The link colour is set only here and is reset to the default when statistics mode is off.
            resultText.setTextColor(getContext().getResources().getColor(R.color.link_text));
        }else {
            resultText.setTextColor(defaultTextColors);
            // Outside statistics mode questionItem must be non-null; its options are read
            // directly.
            List<QuestionInfo.QuestionOption> questionOptions = questionItem.getOptions();
            if(Utility.isNotEmpty(questionOptions)){
                String locationJson = questionOptions.get(0).getContent();
                if(StringUtils.isNotEmpty(locationJson)){
                    QuestionInfo.MapInfo info = QuestionInfo.MapInfo.fromJson(locationJson);
                    // The title and address go on separate lines, with nulls shown as empty text.
                    // For example, title "Park" with a null address gives "Park\n".
                    content = StringUtils.nullToEmpty(info.title)+"\n"+StringUtils.nullToEmpty(info.address);
                }
            }
        }

        resultText.setText(content);
    }

    public void setIsStatisticsState(boolean state){
        this.statisticsState =state;
    }
}
