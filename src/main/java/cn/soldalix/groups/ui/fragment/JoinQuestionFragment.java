/*
 * Lets the user answer a single-question poll attached to a group message and submits the chosen
 * options. onCreate reads the group and message ids from the arguments. onActivityCreated reads
 * the message's stored JSON to set how many options may be picked, then requests the
 * questionnaire; the 1077 response hands it to bindQuestion, which fills the list with the first
 * question's options. Taps in onItemClick toggle options in selectedOptions within that limit, and
 * the confirm button sends only the questionnaire, question and option ids. A code-1 reply to
 * request 1060 broadcasts a submit-success action and opens AnswerResultFragment.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.QuestionInfo;
import cn.soldalix.groups.logic.transport.data.ShowSetting;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.view.QuestionnaireMediaView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("JoinQuestionFragment")
public class JoinQuestionFragment extends PrefListFragment {

    private String groupNumber;
    private String groupName;
    private String msgId;

    private String messageType;

    private TextView headerKeyView;

    private JoinAnswerAdapter answerAdapter;

    /**
     * Upper bound on the size of selectedOptions, set in onActivityCreated. A value below 2 makes
     * onItemClick behave as single choice, where a new tap first clears the previous pick.
     */
    private int maxSelectCount;

    /**
     * Copied from the questionnaire in bindQuestion. The adapter keeps its own copy from its
     * constructor, so later changes here do not reach an adapter that already exists.
     */
    private boolean showPercent;

    private QuestionInfo.Questionnaire questionSection;
    /**
     * First question of questionSection, the only one shown and submitted.
     */
    private QuestionInfo.QuestionItem currentGroup;

    private List<QuestionInfo.QuestionOption> options;

    /**
     * Options the user has ticked, in tap order. The list is created on the first tap and read by
     * onClick to build the submission.
     */
    private List<QuestionInfo.QuestionOption> selectedOptions;

    /**
     * Most recent option whose state a tap changed. It is read only in single-choice mode, to
     * untick the earlier pick.
     */
    private QuestionInfo.QuestionOption lastSelectedOption;

    @Override
    protected int getTitleResId() {
        return R.string.answer_title;
    }

    /**
     * Creates the adapter once with the current showPercent and then reuses it. bindQuestion sets
     * showPercent before calling this, so the first adapter gets the questionnaire's flag.
     */
    private JoinAnswerAdapter getOrCreateAdapter() {
        if (answerAdapter == null) {
            answerAdapter = new JoinAnswerAdapter(getActivity(), showPercent);
        }
        return answerAdapter;
    }

    /**
     * Shows the first question of the section. The screen closes when there is no question, when
     * the first question is null, or when it has no options, since nothing could be answered.
     */
    private void bindQuestion(QuestionInfo.Questionnaire section) {

        questionSection = section;
        List<QuestionInfo.QuestionItem> groups = questionSection.getQuestions();

        if (groups == null || groups.isEmpty()) {
            finishCurrent();
            return;
        }

        QuestionInfo.QuestionItem currentGroup = groups.get(0);

        if (currentGroup == null) {
            finishCurrent();
            return;
        }

        this.currentGroup = currentGroup;
        List<QuestionInfo.QuestionOption> allOptions = currentGroup.getOptions();
        if (allOptions == null || allOptions.isEmpty()) {
            finishCurrent();
            return;
        }

        // The title goes into the header row built in onViewCreated, so headerKeyView is already
        // set by the time a response is bound.
        String title = currentGroup.getTitle();
        headerKeyView.setText(StringUtils.textOrEmpty(title));

        showPercent = questionSection.hasDisplay();

        this.options = allOptions;

        JoinAnswerAdapter adapter = getOrCreateAdapter();
        adapter.setItems(allOptions);
        adapter.notifyDataSetChanged();
        // setAdapter runs after onViewCreated added the header views, which older ListView
        // versions require.
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRequestResponse(Response r) {
        // Dispatches on the request id; any id not handled here goes to the base class.
        int requestId = r.getRequestInfo().getRequestId();
        switch (requestId) {
            default: {
                super.onRequestResponse(r);
                break;
            }
            case 1077: {
                // A null payload shows the response message. A payload without a questionnaire is
                // ignored and leaves the list empty.
                QuestionInfo data = (QuestionInfo) r.getData();
                if (data != null) {
                    QuestionInfo.Questionnaire section = data.getQuestionnaire();
                    if (section != null) {
                        bindQuestion(section);
                    }
                } else {
                    UIAction.showResponseMessage(this, getActivity(), r, 0);
                }
                break;
            }
            case 1060: {
                // Dismisses the loading indicator that onClick showed, before the result is
                // checked, so it also goes away on failure.
                dismissProgress();
                BaseResp data = (BaseResp) r.getData();
                // Code 1 counts as success. The action is broadcast locally, the same intent is
                // set as the result, and the result screen opens with the ids read in onCreate.
                if (data != null && data.getCode() == 1) {
                    finishCurrent();
                    Intent intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    setResultAndFinish(intent);
                    startActivity(AnswerResultFragment.newIntent(getActivity(),
                                                                 groupNumber,
                                                                 groupName,
                                                                 msgId,
                                                                 messageType));
                } else {
                    UIAction.showResponseMessage(this, getActivity(), r, 0);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the stored message for the current user by group and message id. Without it there
        // is nothing to answer, so the screen closes.
        Context context = getActivity();
        ContentQueries.ContentRecord contentRecord = ContentQueries
                .ContentRecord.query(
                context, MessageManager.buildMessageUri(groupNumber),
                msgId, getCurrentUserId());

        if (contentRecord == null) {
            finishCurrent();
            return;
        }

        // The selection limit may come from the message's ShowSetting JSON. Without a
        // max value there, the limit stays 1.
        String messageContent = contentRecord.getMsgJson();
        if (StringUtils.isEmptyText(messageContent)) {
            maxSelectCount = 1;
        } else {
            int maxCount = 1;
            ShowSetting showSetting = ShowSetting.fromJson(messageContent);
            if (showSetting != null) {
                showSetting.getIsDisplay();
                if (!StringUtils.isEmptyText(showSetting.getMaxValue())) {
                    // Example: a max value of "3" lets up to three options be ticked.
                    maxCount = Integer.parseInt(showSetting.getMaxValue());
                }
            }
            maxSelectCount = maxCount;
        }

        // The questionnaire is fetched only after maxSelectCount is set, so taps on the bound
        // options always see the final limit.
        ensureHandler();
        MessageManager mm = MessageManager.getInstance(getActivity().getApplicationContext());
        mm.getQuestionnaireDetail2(getCurrentUserId(),
                                   msgId,
                                   new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Confirm button. A toast refuses the submission when nothing is ticked. Options can only
        // be ticked after bindQuestion filled the list, so questionSection and currentGroup are
        // set once past this check.
        if (id == R.id.title_right_img_btn) {

            if (Utility.isEmpty((Collection<?>) selectedOptions)) {
                showShortToast(getString(R.string.option_not_null));
                return;
            }

            // The submission keeps QuestionInfo's shape but carries ids only: the questionnaire
            // id, the id of the one question, and one bare option object per ticked option.
            QuestionInfo info = new QuestionInfo();
            QuestionInfo.Questionnaire questionnaire = new QuestionInfo.Questionnaire();
            info.setQuestionnaire(questionnaire);
            questionnaire.setId(questionSection.getId());
            List<QuestionInfo.QuestionItem> questionItems = new ArrayList<>();
            QuestionInfo.QuestionItem questionItem = new QuestionInfo.QuestionItem();
            questionItem.setId(currentGroup.getId());
            List<QuestionInfo.QuestionOption> os = new ArrayList<>();
            for (QuestionInfo.QuestionOption selectOption : selectedOptions) {
                QuestionInfo.QuestionOption o = new QuestionInfo.QuestionOption();
                o.setId(selectOption.getId());
                os.add(o);
            }
            questionItem.setOptions(os);
            questionItems.add(questionItem);
            questionnaire.setQuestions(questionItems);

            // This indicator is dismissed in the 1060 branch of onRequestResponse.
            showLoadingWithId(R.string.submitting_data, false);
            ensureHandler();
            MessageManager.getInstance(getActivity().getApplicationContext()).submitQuestionnaire2(
                    getCurrentUserId(),
                    info,
                    new WeakRefResponseListener(this));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four values come from the fragment arguments. They feed the content query, both
        // requests and AnswerResultFragment.
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        msgId = args.getString("msg_id");
        messageType = args.getString("message_type");
    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onDestroyView() {
        // Drops option references when the view goes away. selectedOptions and lastSelectedOption
        // are reset together, so a new view starts with nothing ticked.
        super.onDestroyView();
        if (options != null) {
            options.clear();
            options = null;
        }
        if (selectedOptions != null) {
            selectedOptions.clear();
            selectedOptions = null;
            lastSelectedOption = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores taps on the two header rows added in onViewCreated. Example: with 2 headers,
        // position 1 gives -1 and the tap is ignored.
        if (parent instanceof ListView) {
            if (position - ((ListView) parent).getHeaderViewsCount() < 0) {
                return;
            }
        }

        // Single-choice mode unticks the previous pick before the new tap is handled. Example with
        // limit 1 and A ticked: tapping B unticks A and then ticks B. Tapping A again unticks it
        // here, and the toggle below ticks it back, so a pick stays ticked until another option is
        // chosen.
        if (lastSelectedOption != null && maxSelectCount < 2 && lastSelectedOption.getSelected()) {
            lastSelectedOption.setSelected(false);
            selectedOptions.remove(lastSelectedOption);
            getOrCreateAdapter().notifyDataSetChanged();
        }

        // getItemAtPosition goes through the header-wrapping adapter that ListView installs, so
        // the position needs no header adjustment here.
        QuestionInfo.QuestionOption o = (QuestionInfo.QuestionOption) parent.getItemAtPosition(position);
        if (o == null) {
            return;
        }

        Boolean s = o.getSelected();
        // isSelected is the new state. It is true when the option was unticked or had no state
        // yet.
        boolean isSelected = !(s != null && o.getSelected().equals(true));
        if (selectedOptions == null) {
            selectedOptions = new ArrayList<>();
        }
        if (isSelected) {
            int size = selectedOptions.size();
            // At the limit the tap is dropped entirely: nothing changes and lastSelectedOption
            // keeps its old value. Example: with limit 3 and three options ticked, a fourth tap
            // does nothing.
            if (size >= maxSelectCount) {
                return;
            }
            selectedOptions.add(o);
        } else {
            selectedOptions.remove(o);
        }

        o.setSelected(isSelected);
        getOrCreateAdapter().notifyDataSetChanged();

        lastSelectedOption = o;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The OK button sends its clicks to this fragment's onClick.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        UIAction.setSubTitleText(this, groupName);

        // The first header holds the question title, which bindQuestion fills. The second header
        // is an empty view that cannot be selected, so it also counts toward getHeaderViewsCount
        // in onItemClick.
        View headerView = LayoutInflater.from(getActivity())
                                        .inflate(R.layout.pref_item, listView, false);
        View keyView = headerView.findViewById(R.id.key);
        headerKeyView = (TextView) keyView;
        listView.addHeaderView(headerView);

        View divider = new View(getActivity());
        listView.addHeaderView(divider, null, false);
        listView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.card_message_list_divider_height));
    }

    /**
     * Draws one option row: the order label, the text, any media, an optional join count with
     * percent, and a highlighted label when ticked. Each draw reads getSelected, so calling
     * notifyDataSetChanged after a toggle is enough to refresh the rows.
     */
    private class JoinAnswerAdapter extends BaseListAdapter2<QuestionInfo.QuestionOption> {

        private boolean showPercent;

        public JoinAnswerAdapter(Context context, boolean showPercent) {
            super(context);
            this.showPercent = showPercent;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            // View-holder reuse: the findViewById lookups run only when a row is inflated.
            if (view == null) {
                holder = new ViewHolder();
                view = getInflater().inflate(R.layout.answer_option_item, parent, false);
                holder.itemView = view.findViewById(R.id.item);
                holder.number = (TextView) view.findViewById(R.id.number);
                holder.key = (TextView) view.findViewById(R.id.key);
                holder.value = (TextView) view.findViewById(R.id.value);
                holder.mediaView = (QuestionnaireMediaView) view.findViewById(R.id.questionnaire_media_view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            QuestionInfo.QuestionOption option = getItem(position);

            // A missing proportion shows as 0%.
            Integer proportion = option.getProportion();
            if (proportion == null) {
                proportion = 0;
            }

            Resources res = getResources();

            // Without a numeral order, the label is the row's 1-based position followed by the "、"
            // mark. Position 0 gives "1、".
            String numberText = StringUtils.isEmptyText(option.getNumeralOrder()) ? ((position + 1) + "、") : StringUtils.textOrEmpty(option.getNumeralOrder());

            holder.number.setText(numberText);
            holder.number.setTextColor(res.getColor(R.color.pref_item_key_normal));

            holder.key.setTextColor(res.getColor(R.color.pref_item_key_normal));

            holder.mediaView.setMedias(option.getMedias());

            // A null selected flag counts as not ticked.
            boolean checked = option.getSelected() != null ? option.getSelected().booleanValue() : false;
            // Rows without text hide the content view, leaving only the number and the media.
            if (StringUtils.isEmptyText(option.getContent())) {
                holder.key.setVisibility(View.GONE);
            } else {
                holder.key.setVisibility(View.VISIBLE);
            }
            holder.key.setText(StringUtils.textOrEmpty(option.getContent()));

            if (showPercent) {
                holder.value.setVisibility(View.VISIBLE);
                holder.value.setTextColor(res.getColor(R.color.first_text_color));
                // Example: 4 joins at proportion 25 fill the format with 4 and "25%".
                holder.value.setText(getString(R.string.answer_join_person_percent_fmt, option.getJoinCount(), proportion + "%"));
            } else {
                holder.value.setVisibility(View.GONE);
            }

            if (checked) {
                // Ticked rows use the user's link colour when UserInfo has an instance, and the
                // app's link_text colour otherwise. The item view is also marked selected.
                int color = res.getColor(R.color.link_text);
                UserInfo userInfo = UserInfo.getInstance();
                if (userInfo != null) {
                    color = userInfo.resolveLinkColor(getContext());
                }
                holder.number.setTextColor(color);
                holder.itemView.setSelected(true);
            } else {
                holder.number.setTextColor(res.getColor(R.color.pref_item_key_normal));
                holder.itemView.setSelected(false);
            }

            return view;
        }

        class ViewHolder {
            View itemView;
            TextView number;
            TextView key;
            TextView value;
            QuestionnaireMediaView mediaView;
        }
    }
}
