/*
 * Shows one contact's profile: a header with avatar and name, a list of the contact's relations
 * with each row's name as title and group name as value, and a chat footer unless the contact is
 * the current user. onCreate reads the group number and contact fields from the arguments, and
 * onViewCreated builds the header from them. onActivityCreated then requests the contact's
 * details, and handleResponse overwrites avatar, name and list with the first returned user. The
 * header views are kept in fields so the response can update them.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.UserListResp3;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("SchoolPersonInfoFragment")
public class SchoolPersonInfoFragment extends BaseListFragment2<UserListResp3.RelationInfo> {

    private String groupNumber;

    private String contactId;

    /**
     * Avatar and name start as the argument values and are replaced by the server's values; the
     * chat intent uses whichever are current.
     */
    private String contactAvatar;

    private String contactName;

    private ImageView avatarView;

    private TextView nickNameView;

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_client_contact_info_title;
    }

    private void addHeader() {
        // The header is filled from the argument values, so the screen shows the contact before
        // the request returns.
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.school_person_info_header, listView, false);
        avatarView = (ImageView) headerView.findViewById(R.id.avatar);
        nickNameView = (TextView) headerView.findViewById(R.id.nick_name);
        ImageLoaderUtils.displayAvatar(avatarView, contactAvatar);
        nickNameView.setText(StringUtils.nullToEmpty(contactName));
        ((TextView) headerView.findViewById(R.id.section_title)).setText(getString(R.string.person_memo_info_relations));
        listView.addHeaderView(headerView, listView, false);
    }

    private void addFooter() {
        // The footer's chat item is routed to onClick, which opens a chat with this contact.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.school_person_info_footer, listView, false);
        View chatBtn = footerView.findViewById(R.id.chat_item);
        chatBtn.setOnClickListener(this);
        listView.addFooterView(footerView, listView, false);
    }

    @Override
    protected String getItemTitle(UserListResp3.RelationInfo item) {
        return item.getName();
    }

    @Override
    protected String getItemValue(UserListResp3.RelationInfo item) {
        return item.getGroupName();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        // Only request id 287 is handled here; a null body or a code other than 1 shows the
        // response message through UIAction.
        if (requestId == 287) {
            UserListResp3 resp = (UserListResp3) response.getData();
            if (resp != null && resp.getCode() == 1) {
                List<UserListResp3.UserInfo2> list = resp.getUsers();
                if (list != null && !list.isEmpty()) {
                    // Only the first user in the result is used, and a null first entry leaves the
                    // screen unchanged.
                    UserListResp3.UserInfo2 userInfo = list.get(0);
                    if (userInfo == null) {
                        return;
                    }
                    contactAvatar = userInfo.getAvatar();
                    contactName = userInfo.getName();
                    ImageLoaderUtils.displayAvatar(avatarView, contactAvatar);
                    nickNameView.setText(StringUtils.nullToEmpty(contactName));

                    List<UserListResp3.RelationInfo> relationInfos = userInfo.getRelations();
                    // The relation list replaces the adapter items as a whole, and the list is
                    // then redrawn.
                    PrefItemAdapter2<UserListResp3.RelationInfo> adapter = getAdapter();
                    adapter.setItems(relationInfos);
                    adapter.notifyDataSetChanged();
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The request is sent after onViewCreated has stored the header views that handleResponse
        // writes to.
        ensureHandler();
        GroupManager m = new GroupManager(getActivity());
        m.getSchoolPersonInfo(getCurrentUserId(), groupNumber, contactId, new WeakRefResponseListener(this));
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_item) {
            // The chat opens with the latest name and avatar, so after a response it carries the
            // server's values.
            Intent intent = Chat.buildChatIntent(getActivity(), contactId, "1", contactName, contactAvatar, groupNumber, null, false);
            Chat.setFromNotification(intent, false);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        bundle.getString("group_id");
        contactId = bundle.getString("contact_id");
        contactAvatar = bundle.getString("contact_avatar");
        contactName = bundle.getString("contact_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addHeader();

        // There is no chat footer when the contact is the current user.
        if (StringUtils.textEquals(getCurrentUserId(), contactId)) {
            return;
        }
        addFooter();
    }
}
