/*
 * Member picker for choosing people to @ in a message. With a msg_id argument, onActivityCreated
 * lists that message's distinct members from the local message-member table and shows them in
 * query order. In that mode the title is fixed and centred, the sub title is hidden and the hint
 * is empty. Without msg_id, every override here falls back to the parent.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择在消息中@的人
 */
@FragmentName("SelectMessagePrivateMembersFragment")
public class SelectPrivateMembersFragment extends SelectGroupMembersFragment {

    /**
     * Read in onCreate; getArguments() is dereferenced there without a null check, so arguments
     * must be supplied.
     */
    private String msgId;

    @Override
    protected boolean isSortByName() {
        // Keeps members in the order the query returns instead of sorting them by name.
        return false;
    }

    /**
     * Builds each entry's numeric id by parsing the user id, so user ids must be decimal values
     * that fit a long; null or empty input returns null, not an empty list.
     */
    protected List<GroupRelationInfo> appendSelectedGroups(List<ContentQueries.MessageMember> list) {
        if (list != null && !list.isEmpty()) {
            List<GroupRelationInfo> tList = new ArrayList<>();
            for (ContentQueries.MessageMember g : list) {
                GroupRelationInfo item = new GroupRelationInfo();
                item.setUserId(g.getUserId());
                item.setAvatar(g.getAvatar());
                item.setName(g.getName());
                item.setId(Long.parseLong(g.getUserId()));
                tList.add(item);
            }
            return tList;
        }
        return null;
    }

    @Override
    protected void updateTitle(String title) {
        View view = getView();

        // The title is only overridden in @ mode; the passed title is ignored there.
        if (view != null && !StringUtils.isEmpty(msgId)) {
            TextView titleTV = (TextView) view.findViewById(R.id.title_text);
            UIAction.setTitleRes(this, R.string.select_message_at_member_title);
            view.findViewById(R.id.sub_title_text).setVisibility(View.GONE);
            // 把title放到中间位置
            RelativeLayout.LayoutParams layoutParams
                    = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            // New layout params replace those from the layout, so only the centring rule applies
            // to the title.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleTV.setLayoutParams(layoutParams);
        } else {
            super.updateTitle(title);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without msg_id, the parent's own member loading is left as is.
        if (StringUtils.isEmpty(msgId)) {
            return;
        }

        List<ContentQueries.MessageMember> persons = ContentQueries.MessageMember.listDistinctMembers(
                ClassTreeContract.MmUris.mmUri,
                getActivity(),
                msgId, getCurrentUserId());
        updateMembers(appendSelectedGroups(persons));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        msgId = getArguments().getString("msg_id");
    }

    @Override
    protected String getHint() {
        if (StringUtils.isEmpty(msgId)) {
            return super.getHint();
        }
        // An empty hint in @ mode; otherwise the parent's hint.
        return "";
    }

}
