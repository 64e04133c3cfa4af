/*
 * Shows a school or company profile passed in as JSON under the "text" argument and lets the user
 * submit an application to join it. onCreate reads the arguments and parses the profile, closing
 * the screen when there is none. onViewCreated binds the views and adjusts them for the company
 * case, and onActivityCreated fills them from the parsed profile. The auth row sends an applyAuth
 * request; the response handler finishes with a result on success, or shows the server's message.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.SchoolResponse;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.FileUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组信息
 */
@FragmentName("SearchGroupInfoFragment")
public class SearchGroupInfoFragment extends BaseFragment implements View.OnClickListener {
    
    /**
     * Parsed in onCreate. Every view fill and the submit call read from it.
     */
    protected SchoolResponse.School schoolInfo;
    protected String groupId;
    protected String groupNumber;//要申请加入的id
    /**
     * Set from the "select_type" argument and defaults to 0. It picks the title, and 1 also
     * changes the row layout.
     */
    private int selectType;//0 学校，1 公司
    private ImageView avatarView;
    private TextView groupNameView;//学校名称
    private TextView schoolFullNameView;//学校全名
    private TextView schoolAreaView;//学校地址
    private View schoolAreaLayout;
    private TextView schoolTypeView;//学校类型
    private View schoolTypeLayout;

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_group_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Missing profile fields are shown as empty text.
        groupNameView.setText(StringUtils.nullToEmpty(schoolInfo.getName()));
        schoolFullNameView.setText(StringUtils.nullToEmpty(schoolInfo.getFullName()));
        schoolAreaView.setText(StringUtils.nullToEmpty(schoolInfo.getAreaFullName()));
        schoolTypeView.setText(StringUtils.nullToEmpty(schoolInfo.getSchoolTypeName()));

        String avatarUrl = schoolInfo.getAvatar();
        // The avatar is loaded only when a URL exists and external storage is mounted. The image
        // is cut to a circle and uses the school cover drawable while loading, for an empty URL
        // and on failure. The thumbnail form of the URL is requested.
        if(!StringUtils.isEmpty(avatarUrl) && FileUtil.isExternalStorageMounted()) {
            final DisplayImageOptions options = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder().
                    resetViewBeforeLoading(true).cacheInMemory(true).
                    considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).
                    showImageOnLoading(R.drawable.ic_school_cover_small).
                    showImageForEmptyUri(R.drawable.ic_school_cover_small).
                    showImageOnFail(R.drawable.ic_school_cover_small).
                    postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true)).
                    build();
            avatarUrl = UrlHelper.ApiUrls.getThumbUrl(avatarUrl);
            ImageLoaderUtils.displayImageWithOptions(avatarView, avatarUrl, options);
        } else {
            // Cancels any load still bound to the view before setting the placeholder, so a late
            // result cannot replace it.
            ImageLoaderUtils.cancelDisplayTask(avatarView);
            avatarView.setImageResource(R.drawable.ic_school_cover_small);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if(id == R.id.auth_item) {
            // Sends the application with the profile parsed in onCreate and the group number from
            // the arguments.
            submitGroupInfo(schoolInfo, groupNumber);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments are read without a null check, so callers must supply them.
        groupId = bundle.getString("group_id");
        bundle.getString("group_name");
        groupNumber = bundle.getString("group_number");
        selectType = bundle.getInt("select_type",0);

        String text = bundle.getString("text");
        // An empty or unparseable "text" closes the screen.
        if (StringUtils.isEmpty(text)) {
            finishCurrent();
            return;
        }
        schoolInfo = SchoolResponse.School.parse(text);
        if (schoolInfo == null) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title comes from popFragment, which chooses school or company text from selectType.
        UIAction.setTitleText(this, popFragment());
        UIAction.setLeftImageButton(view, R.drawable.ic_back,this);
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        groupNameView = (TextView) view.findViewById(R.id.group_name);
        schoolFullNameView = (TextView) view.findViewById(R.id.school_full_name);
        schoolAreaView = (TextView) view.findViewById(R.id.school_area);
        schoolAreaLayout = view.findViewById(R.id.school_area_layout);
        schoolTypeLayout = view.findViewById(R.id.school_type_layout);
        schoolTypeView = (TextView) view.findViewById(R.id.school_type);
        view.findViewById(R.id.auth_item).setOnClickListener(this);
        // For a company the area row loses its divider background and the school type row is
        // hidden, so the area row becomes the last one.
        if (1 == selectType) {
            UIAction.setBackgroundKeepPadding(schoolAreaLayout,R.drawable.bg_pref_item_divider_none);
            schoolTypeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a request holding one GroupInfo: groupIdCopy is the group number, groupId is the
     * profile id as a string, and identify is "1". It does nothing when the profile or its id is
     * null.
     */
    protected void submitGroupInfo(SchoolResponse.School schoolInfo, String groupNumber) {
        if (schoolInfo == null || schoolInfo.getId() == null) {
            return;
        }
        GroupInfo g = new GroupInfo();
        g.setGroupIdCopy(groupNumber);
        g.setGroupId(String.valueOf(schoolInfo.getId()));
        g.setIdentify("1");

        List<GroupInfo> list = new ArrayList<GroupInfo>();
        list.add(g);

        GroupResp resp = new GroupResp();
        resp.setGroups(list);

        // ensureHandler is called before the loading dialog is shown. The listener is wrapped in a
        // weak reference, and the reply comes back to onResponse.
        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new GroupManager(getActivity()).applyAuth(resp, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // Only request id 290 is handled here. Code 1 counts as success and finishes with an empty
        // result Intent; any other reply shows its message. Other ids go to the base class.
        if (response.getRequestInfo().getRequestId() == 290) {
            BaseResp resp = (BaseResp) response.getData();
            if(resp != null && resp.getCode() ==1) {
                setResultAndFinish(new Intent());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.onResponse(response);
        }
    }

    protected String popFragment() {
        // selectType 0 gives the school title; any other value gives the company title.
        return getString(selectType == 0 ? R.string.school_info_title : R.string.company_info_title);
    }

}
