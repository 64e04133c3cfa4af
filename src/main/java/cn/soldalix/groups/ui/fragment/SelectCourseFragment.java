/*
 * Shows a list of categories, courses by default, for a group and returns the user's pick. In
 * single mode a tap finishes with the id and name; in multiple mode taps toggle checkboxes and the
 * title-bar button returns the chosen items as JSON. onCreate reads the arguments. onViewCreated
 * prepares the list, an optional default entry and, for permitted members, an add footer and
 * long-click editing. onActivityCreated then builds the adapter, shows any cached list and
 * requests a fresh one. Each successful edit or delete leads to another requestCategoryList, whose
 * reply passes through onResponse into applyCategories.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.GridItemViews.CategoryViewHolder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.CheckBoxView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 选择科目
 */
@FragmentName("SelectCourseFragment")
public class SelectCourseFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OptionPicker.OnOptionSelectedListener {

    /**
     * 选择模式 - 单选
     */
    protected static final int SELECT_MODE_SINGLE = 1;

    /**
     * 选择模式 - 多选
     */
    protected static final int SELECT_MODE_MULTIPLE = 2;

    /**
     * Created on the first long-click and reused afterwards; its options are fixed when it is
     * created.
     */
    private OptionPicker mActionMenu;

    protected String groupNumber;
    /**
     * Holds SELECT_MODE_SINGLE or SELECT_MODE_MULTIPLE. It decides how a tap behaves and which row
     * layout the adapter inflates.
     */
    protected int selectMode;
    /**
     * When true, onResume forces landscape and adjusts the window for the keyboard.
     */
    protected boolean fromVc;
    /**
     * In multiple mode this swaps the OK icon for a text button; the result returned is the same
     * either way.
     */
    private boolean extraLeave;
    /**
     * Ids are stored as strings and compared with String.valueOf of a category id. The adapter is
     * given this list by reference through setCheckedIds, so toggles made here show on the next
     * redraw.
     */
    protected ArrayList<String> selectedIds;
    private String title;
    private String categoryName;
    /**
     * When true and getDefaultLabel is non-empty, a synthetic entry is appended to every loaded
     * list.
     */
    private boolean selectDefault;

    private CategoryRequestManager courseService;
    protected CategoryResp.Category currentCategory;
    /**
     * Built in onViewCreated with id -1. When homeworkMode is set, its entry replaces the one made
     * for selectDefault.
     */
    private CategoryResp.Category defaultCategory;
    /**
     * 外部传入的类目类型(默认是1)
     */
    private String categoryType;

    /**
     * 作业- 是否添加默认科目
     */
    private boolean homeworkMode;
    /**
     * 是否已添加底部“添加”按钮
     */
    private boolean footerAdded;

    //出勤
    private boolean attendanceMode;
    /**
     * Compared against literal codes to choose the request path, to hide the add footer and to
     * decide which text a row shows.
     */
    protected String messageType;

    protected int getSelectMode() {
        return selectMode;
    }

    protected String getGroupNumber() {
        return groupNumber;
    }

