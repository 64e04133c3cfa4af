/*
 * Lets a group member post a reply to an existing relay. It reuses the base content editor and
 * tags the outgoing message with the reply message type and the parent relay's id. On success it
 * opens that relay's detail screen. newIntent puts the parent id and group extras into the intent,
 * and onCreate reads the id back from the arguments, so buildMessage depends on onCreate having
 * run first.
 */
package cn.soldalix.architecture.relay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;

@FragmentName("CommitRelayFragment")
public class CommitRelayFragment extends BaseContentFragment {

    private String parentId;

    public static Intent newIntent(Context context, ParameterEntity parameter) {
        Intent intent = NormalActivity.newIntent(context, CommitRelayFragment.class);
        // The parent id travels as a string and is turned into a number by Long.valueOf in
        // buildMessage, so it must hold a decimal number.
        intent.putExtra("parent_id", parameter.messageId);
        NormalActivity.putGroupExtras(intent, parameter.groupId, parameter.groupNumber, parameter.groupName, parameter.groupType);
        return intent;
    }

    @Override
    protected String getMessageType() {
        return "125701";
    }

    @Override
    protected int getTitleRes() {
        return R.string.immediately_relay;
    }

    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected void onMessageDone(Message message) {
        // The detail opened is the parent relay's, rebuilt from the group fields and parentId, not
        // the message just posted.
        startActivity(RelayDetailFragment.newIntent(getActivity(), ParameterEntity.builder(groupId, groupNumber, groupType, groupName, parentId).build()));
    }

    @Override
    protected void setupRecommendCheckbox(View view) {}

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_clock_record_fragment;
    }

    @Override
    protected Message buildMessage(boolean temp) {
        Message m = super.buildMessage(temp);
        // A null from super is passed back unchanged; only a built message gets the parent id.
        if (null != m) {
            m.setParentId(Long.valueOf(parentId));
        }
        return m;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing "parent_id" leaves parentId null, and buildMessage would then throw
        // NumberFormatException from Long.valueOf.
        parentId = bundle.getString("parent_id");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
