/*
 * Shows one row per class member with an attendance status, lets the user change each status, and
 * publishes the whole list as a group message. On start it shows cached categories and a cached
 * member list, then asks the server for fresh copies. Each reply comes back through onResponse,
 * which fills the shared state: categories, categoryByStatus, items and groupExtraCode. A row tap
 * opens an OptionPicker built from categoryByStatus. Some choices open an editor or symptom
 * screen, and onActivityResult writes that result back to the tapped row through selectedItem and
 * selectedCategory. The right title button turns items into a Message and sends it.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryListResp2;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.region.model.HealthRecord;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectSymptom;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PublishMessageFooter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Protected methods with empty or fixed bodies (onListReady, onSingleSelected, prepareExtra,
 * isAfterSchool, isCategorySelectable, getCategoryStatus, getCategoryType, getGroupCacheKey) are
 * the points where a subclass can change behaviour.
 */
@FragmentName("PublishAttendanceFragment")
public class PublishAttendanceFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OptionPicker.OnOptionSelectedListener, DialogInterface.OnClickListener {

    /**
     * Keyed by getCategoryStatus and kept in the order of the categories list, so picker options
     * follow that order. A later category with the same status replaces the value but keeps the
     * first one's position.
     */
    protected LinkedHashMap<String, CategoryResp.Category> categoryByStatus;
    protected String messageType;
    protected String groupId;
    protected String groupNumber;
    protected String groupName;
    protected String groupExtraCode;
    /**
     * Set on the first row tap and never cleared. After that, the back button asks before leaving.
     */
    private boolean itemTapped;
    private OptionPicker categoryPopup;
    protected ListView listView;
    private String groupType;
    /**
     * One HealthRecord per member, rebuilt from scratch on every group response, so a cached
     * response is replaced by the network one.
     */
    protected ArrayList<HealthRecord> items;
    private List<CategoryResp.Category> categories;
    private AttendanceAdapter adapter;
    private ImageButton rightButton;
    /**
     * Row last tapped. onOptionSelected and onActivityResult read it without a null check, so they
     * rely on a tap having set it.
     */
    private HealthRecord selectedItem;
    /**
     * 记录每个成员已选的分类列表
     */
    private HashMap<String, List<CategoryResp.Category>> categoriesByItem;
    /**
     * 成员的考勤状态文本
     */
    private HashMap<String, String> remarkMap;

    /**
     * Category picked in the OptionPicker, kept so that the editor or symptom screen result can be
     * applied to the row when it returns.
     */
    private CategoryResp.Category selectedCategory;

    private boolean emptyTipShown;

    /**
     * Kept so that onDestroyView can dismiss it if it is still showing.
     */
    private MessageDialog tipDialog;
    private PublishMessageFooter footer;

    /**
     * Sent as the message status. It stays "1" unless a CategoryListResp2 reply carries flag "2".
     */
    private String publishStatus = "1";

    /**
     * Compared against the dialog in onClick(DialogInterface, int), so only this dialog's buttons
     * can finish the page.
     */
    private MessageDialog exitDialog;

    /**
     * Runs at most once per fragment instance. The fragment is passed as the listener, and its
     * onClick handles a tap on the empty_text view.
     */
    private void showEmptyTip() {
        if (emptyTipShown) {
            return;
        }
        emptyTipShown = true;
        UIAction.setEmptyViewWithText(listView, getActivity(), R.string.attendance_empty_value, this);
    }

