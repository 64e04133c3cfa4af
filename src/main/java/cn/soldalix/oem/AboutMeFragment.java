/*
 * Builds the "me" page: a profile header with avatar, name and status, a relation block, an
 * optional teacher archive row, a list of app entry rows and a set of fixed menu rows, each
 * opening another screen on click. onActivityCreated first paints any cached user info stored
 * under key "11", then asks the server for fresh user info and for the app entry list. Replies
 * come back into handleResponse, which picks showUserInfo, showApps or the avatar branch by
 * request id. A new avatar chosen through the ImagePicker is kept in avatarPath and is only drawn
 * once the request-6 branch sees code 1. A local broadcast receiver posts message 0 to a handler,
 * and handleMessage then reloads the user info.
 */
package cn.soldalix.oem;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sport.SportTableContainerFragment;
import cn.soldalix.architecture.book.BookListContainerFragment;
import cn.soldalix.architecture.course.CourseTableContainerFragment;
import cn.soldalix.architecture.course.PersonCourseContainerFragment;
import cn.soldalix.architecture.user_base_info.ConsumptionTableFragment;
import cn.soldalix.architecture.user_base_info.HardwareSummaryFragment;
import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.MGApp;
import cn.soldalix.groups.R;
import cn.soldalix.groups.Versions;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.H5PageUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.UserBrief;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.Settings;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.fragment.RecycleBoxFragment;
import cn.soldalix.groups.ui.fragment.TeacherPraxisMistakeAnswerListFragment;
import cn.soldalix.groups.ui.fragment.VisionRecordListFragment;
import cn.soldalix.groups.ui.view.ParentBaseInfoView;
import cn.soldalix.groups.utils.BleManager;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImagePicker;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringBuilders;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.List;

/**
 * 我
 */
@FragmentName("AboutMeFragment")
public class AboutMeFragment extends TitleBarFragment implements  Handler.Callback, ImagePicker.PickCallback, ImagePicker.ResultCallback {

    private ImageView headerView;
    private TextView nameView;

    private ImagePicker imagePicker;
    /**
     * Set by onResult when an image is returned, and read by the request-6 branch of
     * handleResponse to draw the new avatar after the server accepts it.
     */
    private String avatarPath;
    /**
     * Stays null until showUserInfo receives non-null data; the wrong_topic click does nothing
     * while it is null.
     */
    private UserBaseInfoResp.UserBaseData userData;
    private UserManager userManager;
    private LinearLayout teacherDevItemLayout;
    private ParentBaseInfoView growRecordView;
    /**
     * Copied from userData in showUserInfo; onTagClick passes the first school's id to the
     * hardware summary screen.
     */
    private List<GroupRelationInfo.School> schools;
    private LinearLayout hardwareContainer;
    private TextView stateView;

    /**
     * Created and registered once per fragment instance in onViewCreated, and unregistered in
     * onDestroy.
     */
    private UIAction.CommonReceiver commonReceiver;


    private void loadUserInfo() {
        // The reply is not returned here; it arrives later through the fragment's weak listener,
        // so callers must not expect userData to be updated on return.
        userManager.getMyselfInfo2(getCurrentUserId(), getWeakListener());
    }

    /**
     * 展示老师发展档案
     *
     * @param baseData UserBaseInfoResp.UserBaseData
     */
    private void showTeacherDevItem(UserBaseInfoResp.UserBaseData baseData) {
        List<GroupRelationInfo> teachers = baseData.getTeachers();
        // With no teacher relations it returns before touching the layout, so the row keeps
        // whatever visibility it already had.
        if (Utility.isEmpty(teachers)) {
            return;
        }
        // Only the first teacher relation is shown; its name fills the value text, with null shown
        // as empty.
        GroupRelationInfo relation = teachers.get(0);
        teacherDevItemLayout.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated calls, such as cached data followed by fresh data, from
        // stacking duplicate rows.
        teacherDevItemLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.pref_item_img_key_a, teacherDevItemLayout, false);
        // Clicks on the row go to onClick, which dispatches on the view id.
        view.setOnClickListener(this);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageResource(R.drawable.ic_document_teacher);
        TextView key = (TextView) view.findViewById(R.id.key);
        key.setText(R.string.teacher_development_archive_title);

