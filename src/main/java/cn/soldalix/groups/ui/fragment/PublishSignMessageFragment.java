/*
 * Composes and sends a sign-in message that carries a category, one position and optionally a
 * client group. Picker screens launched from onClick report back through onActivityResult, keyed
 * by request code, and they fill the shared category, position, client and member fields. The
 * position is also filled from device location fixes once the location permission request
 * completes. onActivityCreated reads the group's address-check switch and restores the last
 * category. doSend validates these fields, runs the optional distance check and saves the message.
 * The category extension value "1" or "2" decides two things: whether the client row shows, and
 * which stored addresses the sign-in position is measured against.
 */
package cn.soldalix.groups.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SendMessageProcess;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.location.LocationData;
import cn.soldalix.groups.logic.location.LocationHelper;
import cn.soldalix.groups.logic.location.LocationInfoCallback;
import cn.soldalix.groups.logic.transport.data.Address;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.DistanceCalculator;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishSignMessageFragment")
public class PublishSignMessageFragment extends BaseContentFragment implements LocationInfoCallback {
    /**
     * Last chosen or restored category; doSend and checkAddress read its extension, so it is set
     * alongside categoryId and categoryName in both places that fill them.
     */
    private CategoryResp.Category category = null;
    private TextView categoryText;
    private String categoryId = null;
    private String categoryName = null;
    private String clientGroupId = null;
    private String clientGroupNumber = null;
    private String clientGroupName = null;
    private String companyId;
    private TextView clientText;
    private TextView memberText;
    private LocationHelper locationHelper;
    private TextView addressText;
    /**
     * Single sign-in position; it is created lazily by either a location fix or the address
     * picker, and that one object is then updated in place.
     */
    private Position position;
    /**
     * True means no specific cc members; the member picker result resets it to true whenever its
     * selection is empty or cannot be parsed.
     */
    private boolean allMembers = true;
    private View clientView;
    /**
     * Whether the group has either of two apps; a category with extension "2" shows the client row
     * only when this is true.
     */
    private boolean clientEnabled = false;
    /**
     * Set in onActivityCreated from a per-company switch; false on every lookup miss, which makes
     * checkAddress accept any position.
     */
    private boolean addressCheckEnabled;
    /**
     * Starts true so the first onResume after creation does not restart location, because the
     * permission callback already starts it.
     */
    private boolean skipNextResume = true;
    /**
     * Uptime at the last pause, compared in onResume to decide whether a fresh location fix is
     * due.
     */
    private long pausedAt;
    /**
     * Members returned by the picker; used to preselect their user ids when the picker is
     * reopened.
     */
    private List<GroupRelationInfo> selectedMembers;
    /**
     * 地址是否被主动设置过
     */
    private boolean locationPicked;

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_sign_message;
    }

    @Override
    protected int getHintRes() {
        return R.string.sign_content_title;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.please_input_sign_content;
    }

    @Override
    protected int getTitleRes() {
        return R.string.new_sign_message_title;
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }

    /**
     * Either a chosen category or any position counts as unsaved content, so an automatic location
     * fix alone is enough to make this true.
     */
    @Override
    protected boolean hasContent() {
        if (!StringUtils.isEmpty(categoryName)) {
            return true;
        }

        if (position != null) {
            return true;
        }

        return super.hasContent();
    }


    /**
     * 位置消息回调函数
     *
     * @param resultCode 结果代码
     * @param locationData 位置数据
     */
    @Override
    public void onLocationData(int resultCode, LocationData locationData) {
        // Fixes can arrive after the fragment is detached; the guard stops them from touching
        // views or state.
        if (!isAdded()) {
            return;
        }

        if (locationData != null) {
            if (addressText != null) {
                // Each fix overwrites the coordinates and name, so the latest fix replaces an
                // address picked earlier unless onResume has skipped restarting location.
                if (position == null) {
                    position = new Position();
                }
                position.setLatitude(String.valueOf(locationData.getLatitude()));
                position.setLongitude(String.valueOf(locationData.getLongitude()));
                position.setName(locationData.getAddress());
                addressText.setText(StringUtils.emptyIfNull(position.getName()));
            }
        }
    }

    @Override
    protected void doSend() {

        // Guards against a second submit; setSubmitted is only set after the record is saved.
        if (isSubmitted()) {
            return;
        }

        if (StringUtils.isEmpty(categoryId)) {
            showShortToast(R.string.please_select_sign_type);
            return;
        }

        if (position == null) {
            showShortToast(R.string.please_select_sign_address);
            return;
        }

        // Runs only after the category and position checks, since checkAddress dereferences both
        // category and position.
        if (!checkAddress()) {
            return;
        }

        Message message = buildMessage(true);
        if (message == null) {
            return;
        }

        hideKeyboard();
        
        message.setCategoryName(categoryName);
        // categoryId is always built from a numeric category id with String.valueOf, so parsing it
        // back is expected to succeed.
        message.setCategoryId(Long.parseLong(categoryId));
        message.setTitle(categoryName);

        ArrayList<Position> positionList = new ArrayList<Position>(1);
        positionList.add(position);
        message.setPositions(positionList);
        message.setGroupNumber(getGroupNumber());
        message.setDeviceModel(Build.MODEL);
        // category is non-null here because categoryId is only ever assigned together with it.
        String extension = category.getExtension();
        message.setExtension(extension);

        Utility.fillSenderInfo(message);
        fillMessageInfo(message);

        // Client data is attached only while the client row is visible and both the client id and
        // number were returned by the client picker; with extension "1" the row is hidden, so no
        // client is sent.
        if (clientView.getVisibility() == View.VISIBLE && !StringUtils.isEmpty(clientGroupId) && !StringUtils.isEmpty(clientGroupNumber)) {
            GroupBaseInfo groupInfo = new GroupInfo();
            groupInfo.setId(Long.parseLong(clientGroupId));
            groupInfo.setGroupId(clientGroupNumber);
            groupInfo.setName(clientGroupName);
            ArrayList groupInfoList = new ArrayList(1);
            groupInfoList.add(groupInfo);
            ActivityData activityData = new ActivityData();
            activityData.setGroups(groupInfoList);
            String ext = activityData.toJson();
            message.setExtData(ext);
        }

        MessageManager manager = MessageManager.getInstance(getActivity().getApplicationContext());
        String userId = getCurrentUserId();
        ContentQueries.ContentRecord record = manager.saveMessage(message, userId);

        // A null record means the save failed: the fragment stays unsubmitted and open so the user
        // can retry.
        if (record != null) {
            setSubmitted(true);
            List<Media> medias = message.getMedias();
            // Messages with media go through the asynchronous send process by saved message id;
            // plain ones are sent locally with the in-memory message.
            if (medias != null && !medias.isEmpty()) {
                SendMessageProcess.getInstance(getActivity()).sendMessageAsync(record.getMsgId(), message.getGroupIdAlias(), userId);
            } else {
                sendLocalMessage(manager, message, userId);
            }
            finishSend();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
        // Called once the permissions are granted (or already held), so the helper is set up
        // after the request; the base's handler (the record panel) is not for this request.
        initLocationHelper();
    }

    /**
     * Called from the permission callback; the helper reports fixes back through onLocationData,
     * and onResume may call start again later.
     */
    protected void initLocationHelper() {
        locationHelper = new LocationHelper(getActivity(), false, this);
        locationHelper.registerListener();
        locationHelper.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();

        // The client feature counts as enabled when either of the two app ids is installed for
        // this group and user.
        clientEnabled = ContentQueries.GroupApp.hasApp(getActivity(), getGroupNumber(), "1046", userId)
                || ContentQueries.GroupApp.hasApp(getActivity(), getGroupNumber(), "1062", userId);


        // Walks from this group to its parent (queried with type "5"); the parent's number becomes
        // companyId, the key for the switch and the company addresses.
        ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.queryByNumber(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, userId);
        // Each early return below also skips restoring the cached category further down, so the
        // category stays empty in these cases.
        if (g == null) {
            addressCheckEnabled = false;
            return;
        }

        String pId = g.getPId();
        if (StringUtils.isEmpty(pId)) {
            addressCheckEnabled = false;
            return;
        }

        g = ContentQueries.GroupInfo2.queryById(getActivity(), ClassTreeContract.GUris.gUri, pId, userId, "5");
        if (g == null) {
            addressCheckEnabled = false;
            return;
        }
        companyId = g.getNumber();
        ContentQueries.MessageExt d = ContentQueries.MessageExt.queryByKey(getActivity(), companyId, "m_sign_compare_address_switch", userId);
        if (d == null) {
            addressCheckEnabled = false;
            return;
        }
        String obj = d.getObj();

        // Only a stored value equal to the ENABLED flag's string form turns the check on; a
        // missing or other value leaves it off.
        addressCheckEnabled = String.valueOf(Constants.ToggleFlag.ENABLED).equals(obj);

        CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType());
        if (category == null) {
            return;
        }

        PublishSignMessageFragment.this.category = category;
        categoryId = String.valueOf(category.getId());
        categoryName = category.getName();
        categoryText.setText(StringUtils.emptyIfNull(categoryName));
        String extension = category.getExtension();
        // Extension "1" hides the client row and "2" shows it when clientEnabled; any other value
        // leaves the row as it is, which is hidden from onViewCreated.
        if ("1".equals(extension)) {
            clientView.setVisibility(View.GONE);
        } else if ("2".equals(extension)) {
            if (clientEnabled) {
                clientView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Result of the category picker: a JSON category in the "text" extra, applied and
                // cached per user, group and message type for the next session.
                case 32768: {
                    if (data == null) {
                        return;
                    }

                    String json = data.getStringExtra("text");
                    if (StringUtils.isEmpty(json)) {
                        return;
                    }

                    CategoryResp.Category category = CategoryResp.Category.fromJson(json);
                    if (category == null) {
                        return;
                    }

                    categoryId = String.valueOf(category.getId());
                    categoryName = category.getName();
                    categoryText.setText(StringUtils.emptyIfNull(categoryName));

                    String extension = category.getExtension();
                    if ("1".equals(extension)) {
                        clientView.setVisibility(View.GONE);
                    } else if ("2".equals(extension)) {
                        if (clientEnabled) {
                            clientView.setVisibility(View.VISIBLE);
                        }
                    }

                    this.category = category;
                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), this.category);
                    break;
                }
                // Result of the address picker; locationPicked is set before the null check so
                // that the next onResume does not restart location and overwrite the choice.
                case 32769: {
                    locationPicked = true;
                    if (data == null) {
                        return;
                    }
                    double longitude = data.getDoubleExtra("longitude", 0);
                    double latitude = data.getDoubleExtra("latitude", 0);
                    String name = data.getStringExtra("address");
                    addressText.setText(StringUtils.emptyIfNull(name));
                    if (position == null) {
                        position = new Position();
                    }
                    position.setLongitude(String.valueOf(longitude));
                    position.setLatitude(String.valueOf(latitude));
                    position.setName(name);
                    break;
                }
                // Result of the cc member picker; every branch stores a GroupSelection through
                // saveCcPerson, with selectAll true unless a non-empty member list came back.
                case 402: {
                    String groupNumber = getGroupNumber();
                    String userId = getCurrentUserId();
                    String msgType = getMessageType();
                    GroupSelection groupSelection = null;
                    if (data == null) {
                        selectedMembers = null;
                        memberText.setText(R.string.publish_notice_members_all);
                        allMembers = true;
                        groupSelection = new GroupSelection();
                        groupSelection.setSelectAll(allMembers);
                        UserPrefsCache.saveCcPerson(getActivity(), userId, groupNumber, msgType, msgType, groupSelection);
                        return;
                    }

                    String relations = data.getStringExtra("text");
                    if (StringUtils.isEmpty(relations)) {
                        selectedMembers = null;
                        memberText.setText(R.string.publish_notice_members_all);
                        allMembers = true;
                        groupSelection = new GroupSelection();
                        groupSelection.setSelectAll(allMembers);
                        UserPrefsCache.saveCcPerson(getActivity(), userId, groupNumber, msgType, msgType, groupSelection);
                        return;
                    }

                    // Example: select_all false with a JSON list of 3 members shows the count
                    // format with 3; select_all false with an empty or unparseable list falls back
                    // to all members.
                    allMembers = data.getBooleanExtra("select_all", false);

                    Type type = new TypeToken<ArrayList<GroupRelationInfo>>() {}.getType();

                    List<GroupRelationInfo> list = null;
                    // A parse failure is only logged, which leaves list null and takes the
                    // all-members branch below.
                    try {
                        list = (List<GroupRelationInfo>) GsonUtil.getGson().fromJson(relations, type);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    selectedMembers = list;

                    if (allMembers == false && selectedMembers != null && !selectedMembers.isEmpty()) {
                        String memberStr = getString(R.string.publish_notice_members_fmt, selectedMembers.size());
                        memberText.setText(memberStr);
                        groupSelection = new GroupSelection();
                        groupSelection.setMembers(selectedMembers);
                    } else {
                        memberText.setText(R.string.publish_notice_members_all);
                        allMembers = true;
                        groupSelection = new GroupSelection();
                    }
                    groupSelection.setSelectAll(allMembers);
                    UserPrefsCache.saveCcPerson(getActivity(), userId, groupNumber, msgType, msgType, groupSelection);
                    break;
                }
                // Result of the client picker; when no group number comes back, all three client
                // fields are cleared together, so checkAddress and doSend never see an id without
                // a number.
                case 10009: {
                    String one = null;
                    String two = null;
                    String three = null;

                    if (data != null) {
                        one = data.getStringExtra("group_id");
                        two = data.getStringExtra("group_number");
                        three = data.getStringExtra("group_name");
                    }

                    if (StringUtils.isEmpty(two)) {
                        one = null;
                        two = null;
                        three = null;
                        clientText.setText("");
                    } else {
                        clientText.setText(StringUtils.emptyIfNull(three));
                    }
                    clientGroupId = one;
                    clientGroupNumber = two;
                    clientGroupName = three;
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        int requestCode = 0;
        int id = v.getId();
        // Each row launches its picker with the request code that onActivityResult switches on;
        // other views fall through to the base handler.
        if (id == R.id.sign_type_item) {
            intent = NormalActivity.createSignTypeIntent(getActivity(), getGroupNumber(), categoryId, categoryName);
            requestCode = 32768;

        } else if (id == R.id.sign_address_item) {
            intent = BaseSearchLocation.createIntent(getActivity());
            intent.putExtra("title", getString(R.string.sign_address_title));
            requestCode = 32769;

        } else if (id == R.id.person_select_item) {
            ArrayList<String> list = null;
            // Passes the distinct user ids of the current selection so the picker opens with them
            // checked; with no selection null is passed.
            if (selectedMembers != null && !selectedMembers.isEmpty()) {
                list = new ArrayList<String>();

                for (GroupRelationInfo r : selectedMembers) {
                    String id1 = r.getUserId();
                    if (!list.contains(id1)) {
                        list.add(id1);
                    }
                }
            }
            intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), true, list, null);
            GroupMembers.putSelectType(intent, 7);
            GroupMembers.putSelectAll(intent, allMembers);
            requestCode = 402;

        } else if (id == R.id.client_item) {
            intent = NormalActivity.createClientListIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName());
            requestCode = 10009;

        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The helper only exists once the permission callback ran, hence the null check before
        // releasing it.
        if (locationHelper != null) {
            locationHelper.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pausedAt = SystemClock.uptimeMillis();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (skipNextResume) {
            skipNextResume = false;
            return;
        }

        // Set by the address picker result; the return skips one location restart so the picked
        // address is kept.
        if (locationPicked) {
            locationPicked = false;
            return;
        }

        // Location restarts only after a pause of more than 300000 ms: a 4 minute pause (240000)
        // returns here, a 6 minute pause (360000) starts a new fix.
        long duration = SystemClock.uptimeMillis() - pausedAt;
        if (duration <= 60 * 5 * 1000) {
            return;
        }

        if (locationHelper != null) {
            locationHelper.start();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View categoryView = view.findViewById(R.id.sign_type_item);
        categoryView.setOnClickListener(this);
        UIAction.setKeyTextRes(categoryView, R.string.sign_type_title);
        categoryText = (TextView) categoryView.findViewById(R.id.value);
        UIAction.setValueHintRes(categoryView, R.string.hint_should);

        clientView = view.findViewById(R.id.client_item);
        clientView.setOnClickListener(this);
        // The client row starts hidden; only a category with extension "2" plus clientEnabled
        // shows it.
        clientView.setVisibility(View.GONE);
        clientText = (TextView) clientView.findViewById(R.id.value);
        UIAction.setKeyTextRes(clientView, R.string.publish_sign_client);
        UIAction.setValueHintRes(clientView, R.string.hint_optional);

        View memberView = view.findViewById(R.id.person_select_item);
        memberView.setOnClickListener(this);
        UIAction.setKeyTextRes(memberView, R.string.approval_cc_title);
        memberView.setVisibility(View.GONE);
        memberText = (TextView) memberView.findViewById(R.id.value);

        View addressView = view.findViewById(R.id.sign_address_item);
        addressView.setOnClickListener(this);
        addressText = (TextView) addressView.findViewById(R.id.value);
        UIAction.setKeyTextRes(addressView, R.string.sign_address_title);


        PermissionManager permission = PermissionManager.getInstance();
        // Cancelling the permission request finishes the screen, since sending requires a
        // position.
        permission.setFinishOnCancel(true);

        permission.requestPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Returns true as soon as one stored address lies within the sign map area of the current
     * position, using the haversine distance. Entries that are empty or fail to parse are skipped.
     * With no match, including an empty list, it shows the company or client failure toast and
     * returns false. Example: with range 500, a distance of 499.9 passes and 500 fails, since the
     * comparison is strict.
     */
    private boolean checkDistance(List<ContentQueries.MessageExt> list, boolean isCompany) {
        int range = UserManager.getSignMapArea(getActivity(), getCurrentUserId());
        // position was created from String.valueOf of double values, so it parses back as a
        // number.
        double self_latitude = Double.parseDouble(position.getLatitude());
        double self_longitude = Double.parseDouble(position.getLongitude());
        for (ContentQueries.MessageExt ext : list) {
            String obj = ext.getObj();
            if (StringUtils.isEmpty(obj)) {
                continue;
            }
            Address addr = Address.parse(obj);
            if (addr == null) {
                continue;
            }
            double s = DistanceCalculator.haversineDistance(addr.latitude, addr.longtitude, self_latitude, self_longitude);
            if (s < range) {
                return true;
            }
        }
        showShortToast(isCompany ? R.string.sign_in_fail_company : R.string.sign_in_fail_client);
        return false;
    }

    
    /**
     * 检查位置距离是否在有效范围内
     */
    private boolean checkAddress() {
        // With the switch off, every position is accepted.
        if (!addressCheckEnabled) {
            return true;
        }
        String c_groupNumber = category.getExtension();
        String userId = getCurrentUserId();
        // Extension "1" checks against the company's school addresses. A null result fails with
        // the not-set toast, while an empty list reaches checkDistance and fails with the company
        // toast.
        if ("1".equals(c_groupNumber)) {
            if (companyId == null) {
                return true;
            }
            String[] keys = new String[]{"m_school_address"};
            ArrayList<ContentQueries.MessageExt> company_addrs = ContentQueries.MessageExt.queryByKeys(getActivity(), companyId, keys, userId);
            if (company_addrs == null) {
                showShortToast(R.string.sign_in_fail_company_un_setting);
                return false;
            } else {
                return checkDistance(company_addrs, true);
            }
        } else if ("2".equals(c_groupNumber)) {
            // With no client chosen the check is skipped. Otherwise the client's addresses must
            // exist and one of them must be within range.
            if (StringUtils.isEmpty(clientGroupNumber)) {
                return true;
            }
            String[] keys = new String[]{"m_client_address"};
            List<ContentQueries.MessageExt> client_addrs = ContentQueries.MessageExt.queryByKeys(getActivity(), clientGroupNumber, keys, userId);
            if (client_addrs == null || client_addrs.isEmpty()) {
                showShortToast(R.string.sig_in_fail_client_un_setting);
                return false;
            } else {
                return checkDistance(client_addrs, false);
            }
        } else {
            return true;
        }
    }
}
