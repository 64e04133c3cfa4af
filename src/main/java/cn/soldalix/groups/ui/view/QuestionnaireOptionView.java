/*
 * Shows a question's options read-only, rebuilt on each setOptionInfos call from a pool of reused
 * rows. Each row gets a number label, the option text in the link color and a
 * QuestionnaireMediaView for its media. Every row except the last gets a divider background.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

public class QuestionnaireOptionView extends LinearLayout {

    /**
     * Rows removed by recycleChildViews, reused in removal order before any new row is inflated.
     */
    private ArrayList<View> recycledViews;

    public QuestionnaireOptionView(Context context) {
        super(context);
    }

    public QuestionnaireOptionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireOptionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuestionnaireOptionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Removes children from index 0 until none remain and pools each one.
     */
    private void recycleChildViews() {
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            if (recycledViews == null) {
                recycledViews = new ArrayList<>();
            }
            recycledViews.add(child);
        }
    }

    public void setOptionInfos(List<QuestionInfo.QuestionOption> infos) {
        recycleChildViews();
        if (infos == null || infos.isEmpty()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            LayoutInflater inflater = LayoutInflater.from(getContext());

            String[] optionsTag = getResources().getStringArray(R.array.question_number);
            // Array labels are used only when every option has one; otherwise all rows use "1、",
            // "2、"... Example: 3 options and an array of at least 3 entries use the array.
            int sizeTag = infos.size() > optionsTag.length ? 0 : 1;
            int i = 0;

            for (QuestionInfo.QuestionOption item : infos) {
                View child = null;
                if (recycledViews != null && !recycledViews.isEmpty()) {
                    child = recycledViews.remove(0);
                }

                if (child == null) {
                    child = inflater.inflate(R.layout.question_option_item, this, false);
                }
                child.findViewById(R.id.item).setTag(item);

                TextView numberTv = (TextView) child.findViewById(R.id.number);
                TextView valueTv = (TextView) child.findViewById(R.id.key);

                // The user's link color, when set, overrides R.color.link_text for the option
                // text.
                int linkColor = getContext().getResources().getColor(R.color.link_text);
                UserInfo userInfo = UserInfo.getInstance();
                if (userInfo != null && !StringUtil.isEmpty(userInfo.getLinkColor())) {
                    linkColor = userInfo.resolveLinkColor(getContext());
                }
                valueTv.setTextColor(linkColor);

                TextView content = (TextView) child.findViewById(R.id.value);

                String number = sizeTag == 1 ? optionsTag[i] : String.valueOf(i + 1) + "、";
                numberTv.setText(number);

                // Empty option content hides the text view, leaving the number and media.
                if (StringUtil.isEmpty(item.getContent())) {
                    valueTv.setVisibility(GONE);
                } else {
                    valueTv.setVisibility(View.VISIBLE);
                    valueTv.setText(item.getContent());
                }

                QuestionnaireMediaView mediaView = (QuestionnaireMediaView) child.findViewById(R.id.questionnaire_media_view);
                mediaView.setMedias(item.getMedias());
                addView(child);
                // i is incremented before the check, so it equals the list size only on the last
                // row, which gets the divider-free background through setBackgroundKeepPadding.
                i++;

                UIAction.setBackgroundKeepPadding(child, i == infos.size() ? R.drawable.bg_pref_item_divider_none : R.drawable.bg_pref_item_divider);
            }
        }
    }

}
