/*
 * Home screen fragment that shows the user's groups in a list, with a banner header on top, an add
 * menu behind the title's right button and a search bar. Much of its behaviour depends on
 * UserInfo's pending flag. When it is set, the group list is cleared, placeholder rows stand in
 * for groups, and taps on the add button or a placeholder open Login instead. Server replies come
 * back through the weak listener into onResponse, which branches on the request id: 360 fills the
 * banner, and 1086 carries the message that a banner tap asked for and opens it. Broadcasts about
 * the latest message are stored as unread details for the group held in the inherited
 * selectedItem.
 */
package cn.soldalix.oem;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UnreadCountManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.logic.transport.data.MediaResp2;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageListData;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.Login;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ViewOfficalAccountMessage;
import cn.soldalix.groups.ui.fragment.ClassTreeCreateClassFragment;
import cn.soldalix.groups.ui.fragment.ClassTreeSelectSchoolFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.oem.BaseHomeFragment;
import cn.soldalix.oem.view.BannerView;
import cn.soldalix.oem.view.IndexBannerView;

import java.util.ArrayList;
import java.util.List;

/**
 * OEM 首页
 */
@FragmentName("VCourseHomeFragment")
public class CourseHomeFragment extends BaseHomeFragment implements
        BannerView.ItemClickListener<MediaResp2.MediaItem> {

    /**
     * Created lazily in onBroadcastReceived and reused there to save incoming message text.
     */
    private UnreadCountManager courseSubmitter;
    /**
     * Holds the header banner. It is set in onViewCreated and filled by the 360 reply.
     */
    private IndexBannerView<MediaResp2.MediaItem> bannerView;  //首页轮播自定义布局
    /**
     * Only dismissed in onDestroy when not null.
     */
    private OptionPicker pageHelper;

    /**
     * Add menu popup, built once on first use and then reused.
     */
    private PopupWindow popupWindow;
    private ImageButton titleRightButton;
    /**
     * Builds the add menu popup on the first call and shows it under the title's right button;
     * later calls reuse it. Its four items route their clicks to this fragment's onClick.
     */
    private void loadHiddenGroupIds() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow();
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_class_tree, null, false);
            view.findViewById(R.id.scan_item).setOnClickListener(this);
            view.findViewById(R.id.add_class_item).setOnClickListener(this);
            view.findViewById(R.id.add_number_item).setOnClickListener(this);
            view.findViewById(R.id.add_school_item).setOnClickListener(this);
            // A non-null background together with setFocusable(true) lets the popup close on
            // touches outside it and on the back key.
            popupWindow.setBackgroundDrawable(new ColorDrawable());
            popupWindow.setContentView(view);
            popupWindow.setWidth((int) getActivity().getResources().getDimension(R.dimen.class_pop_width));
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
        }
        // Stops a second tap while the menu is open from showing it again.
        if (popupWindow.isShowing()) return;
        popupWindow.showAsDropDown(titleRightButton);
    }
    /**
     * Attaches an empty Bundle, so getArguments() is not null for this fragment.
     */
    public static CourseHomeFragment newInstance() {
        Bundle args = new Bundle();
        CourseHomeFragment fragment = new CourseHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.home_page_item;
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        // Listens for the local "action_lastest_message" broadcast, which reaches
        // onBroadcastReceived.
        registerLocalReceiver(new String[]{"action_lastest_message"});
    }

    /**
     * Placeholder rows that stand in for groups when the user is pending or has no groups. Each is
     * null until it is added as a header.
     */
    private View schoolItemView, classItemView, personItemView;
    /**
     * Fills a placeholder row with the given name and description string resources and a default
     * cover. Its clickable window then reports to onClick, which reads the tag set by the caller.
     */
    public void bindPlaceholder(View holder, int name, int des) {
        holder.findViewById(R.id.window).setBackgroundResource(R.drawable.bg_home_item_pressed);
        ((TextView) holder.findViewById(R.id.name)).setText(name);
        ((TextView) holder.findViewById(R.id.des)).setText(des);
        ((ImageView) holder.findViewById(R.id.avatar)).setImageResource(R.drawable.bg_default_class_cover_image);
        holder.findViewById(R.id.window).setOnClickListener(this);
    }
    /**
     * Banner tap handler: asks the server for the message behind the tapped item; the reply comes
     * back as request 1086 in onResponse.
     */
    @Override
    public void onItemClick8(MediaResp2.MediaItem item) {
        Long msgId = item.msgId;
        // Items without a real message id (null or 0) do nothing.
        if (msgId == null || msgId == 0) return;
        // A pending user on a special account is also ignored, so no loading dialog is shown.
        if (UserInfo.getInstance().pending && CommCheck.isSpecialAccount()) return;
        // The loading indicator is dismissed by the 1086 branch of onResponse.
        showLoadingRes(R.string.please_wait);
        MessageManager.getInstance(getAppContext()).queryMessageById2(item.msgId, getWeakListener());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> rejected) {
        super.onPermissionsDenied(requestCode, rejected);
        // Opens the scan screen with "scan_result" set to true even though the camera permission
        // was refused.
        Intent intent = NormalActivity.createScanIntent(getActivity());
        intent.putExtra("scan_result", true);
        startActivity(intent);
    }

    /**
     * A pending user always sees an empty list, whatever groups the loader delivered.
     */
    @Override
    public void setData2(List<GroupListLoader.GroupEntry> groupList) {
        if (UserInfo.getInstance().pending) {
            getAdapter().setNewData(null);
        } else {
            super.setData2(groupList);
        }
    }

    /**
     * Replies are told apart by request id. Ids not handled here go to the base class.
     */
    @Override
    public void onResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 360: {
                dismissProgress();
                MediaResp2 resp = (MediaResp2) response.getData();
                // Replaces the banner with the server's media list only when the response is
                // non-null, the list is non-empty and the banner view exists.
                if (resp != null && Utility.isNotEmpty(resp.medias) && ViewUtil.isNotNull(bannerView)) {
                    bannerView.setNewData(resp.medias);
                } else {
                    // Otherwise shows one local default banner picture. Its item has loacalFileId
                    // set and no fileId, so the binder in onViewCreated loads it from resources.
                    if (ViewUtil.isNotNull(bannerView)) {
                        List<MediaResp2.MediaItem> mediaItems = new ArrayList<>();
                        MediaResp2.MediaItem mediaItem = new MediaResp2.MediaItem();
                        mediaItem.loacalFileId = R.drawable.bg_ly_default_banner;
                        mediaItems.add(mediaItem);
                        bannerView.setNewData(mediaItems);
                    }
                }
                break;
            }
            // Reply to the message query started by onItemClick8.
            case 1086: {
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                // A null response or one without a message item just ends the loading state.
                Message messageItem = messageResp == null ? null : messageResp.getMessageItem();
                if (messageItem != null) {
                    String groupId = messageItem.getGroupId();
                    // Looks up the stored group matching the message's group id for the current
                    // user; without a match nothing is opened.
                    ContentQueries.GroupInfo2 groupInfo = ContentQueries.GroupInfo2.findByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupId, getCurrentUserId());
                    if (groupInfo == null) {
                        return;
                    }
                    // Opens the message viewer for that group and message id, passing the group's
                    // message URI built from its number.
                    Intent intent = ViewOfficalAccountMessage.newIntent(getActivity(), groupInfo.getGroupId()
                            , groupInfo.getNumber(), groupInfo.getType(), groupInfo.getName(), String.valueOf(messageItem.getId())
                            , MessageManager.buildMessageUri(groupInfo.getNumber()), false);
                    startActivity(intent);
                }
                break;
            }
            default: {
                super.onResponse(response);
                break;
            }
        }
    }

    /**
     * Adds placeholder rows when the group list is null or empty and hides them when groups exist.
     * Pending users are skipped entirely, and the base class is not called for them.
     */
    @Override
    protected void onItemsChanged(ArrayList<GroupListLoader.GroupEntry> groupList) {
        //用户未登录，
        if (UserInfo.getInstance().pending) {
            return;
        } else {
            super.onItemsChanged(groupList);
            // Each placeholder is created only while its field is still null, so repeated empty
            // updates don't add duplicate headers. The tags set here are what onClick switches on.
            if (groupList == null || groupList.isEmpty()) {
                if (schoolItemView == null) {
                    schoolItemView = addHeader(getItemLayout());
                    bindPlaceholder(schoolItemView, R.string.add_or_create_school, R.string.school_des);
                    schoolItemView.findViewById(R.id.window).setTag("add_school");
                }
                if (classItemView == null) {
                    classItemView = addHeader(getItemLayout());
                    bindPlaceholder(classItemView, R.string.join_class, R.string.class_des);
                    classItemView.findViewById(R.id.window).setTag("add_class");
                }
                if (personItemView == null) {
                    personItemView = addHeader(getItemLayout());
                    bindPlaceholder(personItemView, R.string.add_person_space, R.string.person_space_des);
                    personItemView.findViewById(R.id.window).setTag("add_person");
                }
            } else {
                // With groups present, existing placeholders are hidden, not removed.
                if (schoolItemView != null) {
                    schoolItemView.setVisibility(View.GONE);
                }
                if (classItemView != null) {
                    classItemView.setVisibility(View.GONE);
                }
                if (personItemView != null) {
                    personItemView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 重写 添加 事件
     *
     * @param v
     * @param id
     */
    @Override
    protected void onRightImageClicked(View v, int id) {
        // Pending users are sent to Login; anyone else gets the add menu popup.
        super.onRightImageClicked(v, id);
        /**
         * 用户未登录，点击加号，先去登录
         */
        if (UserInfo.getInstance().pending) {
            startActivity(Login.createIntent(getActivity()));
        } else {
            loadHiddenGroupIds();
        }
    }

    /**
     * Saves the broadcast's "text" as the latest message of the selected group, unless it matches
     * what is already stored.
     */
    @Override
    public void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        // Without a selected group there is no group id to store the message under.
        if (selectedItem == null) {
            return;
        }
        String stringExtra = intent.getStringExtra("text");
        // With no stored entry for the group, an empty detail is used, so any non-empty text
        // counts as new. For example, "hello" is saved once; a second broadcast with "hello" is
        // skipped only if latestMessages has been updated to it.
        UnreadCountManager.UnreadDetail unreadCount = latestMessages.get(selectedItem.getGroupId());
        if (unreadCount == null) {
            unreadCount = new UnreadCountManager.UnreadDetail();
        }
        if (StringUtils.isNotEmpty(stringExtra)) {
            if (!stringExtra.equals(unreadCount.content)) {
                // The creation time is read as a long extra (0 when absent) and formatted with
                // TimeFormatUtil.
                long current = intent.getLongExtra("create_course_by_apply ", 0);
                MessageListData.MessageItem messageItem = new MessageListData.MessageItem();
                ArrayList<MessageListData.MessageItem> list = new ArrayList<>();
                list.add(messageItem);
                messageItem.content = stringExtra;
                messageItem.groupId = selectedItem.getGroupId();
                messageItem.createTime = TimeFormatUtil.formatGmtMillis(getActivity(), current);
                if (courseSubmitter == null) {
                    courseSubmitter = new UnreadCountManager(getActivity());
                }
                // Writes a one-item list for the current user.
                courseSubmitter.saveQueriedNotifies(list, getCurrentUserId(), 1);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This replaces the sender set up by super, so that responses reach this fragment through
        // its weak listener; the banner (reply 360) is asked for with it.
        requestSender =  new GroupManager(getActivity().getApplication());
        // Replies to requests made through requestSender come back through the weak listener to
        // onResponse.
        requestSender.setListener(getWeakListener());
        requestSender.getAllSchoolConver(getWeakListener());
    }


    /**
     * Routes clicks from the add menu items, the search bar and the placeholder windows. Any id
     * other than R.id.window also goes on to the base onClick.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.scan_item) {
            // The scan screen is opened once the camera permission is handled; a refusal lands in
            // onPermissionsDenied. Cancelling does not close the activity.
            PermissionManager permissionManager = PermissionManager.getInstance();
            permissionManager.setFinishOnCancel(false);
            permissionManager.requestPermissionsFragment(this, android.Manifest.permission.CAMERA);
            popupWindow.dismiss();
        }
        if (id == R.id.add_class_item) {
            startActivity(ClassTreeCreateClassFragment.newIntent(getActivity()));
            popupWindow.dismiss();
        }

        if (id == R.id.add_number_item) {
            startActivity(NormalActivity.createAddNumberIntent(getActivity()));
            popupWindow.dismiss();
        }

        if (id == R.id.add_school_item) {
            startActivity(ClassTreeSelectSchoolFragment.createIntent(getActivity()));
            popupWindow.dismiss();
        }
        // The search bar container was given this fragment as its click listener in onViewCreated.
        if(id == R.id.container){
            // 搜索
            startActivity(SearchAllGroupsFragment.newIntent(getActivity()));
        }

        // Placeholder row taps: pending users go to Login, so the tags only matter once the user
        // is no longer pending.
        if (id == R.id.window) {
            if (UserInfo.getInstance().pending) {
                startActivity(Login.createIntent(getActivity()));
            } else {
                // Picks the screen from the tag set in onItemsChanged. "add_person" and unknown
                // tags open nothing.
                String showTag = (String) v.getTag();
                Intent intent = null;
                switch (showTag) {
                    case "add_school":
                        intent = ClassTreeSelectSchoolFragment.createIntent(getActivity());
                        break;
                    case "add_class":
                        intent = ClassTreeCreateClassFragment.newIntent(getActivity());
                        break;
                    case "add_person":
                        break;
                    default:
                        break;
                }
                if (null != intent) {
                    startActivity(intent);
                }
            }

        }else {
            super.onClick(v);
        }
    }

    /**
     * Closes the picker if one was created, after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pageHelper != null) {
            pageHelper.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleRightButton = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        // Sets the list background to white and shows the title's image button container.
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
        view.findViewById(R.id.img_btn_container).setVisibility(View.VISIBLE);
        // Puts the add icon on the title's right button, with this fragment as its handler.
        UIAction.setRightImageButton(view, R.drawable.ic_home_page_add, this);
        // The banner layout is added as a list header; the banner view is then taken from that
        // header.
        View headerView = addHeader(R.layout.banner_view);
        ((TextView) view.findViewById(R.id.hint)).setText(getString(R.string.search_message_hint, getString(R.string.home_page)));
        view.findViewById(R.id.container).setOnClickListener(this);
        bannerView = (IndexBannerView<MediaResp2.MediaItem>) headerView.findViewById(R.id.banner);
        bannerView.setItemClickListener(this);

        bannerView.setItemRes(R.layout.simple_banner_item);
        // Each banner page loads its cover from the server fileId when one is set, and otherwise
        // from the local drawable in loacalFileId.
        bannerView.setCoverListener(new BannerView.ItemBinder<MediaResp2.MediaItem>() {
            @Override
            public void bind(BannerView<MediaResp2.MediaItem> viewHolder, View convertView, MediaResp2.MediaItem item) {
                ImageView iv = (ImageView) convertView.findViewById(R.id.img);
                if (StringUtils.isNotEmpty(item.fileId)) {
                    ImageLoader.loadClassCoverByUrl(getActivity(), iv, item.fileId);
                } else {
                    ImageLoader.loadClassCoverByRes(getActivity(), item.loacalFileId, iv);
                }
            }
        });
        // Pending users get the three placeholder rows at once, without tags, since their taps go
        // to Login.
        if (UserInfo.getInstance().pending) {
            schoolItemView = addHeader(getItemLayout());
            classItemView = addHeader(getItemLayout());
            personItemView = addHeader(getItemLayout());
            bindPlaceholder(schoolItemView, R.string.add_or_create_school, R.string.school_des);
            bindPlaceholder(classItemView, R.string.join_class, R.string.class_des);
            bindPlaceholder(personItemView, R.string.add_person_space, R.string.person_space_des);
        }
    }

    /**
     * Layout resource returned for popFragment: the home search layout.
     */
    @Override
    protected int popFragment() {
        return R.layout.home_search_layout;
    }

}
