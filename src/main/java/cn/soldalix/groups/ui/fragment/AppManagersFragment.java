/*
 * Shows the app managers of one group for the current user and lets a change be submitted for one
 * of them. On activity creation it looks up the group's status in local content and closes the
 * screen if none is found. Otherwise it renders any cached manager response and then requests the
 * manager list. loadManagers turns each returned AppInfo into a GroupMember, stores the result in
 * members and shows it. A successful 310 reply cancels any pending list call and requests the list
 * again, a successful 311 reply is rendered through loadManagers, and every other request id goes
 * to the parent class.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.AppInfo;
import cn.soldalix.groups.logic.transport.data.AppInfos;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用管理员
 */
@FragmentName("AppManagersFragment")
public class AppManagersFragment extends GroupManagersFragment {

    /**
     * Read from the "app_title" argument in onCreate and shown as the subtitle, as empty text when
     * null.
     */
    private String appTitle;
    /**
     * Set to the host activity in onActivityCreated and used there for both content lookups and
     * the cache read.
     */
    private Context context;

    /**
     * Content URI resolved for the current user. It is tried first when looking up the group,
     * before the fixed group URI.
     */
    private Uri getAppUri() {
        return CommCheck.resolveUri(getActivity(), getCurrentUserId());
    }

    /**
     * Ignores a null response or any code other than 1, leaving the displayed list untouched. Each
     * AppInfo becomes one GroupMember, with its numeric id stored as text in the person id, e.g.
     * id 42 becomes "42".
     */
    @Override
    protected void loadManagers(GroupResp response) {
        if(response == null || response.getCode() != 1) {
            return;
        }
        ArrayList<ContentQueries.GroupMember> entities = new ArrayList<>();
        List<AppInfo> appInfos = response.getAppManagers();
        // With no app managers an empty list is shown, but members keeps its earlier value.
        if (appInfos == null || appInfos.isEmpty()) {
            showMembers(entities);
            return;
        }
        ContentQueries.GroupMember entity;
        for (AppInfo appInfo : appInfos) {
            entity = new ContentQueries.GroupMember();
            entity.setUserId(appInfo.getUserId());
            entity.setAvatar(appInfo.getAvatar());
            entity.setName(appInfo.getName());
            entity.setPersonId(String.valueOf(appInfo.getId()));
            entities.add(entity);
        }
        // members is replaced before showing, so it and the displayed list hold the same entities.
        members = entities;
        showMembers(entities);
    }

    /**
     * Does nothing when value is null. Otherwise it sends a one-item list to setAppManager, using
     * value as the group name along with the current status and message type. The reply comes back
     * to onRequestResponse through the weak listener.
     */
    @Override
    public void onSubmit(Long id, String value) {
        if (value != null ) {
            AppInfos.AppItem viewContainer = new AppInfos.AppItem();
            viewContainer.setId(id);
            viewContainer.setStatus(status);
            // Group type "5" leaves the group number unset on the item, matching the null msgNo
            // used for list requests.
            if(!"5".equals(groupType)){
                viewContainer.setGroupNumber(groupNumber);
            }
            viewContainer.setMessageType(messageType);
            viewContainer.setGroupName(value);
            viewContainer.setAction("d");

            showLoadingWithId(R.string.submitting_data, false);
            ArrayList<AppInfos.AppItem> viewContainers = new ArrayList<>();
            viewContainers.add(viewContainer);
            popFragment().setAppManager(viewContainers,getCurrentUserId(), status, new WeakRefResponseListener(this));
        }
    }

    /**
     * Returns early once the fragment is detached, so a late reply does no view work. Failed 310
     * and 311 replies fall through to the shared message at the end, while successful ones return
     * before it.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 310: {
                dismissProgress();
                GroupResp result = (GroupResp) response.getData();
                if(result != null && result.getCode() == 1) {
                    List<AppInfo> list = result.getApps();
                    if (list != null && !list.isEmpty()) {
                        // Only the first returned app is compared with the current user. On a
                        // match the flags of the grid are reset to 0.
                        AppInfo item = list.get(0);
                        if (StringUtils.isSameId(getCurrentUserId(), item.getUserId())) {
                            gridView.setFlags(0);
                        }
                    }
                    // The earlier list call is cancelled and dropped, so only the new request can
                    // deliver a list.
                    if (groupCall != null) {
                        groupCall.cancel();
                        groupCall = null;
                    }
                    String msgNo = "5".equals(groupType) ? null : groupNumber;
                    groupCall = popFragment().getAppManagerList(getCurrentUserId(), status, msgNo, messageType, new WeakRefResponseListener(this));
                    return;
                }
            }
            break;
            case 311:
                // The data is read as BaseResp for the code check and then cast to GroupResp for
                // rendering, so a 311 reply must carry a GroupResp.
                BaseResp result = (BaseResp) response.getData();
                if(result !=null &&result.getCode() ==1){
                    loadManagers((GroupResp)response.getData());
                    return;
                }
                break;
            default:
                super.onRequestResponse(response);

                return;
        }

        // Reached only by failed 310 or 311 replies.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Order matters here. The status must be found before the cache key and the request are built.
     * The cached response is shown first, so the screen fills before the network reply arrives.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        UIAction.setTitleRes(this,R.string.app_manager);
        // The subtitle is set only when groupName is non-null, but its text comes from appTitle.
        if (groupName != null) {
            UIAction.setSubTitleText(this,StringUtils.nonNull(appTitle));
        }

        String userId = getCurrentUserId();
        ContentQueries.GroupInfo groupInfo = ContentQueries.GroupInfo.findByNumber(context, getAppUri(), groupNumber, userId);
        // Falls back to the fixed group URI when the user-resolved URI has no row for this group
        // number and user.
        if(groupInfo == null) {
            groupInfo = ContentQueries.GroupInfo.findByNumber(context, ClassTreeContract.GUris.gUri, groupNumber, userId);
        }
        if(groupInfo != null){
            status = groupInfo.getPId();}
        // Without a status neither a cache key nor a request can be built, so the screen closes. A
        // group found in neither source, with status still empty, ends here.
        if (StringUtils.isEmpty(status)) {
            finishCurrent();
            return;
        }
        String msgNo = "5".equals(groupType) ? null : groupNumber;
        // Built from the same user, message type, msgNo and status as the request below, so the
        // cache read matches the list being fetched.
        String fileName = GroupManager.buildGroupFileKey(userId, messageType, msgNo, status);
        GroupResp result = Utility.readCacheFile(context, userId, fileName, GroupResp.class);
        if(result != null && result.getCode() ==1)  {
            loadManagers(result);
        }
        groupCall = popFragment().getAppManagerList(userId, status, msgNo, messageType, new WeakRefResponseListener(this));
    }

    /**
     * Only request code 0 with RESULT_OK and non-null data reloads the manager list. Every other
     * combination goes to the parent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 0: {
                    String msgNo = "5".equals(groupType) ? null : groupNumber;
                    groupCall = popFragment().getAppManagerList(getCurrentUserId(), status, msgNo, messageType, new WeakRefResponseListener(this));
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * getArguments() must be non-null here, since its result is dereferenced directly.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appTitle = getArguments().getString("app_title");
    }

	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The search bar is hidden here in the layout.
		view.findViewById(R.id.search_bar_layout).setVisibility(View.GONE);
	}


    @Override
    protected boolean finishActivity(){return true;}
}