    /**
     * 显示隐藏提示对话框
     */
    private void showHideTipDialog() {
        // A new dialog is built on each call. The positive button records in UserPrefsCache that
        // the tip was shown, and onResponse checks needsClassOverTip before calling this.
        tipDialog = UIAction.createDialog(getActivity());
        tipDialog.setMaxProgress(R.string.publish_attendance_class_over_tip);
        tipDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.all_right), null);
        tipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.hide_tip_from_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserPrefsCache.markClassOverTipShown(getActivity(), getCurrentUserId());
            }
        });
        tipDialog.show();
    }

    /**
     * Keyed by the member's user id string. onOptionSelected reads it back to restore the text
     * when a status "2" is picked for message type 1004.
     */
    private void saveRemark(HealthRecord record, GroupRelationInfo info) {
        if (remarkMap == null) {
            remarkMap = new HashMap<>();
        }
        remarkMap.remove(info.getUserId());
        remarkMap.put(info.getUserId(), record.getStatusText());
    }

    /**
     * 重新刷新category map
     */
    protected void rebuildCategoryMap() {
        if (categoryByStatus == null) {
            categoryByStatus = new LinkedHashMap<>();
        }
        categoryByStatus.clear();
        if (categories == null || categories.isEmpty()) {
            return;
        }
        for (CategoryResp.Category c : categories) {
            categoryByStatus.put(getCategoryStatus(c), c);
        }
    }

    /**
     * The reply comes back to onResponse through a WeakRefResponseListener holding this fragment.
     * ensureHandler is called first, as before every request here.
     */
    protected void loadAttendanceList() {
        ensureHandler();
        new ClassGroupLogic(getActivity().getApplicationContext())
                .queryClassMembersByType(groupNumber, "4", messageType, 0L, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_attendance_list, container, false);
    }

    /**
     * Called at the end of onViewCreated, after listView has been found and given its click
     * listener.
     */
    protected void onListReady(ListView listView) {
    }

    /**
     * Called once for each record in buildMessage, after label and category ids are adjusted and
     * before the record is turned into JSON.
     */
    protected void onSingleSelected(HealthRecord item) {
    }

    /**
     * Turns member relations into rows. With no relations, items is left as it was and
     * refreshList(true) shows the empty tip.
     */
    protected void handleGroupResp(GroupResp response) {
        List<GroupRelationInfo> infos = response.getRelations();
        if (infos == null || infos.isEmpty()) {
            refreshList(true);
            return;
        }

        // Members without data get a default status: "11" when isAfterSchool, else "1". The text
        // comes from that status's category when one is loaded; otherwise it is the after-school
        // string or "".
        String defaultValue = isAfterSchool() ? "11" : "1";
        String defaultName = isAfterSchool() ? getString(R.string.publish_after_school) : "";
        if (categoryByStatus != null && categoryByStatus.containsKey(defaultValue)) {
            CategoryResp.Category category = categoryByStatus.get(defaultValue);
            defaultName = category.getName();
        }

        // Every relation adds exactly one row, in server order.
        items = new ArrayList<>();
        for (GroupRelationInfo i : infos) {
            GroupRelationInfo.HealthInfo data = i.getData();
            HealthRecord item = new HealthRecord();
            items.add(item);
            // Each record carries its member's user id: the status picker finds the row by it.
            item.setUserId(Long.parseLong(i.getUserId()));
            // No data means the member keeps the default status and text from above.
            if (data == null) {
                fillDefaultItem(defaultValue, defaultName, item, i);
            } else {
                String type = data.getType();
                String desc = data.getDescription();
                String id = i.getUserId();
                // The server's type is stored as the row status unchanged. The branches below only
                // decide the text and extra fields.
                item.setStatus(type);
                if (StringUtils.isNotEmpty(data.groupId)) {
                    item.groupId = data.groupId;
                }
                // A type "2" leave in message type 1004 saves its comma-separated category ids via
                // saveCategoryIds, so the symptom screen opens with them preselected.
                if ("2".equals(type) && StringUtils.isEqual(messageType, "1004")) {
                    String ids = data.getCategoryIds();
                    item.setStatusText(desc);
                    saveCategoryIds(id, ids);
                    item.setCategoryIds(ids);
                    item.setLabel(getString(R.string.leave_title));
                } else if ("6".equals(type) || "1".equals(type)) {
                    String code = data.getNote();
                    String name = data.getDescription();
                    if (!StringUtils.isEmpty(code)) {
                        name = StringUtils.concat(name, "(", code, ")");
                    }
                    item.setStatusText(name);
                    saveRemark(item, i);
                } else {
                    item.setStatusText(data.getDescription());
                    item.setLabel(null);
                    item.setCategoryIds(data.getCategoryIds());
                    item.setDiagnosisCauseId(data.diagnosisCauseId);
                    item.setDiagnosisCauseText(data.diagnosisCauseText);
                    item.sickData = data.sickData;
                    if (data.temperature != null && data.temperature != 0) {
                        item.temperature = data.temperature;
                    }
                    // Status "5" rows show their remark in the adapter, so the description is
                    // copied into the remark too.
                    if ("5".equals(type)) {
                        item.setRemark(data.getDescription());
                    }
                }
                // Name and number are set here for rows with data; fillDefaultItem sets them for
                // rows without.
                item.setName(i.getName());
                item.setNumber(i.getNumber());
            }
            refreshList(false);
        }
    }

    /**
     * Key used for categoryByStatus and for every status test on a category here. The base returns
     * the category's own status.
     */
    protected String getCategoryStatus(CategoryResp.Category category) {
        return category.getStatus();
    }

    /**
     * Sets the default status and text, clears the label, and copies the member's name and number.
     */
    protected void fillDefaultItem(String defaultValue, String defaultName, HealthRecord item, GroupRelationInfo i) {
        item.setStatus(defaultValue);
        item.setStatusText(defaultName);
        item.setLabel(null);
        item.setName(i.getName());
        item.setNumber(i.getNumber());
    }

    /**
     * The loading shown by onClick stays until onResponse handles the MessageResp reply, which
     * either finishes the page or shows the error.
     */
    protected void sendMessage(Message message) {
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Called only from buildMessage, and only for message types 123701, 1198 and 128401. The
     * filled object's JSON becomes the message extension.
     */
    protected void prepareExtra(ActivityData extra) {

    }

    /**
     * Applies a picked status to selectedItem in one of three ways: a remark editor, a symptom
     * screen, or a direct change.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        CategoryResp.Category category = (CategoryResp.Category) item.getData();
        if (category == null) {
            return;
        }
        // 保存当前选择的项目
        selectedCategory = category;
        // Status "5" opens the single-text editor with the row's current remark. Its result comes
        // back to onActivityResult under request code 12289.
        if ("5".equals(getCategoryStatus(category))) {
            String f = selectedItem.getRemark();
            Intent intent = NormalActivity.createEditTextIntent(getActivity());
            EditSingleText.putTextExtras(intent, category.getName(), f,
                    getString(R.string.attendance_remark_hint),
                    R.string.attendance_remark_toast,
                    getString(R.string.attendance_remark_toast),
                    3, true, 32);
            startActivityForResult(intent, 12289);
        } else if ("2".equals(getCategoryStatus(category)) || ("7".equals(category.getValue()) && (StringUtils.isEqual(messageType, "1004") || StringUtils.isEqual(messageType, "1198") || StringUtils.isEqual(messageType, "123701")))) {
            String f = "";
            List<CategoryResp.Category> categoryList = null;
            // Earlier selections for this member come from categoriesByItem, keyed by user id
            // string.
            if (categoriesByItem != null && categoriesByItem.containsKey(String.valueOf(selectedItem.getUserId()))) {
                categoryList = categoriesByItem.get(String.valueOf(selectedItem.getUserId()));
            }
            ArrayList<String> selectedIds = null;
            // The temperature starts as the default string and is replaced by the extension of a
            // stored status "2" entry. Entries built by saveCategoryIds carry only an id, so only
            // lists stored by onActivityResult can supply an extension or remark.
            String extension = getString(R.string.default_temperature);
            if (categoryList != null && !categoryList.isEmpty()) {
                selectedIds = new ArrayList<>();
                for (CategoryResp.Category c : categoryList) {
                    if (c.getId() != null) {
                        selectedIds.add(String.valueOf(c.getId()));
                        if ("2".equals(c.getStatus())) {
                            extension = c.getExtension();
                        }
                        if ("5".equals(c.getStatus())) {
                            f = c.getExtension();
                        }
                    }
                }
            }
            Intent intent = SelectSymptom.createIntent(getActivity(), selectedIds, groupNumber, getString(R.string.symptom_title));
            SelectSymptom.setAttendance(intent, true);
            SelectSymptom.setData(intent, extension);
            SelectSymptom.setRemark(intent, f);
            SelectSymptom.setExtraLeave(intent, true);
            startActivityForResult(intent, 12290);
        } else {
            Long id = selectedItem.getUserId();
            for (HealthRecord i : items) {
                if (i.getUserId().equals(id)) {
                    String name;
                    i.setStatus(getCategoryStatus(category));
                    if ("2".equals(getCategoryStatus(category)) && StringUtils.isEqual(messageType, "1004")) {
                        String id1 = i.getUserId() == null ? "" : String.valueOf(i.getUserId());
                        if (remarkMap != null && remarkMap.containsKey(id1)) {
                            name = remarkMap.get(id1);
                        } else {
                            name = category.getName();
                        }
                    } else {
                        name = category.getName();
                    }
                    i.setStatusText(name);
                    // The remark is cleared so a row leaving status "5" does not keep showing an
                    // old remark.
                    i.setRemark(null);
                    adapter.setData(items);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * The base accepts no category as selectable.
     */
    protected boolean isCategorySelectable(CategoryResp.Category category) {
        return false;
    }

    /**
     * Parses a comma list into id-only categories. For example, "3,,7" gives ids 3 and 7, and the
     * empty part is skipped. If every part is empty, the old entry is removed and nothing is
     * stored. A part that is not a number makes Long.parseLong throw.
     */
    protected void saveCategoryIds(String id, String ids) {
        if (StringUtils.isEmpty(ids)) {
            return;
        }
        if (categoriesByItem == null) {
            categoriesByItem = new HashMap<>();
        }
        if (categoriesByItem.containsKey(id)) {
            categoriesByItem.remove(id);
        }
        String[] idName = ids.split(",");
        if (idName != null && idName.length > 0) {
            List<CategoryResp.Category> sels = new ArrayList<>();
            for (String s : idName) {
                if (!StringUtils.isEmpty(s)) {
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(Long.parseLong(s));
                    sels.add(category);
                }
            }
            if (sels.isEmpty()) {
                return;
            }
            categoriesByItem.put(id, sels);
        }
    }

    /**
     * Replies that arrive after the fragment is detached are dropped. Cases that break fall
     * through to refreshList at the end; cases that return skip it.
     */
    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            // New categories rebuild the map. Then each row whose status matches a key takes that
            // category's name as its text; other rows keep their text.
            case 1280: {
                CategoryResp r = (CategoryResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    ArrayList<CategoryResp.Category> list = r.getCategorys();
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    categories = list;
                    rebuildCategoryMap();
                    if (categoryByStatus == null || categoryByStatus.isEmpty() || items == null || items.isEmpty()) {
                        return;
                    }
                    for (HealthRecord i : items) {
                        String key = i.getStatus();
                        if (!categoryByStatus.containsKey(key)) {
                            continue;
                        }
                        CategoryResp.Category category = categoryByStatus.get(key);
                        i.setStatusText(category.getName());
                    }
                } else {
                    return;
                }
            }
            break;
            // A non-empty extension is kept in groupExtraCode for buildMessage. handleGroupResp
            // refreshes the list itself, so this case returns.
            case 2054: {
                GroupResp r = (GroupResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    if (!StringUtils.isEmpty(r.getExtension())) {
                        groupExtraCode = r.getExtension();
                    }
                    handleGroupResp(r);
                }
            }
            return;
            // Acted on only when the flag is "2". publishStatus is then set, the tip may show, and
            // every row is reset to the first category's status and name, or to null values when
            // the list is empty.
            case 8448: {
                CategoryListResp2 r2 = (CategoryListResp2) response.getData();
                if (r2 != null && r2.getCode() == 1) {
                    String status = r2.getFlag();
                    if (!"2".equals(status)) {
                        return;
                    } else {
                        publishStatus = status;
                        if (UserPrefsCache.needsClassOverTip(getActivity(), getCurrentUserId())) {
                            showHideTipDialog();
                        }
                    }
                    List<CategoryResp.Category> list = categories = r2.getCategorys();
                    rebuildCategoryMap();
                    if (items != null && !items.isEmpty()) {
                        String status1 = null;
                        String name = null;
                        if (list != null && !list.isEmpty()) {
                            CategoryResp.Category c = list.get(0);
                            if (c != null) {
                                status1 = c.getStatus();
                                name = c.getName();
                            }
                        }
                        for (HealthRecord i : items) {
                            i.setStatus(status1);
                            i.setStatusText(name);
                        }
                    }
                } else {
                    return;
                }
            }
            break;
            // Closes the loading shown by onClick. Code 1 ends the page with an empty result;
            // anything else shows the server message.
            case 1026: {
                dismissProgress();
                MessageResp r1 = (MessageResp) response.getData();
                if (r1 != null && r1.getCode() == 1) {
                    // 成功后退出当前页
                    setResultAndFinish(new Intent());
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
            }
            return;
            default:
                super.onResponse(response);
                return;
        }
        refreshList(false);
    }

    /**
     * The send button shows only when there are rows. The adapter is rebuilt when none exists or
     * the list view has none, since the field outlives onDestroyView while a new view starts
     * without an adapter. Needs rightButton, so it must run after onViewCreated.
     */
    protected void refreshList(boolean emptyToast) {
        if (items != null && !items.isEmpty()) {
            rightButton.setVisibility(View.VISIBLE);
        } else {
            rightButton.setVisibility(View.GONE);
            if (emptyToast) {
                showEmptyTip();
            }
        }

        if (adapter == null || listView.getAdapter() == null) {
            adapter = new AttendanceAdapter(getActivity());
            adapter.setData(items);
            listView.setAdapter(adapter);
        } else {
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getString(R.string.publish_after_school);
        if (footer != null) {
            footer.setup(this, messageType, groupId, groupNumber, groupName, groupType,
                    isInDualPanel(), getCurrentUserId());
        }
        if (groupName != null) {
            UIAction.setTitleText(this, groupName);
        }

        // The cache file name depends on the user and the category type. When a cache exists, its
        // categories are shown at once and its timestamp, 0 if missing, goes with the refresh
        // request.
        String categoryType = getCategoryType();
        String f = CategoryRequestManager.buildFileName(getCurrentUserId(), null, null, categoryType, null, null, null, null);
        CategoryResp temp = Utility.readCacheFile(getActivity(), getCurrentUserId(), f, CategoryResp.class);
        long t = 0;
        if (temp != null) {
            t = temp.getTs() == null ? 0 : temp.getTs();
            categories = temp.getCategorys();
            rebuildCategoryMap();
        }

        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryListDefault(getCurrentUserId(),
                t, categoryType, new WeakRefResponseListener(this));

        // A cached member list fills the rows before loadAttendanceList asks the server.
        // handleGroupResp runs again on the reply.
        String cacheKey = getGroupCacheKey();
        if (!StringUtils.isEmpty(cacheKey)) {
            GroupResp resp = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheKey, GroupResp.class);
            if (resp != null) {
                handleGroupResp(resp);
            }
        }

        loadAttendanceList();
    }

    /**
     * Category type "111" for after-school, else "2". It picks both the cache file and the
     * request.
     */
    protected String getCategoryType() {
        return this.isAfterSchool() ? "111" : "2";
    }

    protected String getGroupCacheKey() {
        return ClassGroupLogic.buildClassKey(getCurrentUserId(), groupNumber, "4");
    }

    /**
     * The base fragment never treats itself as after-school, so defaults use status "1".
     */
    public boolean isAfterSchool() {
        return false;
    }

    /**
     * Returns null, with a toast, when there are no rows. onClick then sends nothing.
     */
    protected Message buildMessage() {
        if (items == null || items.isEmpty()) {
            showShortToast(R.string.attendance_empty_value);
            return null;
        }
        Message message = new Message();
        // Message type 1143 is sent as 114301; every other type is sent unchanged.
        message.setType("1143".equals(messageType) ? "114301" : messageType);
        Utility.fillSenderInfo(message);
        Message.Table messageData = new Message.Table();
        List<String> list = new ArrayList<>();
        for (HealthRecord item : items) {
            // Message type 1128 sends no category ids.
            if (StringUtils.isEqual("1128", messageType)) {
                item.setCategoryIds(null);
            }
            // Labels are display-only, so they are cleared before serialising.
            item.setLabel(null);
            if (!"1143".equals(messageType) || !"114301".equals(messageType)) {
                item.setCategoryIds(item.getCategoryIds());
            }
            onSingleSelected(item);
            // Each row becomes one JSON string in the table, in list order.
            list.add(item.toJson());
        }
        messageData.setData(list);
        message.setTable(messageData);
        message.setGroupNumber(groupNumber);
        // A fresh random ref id is used for each send.
        message.setRefId(MessageManager.randomId());
        message.setStatus(publishStatus);
        String extension;
        // Most types carry the extension from the last group reply. The three listed types carry
        // prepareExtra's JSON instead.
        if (!"123701".equals(messageType) && !"1198".equals(messageType) && !"128401".equals(messageType)) {
            extension = groupExtraCode;
        } else {
            ActivityData extra = new ActivityData();
            prepareExtra(extra);
            extension = extra.toJson();
        }
        message.setExtension(extension);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        return message;
    }

    /**
     * Only OK results that carry data while the fragment is attached are applied. Cancelled or
     * empty results leave the row untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }

        switch (requestCode) {
            // The edited text becomes the remark of the tapped row. Its status, text and single
            // category id come from the category saved in onOptionSelected.
            case 12289: {
                String f = data.getStringExtra("text");
                Long id = selectedItem.getUserId();
                for (HealthRecord i : items) {
                    if (i.getUserId().equals(id)) {
                        i.setStatus(getCategoryStatus(selectedCategory));
                        i.setStatusText(selectedCategory.getName());
                        i.setRemark(f);
                        i.setCategoryIds(String.valueOf(selectedCategory.getId()));
                        adapter.setData(items);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            break;
            // Builds three strings from the picked symptom list. Example: category "A"; entries
            // {status "2", name "T", extension "38.5", id 4} and {status "3", name "B", id 9}.
            // Status text is "A：" + fmt(T,38.5) + "、B". Sick text is fmt + "、T、B". Ids are "4,9",
            // and the temperature becomes 38.5.
            case 12290: {
                if (selectedCategory == null) {
                    return;
                }
                String cs = data.getStringExtra("text");
                List<CategoryResp.Category> cgs = Utility.parseArrayList(cs, CategoryResp.Category.class);
                StringBuilder idBuilder = new StringBuilder();
                StringBuilder statusBuilder = new StringBuilder();
                StringBuilder sickBuilder = new StringBuilder();
                statusBuilder.append(selectedCategory.getName());
                String f = null;
                String extension = null;
                String ids2 = null;
                String disGosName = null;
                String diag = null;
                if (cgs != null && !cgs.isEmpty()) {
                    statusBuilder.append("：");
                    for (CategoryResp.Category c : cgs) {
                        if ("2".equals(c.getStatus())) {
                            extension = c.getExtension();
                            if (StringUtils.isNotEmpty(extension)) {
                                String temp = getString(R.string.temperature_name_fmt, c.getName(), extension);
                                statusBuilder.append(temp);
                                sickBuilder.append(temp);
                                sickBuilder.append("、");
                            }
                        } else if ("5".equals(getCategoryStatus(c)) || "9".equals(getCategoryStatus(c))) {
                            f = c.getExtension();
                            statusBuilder.append(StringUtils.nullToEmpty(c.getExtension()));
                        } else {
                            statusBuilder.append(StringUtils.nullToEmpty(c.getName()));
                        }
                        sickBuilder.append("9".equals(getCategoryStatus(c)) ? c.getExtension() : c.getName());
                        sickBuilder.append("、");
                        statusBuilder.append("、");
                        idBuilder.append(String.valueOf(c.getId()));
                        idBuilder.append(",");
                    }
                    // This only runs when the list is non-empty, so each builder ends with one
                    // separator to drop.
                    statusBuilder.deleteCharAt(statusBuilder.length() - 1);
                    idBuilder.deleteCharAt(idBuilder.length() - 1);
                    sickBuilder.deleteCharAt(sickBuilder.length() - 1);
                    // When diagnosis extras are present, the diagnosis text is appended to the
                    // status text through the format string.
                    if (data.hasExtra("diagnosisCauseId")) {
                        diag = data.getStringExtra("diagnosisCauseId");
                        disGosName = data.getStringExtra("diagnosisCauseText");
                        ids2 = data.getStringExtra("status");
                        if (!StringUtils.isEmpty(disGosName)) {
                            statusBuilder.append(getString(R.string.leave_diagonse_fmt, StringUtils.nullToEmpty(disGosName)));
                        }
                    }
                }
                if (categoriesByItem == null) {
                    categoriesByItem = new HashMap<>();
                }
                Long id1 = selectedItem.getUserId();
                // The list, even null or empty, is stored for this member so reopening the symptom
                // screen preselects it.
                categoriesByItem.put(String.valueOf(id1), cgs);
                for (HealthRecord i : items) {
                    if (i.getUserId().equals(id1)) {
                        i.setStatus(getCategoryStatus(selectedCategory));
                        i.setStatusText(statusBuilder.toString());
                        i.setCategoryIds(idBuilder.toString());
                        if (!StringUtils.isEmpty(diag)) {
                            i.setDiagnosisCauseId(diag);
                        }
                        if ("7".equals(ids2)) {
                            i.setDiagnosisCauseText(StringUtils.nullToEmpty(disGosName));
                        }
                        i.diagnosis = StringUtils.nullToEmpty(disGosName);
                        i.setDiagnosisCauseText(StringUtils.nullToEmpty(disGosName));
                        if (!StringUtils.isEmpty(f)) {
                            i.setSymptomExtension(f);
                        }
                        if (StringUtils.isNotEmpty(extension)) {
                            // An extension that is not a number makes parseDouble throw
                            // NumberFormatException.
                            i.temperature = Double.parseDouble(extension);
                        }
                        i.sickData = sickBuilder.toString();
                        adapter.setData(items);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
            break;
        }

        // Handled and unhandled codes both reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == exitDialog) {
            finishCurrent();
        }
    }

    /**
     * Back asks for confirmation once any row was tapped. The right button builds and sends the
     * message. The empty-view text opens the group member screen with the current user's id in the
     * list.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            if (itemTapped) {
                exitDialog = UIAction.createCancelEditDialog(getActivity(), this);
                exitDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_img_btn) {
            Message message = buildMessage();
            if (message == null) {
                return;
            }
            showLoadingWithId(R.string.submitting_data, false);
            sendMessage(message);
        } else if (id == R.id.empty_text) {
            ArrayList<String> list = new ArrayList<>();
            list.add(getCurrentUserId());
            // In dual panel the page finishes before the member screen starts; otherwise it starts
            // the screen first and then finishes.
            if (isInDualPanel()) {
                finishCurrent();
                startActivity(NormalActivity.createGroupMembersIntent(getActivity(), groupId, groupNumber, groupName, groupType, list));
            } else {
                startActivity(NormalActivity.createGroupMembersIntent(getActivity(), groupId, groupNumber, groupName, groupType, list));
                finishCurrent();
            }
        }
    }

    /**
     * Reads group and message type from the arguments. Without arguments, all of them stay null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        if (arg != null) {
            groupNumber = arg.getString("group_number");
            groupName = arg.getString("group_name");
            groupId = arg.getString("group_id");
            groupType = arg.getString("group_type");
            messageType = arg.getString("message_type");
        }
    }


    /**
     * Removes the picker and the tip dialog and empties the rows, the status map and the remarks.
     * categories and categoriesByItem are kept.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (categoryPopup != null) {
            categoryPopup.destroy();
            categoryPopup = null;
        }

        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }

        if (items != null) {
            items.clear();

        }
        if (categoryByStatus != null) {
            categoryByStatus.clear();
        }

        if (remarkMap != null) {
            remarkMap.clear();
        }
    }

    /**
     * Header rows are ignored. Any other tap marks the page as edited before the item is checked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView lv = (ListView) parent;
            if ((position - lv.getHeaderViewsCount()) < 0) {
                return;
            }
        }
        itemTapped = true;
        selectedItem = (HealthRecord) parent.getItemAtPosition(position);
        if (selectedItem == null) {
            return;
        }

        if (categoryByStatus == null || categoryByStatus.isEmpty()) {
            return;
        }

        if (categoryPopup != null) {
            categoryPopup.hide();
        }
        // The picker lists every named category except the row's current status. Status "5" is
        // still listed so its remark can be edited again.
        String status = selectedItem.getStatus();
        Iterator<Map.Entry<String, CategoryResp.Category>> it = categoryByStatus.entrySet().iterator();
        ArrayList<OptionPicker.OptionItem> optionItems = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<String, CategoryResp.Category> next = it.next();
            String key = next.getKey();
            // 不能设置相同的状态
            boolean sameStatus = StringUtils.isSame(status, key) && !"5".equals(key);
            if (sameStatus) {
                continue;
            }
            CategoryResp.Category c = next.getValue();
            // A null category stops the whole picker from opening, not just that option.
            if (c == null) {
                return;
            }
            String n = c.getName();
            if (StringUtils.isEmpty(n)) {
                continue;
            }
            if (isAfterSchool() && selectedItem.getStatusText().equals(n)) {
                // 放学时不能重新设置为放学
                continue;
            }
            isCategorySelectable(c);
            optionItems.add(OptionPicker.createItem(categoryPopup, 0, n, c));
        }
        if (optionItems.isEmpty()) {
            return;
        }
        // The picker is created once, then reused with a new title and items on each tap.
        if (categoryPopup == null) {
            categoryPopup = new OptionPicker(getActivity());
            categoryPopup.setOnOptionSelectedListener(this);
        }
        categoryPopup.setTitle(selectedItem.getName());
        categoryPopup.setItems(optionItems);
        categoryPopup.show();
    }

    /**
     * The title depends on whether the message type is 1128. The send button stays hidden until
     * refreshList finds rows.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, StringUtils.isEqual("1128", messageType) ? R.string.publish_class_attendance_title : R.string.publish_attendance_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        rightButton = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        rightButton.setVisibility(View.GONE);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        onListReady(listView);

    }

    /**
     * Shows each member's name, with the subtitle when one is set, next to the status text.
     */
    public class AttendanceAdapter extends BaseListAdapter2<HealthRecord> {

        private Resources resources;

        public AttendanceAdapter(Context context) {
            super(context);
            resources = context.getResources();
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            GridItemViews.ItemViewHolder2 holder;
            if (convertView == null) {
                holder = new GridItemViews.ItemViewHolder2();
                convertView = getInflater().inflate(R.layout.pref_item_a, parent, false);
                holder.keyView = (TextView) convertView.findViewById(R.id.key);
                holder.valueView = (TextView) convertView.findViewById(R.id.value);
                holder.valueView.setSingleLine(false);
                convertView.setTag(holder);
            } else {
                holder = (GridItemViews.ItemViewHolder2) convertView.getTag();
            }

            HealthRecord healthRecord = getItem(position);
            if (StringUtils.isEmpty(healthRecord.getSubtitle())) {
                holder.keyView.setText(StringUtils.nullToEmpty(healthRecord.getName()));
            } else {
                holder.keyView.setText(getString(R.string.join_course_title_fmt, StringUtils.nullToEmpty(healthRecord.getName()), healthRecord.getSubtitle()));
            }
            String status = healthRecord.getStatus();
            String t = StringUtils.nullToEmpty(healthRecord.getStatusText());
            // Status "5" rows show their remark instead of the status text.
            if ("5".equals(status)) {
                t = StringUtils.nullToEmpty(healthRecord.getRemark());
            }
            holder.valueView.setText(t);
            // Statuses "1", "5" and "11" use the normal secondary colour; any other status uses
            // the warning colour.
            if ("1".equals(status) || "5".equals(status) || "11".equals(status)) {
                holder.valueView.setTextColor(resources.getColor(R.color.second_text_color));
            } else {
                holder.valueView.setTextColor(resources.getColor(R.color.text_warn));
            }
            return convertView;
        }
    }
}
