/*
 * Lists the user's groups so one can be picked for publishing a class medal. onActivityCreated
 * first renders a cached response, then requests the school class list, and onResponse renders the
 * fresh result through showGroups. Each sub-group becomes a clickable row whose tag holds its
 * info. A click opens PublishClassMedalFragment for a result, and a RESULT_OK reply closes this
 * page too.
 */
package cn.soldalix.architecture.classmedal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.soldalix.SimpleAutowire;

import java.util.List;

/**
 * 发表班级勋章 - 选择群组
 */
@FragmentName("ClassMedalSelectGroupFragment")
public class ClassMedalSelectGroupFragment extends TitleBarFragment {
    @SimpleAutowire("group_id")
    public String mGroupId;
    @SimpleAutowire("group_number")
    public String mGroupNumber;
    @SimpleAutowire("message_type")
    public String mMessageType;
    /**
     * 请求的 key
     */
    private String requestKey;
    /**
     * 列表显示容器
     */
    private LinearLayout listContainer;

    /**
     * 显示群组
     * @param resp 返回的群组数据
     */
    public void showGroups(GroupResp resp) {
        // The cache may be missing and failed responses carry another code, so both leave the
        // current list untouched; an empty group list also keeps it.
        if (resp == null || resp.getCode() != 1) {
            return;
        }

        List<GroupInfo> groups = resp.getGroups();
        if (!Utility.isNotEmpty(groups)) {
            return;
        }

        listContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Top-level entries serve only as headers, and an entry without sub-groups adds nothing,
        // not even its title.
        for (GroupInfo info : groups) {
            List<GroupInfo> subGroups = info.getGroups();
            if (Utility.isNotEmpty(subGroups)) {
                // 添加分组标题
                View itemView = inflater.inflate(R.layout.pref_item_title, listContainer, false);
                TextView keyView = (TextView) itemView.findViewById(R.id.key);
                keyView.setText(info.getName());
                listContainer.addView(itemView);

                // 添加分组下的子群组条目
                for (GroupBaseInfo baseInfo : subGroups) {
                    itemView = inflater.inflate(R.layout.pref_item_a, listContainer, false);
                    keyView = (TextView) itemView.findViewById(R.id.key);
                    keyView.setText(baseInfo.getName());
                    itemView.setOnClickListener(itemClickListener);
                    itemView.setTag(baseInfo);
                    listContainer.addView(itemView);
                }
            }
        }
    }

    @Override
    public void onResponse(Response response) {
        // Responses that arrive after the fragment has left its activity are ignored.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Only request 341 is handled here and others go to the base class. The same number keys
        // the cached response read in onActivityCreated.
        if (requestId != 341) {
            super.onResponse(response);
            return;
        }

        GroupResp resp = (GroupResp) response.getData();
        // A failed response shows its message and keeps whatever list is already on screen.
        if (resp == null || resp.getCode() != 1) {
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }

        showGroups(resp);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        // The key is looked up from the group number and current user and is passed along with the
        // class-list request.
        requestKey = ContentQueries.GroupInfo2.queryGroupId(activity, ClassTreeContract.GUris.gUri, mGroupNumber, getCurrentUserId());
        String userId = getCurrentUserId();
        // Showing the cache first fills the list before the network answers; showGroups ignores a
        // null cache.
        showGroups(obtainHelper(GroupResp.class, userId, String.valueOf(341)));

        ensureHandler();
        GroupManager groupManager = new GroupManager(activity.getApplicationContext());
        groupManager.getSchoolClassList(requestKey, userId, new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PUBLISH_MC: {
                // Closing on success takes the user back past this picker once the medal is
                // published.
                if (resultCode == Activity.RESULT_OK) {
                    finishCurrent();
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are read without a null check, so they must be set before the fragment is
        // created.
        Bundle arg = getArguments();
        mGroupId = arg.getString("group_id");
        mMessageType = arg.getString("message_type");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this,R.string.publish_class_medal);

        listContainer = (LinearLayout) findViewInRoot(R.id.list);
    }

    @Override
    protected int popFragment() {
        return R.layout.class_medal_select;
    }

    /**
     * 一个班级被点击
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GroupInfo group = (GroupInfo) v.getTag();
            // Passes the group id, number and message type this page was opened with, plus the
            // tapped row's name and tag.
            startActivityForResult(PublishClassMedalFragment.createIntent(getActivity(), mGroupId, group.getName(), mGroupNumber, mMessageType, group), REQUEST_PUBLISH_MC);
        }
    };

    /**
     * 发表班级勋章请求值
     */
    private static final int REQUEST_PUBLISH_MC = 1;
}
