/*
 * Loads the groups waiting for authorisation through GroupManager and shows their names in a
 * recycler list. onCreate keeps the parent id, and onActivityCreated sets up the title bar and
 * layout manager, creates the manager and sends the request, whose reply reaches onResponse.
 * onPostActivityCreated shows a stored copy of the same list if one exists. Tapping a group starts
 * the authorisation screen with request code 1, which onActivityResult matches to reload the list.
 */
package c.a.a.schoolauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentIntentUtils;
import cn.soldalix.groups.utils.FragmentName;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * Lists the groups waiting for authorization under the parent id from the intent. Tapping one
 * opens the authorization screen, and a successful result reloads the list.
 */
@FragmentName("SchoolAuthFragment")
public class SchoolAuthFragment extends KvRecycleViewFragment<GroupInfo> {

    private String parentId;
    private GroupManager authManager;

    /**
     * authManager must already have been created in onActivityCreated. The "wait_author_list" tag
     * here is also part of the key that onPostActivityCreated looks up.
     */
    private void loadData() {
        authManager.getWaitAuthList(getCurrentUserId(), "wait_author_list", parentId, true, getWeakListener());
    }

    /**
     * The group id becomes the parent id that onCreate reads back.
     */
    public static Intent newIntent(Context context, String groupId) {
        Intent intent = FragmentIntentUtils.newIntent(context, SchoolAuthFragment.class);
        intent.putExtra("parent_id", groupId);
        return intent;
    }

    /**
     * Replaces the whole adapter list with the groups in the response.
     */
    private void showData(GroupResp info) {
        getAdapter().setNewData(info.getGroups());
    }


    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupInfo item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key, item.getName());
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // The reply is cast to GroupResp and replaces the list; other request ids go to the
            // superclass.
            case 315:
                showData((GroupResp) response.getData());
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTitleBar();
        setupLinearLayoutManager();
        setTitleText(R.string.wait_author_title);
        ensureHandler();
        authManager = new GroupManager(getActivity().getApplicationContext());
        loadData();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored.
        if (!isAdded()) {
            return;
        }

        // A cancelled result, or one with no data intent, goes to the
        // superclass and does not reload the list.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Request code 1 is the one onItemClick uses. The handler is ensured again before
                // loadData so the reply can be delivered.
                case 1:
                    //认证成功后刷新页面
                    this.ensureHandler();
                    this.loadData();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Arguments are not null-checked, so the fragment must be started through newIntent.
        this.parentId = arguments.getString("parent_id");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo categoryInfo = (GroupInfo) adapter
                .getItem(position);
        // A null item at the tapped position is ignored.
        if (null == categoryInfo) {
            return;
        }
        // The group's id, type and name are passed along with the parent id, and code 1 ties the
        // result back to onActivityResult.
        startActivityForResult(NormalActivity.First_Use_Anth(getActivity(), categoryInfo.getGroupId(), categoryInfo.getType(), categoryInfo.getName(), 0, null, this.parentId), 1);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        // The key is the parent id plus the same tag that loadData uses, so a list stored for this
        // parent is shown at once. With no stored copy, the list waits for onResponse.
        GroupResp info = obtainHelper(GroupResp.class, new String[]{parentId, "wait_author_list"});
        if (info != null) {
            showData(info);
        }
    }
}