        TextView value = (TextView) view.findViewById(R.id.value);
        value.setText(StringUtils.emptyIfNull(relation.getName()));
        teacherDevItemLayout.addView(view);
        // Saves teacher info keyed by the current user id, together with the user's name and the
        // fixed label "user_self".
        AppPrefs.saveTeacherInfo(getActivity(),
                getCurrentUserId(), UserInfo.getInstance().getUserName(), "user_self");
    }

    /**
     * Rebuilds hardwareContainer with one row per app relation in the reply; a null or empty list
     * returns at once and leaves earlier rows as they were.
     */
    private void showApps(UserBaseInfoResp resp) {
        List<GroupRelationInfo> apps = resp.apps;
        if (Utility.isEmpty(apps)) {
            return;
        }
        hardwareContainer.removeAllViews();
        ViewUtil.setVisible(hardwareContainer);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (GroupRelationInfo relation : apps) {
            View view = inflater.inflate(R.layout.pref_item_img_key_a, hardwareContainer, false);
            // The icon comes from getTagIcon for the relation's type, which gives 0 for a type it
            // does not know; this fragment is the click listener.
            UIAction.bindIconLabelItem(view, R.id.item, relation.name, getTagIcon(relation.type), this);
            // The type string is kept as the tag, and every row shares the id R.id.tag_id, so
            // onClick sends all of them to onTagClick, which reads the tag back to choose a
            // screen.
            view.setTag(relation.getType());
            view.setId(R.id.tag_id);
            hardwareContainer.addView(view);
        }
    }

    private void showUserInfo(UserBaseInfoResp.UserBaseData userData) {
        // Null data hides the relation block and the teacher row but keeps the userData and
        // schools stored by an earlier call.
        if (userData == null) {
            growRecordView.setVisibility(View.GONE);
            ViewUtil.setGone(teacherDevItemLayout);
            return;
        }

        // Stored for later clicks: wrong_topic reads the teacher list, and onTagClick reads the
        // first school.
        this.userData = userData;
        schools = userData.schools;

        UserBaseInfoResp.UserState state = userData.getUserState();
        // Status text order: the explicit status text when non-empty, else the user state's text,
        // else an empty string.
        if (!StringUtils.isEmpty(userData.getStatusText())) {
            stateView.setText(StringUtils.emptyIfNull(userData.getStatusText()));
        } else {
            if (null != state) {
                stateView.setText(StringUtils.emptyIfNull(state.getState()));
            } else {
                stateView.setText("");
            }
        }

        // An empty avatar or name leaves the current image or text in place instead of clearing
        // it.
        if (!StringUtils.isEmpty(userData.getAvatar())) {
            ImageLoaderUtils.displayAvatar(headerView, userData.getAvatar());
        }

        if (!StringUtils.isEmpty(userData.getName())) {
            nameView.setText(StringUtils.emptyIfNull(userData.getName()));
        }
        List<GroupRelationInfo> relations = userData.getRelations();
        // The relation views are bound with this fragment as their click target.
        growRecordView.bindRelations(this, relations);
        showTeacherDevItem(userData);
    }

    private void onTagClick(View v) {
        // The tag is the relation type stored by showApps; a view with no tag returns without
        // doing anything.
        String tag = (String) v.getTag();
        if (tag == null) {
            return;
        }
        Intent intent = null;
        // Tags 1213, 1240, 1150, 1250 and 1249 each pick one screen; any other tag leaves intent
        // null, so nothing starts.
        if ("1213".equals(tag)) {
            intent = SportTableContainerFragment.newIntent(getActivity());
        } else if ("1240".equals(tag)) {
            intent = ConsumptionTableFragment.newIntent(getActivity());
        } else if ("1150".equals(tag)) {
            intent = BookListContainerFragment.newIntent(getActivity(), (String) null);
        } else if ("1250".equals(tag)) {
          //用户中心-我的订单
            StringBuilders.ChainStringBuilder pageUrlSB = StringBuilders.newBuilder();
            // Builds the path /userInfo/orders?tokenId=<token>&ClientId=<client id> with the raw
            // values, then Uri.encode escapes the whole path, including '?', '&' and '=', so it
            // travels as one value into the skip-page URL shown in the web view.
            pageUrlSB.append("/userInfo/orders?");
            pageUrlSB.append("tokenId=");
            pageUrlSB.append(UserInfo.getInstance().getToken());
            pageUrlSB.append("&");
            pageUrlSB.append("ClientId=");
            pageUrlSB.append(MGApp.getClientId(getActivity()));
            String pageUrl = pageUrlSB.build();
            String redirectHomeUrl = H5PageUrls.getInstance().buildSkipPageUrl(Uri.encode(pageUrl));
            intent = ViewWebPage.newIntent(getActivity(), getString(R.string.shop_my_order), redirectHomeUrl);

        } else if ("1249".equals(tag)) {			//添加硬件概览
            // schoolId stays null when the user has no schools; otherwise it is the id of the
            // first school stored by showUserInfo.
            Long schoolId = null;
            if (Utility.isNotEmpty(schools)) {
                schoolId = schools.get(0).id;
            }
            intent = HardwareSummaryFragment.newIntent(getActivity(), tag, schoolId);
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Covers the same five tags as onTagClick; any other tag, including null, returns 0 because
     * equals is called on the literal.
     */
    private int getTagIcon(String tag) {
        int drawableId = 0;
        if ("1213".equals(tag)) {
            drawableId = R.drawable.ic_me_sport;
        } else if ("1240".equals(tag)) {
            drawableId = R.drawable.ic_me_consume;
        } else if ("1150".equals(tag)) {
            drawableId = R.drawable.ic_me_book;
        } else if ("1250".equals(tag)) {
            drawableId = R.drawable.ic_me_order;
        } else if ("1249".equals(tag)) {			//添加硬件概览
            drawableId = R.drawable.ic_me_hardware;
        }
        return drawableId;
    }
    
    /**
     * @return 返回 AboutMeFragment 实例
     */
    public static AboutMeFragment newInstance() {
        Bundle args = new Bundle();
        AboutMeFragment fragment = new AboutMeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Created on first use and then reused, so the crop settings are applied once; it crops to a
     * 1:1 aspect with 640 by 640 output, and this fragment is passed for every callback argument.
     */
    private ImagePicker getImagePicker() {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(getActivity(), this, this, this);
            imagePicker.setCropSize(1, 1);
            imagePicker.setOutputSize(640, 640);
        }
        return imagePicker;
    }

    @Override
    public void onPicked(ImagePicker picker, String filePath) {
        // The picked file is passed to checkImage with the uploading-avatar text as its message.
        picker.checkImage(filePath, R.string.uploading_avatar, false);
    }

    @Override
    public void onResult(ImagePicker picker, String uri, Response response) {
        // A non-empty uri is kept as avatarPath and sent as the new avatar in both a
        // CategorySubmitReq item and a UserBrief; an empty uri dismisses progress and shows the
        // response's message.
        if (!StringUtils.isEmpty(uri)) {
            avatarPath = uri;
            CategorySubmitReq req = new CategorySubmitReq();
            CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
            // Long.parseLong throws NumberFormatException if the current user id is not numeric.
            item.setId(Long.valueOf(Long.parseLong(getCurrentUserId())));
            item.setAvatar(avatarPath);
            item.setStatus("1");
            dismissProgress();
            req.setUser(item);
            UserBrief brief = new UserBrief();
            brief.setUserId(getCurrentUserId());
            brief.setAvatar(avatarPath);
            // A separate UserManager is made for this call instead of reusing the userManager
            // field.
            UserManager loader = new UserManager(getActivity());
            loader.sendRegisterWithData(req, brief, new WeakRefResponseListener(this));
        } else {
            dismissProgress();
            UIAction.showResponseMessage(this, getActivity(), response, 0);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        getImagePicker().onPermissionsGranted(requestCode, perms);
    }

    @Override
    protected void handleResponse(Response response) {
        // Dispatches on the request id; any id not handled here goes to the parent class.
        switch (response.getRequestInfo().getRequestId()) {
            case 19: {
                // Request 19 is the app entry list, which is drawn by showApps.
                UserBaseInfoResp resp = (UserBaseInfoResp) response.getData();
                showApps(resp);
            }
                break;
            case 6: {				//修改头像
                dismissProgress();
                BaseResp r = (BaseResp) response.getData();
                // Code 1 counts as success and draws the stored avatarPath; null data or any other
                // code shows the response message and leaves the old avatar.
                if (r == null || r.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    ImageLoaderUtils.displayAvatar(headerView, avatarPath);
                    showShortToast(R.string.action_successful);
                }
            }
                break;
            case 11:{
                // Request 11 is user info; getUser may give null, which showUserInfo handles by
                // hiding the relation and teacher views.
                UserBaseInfoResp.UserBaseData userBaseData = ((UserBaseInfoResp) response.getData()).getUser();
                showUserInfo(userBaseData);

            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // 0 is the value given to the broadcast receiver in onViewCreated; returning false lets
        // the Handler's own handleMessage run as well.
        if (msg.what == 0) {
            loadUserInfo();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // userManager has to be created here, before loadUserInfo, which uses it. Views were bound
        // in onViewCreated, which runs earlier in the fragment lifecycle, so showUserInfo can use
        // them now.
        ensureHandler();
        userManager = new UserManager(getAppContext());

        // The cached reply is shown only when its code is 1, so the page is not blank while the
        // fresh request runs; the fresh reply later replaces it through handleResponse.
        UserBaseInfoResp resp = Utility.readCache(getActivity(), getCurrentUserId(),
                UserBaseInfoResp.class, String.valueOf(11));
        if (resp != null && resp.getCode() == 1) {
            UserBaseInfoResp.UserBaseData userBaseData = resp.getUser();
            showUserInfo(userBaseData);
        }
        loadUserInfo();

        // A second request, for the app entry list, is sent at the same time; its reply arrives
        // separately as request 19.
        userManager.getAppEntrance(getCurrentUserId(), getWeakListener());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 7001 to 7003 belong to the image picker; all others go to the parent
        // class.
        switch (requestCode) {
            case 7001:
            case 7002:
            case 7003: {
                getImagePicker().onActivityResult(requestCode, resultCode, data);
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.header: {
            }
            break;

            case R.id.recycle_box_item:{
                // Each case starts its screen directly and does not wait for a result.
                startActivity(RecycleBoxFragment.newIntent(getActivity()));
            }break;

            case R.id.per_space: {
                Intent intent = PersonSpaceFragment.newIntent(getActivity());
                startActivity(intent);
            } break;
            //老师发展档案
            case R.id.item:
            case R.id.teacher_dev_item:
                startActivity(NormalActivity.createTeacherDevIntent(getActivity()));
                break;

            case R.id.time_table: {
                startActivity(CourseTableContainerFragment.newIntent(getActivity(), null, null, null, null, PersonCourseContainerFragment.class));
            } break;
            case R.id.tag_id: {
                // Rows from showApps share this id; ensureEnabled is called on every tag click,
                // whatever the tag, before onTagClick chooses a screen.
                BleManager manager = BleManager.getInstance();
                manager.ensureEnabled();
                onTagClick(v);
            }
            break;

            case R.id.wrong_topic: {
                // Ignored until showUserInfo has stored data; any teacher relation picks the
                // teacher mistake list, otherwise the default mistake answer screen opens.
                if (userData == null) {
                    return;
                }
                //家长角色，就进入原来的错题集, 这里只要有老师发展档案，就显示老师端的错题集
                Intent intent;
                if (userData.getTeachers() != null && !userData.getTeachers().isEmpty()) {
                    intent = TeacherPraxisMistakeAnswerListFragment.newIntent(getActivity());
                } else {
                    intent = NormalActivity.createMistakeAnswerIntent(getActivity());
                }
                startActivity(intent);
            }
            break;

            case R.id.my_record:{
                Intent intent = VisionRecordListFragment.createIntent(getActivity());
                startActivity(intent);
            }
            break;
            case R.id.setting_item: {
                Intent intent = Settings.createIntent(getActivity());
                startActivity(intent);
            }
            break;
            default:
                // Ids not listed here, including R.id.setting from the header, go to the parent
                // class.
                super.onClick(v);
                break;
        }
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onViewCreated; since the field is never reset, a view
        // created again does not register a second one.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commonReceiver);

    }

    @Override
    protected int popFragment() {
        // Layout resource inflated as this fragment's view.
        return R.layout.about_me_frag;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // holderView gets a height equal to the status bar and the same negative top margin; for a
        // 24px status bar that is height 24 and topMargin -24, so it sits under the status bar and
        // the content below does not move.
        int moduleTopPadding = KeyboardUtils.getStatusBarHeight(getActivity());
        View holderView = view.findViewById(R.id.holderView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holderView.getLayoutParams();
        params.topMargin = -moduleTopPadding;
        params.height = moduleTopPadding;
        holderView.setLayoutParams(params);

        nameView = (TextView) findViewInRoot(R.id.name);
        stateView = (TextView) findViewInRoot(R.id.state);

        headerView = (ImageView) findViewInRoot(R.id.header);
        ImageView settingView = (ImageView) findViewInRoot(R.id.setting);

        headerView.setOnClickListener(AboutMeFragment.this);
        settingView.setOnClickListener(AboutMeFragment.this);
        // 老师发展item
        teacherDevItemLayout = (LinearLayout) findViewInRoot(R.id.teacher_dev_item);
        teacherDevItemLayout.setOnClickListener(AboutMeFragment.this);

        growRecordView = (ParentBaseInfoView) findViewInRoot(R.id.grow_record_layout);
        hardwareContainer = (LinearLayout) findViewInRoot(R.id.hardware_container);
        // The Handler uses the current thread's looper, which is the main thread during
        // onViewCreated, with this fragment as its callback.
        Handler handler = new Handler((Handler.Callback) this);
        // The null check makes registration happen once per fragment instance, even if the view is
        // created again.
        if (commonReceiver == null) {
            commonReceiver = new UIAction.CommonReceiver(this, handler,
                    0, "cn.soldalix.classtree.action.MODIFY_INFO");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.MODIFY_INFO");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commonReceiver, filter);
        }
        View timeTable = UIAction.bindIconItem(view, R.id.time_table, R.string.main_right_menu_class_schedule, R.drawable.ic_me_timetable, AboutMeFragment.this);
        // The class schedule row is shown only when the app version is TO_B.
        if (AppConfig2.appVersion == Versions.TO_B) {
            timeTable.setVisibility(View.VISIBLE);
        } else {
            timeTable.setVisibility(View.GONE);
        }
        View wrongTopic = UIAction.bindIconItem(view, R.id.wrong_topic, R.string.user_mistake_answer, R.drawable.ic_me_wrong_topic, AboutMeFragment.this);
        UIAction.bindIconItem(view, R.id.my_record, R.string.setting_my_record, R.drawable.ic_me_record, AboutMeFragment.this);
        UIAction.bindIconItem(view, R.id.recycle_box_item, R.string.recycle_box, R.drawable.ic_me_recycly_box, AboutMeFragment.this);
        // This row only gets a click listener here; its content comes from the layout.
        view.findViewById(R.id.per_space).setOnClickListener(AboutMeFragment.this);
        UIAction.bindIconItem(view, R.id.setting_item, R.string.setting, R.drawable.ic_about_me_setting, AboutMeFragment.this);


    }
}
