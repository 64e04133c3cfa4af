/*
 * Builds and sends an approval request: the user picks an approval type, fills in the rows that
 * the type defines, and chooses approvers and executors. When the activity is created, the last
 * chosen type is restored from a cache kept per user and per group. Each of the type's projects is
 * rendered into container as one row, and the row is tagged with its project entry. Row clicks,
 * the two date pickers and several picker screens write their results into those tagged entries or
 * into personList and relationList. buildMessage then reads every row's entry and both member
 * lists to assemble the outgoing message.
 */
package cn.soldalix.architecture.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.ParameterEntity;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.picker.DateHourPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.RelationInfoConverter;
import cn.soldalix.groups.utils.SimpleTextWatcher;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * 发布新的 表单
 */
@FragmentName("PublishNewApprovalFragment")
public class PublishNewApprovalFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Members whose type is anything other than "to". They are shown in relationView and added to
     * the message without an approval order.
     */
    private List<GroupRelationInfo> relationList;

    /**
     * 审核人
     */
    private List<GroupRelationInfo> personList;

    /**
     * Opened by type-4 rows. Its confirmation arrives in onConfirm.
     */
    private DatePicker datePicker;

    /**
     * Opened by type-5 rows. It is hidden whenever the soft keyboard appears.
     */
    private DateHourPicker dateHourPicker;

    /**
     * Holds one row per project of the current type. The child order becomes the order of
     * approveContents in the message.
     */
    private LinearLayout container;

    private LayoutInflater inflater;

    private TextView personView;
    private TextView relationView;

    private TextView typeView;

    /**
     * The row clicked last. Picker confirmations and activity results write into this row, so
     * handleItemClick must set it before any of them arrive.
     */
    private View selectedItemView;

    /**
     * Always set together with categoryId, so a non-empty categoryId means this field is non-null.
     */
    private CategoryResp.Category category;

    private String categoryId;

    /**
     * Built lazily by ensureParameterEntity and reused by both member pickers.
     */
    private ParameterEntity parameterEntity;

    /**
     * 1：选择审批人，2：选择执行人
     */
    private int selectedTarget;

    /**
     * Mirrors a text row's input into its tagged entry's parentName. buildMessage reads parentName
     * as the content for types 1 and 2.
     */
    private class ItemTextWatcher extends SimpleTextWatcher {

        private CategoryResp.Category category;

        public ItemTextWatcher(View item) {
            // The row must already carry its tag when this runs; addCategoryView sets the tag
            // before creating the watcher.
            category = (CategoryResp.Category) item.getTag(R.layout.pref_item_a);
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString().trim();
            // Blank or whitespace-only input clears the value, so buildMessage skips the row.
            if (StringUtils.isEmpty(value)) {
                category.setParentName(null);
                return;
            }

            // Non-blank text is stored untrimmed; for example, " 12 " is kept as " 12 ".
            category.setParentName(s.toString());
        }
    }

    private void showMembers(TextView view, List<GroupRelationInfo> members) {
        Utility.setGroupNames(getActivity(), view, members, R.string.publish_notice_members_fmt);
    }

    /**
     * Inflates one row for a project and appends it to container. The layout and behaviour depend
     * on the numeric type: 1 text, 2 decimal number, 3 member picker, 4 date, 5 date and hour, 6
     * option chooser. A type string that is not a number makes parseInt throw.
     */
    private void addCategoryView(CategoryResp.Category category) {
        View item = null;
        ItemTextWatcher itemTextWatcher;
        Integer type = Integer.parseInt(category.getType());
        switch (type) {
            case 1:
            case 2: {
                item = inflater.inflate(R.layout.pref_item_edit_text_a, container, false);
                ((TextView) item.findViewById(R.id.key)).setText(StringUtils.nullToEmpty(category.getName()));
                EditText value = (EditText) item.findViewById(R.id.value);
                // Plain text is the default; a type-2 row replaces it with decimal number input
                // below.
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                value.setHint(R.string.hint_optional);
                item.findViewById(R.id.arrow).setVisibility(View.GONE);

                if (type == 2) {
                    value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    // Only type 1 gets a length cap, parsed from the entry's length string. For
                    // example, "50" limits input to 50 characters, and a non-numeric length
                    // throws.
                    value.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.valueOf(category.length))});
                }
                // The tag goes on before the watcher is built because the ItemTextWatcher
                // constructor reads it.
                item.setTag(R.layout.pref_item_a, category);
                itemTextWatcher = new ItemTextWatcher(item);
                value.addTextChangedListener(itemTextWatcher);
                break;
            }
            case 3:
            case 4:
            case 5: {
                item = inflater.inflate(R.layout.pref_item_a, container, false);
                // Rows of types 3 to 5 use R.id.item with this fragment as the click listener, so
                // onClick sends their clicks to handleItemClick.
                UIAction.bindRequiredRightItem(item, R.id.item, StringUtils.nullToEmpty(category.getName()), this, true);
                item.setTag(R.layout.pref_item_a, category);
                break;
            }
            case 6: {
                item = inflater.inflate(R.layout.pref_item_a, container, false);
                UIAction.bindRequiredRightItem(item, R.id.item, StringUtils.nullToEmpty(category.getName()), this, false);
                item.setTag(R.layout.pref_item_a, category);
                break;
            }
        }
        container.addView(item);
    }

    /**
     * Replaces all rows with rows for the given projects. A null or empty list leaves container
     * empty.
     */
    private void renderCategories(List<CategoryResp.Category> categories) {
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        if (Utility.isEmpty((Collection<?>) categories)) {
            return;
        }

        for (CategoryResp.Category category : categories) {
            addCategoryView(category);
        }
    }

    /**
     * Splits a type's default members: entries of type "to" become approvers and every other entry
     * becomes an executor. Both lists are recreated on each call, so a null or empty input clears
     * both lists and their views.
     */
    private void bindRelations(List<GroupRelationInfo> relations) {
        relationList = new LinkedList<>();
        personList = new LinkedList<>();
        if (Utility.isNotEmpty(relations)) {
            for (GroupRelationInfo info : relations) {
                String t = info.getType();
                if ("to".equals(t)) {
                    personList.add(info);
                } else {
                    relationList.add(info);
                }
            }
        }

        showMembers(personView, personList);
        showMembers(relationView, relationList);

    }


    /**
     * Dispatches a row click by its entry's type. It records the row first so that the later
     * result knows where to write.
     */
    private void handleItemClick(View item) {
        selectedItemView = item;
        CategoryResp.Category category = (CategoryResp.Category) item.getTag(R.layout.pref_item_a);
        switch (Integer.valueOf(Integer.parseInt(category.getType()))) {
            case 3: {
                // The row's current persons are passed to the picker as preselected user ids, with
                // duplicates dropped. For example, ids a, b, a give [a, b]; with no persons, null
                // is passed.
                ArrayList<String> myIds = null;
                List<GroupRelationInfo> from = category.approveFromPersons;
                if (from != null && !from.isEmpty()) {
                    myIds = new ArrayList<>();
                    for (GroupRelationInfo f : from) {
                        String userId = f.getUserId();
                        if (!myIds.contains(userId)) {
                            myIds.add(userId);
                        }
                    }
                }

                Intent intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(),
                        getGroupName(), true, myIds, null);
                GroupMembers.putSelectType(intent, 0);
                GroupMembers.putShowSelectAll(intent, false);
                // The picked members come back in onActivityResult under this same request code.
                startActivityForResult(intent, 36867);
                break;
            }
            case 4: {
                datePicker.show();
                break;
            }
            case 5: {
                // The day and hour switches are set on every type-5 click, because onViewCreated
                // starts the picker with hours off.
                dateHourPicker.setDayEnabled(false);
                dateHourPicker.setHourEnabled(true);
                dateHourPicker.show();
                break;
            }
            case 6: {
                // Type 6 sends its whole entry as JSON to the chooser and handles the answer in a
                // callback instead of in onActivityResult.
                Intent intent = SelectApprovalChooseFragment.newIntent(getActivity(), GsonUtil.getGson().toJson(category));
                startActivityWithCallback(intent, 0, new BaseFragment.ResultCallback() {
                    @Override
                    public void onResult(int requestCode, int resultCode, Intent datas) {
                        // The chosen option comes back as a JSON entry. Its content is shown, and
                        // its id and content are written to the clicked row's entry as optionId
                        // and key, which buildMessage needs for type 6.
                        String selected = datas.getStringExtra("text");
                        if (selected == null) {
                            return;
                        }

                        CategoryResp.Category category = CategoryResp.Category.fromJson(selected);
                        TextView value = (TextView) selectedItemView.findViewById(R.id.value);
                        value.setText(StringUtils.nullToEmpty(category.content));
                        CategoryResp.Category c = (CategoryResp.Category) selectedItemView.getTag(R.layout.pref_item_a);
                        c.optionId = category.getId();
                        c.setKey(category.content);

                    }
                });
                break;
            }
        }
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.approval_content_empty_toast;
    }

    @Override
    protected int getHintRes() {
        return R.string.approval_content_hint;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.publish_approval_title);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_new_approval;
    }

    @Override
    protected boolean hasContent() {

        // The form counts as having content if the type, approver or executor field shows any
        // text, or if the base fragment reports content.
        return !(StringUtils.isEmpty(typeView.getText().toString())
                && StringUtils.isEmpty(personView.getText().toString())
                && StringUtils.isEmpty(relationView.getText().toString()))
                || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * Called when a picker confirms. It reads the date from the picker that matches the clicked
     * row's type (4 is the date picker, 5 is the date-hour picker). A date before now is rejected
     * with a toast, and the picker stays open.
     */
    @Override
    public void onConfirm() {
        TextView value = (TextView) selectedItemView.findViewById(R.id.value);
        CategoryResp.Category c = (CategoryResp.Category) selectedItemView.getTag(R.layout.pref_item_a);
        String category = c.getType();
        Date date = null;
        if (category.equals(String.valueOf(4))) {
            date = datePicker.getDate();
        } else if (category.equals(String.valueOf(5))) {
            date = dateHourPicker.getDate();
        }
        Date now = new Date();
        if (date.before(now)) {
            showShortToast(R.string.time_before_now_toast);
            return;
        }

        String day = null;
        if (dateHourPicker != null && dateHourPicker.isShowing()) {
            dateHourPicker.dismiss();
        }

        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }
        // After the pickers are dismissed, the date is read again from the same picker and
        // formatted for display: the whole date for type 4, date and minutes for type 5.
        if (category.equals(String.valueOf(4))) {
            date = datePicker.getDate();
            day = TimeFormatUtil.formatDate(getActivity(), date);
        } else if (category.equals(String.valueOf(5))) {
            date = dateHourPicker.getDate();
            day = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), date);
        }

        // The entry keeps a GMT-formatted timestamp as its content, separate from the localized
        // text shown in the row.
        c.setParentName(TimeFormatUtil.formatGmtDateTime(getActivity(), date));
        value.setText(StringUtils.nullToEmpty(day));
    }


    @Override
    public void onKeyboardShown(int keyboardRealHeight) {
        super.onKeyboardShown(keyboardRealHeight);
        // Keeps the date-hour picker closed while the soft keyboard is up.
        if (dateHourPicker != null) {
            dateHourPicker.hide();
        }
    }

    /**
     * 根据输入数据构建消息
     */
    @Override
    protected Message buildMessage(boolean showFailedMsg) {
        // When the base fragment's own checks fail, it returns null, and nothing is added here.
        Message message = super.buildMessage(showFailedMsg);
        if (message == null) {
            return null;
        }

        // c becomes the message body: the type id as fromId, the type name, and one content entry
        // per filled row.
        CategoryResp.Category c = new CategoryResp.Category();
        if (StringUtils.isEmpty(categoryId)) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.approval_type_key));
            return null;
        }
        c.fromId = Long.parseLong(categoryId);
        c.setName(typeView.getText().toString().trim());

        List<CategoryResp.Category> contents = new LinkedList<>();
        c.approveContents = contents;
        // Example: a type-1 row holding "abc", an unset type-4 row, and a type-6 row with option
        // "Yes" whose id is 7 give two entries, ("abc", type "1") and ("Yes", type "6", optionId
        // 7).
        for (int i = 0; i < container.getChildCount(); i++) {
            CategoryResp.Category category = new CategoryResp.Category();
            View childAt = container.getChildAt(i);
            CategoryResp.Category item = (CategoryResp.Category) childAt.getTag(R.layout.pref_item_a);
            String content;
            int type = Integer.parseInt(item.getType());
            // A type-3 row with persons sends the person list as JSON. A type-3 row with no
            // persons falls through to parentName.
            if (type == 3 && item.approveFromPersons != null) {
                content = GsonUtil.getGson().toJson(item.approveFromPersons, new TypeToken<List<GroupRelationInfo>>() {
                }.getType());
            } else if (type == 6) {
                content = item.getKey();
                // Type 6 is mandatory: a row with no chosen option aborts the whole message with a
                // toast.
                if (StringUtils.isEmpty(content)) {
                    showShortToast(R.string.should_can_not_null);
                    return null;
                }

            } else {
                content = item.getParentName();
            }
            // Rows of other types that have no content are left out rather than sent empty.
            if (StringUtils.isEmpty(content)) {
                continue;
            }

            category.content = content;
            category.setName(item.getName());
            category.setType(item.getType());
            Long optionId = item.optionId;
            // optionId is set only on type-6 rows after an option has been chosen.
            if (optionId != null) {
                category.optionId = optionId;
            }

            contents.add(category);
        }

        // "1001" is also the key under which the chosen type is cached per user and group.
        message.setMsgType("1");
        message.setMsgJson(c.toJson());
        message.setType("1001");
        // At least one approver is required. This check runs after the body is set, but a failure
        // still returns null.
        if (Utility.isEmpty((Collection<?>) personList)) {
            showShortToast(getStringWithArg(R.string.hint_input_what, R.string.publish_approval_person));
            return null;
        }

        // Each approver's relation record gets its approveOrder as sort, so the approval order
        // travels with the message. Executors, added next, carry no order.
        RelationInfoConverter.addRelationsWithCallback(message, personList, new RelationInfoConverter.RelationInfoCallback() {
            @Override
            public void onRelationAdded(PraiseInfo p, GroupRelationInfo info) {
                p.sort = info.approveOrder;
            }
        });

        RelationInfoConverter.addRelations(message, relationList);
        return message;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the last type this user chose in this group. When the cache has none, the form
        // stays empty and categoryId stays null.
        CategoryResp.Category category = UserPrefsCache.loadCategory(getActivity(),
                getCurrentUserId(), groupNumber, "1001");
        if (category != null) {
            this.category = category;
            categoryId = String.valueOf(this.category.getId());
            typeView.setText(StringUtils.nullToEmpty(this.category.getName()));
            renderCategories(this.category.approveProjects);
            bindRelations(this.category.approveFromPersons);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results that carry data are handled here; everything else goes to the base
        // fragment.
        if (resultCode == Activity.RESULT_OK && data != null) {
            String selected;
            switch (requestCode) {
                // A type was chosen on the settings screen. The type is replaced, the rows and
                // default members are rebuilt, and the type is cached so the next visit restores
                // it.
                case 24576:
                    selected = data.getStringExtra("text");
                    if (StringUtils.isEmpty(selected)) {
                        return;
                    }
                    this.category = CategoryResp.Category.fromJson(selected);
                    this.categoryId = this.category.getId().toString();
                    typeView.setText(StringUtils.nullToEmpty(this.category.getName()));
                    renderCategories(this.category.approveProjects);
                    bindRelations(this.category.approveFromPersons);
                    UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), groupNumber, "1001", this.category);
                    break;
                // Persons for the clicked type-3 row are stored in its entry, where buildMessage
                // reads them, and shown in its value view. An empty list leaves the row unchanged.
                case 36867:
                    selected = data.getStringExtra("text");
                    if (StringUtils.isEmpty(selected)) {
                        return;
                    }
                    List<GroupRelationInfo> persons = Utility.parseArrayList(selected, GroupRelationInfo.class);
                    if (Utility.isNotEmpty(persons)) {
                        TextView value = (TextView) (selectedItemView.findViewById(R.id.value));
                        CategoryResp.Category category1 = (CategoryResp.Category) (selectedItemView.getTag(R.layout.pref_item_a));
                        category1.approveFromPersons = persons;
                        showMembers(value, persons);
                    }
                    break;
                // Approvers or executors from the member picker, depending on selectedTarget set
                // in onClick: 1 replaces personList and 2 replaces relationList.
                case 20480: {
                    selected = data.getStringExtra("text");
                    if (StringUtils.isEmpty(selected)) {
                        return;
                    }

                    List<GroupRelationInfo> items = Utility.parseArrayList(selected, GroupRelationInfo.class);
                    if (Utility.isNotEmpty(items)) {
                        TextView view = selectedTarget == 1 ? personView : relationView;
                        if (selectedTarget == 1) {
                            personList = items;
                        } else {
                            relationList = items;
                        }
                        showMembers(view, items);

                        // When the type already holds a person list, that list is cleared and
                        // refilled with approvers followed by executors, so it mirrors both
                        // selections.
                        List<GroupRelationInfo> localItems = category.approveFromPersons;
                        if (localItems == null) {
                            localItems = new ArrayList<>();
                        }
                        localItems.clear();
                        if (personList != null) {
                            localItems.addAll(personList);
                        }
                        if (relationList != null) {
                            localItems.addAll(relationList);
                        }
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }

            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCancel() {
        if (dateHourPicker != null && dateHourPicker.isShowing()) {
            dateHourPicker.dismiss();
        }
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.dismiss();
        }
    }

    private void ensureParameterEntity() {
        // groupId, groupName and groupNumber are read once, on first use.
        if (parameterEntity == null) {
            parameterEntity = ParameterEntity.builder().groupId(groupId).groupName(groupName)
                    .groupNumber(groupNumber).build();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Opens the type settings screen; the chosen type returns under request 24576.
        if (id == R.id.approval_type_view) {
            Intent intent = NormalActivity.newApprovalSettingIntent(getActivity(), groupType, groupNumber, ApprovalItemFragment.class);
            intent.putExtra("is_new", false);
            startActivityForResult(intent, 24576);
        } else if (id == R.id.approval_person_view) {
            // Both member pickers need a selected type first, because the type is serialized and
            // passed to them.
            if (StringUtils.isEmpty(categoryId)) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.approval_type_key));
                return;
            }
            selectedTarget = 1;
            // The project list is dropped from the shared type before it is serialized, so the
            // JSON sent to the picker carries no project entries. The rows keep their own
            // references to the entries.
            category.approveProjects = null;
            ensureParameterEntity();
            Intent intent = AbsSelectApprovalPerFragment.newIntent(getActivity(), parameterEntity, GsonUtil.getGson().toJson(category), SelectDefaultHandlerFragment.class);
            intent.putExtra("data", category.getName());
            // In SelectDefaultHandlerFragment, select_default 2 selects approver mode and 1
            // selects executor mode. Both modes return their result under request 20480.
            intent.putExtra("select_default", 2);
            startActivityForResult(intent, 20480);
        } else if (id == R.id.approval_relation_item) {
            if (StringUtils.isEmpty(categoryId)) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.approval_type_key));
                return;
            }
            selectedTarget = 2;
            category.approveProjects = null;
            ensureParameterEntity();
            Intent intent = AbsSelectApprovalPerFragment.newIntent(getActivity(), parameterEntity, GsonUtil.getGson().toJson(category), SelectDefaultHandlerFragment.class);
            intent.putExtra("data", category.getName());
            intent.putExtra("select_default", 1);
            startActivityForResult(intent, 20480);
        } else if (id == R.id.item) {
            handleItemClick(v);
        } else if (id == R.id.title_right_img_btn) {
            doSend();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onActivityCreated, so the inflater and views set here are
        // ready when the cached type is rendered.
        inflater = LayoutInflater.from(getActivity());

        container = (LinearLayout) view.findViewById(R.id.container);
        View typeView = view.findViewById(R.id.approval_type_view);
        typeView.setOnClickListener(this);
        UIAction.setKeyTextRes(typeView, R.string.approval_type_key);
        UIAction.setValueHintRes(typeView, R.string.hint_should);
        // The field holds the value text of the type row, not the row itself; the local variable
        // above shadows it.
        this.typeView = (TextView) typeView.findViewById(R.id.value);

        View personView = view.findViewById(R.id.approval_person_view);
        personView.setOnClickListener(this);
        UIAction.setKeyTextRes(personView, R.string.publish_approval_person);
        UIAction.setValueHintRes(personView, R.string.hint_should);
        this.personView = (TextView) personView.findViewById(R.id.value);

        View relationItem = view.findViewById(R.id.approval_relation_item);
        relationItem.setOnClickListener(this);
        UIAction.setKeyTextRes(relationItem, R.string.approval_executor_title);
        UIAction.setValueHintRes(relationItem, R.string.hint_optional);
        relationView = (TextView) relationItem.findViewById(R.id.value);


        // Both pickers start at the current date; the hour part of the date-hour picker starts
        // off.
        dateHourPicker = (DateHourPicker) view.findViewById(R.id.date_hour_picker);
        dateHourPicker.setPickerEventListener(this);
        dateHourPicker.setSelectFutureEnabled(false);
        dateHourPicker.setHourEnabled(false);
        dateHourPicker.setDate(new Date());
        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        datePicker.setPickerEventListener(this);
        datePicker.setSelectFutureEnabled(true);
        datePicker.setDate(new Date());

    }

}
