/*
 * Member picker that reuses the group member selection screen with its own title and prompt; the
 * is_first argument decides what a confirmed selection does.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("SelectChildEvaluationFragment")
public class SelectChildEvaluationFragment extends SelectGroupMembersFragment {

    private String messageType28;

    /**
     * Stays true when the is_first argument is absent.
     */
    private boolean isFirst = true;

    @Override
    protected void showSelectPrompt() {
        showShortToast(R.string.please_select_encourage_person_tip);
    }

    /**
     * An empty or null selection only shows the prompt. With isFirst, the chosen members and
     * message type go to a new evaluation screen and this one closes; otherwise the selection goes
     * back to the caller as JSON under the text extra.
     */
    @Override
    protected void finishWithSelection(ArrayList<GroupRelationInfo> items, boolean be) {
        if (items == null || items.isEmpty()) {
            showShortToast(R.string.please_select_encourage_person_tip);
        } else {
            if (isFirst) {
                Intent intent = NormalActivity.buildChildEvaluationIntent(getActivity(), groupId, groupNumber, groupName, messageType28, items, null);
                startActivityAndFinish(intent);
            } else {
                Intent data = new Intent();
                data.putExtra("text", GsonUtil.getGson().toJson(items));
                setResultAndFinish(data);
            }
        }
    }

    @Override
    protected void updateTitle(String subTitle) {
        UIAction.setTitleRes(this, R.string.encourage_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(subTitle));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        messageType28 = bundle.getString("message_type");
        isFirst = bundle.getBoolean("is_first", true);
    }
}
