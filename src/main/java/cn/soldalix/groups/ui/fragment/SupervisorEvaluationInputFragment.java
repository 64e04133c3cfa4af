/*
 * Collects a score and an optional remark for one evaluation category and sends them as a message
 * of type "1168". onCreate reads the category, titles, ids and maximum score from the arguments.
 * buildMessage checks the score and fills in the message the base class built. doSend either
 * updates the existing message named by "msg_id" through MessageManager or falls back to the base
 * send. finishSend broadcasts a refresh of message lists before the base class finishes.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("SupervisorEvaluationInputFragment")
public class SupervisorEvaluationInputFragment extends BaseContentFragment {

    /**
     * Upper score limit from "max_value". It defaults to 0, in which case only a score of 0
     * passes.
     */
    private int maxValue;
    private int evaluationType;
    private String title;
    private String subTitle;
    private String parentId;
    private String groupId;
    private String categoryId;
    private String messageId;
    private EditText numberInput;
    private FaceEditText textInput;

    @Override
    protected boolean isForwardOnly() {
        return true;
    }

    @Override
    protected boolean shouldSaveLocally() {
        return false;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.input_supervison_evaluation, container, false);
    }

    @Override
    protected void doSend() {
        // With a msg_id the message is built as a draft and sent as an update to that message
        // instead of as a new send. An invalid score stops here after its toast.
        if (!StringUtils.isEmpty(messageId)) {
            Message message = buildMessage(true);
            if (message == null) {
                return;
            }
            ensureHandler();
            MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
            showLoadingWithId(R.string.submitting_data, false);
            manager.updateGroupMessage4(message, getCurrentUserId(), 4, new WeakRefResponseListener(this), ClassTreeContract.McUris.mcSUri);
        } else {
            super.doSend();
        }
    }

    /**
     * 创建消息
     *
     * @return 消息
     */
    @Override
    protected Message buildMessage(boolean isDraft) {
        Message msg = super.buildMessage(isDraft);
        if (null == msg) {
            return null;
        }
        String text = textInput.getText().toString().trim();
        String number = numberInput.getText().toString().trim();
        // An empty score shows a toast and returns null, which stops the send.
        if (StringUtils.isEmpty(number)) {
            showShortToast(getString(R.string.add_evaluate_input_score));
            return null;
        }
        int numberValue = Integer.parseInt(number);
        // The range is inclusive: with max_value 10, "0" and "10" pass, while "11" and "-1" are
        // rejected.
        if (numberValue < 0 || numberValue > maxValue) {
            showShortToast(getString(R.string.add_evaluate_input_right_score));
            return null;
        }
        // The message's extension gets group_id, while its group id gets parent_id.
        msg.setExtension(groupId);
        msg.setCategoryId(Long.valueOf(categoryId));
        // Type 1, the default, names the category by sub_title; other types use title.
        String categoryName = (evaluationType == 1) ? subTitle : title;
        msg.setCategoryName(categoryName);
        msg.setGroupId(parentId);
        if (!StringUtils.isEmpty(messageId)) {
            msg.setId(Long.parseLong(messageId));
        }
        if (!StringUtils.isEmpty(text)) {
            msg.setContent(text);
        }
        msg.setScore(Integer.parseInt(number));
        msg.setType("1168");
        // Score and category id are also stored as JSON through setMsgJson.
        ActivityData activityData = new ActivityData();
        activityData.setCategoryId(msg.getCategoryId());
        activityData.setScore(msg.getScore());
        msg.setMsgJson(activityData.toJson());
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        numberInput.requestFocus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            doSend();
        } else {
            super.onClick(v);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        evaluationType = arguments.getInt("type", 1);
        title = arguments.getString("title");
        subTitle = arguments.getString("sub_title");
        parentId = arguments.getString("parent_id");
        groupId = arguments.getString("group_id");
        categoryId = arguments.getString("category_id");
        // groupNumber and messageType are not declared in this class, so these lines set inherited
        // fields.
        groupNumber = arguments.getString("group_number");
        messageType = arguments.getString("message_type");
        messageId = arguments.getString("msg_id");
        maxValue = arguments.getInt("max_value", 0);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, title);
        UIAction.setSubTitleText(this, subTitle);

        numberInput = (EditText) view.findViewById(R.id.number);
        textInput = (FaceEditText) view.findViewById(R.id.text);
        // The footer's face, at, tag, record, file and visual_range controls are hidden, leaving
        // only the score and remark inputs.
        view.findViewById(R.id.face).setVisibility(View.GONE);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.tag).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);
        view.findViewById(R.id.file).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.footer).setBackgroundResource(R.drawable.bg_item_normal);

        textInput.setHint(getString(R.string.publish_group_evaluate_remark_hint));
        // The score hint includes the maximum, so the allowed range is shown to the user.
        numberInput.setHint(getString(R.string.supervisor_evaluation_title_max_value, maxValue));

    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    @Override
    protected void finishSend() {
        Intent intent = new Intent();
        // The refresh-message-list action goes out as a local broadcast before the base class
        // finishes the send.
        intent.setAction("cn.soldalix.classtree.action.REFRESH_MESSAGE_LIST");
        LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getActivity());
        lbc.sendBroadcast(intent);
        super.finishSend();
    }
}
