/*
 * Lists a group's apps in sections, each row with an on/off checkbox, and switches them on or off
 * on the server. A cursor loader with id 1 feeds the adapter; it is started in onActivityCreated
 * and destroyed with the view. A tap flips the row's display mode locally and stores the old value
 * in pendingApp and pendingDisplayMode. It then sends either an app relation edit, for rows with a
 * relation id, or a group meta data update, for the row with id -105. Replies 284 and 285 redraw
 * the list on success, and onResponseError writes the stored mode back.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.CheckBox;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.content.ContentQueries.GroupApp;
import cn.soldalix.groups.logic.content.ContentQueries.GroupMember;
import cn.soldalix.groups.logic.content.ContentQueries.MessageExt;
import cn.soldalix.groups.logic.loader.GroupAppCursorLoader;
import cn.soldalix.groups.logic.transport.data.GroupAppRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionAndContentFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 群功能开关
 */
@FragmentName("GroupSwitchFragment")
public class GroupSwitchFragment2 extends SectionAndContentFragment<GroupApp>
        implements View.OnClickListener, LoaderManager.LoaderCallbacks {

    private String groupId;
    private String groupName;
    private String groupNumber;
    private GroupAppCursorLoader loader;
    private GroupManager groupManager;
    private GroupApp pendingApp;
    private int pendingDisplayMode;

    /**
     * Created lazily with the application context and kept for later taps.
     */
    private GroupManager getGroupManager() {
        if(groupManager == null){
            groupManager = new GroupManager(getActivity().getApplicationContext());
        }
        return groupManager;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_check;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // group app or meta data update
            case 284:
            case 285: {
                dismissProgress();
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    // The tapped item already holds its new display mode, so success only needs a
                    // redraw.
                    adapter.notifyDataSetChanged();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onResponseError(Response response) {
        // A refused or failed toggle puts the item's display mode back.
        int requestId = response.getRequestInfo().getRequestId();
        // Only one tap is remembered: a second tap before the first reply replaces pendingApp, so
        // only the latest item can be restored.
        if ((requestId == 284 || requestId == 285) && pendingApp != null) {
            pendingApp.setDisplayMode(pendingDisplayMode);
            adapter.notifyDataSetChanged();
        }
        super.onResponseError(response);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        int displayMode;
        GroupApp app = (GroupApp) adapter.getItem(position);
        // Rows without a relation id react only if their id is -105; any other such row returns
        // before anything changes.
        if (StringUtils.isEmpty(app.getRelationId())) { //横向列表
            if(app.getId() != -105){
                return;
            }
            pendingApp = app;
            pendingDisplayMode = app.getDisplayMode();
            String appDisplayMode = String.valueOf(app.getDisplayMode());
            // A display mode of 0 or 1 counts as on and becomes 2 (off); any other value becomes
            // 1. For example, 0 becomes 2, 2 becomes 1, and 1 becomes 2.
            if ("1".equals(appDisplayMode) || "0".equals(appDisplayMode)) {
                displayMode = Integer.parseInt("2");
            } else {
                displayMode = Integer.parseInt("1");
            }
            app.setDisplayMode(displayMode);
        } else {
            pendingApp = app;
            pendingDisplayMode = app.getDisplayMode();
            String appDisplayMode = String.valueOf(app.getDisplayMode());
            if ("1".equals(appDisplayMode) || "0".equals(appDisplayMode)) {
                displayMode = Integer.parseInt("2");
            } else {
                displayMode = Integer.parseInt("1");
            }
            app.setDisplayMode(displayMode);
        }

        // Relation rows go through editGroupApp, while the -105 row goes through addGroupMetaData
        // instead.
        if (!StringUtils.isEmpty(app.getRelationId())) {

            GroupResp r = new GroupResp();
            GroupAppRelationInfo relation = new GroupAppRelationInfo();
            // The relation id is parsed into a long; sort is left null, so only the id, the new
            // display mode and the group number are sent.
            relation.setId(Long.valueOf(Long.parseLong(app.getRelationId())));
            relation.setDisplayMode(app.getDisplayMode());
            relation.setGroupId(groupNumber);
            relation.setSort(null);
            ArrayList<GroupAppRelationInfo> relations = new ArrayList<>();
            relations.add(relation);
            r.setAppRelations(relations);
            ensureHandler();
            showLoadingRes(R.string.submitting_data);
            getGroupManager().editGroupApp(r, getCurrentUserId(), new WeakRefResponseListener(this));

        } else if(-105 == app.getId()){

            // Looks up the latest stored m_group_chat_on entry for this group and user. If one
            // exists, its mId becomes the meta data id; otherwise the meta data goes out without
            // an id.
            MessageExt messageExt = MessageExt.findLatestByTypeAndEx(getActivity(), groupNumber,
                    "m_group_chat_on", getCurrentUserId());
            GroupResp r = new GroupResp();
            MetaData metaData = new MetaData();
            if(messageExt != null) {
                metaData.setId(Long.parseLong(messageExt.getMId()));
            }
            metaData.setExtension(groupNumber);
            metaData.setMetaType("m_group_chat_on");
            // Since the toggle yields only 1 or 2, the value sent is "true" after switching on and
            // "false" after switching off.
            metaData.setObj("1".equals(String.valueOf(app.getDisplayMode())) ? "true" : "false");
            List<MetaData> mData = new ArrayList<>();
            mData.add(metaData);
            r.setMetaDatas(mData);
            ensureHandler();
            showLoadingRes(R.string.submitting_data);
            getGroupManager().addGroupMetaData(r, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    public void convertSection(BaseRVHolderWrapper holder, GroupApp groupApp) {
        super.convertSection(holder, groupApp);
        holder.setText(R.id.section_title, StringUtils.orEmpty(groupApp.getAppCategoryName()));
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupApp groupApp) {
        super.convertItem(holder, groupApp);
        holder.setText(R.id.key, StringUtils.orEmpty(groupApp.getName()));
        String relationId = groupApp.getRelationId();
        CheckBox iv = (CheckBox) holder.getView(R.id.chk_is_work_on);

        // Listeners are cleared before setChecked because rows are reused. The box is disabled so
        // that taps reach the row click handler instead.
        iv.setOnCheckedChangeListener(null);
        iv.setOnClickListener(null);
        iv.setEnabled(false);
        iv.setClickable(false);
        // Switchable rows (those with a relation id, or id -105) show the on/off drawable, checked
        // unless the mode is 2. Other rows show the fixed drawable and are always checked.
        if (!StringUtils.isEmpty(relationId) || -105 == groupApp.getId()) {
            iv.setButtonDrawable(getResources().getDrawable(R.drawable.on_off_checkbox));
            iv.setChecked(!"2".equals(String.valueOf(groupApp.getDisplayMode())));
        }else{
            iv.setButtonDrawable(getResources().getDrawable(R.drawable.on_unable_off_checkbox));
            iv.setChecked(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        bundle.getString("group_type");
        // Without a group id the screen is closed, but the rest of onCreate still runs.
        if(StringUtils.isEmpty(groupId)){
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

            showShortToast2(R.string.group_switch_title);
            showLongToast(StringUtils.orEmpty(groupName));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        GroupMember.isManager(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        // Loader id 1 is the only one this fragment starts; onCreateLoader and onLoadFinished
        // ignore other ids.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroyed with the view, so a recreated view starts it again through initLoader.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                // An existing loader is reused, and onContentChanged makes it load again rather
                // than keep its old result.
                if (loader == null) {
                    loader =  new GroupAppCursorLoader(getActivity(), groupNumber, null, getCurrentUserId());
                } else {
                    loader.onContentChanged();
                }
                return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 1:
                List<GroupApp> groupApps = (List<GroupApp>) data;
                // The loader result is cast to a list of GroupApp and replaces the adapter's data
                // wholesale.
                adapter.setNewData(groupApps);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }
}
