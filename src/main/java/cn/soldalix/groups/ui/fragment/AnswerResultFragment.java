/*
 * Shows the answer results for one question of a questionnaire message. onActivityCreated first
 * renders any cached questionnaire detail for the message and then requests fresh detail. A
 * response with code 1 is rendered through the same showResult path. showResult uses only the
 * first question: its title becomes the list header, and its options go to AnswerAdapter.
 * AnswerAdapter draws each option's number, content, media and, when allowed, its join count and
 * percent, and highlights selected options.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.QuestionnaireResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.adapter.SimpleAdapter;
import cn.soldalix.groups.ui.base.BaseRecyclerListFragment;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StateDrawables;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 查看结果
 */
@FragmentName("AnswerResultFragment")
public class AnswerResultFragment extends BaseRecyclerListFragment<QuestionInfo.QuestionOption> implements View.OnClickListener {

    private String groupName;
    private String msgId;
    private AnswerAdapter adapter3;

    /**
     * Builds an intent that hosts this fragment in NormalActivity. onCreate reads only the
     * group_name and msg_id keys; group_number and message_type are not read in this class.
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName, String msgId, String messageType) {
        Intent intent = NormalActivity.newIntent(context, AnswerResultFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must be started with an
        // arguments bundle.
        Bundle arguments = getArguments();
        groupName = arguments.getString("group_name");
        msgId = arguments.getString("msg_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.answer_detail_title);
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // The adapter starts with no data and is filled by showResult. onViewCreated runs before
        // onActivityCreated, so the adapter exists before the cache read or the network reply can
        // reach it.
        adapter3 = new AnswerAdapter(getItemLayout(), null);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter3);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a message id the screen closes before any cache read or request is made.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
            return;
        }

        // The cached copy is shown first, and the network reply later replaces it. Both use the
        // same "questionnaire_detail" type and msgId.
        loadResult("questionnaire_detail");

        ensureHandler();
        PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
        // The reply comes back through the weak listener to onResponse.
        requestService.getQuestionnaireDetail(getCacheKey(), msgId, "questionnaire_detail", new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        // Replies with any other request id are handled by the superclass.
        if (response.getRequestInfo().getRequestId() != 4365) {
            super.onResponse(response);
            return;
        }
        QuestionnaireResp data = (QuestionnaireResp) response.getData();
        // A null body or a code other than 1 only shows a message. Whatever is already on screen,
        // such as cached results, stays.
        if (data == null || data.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        showResult(data);
    }

    private void loadResult(String statisticsType) {
        // Returns null when nothing is cached. In that case the list stays empty until the request
        // answers.
        QuestionnaireResp response = Utility.readCache(getActivity(), getCacheKey(), QuestionnaireResp.class, getCacheKey(), statisticsType, msgId);
        if (response != null && response.getCode() == 1) {
            showResult(response);
        }
    }

    /**
     * Returns without touching the list when there is no questionnaire, no questions or a null
     * first question. Only the first question's options are ever shown.
     */
    private void showResult(QuestionnaireResp response) {
        QuestionInfo.Questionnaire questionnaire = response.getQuestionnaire();
        if (questionnaire == null) {
            return;
        }

        List<QuestionInfo.QuestionItem> items = questionnaire.getQuestions();
        if (items == null || items.isEmpty()) {
            return;
        }
        QuestionInfo.QuestionItem item = items.get(0);
        if (item == null) {
            return;
        }

        // Clearing the headers first keeps a single title header when showResult runs twice, once
        // for the cache and once for the network.
        adapter3.removeAllHeaderView();
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, null, false);

        TextView title = (TextView) view.findViewById(R.id.key);
        title.setText(StringUtils.nullToEmpty(item.getTitle()));
        adapter3.addHeaderView(view);

