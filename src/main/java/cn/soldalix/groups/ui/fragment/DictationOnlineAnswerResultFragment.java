/*
 * Shows a dictation answer result: a description line, then one row per non-null question with its
 * first option's answer text and a right or wrong mark, or an empty view when there is no content.
 * onCreate reads msg_id, message_type, group_name and an optional contact_id, and onViewCreated
 * binds the views that showAnswerResult writes to. onActivityCreated takes one of two paths. With
 * a contact_id it hides the content and requests that student's praxis through
 * getPraxisInfoByStudent, without a cache. Otherwise it shows a cached PraxisResp for the user,
 * message type and message id, then refreshes through popFragment. Responses 4355 and 4358 both
 * render through showAnswerResult.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PraxisRequestService;
import cn.soldalix.groups.logic.transport.data.AnswerItem;
import cn.soldalix.groups.logic.transport.data.PraxisResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 听写-个人听写在线听写答案
 */

@FragmentName("DictationOnlineAnswerResultFragment")
public class DictationOnlineAnswerResultFragment extends BaseFragment implements View.OnClickListener {

    private String msgId;
    private String messageType;
    private String groupName;
    private String contactId;

    private TextView keyView;
    private TextView sectionTitle;
    private View contentView;
    private View describeView;
    private LinearLayout answerContainer;
    private View emptyView;

    /**
     * 展示听写答案
     * @param content 听力答案
     */
    private void showAnswerResult(PushContent content) {
        // A null content switches to the empty view; any non-null content switches back to the
        // content view before filling it.
        if (content == null) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else {
            contentView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        keyView.setText(StringUtils.nullToEmpty(content.getDescribe()));
        sectionTitle.setText(R.string.home_work_answer_title);
        List<Question> questions = content.getQuestions();
        // removeAllViews runs only when there are questions, so content with no questions leaves
        // earlier rows in place.
        if (questions != null && !questions.isEmpty()) {
            answerContainer.removeAllViews();
            // Counts the non-null questions so the last rendered row can be recognised. For [q1,
            // null, q2] size is 2, and q2 gets index 2 and the no-divider background.
            int size = 0;
            for (Question q : questions) {
                if (q != null) {
                    size++;
                }
            }
            // index advances only for rendered rows, so numbering runs 1..size with no gaps for
            // null questions.
            int index = 1;
            for (Question q : questions) {
                if (q == null) {
                    continue;
                }
                // Inflated with attachToRoot false so the row is configured before addView appends
                // it.
                View v = LayoutInflater.from(getActivity())
                        .inflate(R.layout.dictation_online_answer_item, answerContainer, false);
                ImageView correctImg = (ImageView) v.findViewById(R.id.corrent_img);
                TextView content1 = (TextView) v.findViewById(R.id.content);
                TextView answerView = (TextView) v.findViewById(R.id.answer);
                List<AnswerItem> answerItems = q.getOptions();
                // Only the first option is shown; a question with no options still gets a row with
                // its texts left unset.
                if (answerItems != null && !answerItems.isEmpty()) {
                    AnswerItem item = answerItems.get(0);
                    if (item != null) {
                        content1.setText(getString(R.string.dictation_content_count, index, StringUtils.nullToEmpty(item.getAnswerText())));
                        // A null or non-ENABLED isCorrent counts as wrong, which shows the wrong
                        // icon and reveals the display content line.
                        if (item.getIsCorrent() != null && Constants.ToggleFlag.ENABLED.equals(item.getIsCorrent())) {
                            correctImg.setImageResource(R.drawable.ico_right);
                            answerView.setVisibility(View.GONE);
                        } else {
                            correctImg.setImageResource(R.drawable.ico_wrong);
                            answerView.setVisibility(View.VISIBLE);
                            answerView.setText(getString(R.string.dictation_online_answer, StringUtils.nullToEmpty(item.getDisplayContent())));
                        }
                    }
                }
                if (index == size) {
                    UIAction.setBackgroundKeepPadding(v, R.drawable.bg_pref_item_divider_none);
                }
                answerContainer.addView(v);
                index++;
            }
        }
    }

    /**
     * 触发需要数据
     */
    private void popFragment() {
        // Despite its name, this only shows loading and requests the praxis data by message id and
        // type.
        showLoading();
        PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
        // The response returns through the weak listener to handleResponse.
        requestService.getPraxisInfoByType(getCurrentUserId(), msgId, messageType, true, new WeakRefResponseListener(this));
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dictation_online_answer_result_view, container, false);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4355:
            // Both request ids are handled the same way.
            case 4358: {
                PraxisResp resp = (PraxisResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    // A failed response shows a message and leaves any cached answer on screen.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    showAnswerResult(resp.getPraxis());
                }
                break;
            }

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The student path returns early, so neither the cache nor popFragment is used.
        if (!StringUtils.isEmpty(contactId)) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            showLoading();
            PraxisRequestService requestService = new PraxisRequestService(getActivity().getApplicationContext());
            requestService.getPraxisInfoByStudent(getCurrentUserId(), msgId, contactId, new WeakRefResponseListener(this));
            return;
        }

        // Only the user id, message type and message id fill the key; every other part is null.
        String key = PraxisRequestService.buildFileKey(getCurrentUserId(), messageType, null, msgId, null, null, null, null, null, null, null);
        PraxisResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, PraxisResp.class);
        // Cached content is shown first, and popFragment then refreshes it either way.
        if (resp != null && resp.getCode() == 1) {
            showAnswerResult(resp.getPraxis());
        }

        popFragment();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        arguments.getString("group_number");// 群组流水号
        messageType = arguments.getString("message_type");
        groupName = arguments.getString("group_name");
        // contact_id stays null unless the key is present, which selects the cache-and-refresh
        // path in onActivityCreated.
        if (arguments.containsKey("contact_id")) {
            contactId = arguments.getString("contact_id");
        }

        // finishCurrent() does not stop the rest of this method. It only runs after all arguments are
        // read.
        if (StringUtils.isEmpty(msgId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.dictation_answer_situation_title);
        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, groupName);
        }
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // These fields are set before onActivityCreated, which is the first caller of
        // showAnswerResult.
        contentView = view.findViewById(R.id.content_view);
        describeView = view.findViewById(R.id.describe_view);
        // The description row gets the no-divider background while keeping its padding.
        UIAction.setBackgroundKeepPadding(describeView, R.drawable.bg_pref_item_divider_none);
        keyView = (TextView) describeView.findViewById(R.id.key);
        answerContainer = (LinearLayout) view.findViewById(R.id.praxis_content);
        sectionTitle = (TextView) view.findViewById(R.id.section_title);
        emptyView = view.findViewById(R.id.empty_view);
    }
}