    /**
     * Created on first use and reused for every request.
     */
    protected CategoryRequestManager getCourseService() {
        if (courseService == null) {
            courseService = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return courseService;
    }

    /**
     * Controls two things: the per-row delete view, shown when this returns true, and the menu's
     * delete option, added only when it returns false.
     */
    protected boolean isDeletable() {
        return false;
    }

    protected int getLayoutRes() {
        return R.layout.pref_list_view;
    }

    protected String getSystemCategoryTip() {
        return getString(R.string.edit_system_category_course_tip);
    }

    /**
     * Called with every list before the selection and the default entry are applied. The list is
     * null when there is no cache.
     */
    protected void onCategoriesLoaded(List<CategoryResp.Category> categories) {
    }

    protected String getDefaultLabel() {
        return getString(R.string.default_course);
    }

    /**
     * footerAdded must be set before setupAdapter runs in onActivityCreated, because the adapter's
     * divider style reads it; onViewCreated calls this earlier. Adding the footer before
     * setAdapter also suits older ListView versions that refuse footers added afterwards. The
     * footer row is not selectable, and its R.id.item click opens the add-category screen.
     */
    protected void addFooterButton() {
        footerAdded = true;
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, listView, false);
        view.findViewById(R.id.item).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.key)).setText(getAddTitleRes());
        UIAction.setBackgroundKeepPadding(view, R.drawable.bg_pref_item_divider_none);
        listView.addFooterView(view, null, false);
    }

    protected int getAddTitleRes() {
        return R.string.add_category_course_title;
    }

    protected void setupAdapter() {
        adapter = new CategoryAdapter(getActivity(), selectedIds, selectMode);
        adapter.setCustomDivider(footerAdded);
        listView.setAdapter(adapter);
    }


    /**
     * The header shifts the positions passed to the click handlers, which is why they ignore any
     * position below the header count.
     */
    protected void setupListContext(Context context) {
        if (!shouldSkipListBinding()) {
            UIAction.addListHeader(listView, context, null);
        }
    }

    protected void onListViewReady(ListView listView) {
    }

    protected boolean shouldSkipListBinding() {
        return false;
    }

    protected boolean shouldShowFooter() {
        return true;
    }

    protected int getTitleRes() {
        return R.string.select_course_title;
    }

    protected String getEditHint() {
        return getString(R.string.edit_category_course_hint);
    }

    protected String getDeleteText() {
        return getString(R.string.edit_category_course_del);
    }

    protected String getCourseTitle() {
        return getString(R.string.edit_category_course_title);
    }

    protected int getEmptyToastRes() {
        return R.string.edit_category_course_empty_toast;
    }

    protected String getEmptyToastText() {
        return getString(R.string.edit_category_course_empty_toast);
    }
    protected String getHomeworkDefaultName(){
        return getString(R.string.homework_default_course);
    }

    /**
     * Returns early while the menu is showing, so a second long-click does not open it again.
     */
    public void showActionMenu() {
        if (mActionMenu != null && mActionMenu.isShowing()) {
            return;
        }
        if (mActionMenu == null) {
            mActionMenu = new OptionPicker(getActivity());
            mActionMenu.setOnOptionSelectedListener(this);

            // Option ids 0 (edit) and 1 (delete) are the cases handled in onOptionSelected.
            mActionMenu.addOption(0, getCourseTitle());
            if (!isDeletable()) {
                mActionMenu.addOption(1, getDeleteText());
            }
        }
        mActionMenu.show();
    }

    public void onBindItemText(TextView itemText, CategoryResp.Category category) {

    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == mActionMenu) {
            switch (item.getId()) {
                case 0: {
                    if (currentCategory == null) {
                        return;
                    }
                    // Opens the editor prefilled with the current name and sort. Request code 1
                    // reloads the list when it returns RESULT_OK.
                    Intent intent = NormalActivity.newEditCategoryIntent(getActivity(), groupNumber,
                            String.valueOf(currentCategory.getId()),
                            getSelectType());

                    EditSingleText.putTextExtras(intent, getCourseDialogTitle(),
                            currentCategory.getName(),
                            getEditHint(),
                            getEmptyToastRes(),
                            getEmptyToastText(),
                            1, true, EditSingleTextFragment.INPUT_LIMIT);
                    EditSingleText.putSort(intent, currentCategory.getSort());

                    startActivityForResult(intent, 1);
                    break;
                }

                case 1: {
                    ensureHandler();
                    // Deletion is sent as an edit that carries only the id and status "d".
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(currentCategory.getId());
                    category.setStatus("d");
                    getCourseService().editCategory(getCurrentUserId(), getSelectType(), groupNumber, category,
                            new WeakRefResponseListener(this));
                    break;
                }

            }
        }
    }

    protected String getCourseDialogTitle() {
        return getString(R.string.edit_category_course_title);
    }

    /**
     * Chooses one of four request paths from messageType and getSelectType(). The groupNumber
     * parameter shadows the field: the first branch looks up this.groupNumber but falls back to
     * the parameter.
     */
    protected void requestCategoryList(String userId, long version, String groupNumber) {
        ensureHandler();
        // For message types 1002 and 1208, the list is fetched for a local group that shares the
        // current group's classId. The loop does not break, so when several groups match, the last
        // one wins. Example: the current group G1 has classId C, and the query returns G1 then G2,
        // both with C; G2 is sent. With an empty classId or no match, the parameter is used
        // instead.
        if (!StringUtils.isEmpty(messageType) && ("1002".equals(messageType) || "1208".equals(messageType))) {
            //先获取当前群组的classId，再从本地查找classId相同的群组的groupNumber
            String classId = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri,
                    this.groupNumber, getCurrentUserId()).getClassId();

            String newGroupNumber = null;
            if (!StringUtils.isEmpty(classId)) {
                ArrayList<ContentQueries.GroupInfo2> list = ContentQueries.GroupInfo2.queryAll(getActivity(),
                        ClassTreeContract.GUris.gUri, getCurrentUserId());
                if (list != null && !list.isEmpty()) {
                    for (ContentQueries.GroupInfo2 groupInfo : list) {
                        if (!StringUtils.isEmpty(groupInfo.getClassId())
                                && StringUtils.isEqual(groupInfo.getClassId(), classId)) {
                            newGroupNumber = groupInfo.getGroupNumber();
                        }
                    }
                }
            }
            if (StringUtils.isEmpty(newGroupNumber)) {
                newGroupNumber = groupNumber;
            }
            getCourseService().getCategoryNewListByType(userId, version, true, getSelectType(), newGroupNumber, new WeakRefResponseListener(this));

        } else if ("90".equals(getSelectType())
                || "91".equals(getSelectType())
                || "93".equals(getSelectType())
                || "89".equals(getSelectType())
        ) {
            // These four select types use the same new-list call, but with the fragment's own
            // group number.
            getCourseService().getCategoryNewListByType(userId, version, true, getSelectType(), groupNumber, new WeakRefResponseListener(this));
        } else if ("92".equals(getSelectType())
                || "106".equals(getSelectType())) {
            // These two types call getPositionCategory, which takes no version.
            getCourseService().getPositionCategory(userId, groupNumber, getSelectType(), new WeakRefResponseListener(this));
        } else {
            // Every other type asks for the default list when there is no group number, and for
            // the group's list otherwise.
            if (StringUtils.isEmpty(groupNumber)) {
                getCourseService().getCategoryListDefault(userId, version, getSelectType(), new WeakRefResponseListener(this));
            } else {
                getCourseService().getCategoryListByGroupAndFlag(userId, version, getSelectType(), groupNumber, true, new WeakRefResponseListener(this));
            }
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Ids 1280 and 1321 are handled the same way. A failed or empty reply leaves the current
        // list, such as the cached one, on screen.
        if (requestId == 1280) { // 获取科目列表
            dismissProgress();
            CategoryResp resp = (CategoryResp) response.getData();

            if (resp != null && resp.getCode() == 1) {
                ArrayList<CategoryResp.Category> categories = resp.getCategories();
                if (categories != null && !categories.isEmpty()) {
                    applyCategories(categories);
                }
            }
        } else if (requestId == 1284) { //删除科目
            // On success the list is reloaded with version 0 rather than the cached version; on
            // failure the server's message is shown.
            BaseResp resp = (CategoryResp) response.getData();
            if (resp != null && resp.getCode() == 1) {
                requestCategoryList(getCurrentUserId(), 0L, groupNumber);
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }

        } else if (requestId == 1321) { //获取科目列表
            dismissProgress();
            CategoryResp resp = (CategoryResp) response.getData();

            if (resp != null && resp.getCode() == 1) {
                ArrayList<CategoryResp.Category> categories = resp.getCategories();
                if (categories != null && !categories.isEmpty()) {
                    applyCategories(categories);
                }
            }
        } else {
            super.onResponse(response);
        }
    }

    protected ListView listView;
    protected CategoryAdapter adapter;
    protected ArrayList<CategoryResp.Category> selectedCategories;

    protected void applyCategories(List<CategoryResp.Category> categories) {
        onCategoriesLoaded(categories);
        // In multiple mode with incoming ids, selectedCategories is rebuilt in the order of
        // selectedIds, and ids not in the list are dropped. For example, ids ["3","7"] against
        // categories 7, 3, 5 give [3, 7]. This runs on every load, so the later network reply
        // replaces the objects taken from the cache.
        if (selectMode == SELECT_MODE_MULTIPLE && selectedIds != null && !selectedIds.isEmpty()
                && categories != null && !categories.isEmpty()) {
            selectedCategories = new ArrayList<>();
            for (String s : selectedIds) {
                for (CategoryResp.Category c : categories) {
                    if (StringUtils.isSame(s, String.valueOf(c.getId()))) {
                        selectedCategories.add(c);
                        break;
                    }
                }
            }
        } else if (!StringUtils.isEmpty(categoryName)) {
            //根据传入的categoryName选中对应的科目
            if (selectedIds == null || selectedIds.isEmpty()) {
                // This runs only when no ids came in. The first category with exactly that name
                // and a non-null id is checked. If nothing matches, the list stays empty and the
                // next load tries again.
                selectedIds = new ArrayList<>();
                if (categories != null && !categories.isEmpty()) {
                    for (CategoryResp.Category category : categories) {
                        if (StringUtils.isEqual(category.getName(), categoryName)
                                && category.getId() != null) {
                            selectedIds.add(String.valueOf(category.getId()));
                            break;
                        }
                    }
                }
                //刷新CategoryAdapter
                adapter.setCheckedIds(selectedIds);
            }
        }

        //有默认选项时追加到列表末尾
        if (defaultCategory != null) {
            // With no categories at all, the default entry is still shown on its own.
            if (categories == null || categories.isEmpty()) {
                categories = new ArrayList<>();
            }
            // The entry is appended to the list that was passed in. A list read from the cache
            // therefore gains it as well.
            categories.add(defaultCategory);
        }
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    protected boolean isDefaultOptionEnabled() {
        return false;
    }

    protected boolean isPortraitLocked() {
        return !fromVc;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A title argument takes precedence over getTitleRes.
        if (StringUtils.isEmpty(title)) {
            title = getString(getTitleRes());
        }
        UIAction.setTitleText(this, title);
        Context context = getActivity();
        // This runs after onViewCreated has had its chance to add the footer, so footerAdded no
        // longer changes by this point.
        setupAdapter();
        setupListContext(context);

        //读取缓存的科目列表
        String currentUserId = getCurrentUserId();
        // An empty group number is passed to the key builder as null.
        String cacheKey = CategoryRequestManager.buildFileName(currentUserId,
                StringUtils.isEmpty(groupNumber) ? null : groupNumber, null, getSelectType(), null, null, null, null);
        ArrayList<CategoryResp.Category> categories = null;
        CategoryResp resp = Utility.readCacheFile(getActivity(), currentUserId, cacheKey, CategoryResp.class);
        // The cached version is sent only when the cache holds a non-empty list; otherwise the
        // request goes out with 0.
        long version = 0L;
        if (resp != null) {
            categories = resp.getCategories();
            if (categories != null && !categories.isEmpty()) {
                Long v = resp.getVersion();
                if (v != null) {
                    version = v;
                }
            }
        }

        // The cache is applied first, even when it is null, so the default entry and name-based
        // selection appear before the network reply.
        applyCategories(categories);
        ensureHandler();
        requestCategoryList(currentUserId, version, groupNumber);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    // Request code 1 comes from both the add footer and the edit option; a success
                    // from either reloads the list with version 0.
                    requestCategoryList(getCurrentUserId(), 0L, groupNumber);
                    break;
                }

                default: {
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn: {
                getActivity().onBackPressed();
                break;
            }

            case R.id.title_right_img_btn: {
                Intent intent = new Intent();
                // An empty selection returns an empty string rather than a JSON array. Otherwise
                // selectedCategories is returned as JSON under "text".
                intent.putExtra("text", selectedCategories == null || selectedCategories.isEmpty() ? "" : GsonUtil.getGson().toJson(selectedCategories));
                setResultAndFinish(intent);
                break;
            }

            case R.id.item: {
                // Passes a null category id, unlike the edit option, which passes the current
                // category's id.
                Intent intent = NormalActivity.newEditCategoryIntent(getActivity(), groupNumber, null, getSelectType());

                EditSingleText.putTextExtras(intent, getString(getAddTitleRes()), null,
                        getEditHint(),
                        getEmptyToastRes(), getEmptyToastText(), 1, true, EditSingleTextFragment.INPUT_LIMIT);

                startActivityForResult(intent, 1);
                break;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            selectedIds = args.getStringArrayList("selected_ids_in");
            title = args.getString("title");
            selectMode = args.getInt("select_mode", SELECT_MODE_SINGLE);
            groupNumber = args.getString("group_number");
            categoryName = args.getString("category_name");
            extraLeave = args.getBoolean("extra_leave", false);
            categoryType = args.getString("category_type");
            selectDefault = args.getBoolean("select_default", false);
            homeworkMode = args.getBoolean("pHomework", false);
            attendanceMode = args.getBoolean("pAttendance", false);
            messageType = args.getString("message_type");
            if (args.containsKey("from_vc")) {
                fromVc = args.getBoolean("from_vc", false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to list headers and are ignored.
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            int headerCount = list.getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        CategoryResp.Category item = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        // Single mode finishes at once. The id is put as both a string and a Long only when it is
        // non-null, so the default entry returns "-1" and -1.
        if (SELECT_MODE_SINGLE == selectMode) {
            Intent data = new Intent();
            Long cId = item.getId();
            String cName = item.getName();
            if (cId != null) {
                data.putExtra("category_id", String.valueOf(cId));
                data.putExtra("category_id_long", cId);
            }
            data.putExtra("category_name", cName);
            setResultAndFinish(data);
        } else {
            // Items without an id cannot be toggled. Otherwise the id is added or removed, keeping
            // both lists in step. Removing the object uses List.remove, so it matches by
            // Category's equals.
            Long id2 = item.getId();
            if (id2 == null) {
                return;
            }
            if (selectedIds == null) {
                selectedIds = new ArrayList<>();
            }
            if (selectedCategories == null) {
                selectedCategories = new ArrayList<>();
            }
            String idValue = String.valueOf(id2);
            if (!selectedIds.contains(idValue)) {
                selectedIds.add(idValue);
                selectedCategories.add(item);
            } else {
                selectedIds.remove(idValue);
                selectedCategories.remove(item);
            }
            // This is needed when selectedIds was created just above, because the adapter would
            // otherwise still hold the old reference.
            adapter.setCheckedIds(selectedIds);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView list = (ListView) parent;
            int headerCount = list.getHeaderViewsCount();
            if (position - headerCount < 0) {
                return true;
            }
        }

        // Kept in the field because the menu's option handlers act on it later.
        currentCategory = (CategoryResp.Category) parent.getItemAtPosition(position);

        if (currentCategory == null) {
            return true;
        }

        String groupId = currentCategory.getGroupId();
        // Only categories belonging to this group can be edited. An empty or "0" groupId, or one
        // belonging to another group, shows a tip instead of the menu.
        if (StringUtils.isEmpty(groupId)
                || "0".equals(groupId)
                || !StringUtils.isSame(groupId, groupNumber)) {
            showShortToast(getSystemCategoryTip());
            return true;
        }

        showActionMenu();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Landscape is re-applied on every resume.
        if (fromVc) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.adjustWindow(getActivity().getWindow());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);

        listView.setOnItemClickListener(this);
        // The default entry gets id -1 to keep it apart from server ids. homeworkMode is checked
        // next and replaces this entry with the homework label.
        if (selectDefault && !StringUtils.isEmpty(getDefaultLabel())) {
            defaultCategory = new CategoryResp.Category();
            defaultCategory.setId(-1L);
            defaultCategory.setName(getDefaultLabel());
        }

        if (homeworkMode && !StringUtils.isEmpty(getHomeworkDefaultName())) {
            defaultCategory =new CategoryResp.Category();
            defaultCategory.setId(-1L);
            defaultCategory.setName(getHomeworkDefaultName());
        }
        // Multiple mode needs a confirm button in the title bar, because taps only toggle.
        if (SELECT_MODE_MULTIPLE == selectMode) {
            if (!extraLeave) {
                UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
            } else {
                UIAction.setRightTitleButton(view, R.string.leave_next, this);
            }
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        }
        onListViewReady(listView);
        // The add footer and long-click editing need all of the following: a group number, a local
        // membership record for the current user, a select type other than "1", a messageType
        // other than "1235", and a member role of "1" or a member type of "2".
        if (shouldShowFooter() && !attendanceMode) {
            if (!StringUtils.isEmpty(groupNumber)) {
                ContentQueries.GroupMember member = ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
                if (member == null) return;
                if (!"1".equals(getSelectType()) && !"1235".equals(messageType)) {
                    if ("1".equals(member.getRole()) || "2".equals(member.getMemberType())) {
                        addFooterButton();
                        listView.setOnItemLongClickListener(this);
                    }
                }
            }
        }
    }

    /**
     * A missing category_type argument means "1", which also keeps the add footer hidden.
     */
    protected String getSelectType() {
        return categoryType == null ? "1" : categoryType;
    }

    /**
     * Builds its rows according to the mode given at construction. Single mode uses a row with a
     * delete view; multiple mode uses a checkable row whose group view drives the checkbox.
     */
    public class CategoryAdapter extends BaseListAdapter2<CategoryResp.Category> implements View.OnClickListener {
        private ArrayList<String> checkedIds;
        private int mode;
        private boolean hasCustomDivider;

        public CategoryAdapter(Context context, ArrayList<String> checkedIds, int mode) {
            super(context);
            this.checkedIds = checkedIds;
            this.mode = mode;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            View view;
            CategoryViewHolder holder;
            if (convertView == null) {
                holder = new CategoryViewHolder();
                // mode never changes after construction, so a recycled row always has the holder
                // shape this branch created.
                if (mode == SELECT_MODE_SINGLE) {
                    view = getInflater().inflate(R.layout.pref_item_del, parent, false);
                    holder.itemGroup = view.findViewById(R.id.item);
                    holder.keyText = (TextView) view.findViewById(R.id.key);
                    holder.deleteView = view.findViewById(R.id.delete);
                    holder.valueText = ((TextView) view.findViewById(R.id.value));
                    if (holder.deleteView != null) {
                        holder.deleteView.setOnClickListener(this);
                    }
                } else {
                    view = getInflater().inflate(R.layout.select_list_item, parent, false);
                    holder.itemGroup = view.findViewById(R.id.group);
                    holder.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                    holder.keyText = (TextView) view.findViewById(R.id.text);
                    ((CheckBoxView.CheckableChild) holder.itemGroup).setCheckableChild(holder.checkBox);
                }
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (CategoryViewHolder) convertView.getTag();
            }

            View deleteView = holder.deleteView;
            if (deleteView != null) {
                // Visibility and the position tag are refreshed on every bind because rows are
                // recycled; onClick reads the tag back.
                deleteView.setVisibility(SelectCourseFragment.this.isDeletable() ? View.VISIBLE : View.GONE);
                deleteView.setTag(position);
            }

            CategoryResp.Category category = getItem(position);
            TextView valueText = holder.valueText;
            if (valueText != null) {
                SelectCourseFragment.this.onBindItemText(valueText, category);
            }

            // Status "2" fills an empty extension on the category object itself, then formats the
            // name. Status "5" shows the name together with the extension when there is one. Other
            // statuses show the name, or the description when the select type is "53" and
            // messageType is "1079".
            String status = category.getStatus();
            if ("2".equals(status)) {
                if (StringUtils.isEmpty(category.getExtension())) {
                    category.setExtension(getContext().getString(R.string.default_temperature));
                }
                holder.keyText.setText(SelectCourseFragment.this.getString(R.string.fmt, category.getName()));
            } else if ("5".equals(status)) {
                if (!StringUtils.isEmpty(category.getExtension())) {
                    holder.keyText.setText(SelectCourseFragment.this.getString(R.string.attendance_symptom_fmt, category.getName(), category.getExtension()));
                } else {
                    holder.keyText.setText(StringUtils.nullToEmpty(category.getName()));
                }
            } else {
                if ("53".equals(SelectCourseFragment.this.getSelectType()) && "1079".equals(SelectCourseFragment.this.messageType)) {
                    holder.keyText.setText(StringUtils.nullToEmpty(category.getDescription()));
                } else {
                    holder.keyText.setText(StringUtils.nullToEmpty(category.getName()));
                }
            }

            if (mode != SELECT_MODE_SINGLE) {
                Long id = category.getId();
                // The checked state is recomputed from checkedIds on every bind, so calling
                // setCheckedIds and then notifyDataSetChanged is enough to update the boxes.
                holder.checkBox.setChecked(id != null
                        && checkedIds != null
                        && checkedIds.contains(String.valueOf(id)));
                holder.checkBox.setVisibility(View.VISIBLE);
            }
            UIAction.setBackgroundKeepPadding(holder.itemGroup, getDividerResId(position));
            return view;
        }

        public void setCheckedIds(ArrayList<String> ids) {
            checkedIds = ids;
        }

        public void setCustomDivider(boolean customDivider) {
            hasCustomDivider = customDivider;
        }

        /**
         * With a footer, every row keeps a divider, including the last, because the footer follows
         * it. Without a footer, multiple mode drops the divider on the last row. For example, with
         * 3 items, position 2 gives getCount() == 3 and so the background without a divider.
         */
        @Override
        protected int getDividerResId(int position) {
            if (mode == SELECT_MODE_SINGLE) {
                return hasCustomDivider ? R.drawable.bg_pref_item_divider :
                        super.getDividerResId(position);
            } else {
                if (hasCustomDivider) {
                    return R.drawable.bg_check_list_item_divider;
                } else {
                    if (getCount() == position + 1) {
                        return R.drawable.bg_pref_item_divider_none;
                    }
                    return R.drawable.bg_check_list_item_divider;
                }
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.delete == id) {
                // The tag set in getItemView gives the row position. The size check covers a list
                // that changed after the row was bound.
                int position = (Integer) v.getTag();
                List<CategoryResp.Category> items = getItems();
                if (Utility.isNotEmpty((Collection<?>) items) && items.size() > position) {
                    CategoryResp.Category category = items.get(position);
                    SelectCourseFragment.this.deleteCategory(category);
                }
            }
        }
    }

    /**
     * Sends the same status "d" edit as the menu's delete option. currentCategory is set to the
     * row being deleted.
     */
    public void deleteCategory(CategoryResp.Category category) {
        currentCategory = category;
        ensureHandler();
        CategoryResp.Category cat = new CategoryResp.Category();
        cat.setId(currentCategory.getId());
        cat.setStatus("d");
        getCourseService().editCategory(getCurrentUserId(), getSelectType(), groupNumber, cat,
                new WeakRefResponseListener(this));
    }
}
