/*
 * Shows one group's details in a title-bar screen, set up from the fragment's arguments. onCreate
 * reads the group id, number, relation list, an optional JSON group record and an online flag;
 * onActivityCreated hands them to the GroupInfoLayout, then either uses the passed record directly
 * or reads a stored GroupInfo2 row by group id and starts loader 1 to refresh it. The online flag
 * picks the content URI used by both the lookup and the layout. Loader results and successful
 * activity results are forwarded to the layout, which is released, with the loader destroyed, in
 * onDestroyView. infoLayout is found in onViewCreated, so it exists before onActivityCreated and
 * the loader callbacks use it.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.SingleContentLoader;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.GroupInfoLayout;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 群组信息
 */
@FragmentName("GroupInfoFragment")
public class GroupInfoFragment extends TitleBarFragment
        implements LoaderManager.LoaderCallbacks, View.OnClickListener {

    /**
     * Decoded from the "group_info_string" argument; when present it replaces the database lookup
     * and the loader.
     */
    private GroupInfo groupInfo;
    // 群组ID
    private String groupId;
    /**
     * Starts from the arguments, is then overwritten from groupInfo or the looked-up row, and is
     * passed to the loader.
     */
    private String groupNumber;

    /**
     * Latest stored row for the group: first from the synchronous lookup in onActivityCreated,
     * then from each non-null loader result.
     */
    private ContentQueries.GroupInfo2 groupEntity;
    private GroupInfoLayout infoLayout;

    // 群组类型
    private String groupType;
    private TextView subTitleView;
    /**
     * A non-empty list on a fragment recreated from saved state makes onCreate finish the
     * activity.
     */
    private List<GroupRelationInfo> relationInfos;
    /**
     * Set from the "group_online" argument (default false); true selects ogUri instead of gUri.
     */
    private boolean online = false;

    @Override
    protected int popFragment() {
        // Layout resource that the title-bar base class inflates for this screen.
        return R.layout.group_info;
    }

    private ImagePicker getAvatarUtil() {
        return infoLayout.getChangeAvatarUtil();
    }

    /**
     * A null row (failed lookup) keeps the title from onViewCreated and leaves the subtitle
     * untouched.
     */
    private void bindGroupInfo(ContentQueries.GroupInfo2 gi) {
        if (gi == null) {
            return;
        }
        updateTitle(gi.getGroupType());
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(gi.getName()));
    }

    /**
     * Also stores the type in groupType. Example: "19" gives activity_group_info_title, "1" gives
     * group_info_title, "2" gives info_class_title; any other value, null included, leaves
     * type_res at -1 and the current title unchanged.
     */
    private void updateTitle(String type) {
        groupType = type;
        int type_res = -1;
        if ("1".equals(type)|| "19".equals(type)) {
            type_res = "19".equals(type) ? R.string.activity_group_info_title: R.string.group_info_title;
        } else if ("2".equals(groupType)) {
            type_res = R.string.info_class_title;
        }
        if(type_res == -1){
            return;
        }
        UIAction.setTitleRes(this, type_res);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View titleBar = view.findViewById(R.id.title_bar);
        titleBar.setVisibility(View.VISIBLE);
        infoLayout = (GroupInfoLayout)view.findViewById(R.id.window);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleRes(this, R.string.group_info_title);
        subTitleView = (TextView)view.findViewById(R.id.sub_title_text);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getAvatarUtil().onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        infoLayout.setFragment(this);
        // Setup runs before either branch, so the layout receives groupInfo even when it is null.
        infoLayout.setup(this, groupInfo, relationInfos, groupId, getGroupUri(), online);
        if (groupInfo != null) {
            this.groupNumber = groupInfo.getGroupId();
            subTitleView.setText(StringUtils.emptyIfNull(groupInfo.getName()));
        } else {
            if (!StringUtils.isEmpty(groupId)) {
                // Synchronous read, so the title and subtitle are filled before the loader
                // delivers; the number taken from this row is what onCreateLoader passes on.
                groupEntity = ContentQueries.GroupInfo2.findByGId(getActivity(), getGroupUri(), groupId, getCurrentUserId());
                if (groupEntity != null) {
                    groupNumber = groupEntity.getNumber();
                }
                bindGroupInfo(groupEntity);
                // Only started when no group record was passed and a group id exists; id 1 matches
                // the one destroyed in onDestroyView.
                getLoaderManager().initLoader(1, null, this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results reach the layout; any other result code goes to the base class
        // instead.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        infoLayout.onActivityResult(requestCode, resultCode, data);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupId = bundle.getString("group_id");
            groupNumber = bundle.getString("group_number");
            String relationInfoString = bundle.getString("relation_info_string");
            relationInfos = Utility.parseArrayList(relationInfoString, GroupRelationInfo.class);
            // When restored from saved state with relation data in the arguments, the hosting
            // activity is finished and the remaining arguments are not read.
            if(savedInstanceState!=null && relationInfos!=null&&!relationInfos.isEmpty()){
                getActivity().finish();
                return;
            }
            String groupInfoString = bundle.getString("group_info_string");
            // A null or empty string leaves groupInfo null, which sends onActivityCreated down the
            // lookup-and-loader path.
            if (groupInfoString != null && groupInfoString.length() > 0) {
                groupInfo = GroupInfo.fromJson(groupInfoString);
            }
            online = bundle.getBoolean("group_online", false);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id, number and user are captured when the loader is created; later changes to
        // groupNumber do not reach an existing loader.
        return new SingleContentLoader(getActivity(), groupId, groupNumber, getCurrentUserId());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (infoLayout != null) {
            infoLayout.release();
        }
        // Called even when the loader was never started because a group record was passed.
        getLoaderManager().destroyLoader(1);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // A null result keeps the previous row and the layout's current contents.
        if (data != null) {
            groupEntity = (ContentQueries.GroupInfo2) data;
            infoLayout.update(groupEntity);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    protected Uri getGroupUri() {
        return online ? ClassTreeContract.GUris.ogUri : ClassTreeContract.GUris.gUri;
    }
}
