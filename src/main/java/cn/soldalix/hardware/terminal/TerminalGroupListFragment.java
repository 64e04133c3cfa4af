/*
 * Shows a sectioned list of smart hardware, or of school organisation groups, for one group, in a
 * mode picked by the messageType of the injected entity. onViewCreated takes messageType from that
 * entity, and onActivityCreated resolves schoolId from the locally stored group before loadData
 * sends the request for the current mode. onRequestResponse flattens each reply into sections3, a
 * flat list of header and item rows that it hands to the adapter. convertSection draws rows per
 * mode, and onItemClick opens detail or bind screens by indexing the same list. Add and modify
 * results come back through onActivityResult or a callback and trigger a reload.
 */
package cn.soldalix.hardware.terminal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import app.evrovex.EvroVexBindPlaceFragment;
import cn.soldalix.architecture.crm.GroupListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.TerminalRequests;
import cn.soldalix.groups.logic.VisionService;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.data.TerminalResp;
import cn.soldalix.groups.logic.transport.data.VBoxData;
import cn.soldalix.groups.logic.transport.data.VCardResp;
import cn.soldalix.groups.logic.transport.data.VLockerBoxsResp;
import cn.soldalix.groups.logic.transport.data.VPadSpaceResp;
import cn.soldalix.groups.logic.transport.data.VRoadGateResp;
import cn.soldalix.groups.logic.transport.data.VScreenSpacesResp;
import cn.soldalix.groups.logic.transport.data.EvroVexResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.hardware.terminal.vpad.BindVpadFragment;
import cn.soldalix.hardware.terminal.vcard.VCardsDetailFragment;
import cn.soldalix.hardware.terminal.vlocker.VLockerDetailsFragment;
import cn.soldalix.hardware.terminal.vroadgate.AddVRoadGateFragment;
import cn.soldalix.hardware.terminal.vroadgate.VRoadGateDetailsFragment;
import cn.soldalix.hardware.terminal.vscreen.VSreenCategorySettingFragment;
import cn.soldalix.hardware.terminal.vstation.AddVStationFragment;
import cn.soldalix.hardware.terminal.vstation.VStationDetailFragment;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.util.ArrayList;
import java.util.List;

/**
 * 智能硬件分组列表
 */
@FragmentName("TerminalGroupListFragment")
public class TerminalGroupListFragment extends GroupListFragment {
    /**
     * messageType selects exactly one mode, and each predicate below is an exact string match
     * against it; a null messageType makes every predicate false, so loadData sends nothing and no
     * row branch applies.
     */
    private boolean isTerminalListType() {
        return "1227".equals(messageType);
    }

    /**
     * 是否是学校组织架构类型
     */
    private boolean isSchoolGroupType() {
        return "1131".equals(messageType);
    }

    /**
     * 是否是储物柜列表
     */
    private boolean isLockerType() {
        return "1221".equals(messageType);
    }

    private boolean isPadType() {
        return "1226".equals(messageType);
    }


    // 感应柱
    private boolean isRoadGateType() {
        return "1282".equals(messageType);
    }

    private boolean isScreenType() {
        return "1246".equals(messageType);
    }

    // 车站
    private boolean isStationType() {
        return "1263".equals(messageType);
    }

    private boolean isCardType() {
        return "1243".equals(messageType);
    }

    private boolean isVPadType() {
        return "1204".equals(messageType);
    }

    private boolean isVisionType() {
        return "1279".equals(messageType);
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }


    private TerminalRequests terminalRequest;


