/*
 * Shows a list of groups fetched from the server for the parent id and request type supplied by a
 * subclass, and opens a group's screen when a row is tapped. onCreate autowires the launch
 * arguments into the fields, and onActivityCreated then builds the loader and starts the first
 * request. Responses come back through onResponse: id 334 fills the list, and id 307 opens a group
 * fetched from the server. A tap first tries the local group table and only asks the server when
 * the group is not found there.
 */
package cn.soldalix.architecture.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.WaitAuthorListFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.Collection;
import java.util.List;

@FragmentName("BaseViewInfoFragment")
public abstract class BaseViewInfoFragment extends KvRecycleViewFragment<GroupInfo> {
    /**
     * Filled from the launch arguments by onCreate. When this is empty, handleGroupResp treats the
     * user as not a manager.
     */
    @SimpleAutowire("group_number")
    String mGroupNumber;


    /**
     * Only the exact string produced by String.valueOf(100000) makes handleGroupResp clear the
     * changed state for mParentId.
     */
    @SimpleAutowire("original_enable")
    String mOrgType;

    @SimpleAutowire("group_type")
    String mGroupType;

    @SimpleAutowire("parent_id")
    String mParentId;

    /**
     * Null until onActivityCreated runs, so loadData must not be called before then.
     */
    protected GroupManager infoLoader;

    /**
     * The intent opens clazz, but the arguments are injected against BaseViewInfoFragment, whose
     * annotated fields onCreate later fills.
     */
    public static Intent newIntent(Context context, String groupNumber,String groupType,String orgType,String parentId,Class clazz) {
        Intent intent = TitleBarFragment.newNormalIntent(context, clazz);
        ArgumentInjector.injectIntent(intent, BaseViewInfoFragment.class, groupNumber,groupType,orgType,parentId);
        return intent;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    /**
     * Called once from onActivityCreated to set the title bar text.
     */
    public abstract int getTitleResId();


    /**
     * Passed unchanged to getSchoolInfoByType and decides which groups the server returns for
     * mParentId.
     */
    @NonNull
    protected abstract String getRequestType();


    /**
     * Requests groups under mParentId for the current user. The weak listener sends the reply back
     * to onResponse.
     */
    protected void loadData() {
        infoLoader.getSchoolInfoByType(getCurrentUserId(),mParentId,getRequestType(),new WeakRefResponseListener(this));
    }


   /**
    * Both user-state resets run before the list check, so they happen even when the response holds
    * no groups. An empty or null list returns early and leaves the rows already in the adapter.
    */
   protected void handleGroupResp(GroupResp resp){
       if(!StringUtils.isEmpty(mOrgType) && String.valueOf(100000).equals(mOrgType)){
           UserInfo.getInstance().clearChangedWith(mParentId);
       }
       boolean isManager = !StringUtils.isEmpty(mGroupNumber) && ContentQueries.GroupMember.isManager(getActivity(), mGroupNumber, UserInfo.getInstance().getUserId(), UserInfo.getInstance().getUserId());
       if("5".equals(mGroupType) && isManager){
           UserInfo.getInstance().resetChanged();
       }
       List<GroupInfo> lists = resp.getGroups();
       if (Utility.isEmpty((Collection) lists)) {
           return;
       }
       adapter.setNewData(lists);
   }


    /**
     * The base class binds its own views first, and this then writes the group name into the key
     * view.
     */
    @Override
    public void convertItem(BaseRVHolderWrapper helper,GroupInfo item){
        super.convertItem(helper,item);
        helper.setText(R.id.key,item.getName());
    }

    /**
     * Request ids handled here are 334 and 307. Any other id goes to the superclass handler.
     */
    @Override
    public void onResponse(Response response){
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 334:
                GroupResp resp = (GroupResp) response.getData();
                handleGroupResp(resp);
                break;
            // Answers the server lookup that onItemClick starts when the group is not in the local
            // table. It also hides the progress shown there.
            case 307:
                GroupInfo item = ((GroupResp) response.getData()).getGroup();
                Intent intent = NormalActivity.newGroupIntent(getActivity(),
                        String.valueOf(item.getId()), item.getNumber(), item.getName(), item.getType());
                if (!StringUtils.isEmpty(item.getLogo())) {
                    intent.putExtra("group_avatar", item.getLogo());
                }
                intent.putExtra("from_view_id", item.getViewId());
                intent.putExtra("parent_id", String.valueOf(item.getParentId()));
                intent.putExtra("grade_name", item.getGradeType());
                intent.putExtra("group_online", true);
                startActivity(intent);
                dismissProgress();

                break;
            default:
                super.onResponse(response);

        }
    }

    /**
     * Order matters: the title comes from the subclass, the handler must exist before a weak
     * listener is used, and infoLoader must be built before loadData reads it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleRes(this,getTitleResId());
        ensureHandler();
        infoLoader = new GroupManager(getActivity().getApplicationContext());
        loadData();
    }

    /**
     * Fills the annotated fields from the fragment arguments before any later lifecycle step reads
     * them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArgumentInjector.autowire(getArguments(), this);
    }

    /**
     * A null item or an empty type does nothing. The types graduate and un_auth open their own
     * screens and need no lookup.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupInfo item = (GroupInfo) adapter.getItem(position);
        if(item == null){
            return;
        }
        String resultType = item.getType();
        if(StringUtils.isEmpty(resultType)){
            return ;
        }
        if ("graduate".equals(resultType)) {
            if(StringUtils.isEmpty(mParentId)){
                return;
            }
            Intent graduateIntent = NormalActivity.newGraduateIntent(getActivity(),mParentId);
            startActivity(graduateIntent);
            return;
        }
        if ("un_auth".equals(resultType)) {
            Intent authIntent = WaitAuthorListFragment.newIntent(getActivity(),mParentId);
            startActivity(authIntent);
            return;
        }
        // The progress shown here is dismissed on a local hit below, or later by the 307 response.
        showLoadingRes(R.string.please_wait);
        String groupId = item.getNumber();

        // Searches the local group table by number for the current user. A hit opens the group
        // screen without a network call.
        ContentQueries.GroupInfo2 info = ContentQueries.GroupInfo2.findByNumber(getActivity(),ClassTreeContract.GUris.gUri,groupId,getCurrentUserId());
        if(info!=null){
            Intent intent = NormalActivity.newGroupIntent(getActivity(), info.getGroupId(), info.getNumber(), info.getName(), info.getType());
            if (!StringUtils.isEmpty(info.getLogo())) {
                intent.putExtra("group_avatar", info.getLogo());
            }
            startActivity(intent);
            dismissProgress();
            return;
        }
        if(info == null){
            // Sends request id 307, so the reply lands in the 307 case of onResponse.
            GroupManager infoLoader = new GroupManager(getActivity().getApplicationContext());
            infoLoader.findGroupByGroupId(getCurrentUserId(),
                    groupId, 307, new WeakRefResponseListener(this));
        }else{
            Intent intent = NormalActivity.newGroupIntent(getActivity(), info.getGroupId(), info.getNumber(), info.getName(), info.getType());
            if (!StringUtils.isEmpty(info.getLogo())) {
                intent.putExtra("group_avatar", info.getLogo());
            }
            intent.putExtra("group_online", true);
            startActivity(intent);
            dismissProgress();
        }
    }
}
