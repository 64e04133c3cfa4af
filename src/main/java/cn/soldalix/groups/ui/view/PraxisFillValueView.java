/*
 * Lists fill-in answers as numbered rows, styled for either a teacher or a student. setOptionValue
 * clears the layout and inflates one row per answer, hiding itself for a null or empty list;
 * bindOptionView fills each row with the answer text, shown as a TextView or, when containsHtmlTag
 * reports tags, in a web view inflated from a stub. Teacher rows show a participant count and a
 * rate, and student rows show a right or wrong mark and a selection background. Taps reach the
 * answer detail listener with the row number and the answer id. The setters must run before
 * setOptionValue to take effect.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

public class PraxisFillValueView extends LinearLayout implements View.OnClickListener {

    private boolean fromVc;
    private boolean isTeacher;

    private PraxisOptionsView.OptionSelectListener optionSelectListener;
    private PraxisOptionsView.AnswerDetailListener answerDetailListener;

    private LayoutInflater inflater;


    public PraxisFillValueView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PraxisFillValueView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PraxisFillValueView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
    }

    public PraxisFillValueView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * number is the 1-based row index used for the title and the click tag; inflater must already
     * be set, which setOptionValue does before calling this.
     */
    public void bindOptionView(final AnswerItem optionItem, final int number, boolean last) {
        final View view = inflater.inflate(R.layout.praxis_option_item,
                PraxisFillValueView.this, false);
        addView(view);

        ImageView selectedImage = (ImageView)view.findViewById(R.id.selected);
        View proportionView = view.findViewById(R.id.proportion_view);
        TextView proportionText = (TextView)view.findViewById(R.id.proportion);
        ViewStub viewStub = (ViewStub)view.findViewById(R.id.web_view_stub);
        TextView optionText = (TextView)view.findViewById(R.id.praxis_option_value);

        // Teachers see the raw answer text and everyone else sees the display content; the chosen
        // string drives both the HTML check and the visibility of the rate row below.
        String answerText = optionItem.getAnswerText();
        if (!isTeacher) {
            answerText = optionItem.getDisplayContent();
        }
        // When containsHtmlTag is false the text still goes through Html.fromHtml, so entities and
        // simple markup render; a null or empty string becomes empty text.
        if (!Utility.containsHtmlTag(answerText)) {

            optionText.setText(StringUtils.isEmpty(answerText) ? "" : Html.fromHtml(answerText));

            optionText.setVisibility(View.VISIBLE);
            if (viewStub != null) {
                viewStub.setVisibility(View.GONE);
            }
        } else {
            if (viewStub != null) {
                // Each row is freshly inflated, so the stub is still in place here and is inflated
                // once for each row; if the stub is absent, the text view is hidden and no web
                // view appears.
                MGWebView webView = (MGWebView) viewStub.inflate().findViewById(R.id.webview);
                Utility.loadHtml(webView, answerText, Constants.PRAXIS_CLASS_PATH);
                Utility.setupWebView(webView, webView.getContext());
                webView.setVisibility(View.VISIBLE);
                viewStub.setVisibility(View.VISIBLE);
            }

            optionText.setVisibility(View.GONE);
            proportionView.setVisibility(View.GONE);
        }

        View optionWebViewItem = view.findViewById(R.id.option_item_selected);
        // The tags carry the answer and its row number for onClick; the row is clickable if either
        // listener is set, but onClick reports only to the detail listener.
        if (optionSelectListener != null || answerDetailListener != null) {
            optionWebViewItem.setTag(optionItem);
            optionWebViewItem.setTag(R.id.tag_id, number);
            optionWebViewItem.setOnClickListener(this);
            optionWebViewItem.setVisibility(View.VISIBLE);
        } else {
            optionWebViewItem.setVisibility(View.GONE);
        }

        View optionItemView = view.findViewById(R.id.option_webview_item);
        if (fromVc) {
            optionItemView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
        }
        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(getContext().getString(R.string.praxis_completion_fmt, number));

        if (isTeacher) {
            selectedImage.setVisibility(View.GONE);
            // In teacher mode the rate row is hidden for HTML answers, the same rule as in the web
            // view branch above.
            proportionView.setVisibility(Utility.containsHtmlTag(answerText) ? View.GONE : View.VISIBLE);

            proportionText.setVisibility(View.VISIBLE);
            // Missing counts and rates default to 0; a non-empty rate string is used as it is,
            // otherwise the numeric rate gets a percent sign, e.g. 12 participants at 37.5 gives
            // "12人,37.5%".
            float rightRate = optionItem.getRightRate() == null ? 0 :
                    optionItem.getRightRate();
            Integer joinCount = optionItem.getJoinCount() == null ? 0 : optionItem.getJoinCount();

            String preStr = joinCount + "人,";
            String proportionContent = StringUtils.isEmpty(optionItem.getRate()) ?
                    preStr + rightRate + "%" : preStr + optionItem.getRate();
            proportionText.setText(proportionContent);


            int color = getContext().getResources().getColor(R.color.link_text);
            final UserInfo userInfo = UserInfo.getInstance();
            if (userInfo != null && !StringUtils.isEmpty(userInfo.getLinkColor())) {
                color = userInfo.resolveLinkColor(getContext());
            }

            View arrow = view.findViewById(R.id.arrow);
            arrow.setVisibility(View.GONE);

            proportionText.setTextColor(color);

        } else {
            // Selected answers get the full-divider background and are marked selected; both
            // branches choose the icon from the correctness flag, so an unselected correct answer
            // still shows the right icon.
            if (optionItem.isSelected()) {
                optionItemView.setBackgroundResource(fromVc ?
                        R.drawable.pref_vc_praxis_full_diver :
                        R.drawable.pref_praxis_full_diver);
                optionItemView.setSelected(true);
                // Only a non-null flag equal to ToggleFlag.ENABLED counts as correct; any other
                // value shows the wrong icon.
                if (optionItem.getIsCorrent() != null &&
                        Constants.ToggleFlag.ENABLED.equals(optionItem.getIsCorrent())) {
                    selectedImage.setImageResource(R.drawable.ico_right);
                } else {
                    selectedImage.setImageResource(R.drawable.ico_wrong);
                }
            } else {
                if (fromVc) {
                    optionItemView.setBackgroundResource(R.drawable.bg_vc_pref_item_none_divider);
                } else {
                    optionItemView.setBackgroundResource(R.drawable.bg_pref_item_none_divider);
                }
                optionItemView.setSelected(false);
                if (optionItem.getIsCorrent() != null &&
                        Constants.ToggleFlag.ENABLED.equals(optionItem.getIsCorrent())) {
                    selectedImage.setImageResource(R.drawable.ico_right);
                } else {
                    selectedImage.setImageResource(R.drawable.ico_wrong);
                }
            }

            selectedImage.setVisibility(View.VISIBLE);
            proportionText.setVisibility(View.GONE);
            proportionView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.option_item_selected) {
            if (answerDetailListener == null) {
                return;
            }

            AnswerItem answerItem = (AnswerItem) v.getTag();

            if (answerItem == null) {
                return;
            }

            // bindOptionView sets this number tag together with the answer tag, so it is present
            // whenever the answer tag is.
            int number = (Integer) v.getTag(R.id.tag_id);
            String questionId = String.valueOf(answerItem.getQuestionId());
            String answerId = String.valueOf(answerItem.getId());

            answerDetailListener.onItemDetailClick(number, answerId);

        }
    }

    public void setAnserDetailListener(PraxisOptionsView.AnswerDetailListener answerDetailListener) {
        this.answerDetailListener = answerDetailListener;
    }

    public void setFromVc(boolean fromVc) {
        this.fromVc = fromVc;
    }

    public void setIsTeacher(boolean isTeacher) {
        this.isTeacher = isTeacher;
    }

    public void setOptionSelectListener(PraxisOptionsView.OptionSelectListener optionSelectListener) {
        this.optionSelectListener = optionSelectListener;
    }

    /**
     * The inflater is created here because bindOptionView needs it; the rows that follow are
     * numbered from 1.
     */
    public void setOptionValue(List<AnswerItem> value) {
        inflater = LayoutInflater.from(getContext());

        getResources();
        removeAllViews();

        if (value == null || value.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        int index = 0;
        for (AnswerItem optionItem : value) {
            index++;
            bindOptionView(optionItem, index, index == value.size());
        }
    }
}