    protected String schoolId; // 该用户所属学校id
    protected List<SectionWrapper> sections3;


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Copies this class's injected entity into the parent's field of the same name and reads
        // messageType from it; both happen before super.onViewCreated, so any parent setup that
        // reads them during that call already finds them.
        super.mEntity = mEntity;
        messageType = mEntity.messageType;
        super.onViewCreated(view, savedInstanceState);
        setTitleText(title);
        // Only school-group mode gets the tap-to-search behaviour: the text field is disabled, and
        // a tap on the surrounding layout goes to onClick, which opens the card detail screen
        // instead of filtering in place.
        if (isSchoolGroupType()) {
            View searchBarLayout = view.findViewById(R.id.search_bar_layout);
            //空白区域点击搜索
            searchBarLayout.setOnClickListener(this);
            SearchBar search_bar = (SearchBar) view.findViewById(R.id.search_bar);
            search_bar.setEditTextEnable(false);
        }
    }

    @Override
    protected int getItemLayout() {
        // Screen mode needs the layout with a hint view, because convertSection writes the
        // resident place name into R.id.hint for screens.
        return isScreenType() ? R.layout.pref_item_key_value_hint :
                R.layout.pref_item_a;
    }

    @Override
    protected int getSectionItemLayout() {
        // Screen and road-gate modes use the header layout with an arrow. In screen mode a header
        // tap opens the category settings in onItemClick.
        return isScreenType() || isRoadGateType() ? R.layout.list_section_item_arrow :
                super.getSectionItemLayout();

    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected boolean shouldRequest() {
        // Returns false; loading here is started from onActivityCreated through loadData once
        // schoolId is known.
        return false;
    }

    /**
     * Sends the one request that matches the current mode, after showing a loading indicator that
     * each handled case in onRequestResponse dismisses. Most modes query by schoolId, while card
     * and school-group modes query by groupNumber. Road-gate and station modes build a fresh
     * TerminalRequests rather than using the field, and station mode passes getWeakListener()
     * instead of a new WeakRefResponseListener.
     */
    protected void loadData() {
        showLoadingWithId(R.string.loading_data, true);

        ensureHandler();

        if (isTerminalListType()) {
            // terminalRequest is only created in onActivityCreated, just before its own loadData
            // call, so these branches rely on that call having run first.
            terminalRequest.getVBoxList(schoolId, new WeakRefResponseListener(this));
        } else if (isPadType()) {
            terminalRequest.getVPosList(schoolId, new WeakRefResponseListener(this));
        } else if (isScreenType()) {
            terminalRequest.getVScreenSpaces(schoolId, new WeakRefResponseListener(this));
        } else if (isSchoolGroupType()) { // 学校组织结构
            // School-group mode goes through GroupManager rather than terminalRequest, and its
            // reply is handled by the request id 270 case that builds GroupInfo rows.
            GroupManager.newInstance(getAppContext()).getSchoolClassByGroupId(groupNumber, getCurrentUserId(), false, 0L
                    , "school_group_list", false, new WeakRefResponseListener(this));
        } else if (isVPadType()) {
            terminalRequest.getVPadList(schoolId, new WeakRefResponseListener(this));
        } else if (isCardType()) {
            terminalRequest.getVCards(groupNumber, new WeakRefResponseListener(this));
        } else if (isLockerType()) { // 储物柜
            terminalRequest.queryVLocker(schoolId, new WeakRefResponseListener(this));
        } else if (isVisionType()) {
            new VisionService(getAppContext()).loadVisionPlaceList(schoolId, new WeakRefResponseListener(this));
        } else if (isRoadGateType()) { // 感应柱
            new TerminalRequests(getAppContext()).getVRoadGateList(schoolId, new WeakRefResponseListener(this));
        } else if (isStationType()) {
            String type = isStationType() ? "vstation" : null;
            new TerminalRequests(getAppContext()).hardwareCommQuerySchoolDetails(type, schoolId, getWeakListener());
        }
    }


    @Override
    public void convertSection(BaseRVHolderWrapper holder, SectionWrapper item) {
        if (isTerminalListType() || isPadType()) {
            TerminalResp.TerminalInfo aItem = (TerminalResp.TerminalInfo) item.t;

            holder.setText(R.id.key, aItem.name);

            // The value text is green-normal when isOnline is exactly "1" and warning-coloured for
            // anything else, including null. Box mode shows the serial number while pad mode shows
            // the code.
            holder.setTextColor(R.id.value, "1".equals(aItem.isOnline) ?
                    AppResources.getColor(R.color.pref_item_value_normal) :
                    AppResources.getColor(R.color.text_warn)).
                    setText(R.id.value, isTerminalListType() ? aItem.serialNumber : aItem.code);
        } else if (isScreenType()) {
            VScreenSpacesResp.Screen aItem = (VScreenSpacesResp.Screen) item.t;
            holder.setText(R.id.key, aItem.getPlaceName());
            holder.setText(R.id.hint, aItem.getResidentPlaceName());
            // For screens the online flag is the extension string, with the same "1" means normal
            // rule.
            holder.setTextColor(R.id.value, "1".equals(aItem.getExtension()) ?
                    AppResources.getColor(R.color.pref_item_value_normal) :
                    AppResources.getColor(R.color.text_warn)).
                    setText(R.id.value, aItem.getSerialNumber());
        } else if (isCardType()) {//卡片
            VCardResp.VCardEntry aItem = (VCardResp.VCardEntry) item.t;
            holder.setText(R.id.key, aItem.getName());
        } else if (isSchoolGroupType()) {// 学校组织结构
            GroupInfo aItem = (GroupInfo) item.t;
            holder.setText(R.id.key, aItem.getName());
        } else if (isVPadType()) {
            VPadSpaceResp.Vpad aItem = (VPadSpaceResp.Vpad) item.t;
            holder.setText(R.id.key, aItem.getName());
        } else if (isVisionType()) {
            EvroVexResp.Place aItem = (EvroVexResp.Place) item.t;
            holder.setText(R.id.key, aItem.name);
        } else if (isRoadGateType()) {
            VRoadGateResp.VRoadGateEntry aItem = (VRoadGateResp.VRoadGateEntry) item.t;
            holder.setText(R.id.key, aItem.name);
            // The value line depends on both counts. With errCount 0 only the normal count is
            // shown in the normal colour. With errCount 2 and normal count 0 the error-only string
            // is used. With errCount 2 and normal count 3 the combined string is formatted with
            // (3, 2). Every case with errors uses the warning colour.
            if (aItem.errCount == 0) {
                holder.setText(R.id.value, AppResources.getFormattedString(R.string.vroad_gate_normal_devices
                        , aItem.getNormalCount())).setTextColor(R.id.value, AppResources.
                        getColor(R.color.pref_item_value_normal));
            } else {
                String info;
                if (aItem.getNormalCount() == 0) {
                    info = AppResources.getFormattedString(R.string.vroad_gate_erro_devices
                            , aItem.errCount);
                } else {
                    info = AppResources.getFormattedString(R.string.vroad_gate_normal_and_erro_devices
                            , aItem.getNormalCount(), aItem.errCount);
                }
                holder.setTextColor(R.id.value, AppResources.
                        getColor(R.color.text_warn)).setText(R.id.value, info);
            }
        } else if (isLockerType()) { //储物柜
            VLockerBoxsResp.Box aItem = (VLockerBoxsResp.Box) item.t;
            holder.setText(R.id.key, aItem.getName());
            // For lockers the meaning is inverted from the other modes: getNormal() equal to "0"
            // means normal, and anything else, including null, shows the exception text in the
            // warning colour.
            holder.setText(R.id.value, getString("0".equals(aItem.getNormal()) ?
                    R.string.normal_name : R.string.exception_name));
            holder.setTextColor(R.id.value, "0".equals(aItem.getNormal()) ?
                    AppResources.getColor(R.color.pref_item_value_normal) :
                    AppResources.getColor(R.color.text_warn));
        } else if (isStationType()) {
            // Station rows reuse TerminalInfo, like box and pad rows, but always show the serial
            // number and pick the colour from isOnline in the same way.
            TerminalResp.TerminalInfo aItem = (TerminalResp.TerminalInfo) item.t;
            holder.setText(R.id.key, aItem.name);
            int color;
            holder.setText(R.id.value, aItem.serialNumber);
            if ("1".equals(aItem.isOnline)) {
                color = AppResources.getColor(R.color.pref_item_value_normal);
            } else {
                color = AppResources.getColor(R.color.text_warn);
            }
            holder.setTextColor(R.id.value, color);

        }
    }


    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {

    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {

    }

    private View newMsgView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(getActivity()
                , ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if (group == null) {
            return;
        }
        // The parent id of the group record is used as the school id for every later request and
        // detail screen.
        schoolId = group.getPId();
        if (StringUtil.isEmpty(schoolId)) {
            return;
        }
        // School-group and card modes get no add button; every other mode shows R.id.new_msg and
        // routes its taps to onClick.
        if (!isSchoolGroupType() && !isCardType()) {
            newMsgView = findViewInRoot(R.id.new_msg);
            newMsgView.setOnClickListener(this);
            ViewUtil.setVisibleIfHidden(newMsgView);
        }
        terminalRequest = new TerminalRequests(getActivity().getApplicationContext());
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == REQUEST_CODE_ADD || requestCode == REQUEST_CODE_MODIFY) {
            loadData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the intent that opens this fragment and injects the entity into it, so mEntity is
     * autowired from it when the fragment starts.
     */
    public static Intent createIntent(Context context, ParameterEntity entity) {
        Intent i = TitleBarFragment.newNormalIntent(context, TerminalGroupListFragment.class);
        ArgumentInjector.injectIntent(i, TerminalGroupListFragment.class, entity);
        return i;
    }


    /**
     * Autowired from the launch intent under the key "text". onViewCreated reads messageType from
     * it, so it must be present before the view is created.
     */
    @SimpleAutowire("text")
    private ParameterEntity mEntity;
    /**
     * Request codes matched in onActivityResult; add and modify both end in a plain reload.
     */
    private final static int REQUEST_CODE_ADD = 390;
    private final static int REQUEST_CODE_MODIFY = 391;
    /**
     * Place ids from the last vision reply that had places. It stays null until such a reply
     * arrives, and it is passed to the bind screen when adding or editing a place.
     */
    private ArrayList<String> placeIds;

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.new_msg) {
            Intent intent;
            if (isTerminalListType() || isPadType() ||
                    isScreenType() || isLockerType()) {
                AddTerminalFragment.start(this, groupNumber, messageType, schoolId, REQUEST_CODE_ADD);
            } else if (isVPadType()) {
                // Long.valueOf throws NumberFormatException if schoolId is not a plain number, so
                // this path depends on the group parent id being numeric.
                intent = BindVpadFragment.newIntent(getActivity(), Long.valueOf(schoolId)
                        , groupName);
                startActivityForResult(intent, REQUEST_CODE_ADD);
            } else if (isVisionType()) {
                intent = EvroVexBindPlaceFragment.newIntent(getActivity(), groupNumber, placeIds);
                startActivityForResult(intent, REQUEST_CODE_ADD);
            } else if (isRoadGateType()) {
                AddVRoadGateFragment.launch(this, schoolId, groupNumber, REQUEST_CODE_ADD);
            } else if (isStationType()) {
                intent = AddVStationFragment.newIntent(getActivity(), schoolId);

                // Station add uses a callback rather than onActivityResult, and the callback
                // reloads whatever result code it receives.
                startActivityWithCallback(intent, 4107, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent data) {
                        loadData();
                    }
                });
            }
        } else if (id == R.id.search_bar_layout) {
            if (isSchoolGroupType()) {
                // The flag is true only when groupType is "5"; the final argument is always true
                // on this search path and false on the item-click paths below.
                VCardsDetailFragment.start(getActivity(), messageType, parentId, groupId, groupName
                        , "5".equals(groupType), true);
            }
        } else {
            super.onClick(v);
        }
    }


    /**
     * Replaces the adapter contents with sections3, so row positions seen by onItemClick always
     * index this same list.
     */
    private void refreshData() {
        sectionAdapter.setNewData(sections3);
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (isAdded()) {
            Request request = response.getRequestInfo();
            VCardResp cardResp;
            Object data = response.getData();
            int sid = request.getRequestId();
            switch (sid) {
                case 65538: {
                    dismissProgress();
                    EvroVexResp aResp = (EvroVexResp) data;
                    List<EvroVexResp.Place> items = aResp.visionPlaces;
                    sections3 = new ArrayList<>();
                    // Null places are skipped both as rows and as ids, so placeIds lines up with
                    // the rows shown. An empty reply leaves the previous placeIds in place.
                    if (Utility.isNotEmpty(items)) {
                        placeIds = new ArrayList<>();
                        for (EvroVexResp.Place place : items) {
                            if (place == null) {
                                continue;
                            }
                            sections3.add(new SectionWrapper(place));
                            placeIds.add(String.valueOf(place.placeId));
                        }
                    }
                    break;
                }
                case 16388: {
                    dismissProgress();
                    VBoxData postData = (VBoxData) data;
                    sections3 = new ArrayList<>();
                    if (Utility.isNotEmpty(postData.typeVBoxes)) {
                        for (VBoxData.VBoxType item : postData.typeVBoxes) {
                            // Each type becomes a header row wrapping an empty TerminalInfo,
                            // followed by one row per device. The header text formats a single
                            // argument made by joining the type name and count into one string.
                            SectionWrapper wrapper = new SectionWrapper(new TerminalResp.TerminalInfo());
                            wrapper.isHeader = true;
                            wrapper.header = AppResources.getFormattedString(R.string.smart_terminal_device_num, item.typeName + item.count);
                            sections3.add(wrapper);
                            if (Utility.isNotEmpty(item.vBoxes)) {
                                for (TerminalResp.TerminalInfo posEntry : item.vBoxes) {
                                    sections3.add(new SectionWrapper(posEntry));
                                }
                            }
                        }
                    }
                    break;
                }
                case 16392: {
                    dismissProgress();
                    VBoxData postData = (VBoxData) data;
                    sections3 = new ArrayList<>();
                    if (Utility.isNotEmpty(postData.posCategories)) {
                        for (VBoxData.PosCategory item : postData.posCategories) {
                            SectionWrapper wrapper = new SectionWrapper(new TerminalResp.TerminalInfo());
                            wrapper.isHeader = true;
                            wrapper.header = AppResources.getFormattedString(R.string.smart_terminal_device_num, item.categoryName + item.count);
                            sections3.add(wrapper);
                            if (Utility.isNotEmpty(item.vPos)) {
                                for (TerminalResp.TerminalInfo posEntry : item.vPos) {
                                    sections3.add(new SectionWrapper(posEntry));
                                }
                            }
                        }
                    }
                    break;
                }
                // Flat list with no headers; null entries are dropped.
                case 16398: {
                    dismissProgress();
                    VPadSpaceResp padSpaceResp = (VPadSpaceResp) data;
                    sections3 = new ArrayList<>();
                    List<VPadSpaceResp.Vpad> vpads = padSpaceResp.vpads;
                    if (Utility.isNotEmpty(vpads)) {
                        for (VPadSpaceResp.Vpad entry : vpads) {
                            if (entry == null) {
                                continue;
                            }
                            SectionWrapper wrapper = new SectionWrapper(entry);
                            sections3.add(wrapper);
                        }
                    }
                    break;
                }
                case 16640:
                    dismissProgress();
                    cardResp = (VCardResp) data;
                    sections3 = new ArrayList<>();
                    List<VCardResp.VCardEntry> cardEntries = cardResp.getCards();
                    if (Utility.isNotEmpty(cardEntries)) {
                        for (VCardResp.VCardEntry item : cardEntries) {
                            SectionWrapper wrapper = new SectionWrapper(item);
                            sections3.add(wrapper);
                        }
                    }
                    break;
                // Categories that are null are skipped together with their screens. The header
                // count is the size of the screen list, or 0 when that list is null or empty. For
                // example, name "Hall" with 3 screens formats the single argument "Hall3".
                case 17152: {
                    dismissProgress();
                    VScreenSpacesResp vScreenSpacesResp = (VScreenSpacesResp) data;
                    sections3 = new ArrayList<>();
                    List<VScreenSpacesResp.ScreenCategoryWrapper> wrappers = vScreenSpacesResp.getCategoryWrappers();
                    if (Utility.isNotEmpty(wrappers)) {
                        for (VScreenSpacesResp.ScreenCategoryWrapper wrapper : wrappers) {
                            VScreenSpacesResp.Category category = wrapper.getCategory();
                            if (category == null) {
                                continue;
                            }
                            // The header wraps the Category itself, because onItemClick casts
                            // header rows back to Category to open its settings.
                            SectionWrapper wrapper2 = new SectionWrapper(category);
                            wrapper2.isHeader = true;
                            List<VScreenSpacesResp.Screen> screens = wrapper.getScreens();
                            int size2 = 0;
                            boolean isNotEmpty = Utility.isNotEmpty(screens);
                            if (isNotEmpty) {
                                size2 = screens.size();
                            }
                            wrapper2.header = AppResources.getFormattedString(R.string.smart_terminal_device_num, category.getName() + size2);
                            sections3.add(wrapper2);
                            if (isNotEmpty) {
                                for (VScreenSpacesResp.Screen screen : screens) {
                                    SectionWrapper wrapper1 = new SectionWrapper(screen);
                                    sections3.add(wrapper1);
                                }
                            }

                        }
                    }
                    break;
                }
                case 18177: { // 感应柱
                    dismissProgress();
                    VRoadGateResp vRoadGateResp = (VRoadGateResp) data;
                    sections3 = new ArrayList<>();
                    // Null categories are skipped. Each remaining category becomes a header
                    // wrapping the category object, with the name and count joined into one format
                    // argument, followed by its gate entries.
                    List<VRoadGateResp.VRoadGateCategory> vRoadGateCategories = vRoadGateResp.vRoadGateCategoryList;
                    if (Utility.isNotEmpty(vRoadGateCategories)) {

                        for (VRoadGateResp.VRoadGateCategory item : vRoadGateCategories) {
                            if (item == null) {
                                continue;
                            }
                            SectionWrapper wrapper = new SectionWrapper(item);
                            wrapper.isHeader = true;
                            wrapper.header = AppResources.getFormattedString(R.string.smart_terminal_device_num, item.categoryName + item.count);

                            sections3.add(wrapper);
                            if (Utility.isNotEmpty(item.vRoadGates)) {
                                for (VRoadGateResp.VRoadGateEntry entry : item.vRoadGates) {
                                    sections3.add(new SectionWrapper(entry));
                                }
                            }
                        }
                    }
                    break;
                }
                case 17415: {//储物柜
                    dismissProgress();
                    VLockerBoxsResp boxsResp = (VLockerBoxsResp) data;
                    List<VLockerBoxsResp.StorageBoxCategory> categories =
                            boxsResp.storageBoxCategories;

                    // Empty or null categories give an empty list and stop here. Otherwise the
                    // initial capacity is only a size hint, since boxes are added after each
                    // header.
                    if (!Utility.isNotEmpty(categories)) {
                        sections3 = new ArrayList<>();
                        break;
                    }
                    sections3 = new ArrayList<>(categories.size());
                    for (VLockerBoxsResp.StorageBoxCategory item : categories) {
                        SectionWrapper wrapper = new SectionWrapper(item);
                        wrapper.isHeader = true;
                        wrapper.header = item.name;
                        sections3.add(wrapper);
                        if (Utility.isNotEmpty(item.storageBoxes)) {
                            for (VLockerBoxsResp.Box entry : item.storageBoxes) {
                                // Writes the category name onto every box, because onItemClick
                                // passes box.typeName to the locker detail screen and has no other
                                // link back to the header.
                                entry.typeName = item.name;
                                sections3.add(new SectionWrapper(entry));
                            }
                        }
                    }
                    break;
                }
                case 17171: {
                    dismissProgress();
                    TerminalResp padSpaceResp = (TerminalResp) data;
                    List<TerminalResp.TerminalInfo> terminalInfos = padSpaceResp.terminals;
                    // Station terminals are listed flat; an empty or null list yields an empty
                    // list.
                    if (Utility.isEmpty(terminalInfos)) {
                        sections3 = new ArrayList<>();
                        break;
                    }
                    sections3 = new ArrayList<>();
                    for (TerminalResp.TerminalInfo item : terminalInfos) {
                        SectionWrapper wrapper = new SectionWrapper(item);
                        sections3.add(wrapper);
                    }
                    break;
                }
                case 270: // 获取组织架构分组列表
                    dismissProgress();
                    GroupResp aResp = (GroupResp) response.getData();
                    List<GroupInfo> items = aResp.getGroups();
                    sections3 = new ArrayList<>();
                    // In school-group mode with groupType "5", a made-up evaluation entry is
                    // placed first, followed by an empty header row as a divider. Long.valueOf
                    // throws NumberFormatException if parentId is not numeric. Its type "5" makes
                    // onItemClick open it as an evaluation.
                    if (isSchoolGroupType() && "5".equals(groupType)) {
                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.setName(AppResources.getString(R.string.smart_terminal_v_card_evaluation));
                        groupInfo.setParentId(Long.valueOf(parentId));
                        groupInfo.setType("5");
                        groupInfo.setGroupIdCopy(groupNumber);
                        SectionWrapper wrapper = new SectionWrapper(groupInfo);
                        sections3.add(wrapper);
                        wrapper = new SectionWrapper("");
                        wrapper.isHeader = true;
                        wrapper.header = "";
                        sections3.add(wrapper);
                    }
                    if (Utility.isNotEmpty(items)) {
                        for (GroupInfo item : items) {
                            sections3.add(new SectionWrapper(item));
                        }
                    }

                    break;
                default:
                    // Returns instead of breaking so refreshData is skipped and sections3 keeps
                    // its previous contents.
                    super.onRequestResponse(response);
                    return;
            }
            refreshData();
        }
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        SectionWrapper parentWrapper = sections3.get(position);
        TerminalResp.TerminalInfo terminal;
        if (isTerminalListType() || isPadType()) {
            if (parentWrapper.isHeader) {
                return;
            }
            terminal = (TerminalResp.TerminalInfo) parentWrapper.t;
        } else if (isScreenType()) {
            if (parentWrapper.isHeader) {
                // A screen header opens category settings after the category is given the current
                // group and school ids. Long.valueOf throws if schoolId is not numeric.
                VScreenSpacesResp.Category category = (VScreenSpacesResp.Category) parentWrapper.t;
                category.setGroupId(groupNumber);
                category.setSchoolId(Long.valueOf(schoolId));
                VSreenCategorySettingFragment.start(this, category);
                return;
            } else {
                VScreenSpacesResp.Screen aItem = (VScreenSpacesResp.Screen) parentWrapper.t;
                // A screen item is copied field by field into a TerminalInfo, so the shared
                // terminal detail screen can show screens the same way as boxes and pads.
                terminal = new TerminalResp.TerminalInfo();
                terminal.id = aItem.getId();
                terminal.serialNumber = aItem.getSerialNumber();
                terminal.categoryId = aItem.getCategoryId();
                terminal.categoryName = aItem.getCategoryName();
                terminal.name = aItem.getPlaceName();
                terminal.placeId = aItem.getPlaceId();
                terminal.schoolId = Long.valueOf(schoolId);
                terminal.extension = aItem.getExtension();
                terminal.residentPlaceName = aItem.getResidentPlaceName();
            }
        } else if (isVPadType()) {
            Intent intent = BindVpadFragment.newIntentWithVpad(getActivity(), Long.valueOf(schoolId)
                    , groupName, (VPadSpaceResp.Vpad) parentWrapper.t);
            startActivityForResult(intent, REQUEST_CODE_MODIFY);
            return;
        } else if (isVisionType()) {
            EvroVexResp.Place place = (EvroVexResp.Place) parentWrapper.t;
            // Editing passes both the tapped place id and the full id list built in the vision
            // response case.
            Intent intent = EvroVexBindPlaceFragment.newIntent(getActivity(), groupNumber, String.valueOf(place.placeId), placeIds);
            startActivityForResult(intent, REQUEST_CODE_MODIFY);
            return;
        } else if (isRoadGateType()) {
            // Category header taps are ignored here; only gate entries open the detail screen.
            if (parentWrapper.isHeader) {
                return;
            }
            VRoadGateResp.VRoadGateEntry entry = (VRoadGateResp.VRoadGateEntry) parentWrapper.t;
            VRoadGateDetailsFragment.start(this, schoolId, groupNumber, entry, REQUEST_CODE_MODIFY);
            return;
        } else if (isLockerType()) {
            Object object = parentWrapper.t;
            // Header rows hold a StorageBoxCategory, so the instanceof check makes header taps do
            // nothing.
            if (object instanceof VLockerBoxsResp.Box) {
                VLockerBoxsResp.Box box = (VLockerBoxsResp.Box) object;
                VLockerDetailsFragment.start(this, schoolId, groupNumber, "1221", box.getId()
                        , box.typeName, box.boxType,
                        REQUEST_CODE_MODIFY);
            }
            return;
        } else if (isStationType()) { //车站
            TerminalResp.TerminalInfo terminalInfo = (TerminalResp.TerminalInfo) parentWrapper.t;
            Intent intent = VStationDetailFragment.newIntent(getActivity(), terminalInfo.name, terminalInfo.serialNumber);
            // Like station add, the detail screen reports back through a callback that reloads
            // whatever result code it receives.
            startActivityWithCallback(intent, 36867, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    loadData();
                }
            });
            return;
        } else {
            boolean isSchoolGroup = isSchoolGroupType();
            if (isCardType()) {
                VCardResp.VCardEntry vCardEntry = (VCardResp.VCardEntry) parentWrapper.t;
                boolean isEvaluation = isSchoolGroup && "5".equals(vCardEntry.getType());
                VCardsDetailFragment.start(getActivity(), messageType, vCardEntry.getParentId(), vCardEntry.getGroupId()
                        , vCardEntry.getName(), isEvaluation);
            } else {
                // The instanceof check skips the empty divider row added in the request id 270
                // case, whose payload is an empty string.
                if (isSchoolGroup && parentWrapper.t instanceof GroupInfo) {
                    GroupInfo aItem = (GroupInfo) parentWrapper.t;
                    boolean isEvaluation = isSchoolGroup && "5".equals(aItem.getType());
                    VCardsDetailFragment.start(getActivity(), messageType, String.valueOf(aItem.getParentId()), aItem.getGroupId(), aItem.getName(), isEvaluation);
                }
            }
            return;
        }
        TerminalDetailsFragment.launch(this, schoolId, groupNumber, terminal, messageType, REQUEST_CODE_MODIFY);
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper holder, SectionWrapper item) {
        super.onSectionItemClick(holder, item);

        // The section title is taken from the wrapper's header text built in onRequestResponse.
        // The right label is set only for road-gate category rows while the mode is not road-gate.
        holder.setText(R.id.section_title, item.header);
        if (item.t instanceof VRoadGateResp.VRoadGateCategory) {
            if (!isRoadGateType()) {
                holder.setText(R.id.section_right, R.string.setting);
            }
        }
    }


}
