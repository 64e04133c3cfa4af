/*
 * Lets the user write a plan or log entry in reply to an existing message, on top of the compose
 * flow of BaseContentFragment. onCreate reads a title, a time string and the parent message id
 * from the arguments. buildMessage turns these into the outgoing Message and may replace the title
 * with one based on the weekday. onRequestResponse closes the screen once request 1026 succeeds.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.Calendar;
import java.util.Date;

/**
 * 发布工作或周记录
 */
@FragmentName("PublishPlanLogFragment")
public class PublishPlanLogFragment extends BaseContentFragment {

    /**
     * Default title from the arguments. getTitle returns it, and buildMessage may later overwrite
     * the message title with a weekday title.
     */
    private String title;
    /**
     * Time string from the arguments. It is sent as the extension type and also parsed as GMT time
     * to pick the weekday.
     */
    private String data;
    private String msgId;

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.week_log_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.week_log_hint;
    }

    @Override
    protected int getDraftMode() {
        return 2;
    }

    @Override
    protected String getTitle() {
        return title;
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 1026) {
            super.onRequestResponse(response);
            return;
        }

        dismissProgress();
        MessageResp resp = (MessageResp) response.getData();
        // A missing response body or a code other than 1 keeps the screen open with the error
        // shown, so the user can send again.
        if (resp != null && resp.getCode() == 1) {
            finishCurrent();
        } else {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            lastSendTime = System.currentTimeMillis();
        }
    }

    @Override
    protected Message buildMessage(boolean isShowError) {
        Message message = super.buildMessage(isShowError);
        if (message == null) {
            return null;
        }

        // Empty content is rejected with a toast only when isShowError is true. Otherwise an empty
        // message is still built.
        if (isShowError && StringUtils.isEmpty(message.getContent())) {
            showShortToast(getEmptyContentErrorRes());
            return null;
        }
        message.setTitle(getTitle());
        message.setGroupId(getGroupNumber());
        message.setExtensionType(data);
        // Long.parseLong throws NumberFormatException for a null or non-numeric msg_id, so a bad
        // id makes the whole build return null.
        try {
            message.setParentId(Long.valueOf(Long.parseLong(msgId)));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
        Utility.fillSenderInfo(message);
        fillMessageInfo(message);

        String[] weekArray = getResources().getStringArray(R.array.week_array);
        Date time = TimeFormatUtil.parseGmtTime(getActivity(), data);
        if (time != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 maps Monday to
            // index 0. For example, a Wednesday (4) picks weekArray[2]. Sunday gives -1, which
            // fails the range check, as does any index past the array, and the plain title stays.
            int week = calendar.get(Calendar.DAY_OF_WEEK) - 2;
            if (week >= 0 && week < weekArray.length) {
                message.setTitle(getString(R.string.week_log_title_fmt, weekArray[week]));
            }
        }

        return message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        title = args.getString("title");
        data = args.getString("data");
        msgId = args.getString("msg_id");
    }
}
