/*
 * Lists the members of one group for a contact type so one of them can be picked.
 * onActivityCreated shows any cached GroupResp with code 1 straight away, then queries the server.
 * Both results go through showMembers into the inherited adapter. Picking a member that has a user
 * id ends the screen and returns that member as JSON under "text".
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 自定义样式中的信息选择
 */
@FragmentName("SelectStyleUserInfoFragment")
public class SelectStyleUserInfoFragment extends BaseListFragment2<GroupRelationInfo> {

    /**
     * Both come from the arguments in onCreate. Together with the user id they name the cache file
     * and the server query.
     */
    private String groupNumber;
    private String contactType;

    /**
     * 显示成员列表
     */
    private void showMembers(GroupResp groups) {
        // Replaces the adapter's items with the reply's relations and redraws. Callers only pass
        // replies whose code is 1.
        List<GroupRelationInfo> infos = groups.getRelations();
        PrefItemAdapter2<GroupRelationInfo> adapter = getAdapter();
        adapter.setItems(infos);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getTitleResId() {
        // "teacher" and "student" each get their own title. Any other value, including null, falls
        // back to the superclass title.
        if("teacher".equals(contactType)){
            return R.string.style_select_teacher_title;
        }else if("student".equals(contactType)){
            return R.string.style_select_student_title;
        }
        return super.getTitleResId();
    }

    @Override
    protected String getItemTitle(GroupRelationInfo object) {
        // A null name shows as empty text.
        return StringUtils.nullToEmpty(object.getName());
    }

    @Override
    protected String getItemValue(GroupRelationInfo object) {
        // A null extension shows as empty text.
        return StringUtils.nullToEmpty(object.getExtension());
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after detach are dropped, since getActivity() would then return
        // null.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // Request id 316 with code 1 refreshes the list. Otherwise the server message is shown
            // and the current list is kept.
            case 316: {
                GroupResp resp = (GroupResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    break;
                }
                showMembers(resp);
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        final String userId = this.getCurrentUserId();
        // The cached reply is shown first so the list is not blank while the network request runs.
        // The fresh reply then replaces it through handleResponse.
        String key = GroupManager.buildGroupFileKey(userId, this.contactType, this.groupNumber, null);
        GroupResp resp = Utility.readCacheFile(getActivity(), userId, key, GroupResp.class);
        if (resp != null) {
            if (resp.getCode() == 1) {
                showMembers(resp);
            }
        }
        ensureHandler();
        GroupManager manager = new GroupManager(getActivity().getApplicationContext());
        manager.queryGroupUserInfos(userId, contactType, this.groupNumber, true, new WeakRefResponseListener(this));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null. An absent key leaves its field null.
        Bundle bundle = getArguments();

        groupNumber = bundle.getString("group_number");
        contactType = bundle.getString("contact_type");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position minus header count below zero means a header row was tapped, so the tap is
        // ignored.
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }

        GroupRelationInfo info = (GroupRelationInfo) parent.getItemAtPosition(position);
        // A member without a user id is ignored, and the screen stays open.
        if (info != null && !StringUtils.isEmpty(info.getUserId())) {
            String text = info.toJson();
            Intent intent = new Intent();
            intent.putExtra("text", text);
            setResultAndFinish(intent);
        }
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }
}
