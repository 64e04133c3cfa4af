/*
 * A compose screen for a check-in record posted under a parent message, built on the shared
 * content fragment. buildMessage takes the base message and adds the parent id, version "2" and,
 * when a JSON relation was passed in, one relation of type "cc". Group id, number, name and type
 * come from GroupSessionFacade in onCreate, not from the intent. When the message is done, the
 * screen returns an empty result and finishes.
 */
package cn.soldalix.architecture.clock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 发布卡打卡
 */
@FragmentName("PublicClockRecordNoQuestionFragment")
public class PublicClockRecordNoQuestionFragment extends BaseContentFragment {
    /**
     * Converted with Long.valueOf in buildMessage, so it must hold a numeric string or
     * NumberFormatException is thrown.
     */
    private String parentId;

    /**
     * JSON of a single GroupRelationInfo. When it is empty, no relation is attached.
     */
    private String jsonData;

    /**
     * The extra keys must match those read in onCreate.
     */
    public static Intent newIntent(Context context, String parentId,String jsonData) {
        Intent intent = NormalActivity.a(context, PublicClockRecordNoQuestionFragment.class);
        intent.putExtra("parent_id", parentId);
        intent.putExtra("json", jsonData);
        return intent;
    }


    @Override
    protected int getHintRes() {
        return R.string.input_content_please;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_clock_record_fragment;
    }

    @Override
    protected String getMessageType() {
        // Fixed message type string for this kind of record.
        return "125501";
    }

    @Override
    protected int getTitleRes() {
        return R.string.publish_commuter_title;
    }


    @Override
    protected void setupRecommendCheckbox(View view) {
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }


    @Override
    protected Message buildMessage(boolean back) {
        Message message = super.buildMessage(back);
        // A null from the base class means it declined to build the message; that result is passed
        // through without adding the parent or relation.
        if (message == null) {
            return null;
        }
        message.setParentId(Long.valueOf(parentId));
        message.version = "2";
        if (StringUtils.isNotEmpty(jsonData)) {
            // Parses exactly one relation and wraps it in a one-element list, because the fill
            // helper takes a list.
            GroupRelationInfo info = GsonUtil.getGson().fromJson(jsonData, GroupRelationInfo.class);
            List<GroupRelationInfo> groupRelationInfos = new ArrayList<>(1);
            groupRelationInfos.add(info);
            Utility.fillGroupRelationsWithType(message, groupRelationInfos, "cc");
        }
        return message;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        parentId = args.getString("parent_id");
        jsonData = args.getString("json");
        // Group context comes from the current session, so the record is posted to whichever group
        // is active.
        groupId = GroupSessionFacade.getGroupId();
        groupNumber = GroupSessionFacade.getGroupNumber();
        groupName = GroupSessionFacade.getGroupName();
        groupType = GroupSessionFacade.getGroupType();
    }

    @Override
    protected void onMessageDone(Message message) {
        // The empty Intent carries no extras.
        setResultAndFinish(new Intent());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Hides the visual-range control on the message bar.
        messageBar.setVisualRangeVisibility(View.GONE);
    }
}