        // Percentages are shown when the questionnaire allows display or the viewer is its
        // creator.
        adapter3.setShowPercent(questionnaire.hasDisplay() || questionnaire.getIsCreator());
        adapter3.setNewData(item.getOptions());
    }

    @Override
    protected int getItemLayout() {
        return R.layout.answer_option_item_tv_green;
    }

    /**
     * Binds one option row, and it reads showPercent on every bind. setShowPercent is called
     * before setNewData, so the new rows are bound with the current flag.
     */
    private class AnswerAdapter extends SimpleAdapter<QuestionInfo.QuestionOption> {

        private final Drawable dividerBackground;

        private boolean showPercent;

        /**
         * This field initializer runs before the constructor body, which then sets its bounds. It
         * calls getActivity(), so the adapter can only be built while the fragment is attached.
         */
        private Drawable questionBackground = getActivity().getResources().getDrawable(R.drawable.bg_question);

        public AnswerAdapter(int layoutResId, @Nullable List<QuestionInfo.QuestionOption> data) {
            super(layoutResId, data);
            questionBackground.setBounds(0, 0, questionBackground.getIntrinsicWidth(), questionBackground.getIntrinsicHeight());

            dividerBackground = getActivity().getResources().getDrawable(R.drawable.bg_pref_item_divider_none);
            dividerBackground.setBounds(0, 0, dividerBackground.getIntrinsicWidth(), dividerBackground.getIntrinsicHeight());
        }

        @Override
        protected void convert(BaseRVHolderWrapper helper, QuestionInfo.QuestionOption item) {
            super.convert(helper, item);
            // The position comes from the data list, so the header view is not counted. If two
            // options are equal, indexOf returns the first one's index for both.
            int position = getData().indexOf(item);
            String percent = item.percent;
            // A null or empty percent counts as 0.0. The value is shown as a Double followed by "%", so
            // "50" shows "50.0%" and null shows "0.0%".
            Double per = StringUtils.isEmpty(percent) ? 0.0 : Double.parseDouble(percent);
            Resources r = getResources();

            // Without a numeral order, the number comes from the option's index in the data: index 2
            // shows "3、".
            String order = StringUtils.isEmpty(item.getNumeralOrder()) ? ((position + 1) + "、") : StringUtils.nullToEmpty(item.getNumeralOrder());

            TextView number = ((TextView) helper.getView(R.id.number));
            number.setText(StringUtils.nullToEmpty(order));
            number.setTextColor(r.getColor(R.color.pref_item_key_normal));
            // Wraps the number's current background in a selector tinted with link_text. The
            // number.setSelected call below switches between its states.
            number.setBackground(StateDrawables.colorSelector(getActivity(), number.getBackground(), R.color.link_text));

            TextView content = ((TextView) helper.getView(R.id.value));
            // An empty content hides the value view entirely instead of leaving a blank line.
            content.setVisibility(StringUtils.isEmpty(item.getContent()) ? View.GONE : View.VISIBLE);
            content.setText(StringUtils.nullToEmpty(item.getContent()));
            content.setTextColor(r.getColor(R.color.pref_item_key_normal));

            QuestionnaireMediaView mediaView = (QuestionnaireMediaView) helper.getView(R.id.questionnaire_media_view);
            mediaView.setMedias(item.getMedias());

            TextView key = ((TextView) helper.getView(R.id.key));
            key.setVisibility(View.VISIBLE);
            key.setTextColor(r.getColor(R.color.first_text_color));

            // Example: a join count of 12 with percent "25" fills the format with 12 and "25.0%".
            if (showPercent) {
                key.setText(getString(R.string.answer_join_person_percent_fmt, item.getJoinCount(), per + "%"));
            } else {
                key.setVisibility(View.GONE);
            }

            View theView = helper.getView(R.id.item);
            // getSelected is unboxed in the ternaries below, so it must return a non-null value.
            Boolean selected = item.getSelected();
            theView.setBackground(selected ? questionBackground : dividerBackground);

            number.setSelected(selected);

            // This overrides the color set when the number was first styled, making a selected
            // option's number white.
            number.setTextColor(selected ? r.getColor(R.color.white) : r.getColor(R.color.pref_item_key_normal));
        }

        public void setShowPercent(boolean showPercent) {
            this.showPercent = showPercent;
        }
    }
}
