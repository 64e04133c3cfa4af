/*
 * Lets the user edit a meeting's registration settings: a scan-code switch, a location, a
 * check-in-early choice, an effective range, an outside-person switch and a list of editable
 * category rows. onCreate reads the incoming settings and any category JSON. onViewCreated adds
 * the add-row footer, and onActivityCreated builds the header rows and restores their state;
 * Android runs these in that order, so the footer exists before setOptionsVisible touches it.
 * onPostActivityCreated fills the category list from the arguments, the per-group saved JSON, a
 * cache file or a network request whose reply arrives through handleResponse. The confirm button
 * validates input, drops unnamed rows and returns every setting in a result intent.
 */
package app.meeting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.model.Location;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.ActionSheet;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 用于设置会议信息的页面
 */
@FragmentName("SelectMeetingMessageFragment")
public class SelectMeetingMessageFragment extends BaseListFragment<CategoryResp.Category> implements CompoundButton.OnCheckedChangeListener {

    @Override
    protected int getItemLayout() {
        return R.layout.item_meeting_message;
    }

    //添加附加信息
    private View addCategoryView;
    //分段视图
    private View sectionView;
    //有效范围
    private View effectiveRangeView;
    //是否需要扫码签到
    private View scanCodeView;
    /**
     * Drives which rows show and which list is returned; its listener keeps scanCodeSign in step
     * with it.
     */
    private CheckBox scanCodeCheck;
    private boolean scanCodeSign;
    private EditText effectiveRangeEdit;
    //地址
    private View locationView;
    private Location location;
    //是否允许校外人员参加以及对应的视图
    private View supportOutsideView;
    private CheckBox supportOutsideCheck;
    /**
     * Holds the incoming "1" or "0" flag, and is only used to set the checkbox's first state.
     */
    private String supportOutsideSign;

    private View checkInEarlyView;
    private TextView checkInEarlyText;
    /**
     * Set only by the range picker; it is sent back as-is under "check_in_early".
     */
    private Double checkInEarly;
    private ActionSheet rangePicker;


    /**
     * Writes each edit in a row's EditText straight into the Category it is bound to, so the list
     * holds the typed names without any separate save step.
     */
    public class CategoryNameWatcher implements TextWatcher {

        public CategoryResp.Category category;

        public void setCategory(CategoryResp.Category category) {
            this.category = category;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Stays null until convertItem binds a row, so any text change before that is ignored.
            if (category != null) {
                category.setName(s.toString());
            }
        }
    }

    /**
     * Accepts only a non-null response with code 1 and a non-empty list. Anything else leaves the
     * current rows untouched, so passing a missing cache result is harmless. The do-while(false)
     * block only serves as a jump target for break.
     */
    public void handleCategories(CategoryResp resp) {
        do {
            if (resp == null) {
                break;
            }
            int code = resp.getCode();
            if (code != 1) {
                break;
            }
            ArrayList<CategoryResp.Category> categories = resp.getCategorys();
            if (Utility.isNotEmpty((Collection<?>) categories)) {
                this.categories.clear();
                this.categories.addAll(categories);
                getAdapter().setNewData(this.categories);
            }
        } while (false);
    }

    public List<CategoryResp.Category> categories = new ArrayList<>();

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        do {
            // Only the reply carrying request id 1280 is treated as a category list; other replies
            // are ignored here.
            if (requestId == 1280) {
                CategoryResp r = (CategoryResp) response.getData();
                handleCategories(r);
            }
        } while (false);
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        do {
            // The lookup order is saved JSON for the current group, then the cache file, and only
            // then the network. Each later step runs only if the list is still empty.
            if (!jsonProvided) {
                String json = UserPrefsCache.getCategoryJson(getActivity(), GroupSessionFacade.getGroupId());
                if (StringUtils.isNotEmpty(json)) {
                    List<CategoryResp.Category> cs = Utility.parseArrayList(json, CategoryResp.Category.class);
                    if (Utility.isNotEmpty((Collection<?>) cs)) {
                        this.categories.addAll(cs);
                        getAdapter().setNewData(categories);
                    }
                }

                if (Utility.isEmpty((Collection<?>) categories)) {
                    final String groupId = GroupSessionFacade.getGroupId();
                    String resourceParam = CategoryRequestManager.buildFileName(groupId, null, null, "193", null, null, null, null);
                    CategoryResp response = Utility.readCacheFile(getActivity(), groupId, resourceParam, CategoryResp.class);
                    // When the cache has no successful reply, a fetch from version 0 is started.
                    // handleCategories still runs on the null or failed result, where it does
                    // nothing, and the network reply fills the rows later.
                    if (response == null || response.getCode() != 1) {
                        ensureHandler();
                        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity());
                        requestManager.getCategoryNewListByVersion(GroupSessionFacade.getGroupId(), 0L, "193", true, new WeakRefResponseListener(this));
                    }
                    handleCategories(response);
                }
            } else {
                if (Utility.isNotEmpty((Collection<?>) categories)) {
                    getAdapter().setNewData(categories);
                }
            }

        } while (false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clicks on this footer reach onClick, which appends a blank row when the clicked view's
        // id is R.id.item.
        addCategoryView = View.inflate(getActivity(), R.layout.pref_item, null);
        TextView keyText = (TextView) addCategoryView.findViewById(R.id.key);
        keyText.setText(R.string.add_category_course_title);
        addCategoryView.setOnClickListener(this);
        getAdapter().addFooterView(addCategoryView);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }

    /**
     * Removes, in place, every row whose name is null or empty, so the caller's list shrinks. For
     * example, names "Room", "" and null leave only "Room". A null or empty list is skipped, but
     * the loading dialog is still dismissed.
     */
    public void filterCategories(List<CategoryResp.Category> categories) {
        showLoadingWithId(R.string.loading_data, true);
        do {
            if (!Utility.isNotEmpty((Collection<?>) categories)) {
                break;
            }
            for (Iterator<CategoryResp.Category> iterator = categories.iterator(); iterator.hasNext(); ) {
                if (StringUtils.isEmpty(iterator.next().getName())) {
                    iterator.remove();
                }
            }
        } while (false);
        dismissProgress();
    }

    @Override
    protected void onRightImageClicked(View v, int resId) {
        super.onRightImageClicked(v, resId);
        do {
            // While the switch is off, setOptionsVisible has cleared the adapter, so the kept
            // field list is used instead of the empty adapter data.
            List<CategoryResp.Category> categories = scanCodeCheck.isChecked() ? adapter.getData() : this.categories;
            // Nothing is returned and the page stays open while the switch is on and there are no rows.
            if (scanCodeCheck.isChecked() && Utility.isEmpty((Collection<?>) categories)) {
                break;
            }
            String effectiveRange = effectiveRangeEdit.getText().toString();
            // The range may be left empty. Otherwise it must parse as an int of at least 1: "abc"
            // and "0" both show the toast and keep the page open, while "5" passes. The raw text,
            // not the parsed number, is what gets returned.
            if (StringUtils.isNotEmpty(effectiveRange)) {
                int effectiveRangeInt;
                try {
                    effectiveRangeInt = Integer.valueOf(effectiveRange);
                } catch (NumberFormatException e) {
                    showShortToast(R.string.meeting_please_input_effective_range);
                    break;
                }

                if (effectiveRangeInt < 1) {
                    showShortToast(R.string.meeting_please_input_effective_range);
                    break;
                }
            }
            Intent intent = new Intent();
            // The filtering runs before serialising, so rows left blank are neither saved nor
            // returned.
            filterCategories(categories);
            String json = GsonUtil.getGson().toJson(categories);
            // Saved per group only when the list did not arrive in the arguments, so a caller's
            // JSON never overwrites the stored default list.
            if (!jsonProvided) {
                UserPrefsCache.saveCategoryJson(getActivity(), GroupSessionFacade.getGroupId(), json);
            }
            intent.putExtra("json", json);
            intent.putExtra("DATA_SCAN_SIGN", scanCodeCheck.isChecked());
            intent.putExtra("check_in_early", checkInEarly);
            intent.putExtra("DATA_EFFECTIVE_RANGE", effectiveRange);
            intent.putExtra("DATA_METTING_LOCATION", (Parcelable) location);
            intent.putExtra("DATA_SUPPORT_OUTSIDE_PERSON_SIGN", supportOutsideCheck.isChecked() ? "1" : "0");
            setResultAndFinish(intent);
        } while (false);
    }

    /**
     * The arrow is the row's remove button. It is shown only for editable rows, so locked rows
     * cannot be deleted this way.
     */
    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        do {
            if (R.id.arrow == view.getId()) {
                adapter.remove(position);
                break;
            }
        } while (false);
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, CategoryResp.Category item) {
        super.convertItem(helper, item);
        boolean canEdit = true;
        String extension = item.getExtension();
        // An extension of "1" marks a locked row: its name field is disabled and its remove arrow
        // is hidden.
        if (StringUtils.isNotEmpty(extension)
                && "1".equals(extension)) {
            canEdit = false;
        }
        EditText edit = (EditText) helper.getView(R.id.edit);

        Object tag = edit.getTag();
        CategoryNameWatcher watcher;
        // One watcher is kept in each EditText's tag and reused when the view is rebound. Without
        // this, recycled views would gather several listeners, each writing to an old item.
        if (tag == null) {
            watcher = new CategoryNameWatcher();
            edit.setTag(watcher);
            edit.addTextChangedListener(watcher);
        } else {
            watcher = (CategoryNameWatcher) tag;
        }
        // The watcher has to be retargeted before setText. setText fires afterTextChanged, which
        // would otherwise copy this item's name into the previously bound item. A null name
        // becomes "" on the item this way.
        watcher.setCategory(item);
        helper.setText(R.id.edit, StringUtils.nullToEmpty(item.getName()));
        edit.setEnabled(canEdit);

        helper.setVisible(R.id.arrow, canEdit);
        helper.addOnClickListener(R.id.arrow);
    }

    /**
     * True when the caller supplied the categories as JSON. Stored JSON is then neither read nor
     * written.
     */
    boolean jsonProvided = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present, because the bundle is read without a null check.
        Bundle arguments = getArguments();
        String json = arguments.getString("json");
        scanCodeSign = arguments.getBoolean("DATA_SCAN_SIGN", false);
        location = arguments.getParcelable("DATA_METTING_LOCATION");
        supportOutsideSign = arguments.getString("DATA_SUPPORT_OUTSIDE_PERSON_SIGN");
        if (StringUtils.isNotEmpty(json)) {
            jsonProvided = true;
            categories = Utility.parseArrayList(json, CategoryResp.Category.class);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showShortToast2(R.string.select_meeting_message_title);
        // Headers appear in the order they are added: scan switch, location, check-in-early,
        // effective range, outside-person switch, then the section title above the rows.
        scanCodeView = addHeader(R.layout.pref_item_check);
        scanCodeCheck = (CheckBox) scanCodeView.findViewById(R.id.chk_is_work_on);
        scanCodeCheck.setOnCheckedChangeListener(this);

        locationView = addHeader(R.layout.pref_item_a);
        checkInEarlyView = addHeader(R.layout.pref_item_a);
        effectiveRangeView = addHeader(R.layout.pref_meeting_effective_range);
        supportOutsideView = addHeader(R.layout.pref_item_check);
        supportOutsideCheck = (CheckBox) supportOutsideView.findViewById(R.id.chk_is_work_on);
        effectiveRangeEdit = (EditText) effectiveRangeView.findViewById(R.id.value);
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = BaseSearchLocation.createIntent(getActivity());
                intent.putExtra("extra_support_search", true);
                // Request code 100 is matched in onActivityResult to receive the picked place.
                startActivityForResult(intent, 100);
            }
        });

        // Gives the choices 0.5, 1.0, 1.5, 2.0, 2.5 and 3.0.
        final List<Double> ls = buildSteps(0.5, 6);
        checkInEarlyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRangePicker(ls);
            }
        });
        sectionView = addHeader(R.layout.list_section_item);
        UIAction.setKeyTextRes(scanCodeView, R.string.meeting_scan_code_sign);
        UIAction.setKeyTextRes(locationView, R.string.meeting_location);
        UIAction.setKeyTextRes(checkInEarlyView, R.string.check_in_early_hint);
        checkInEarlyText = UIAction.setValueText(checkInEarlyView, "0.5");
        UIAction.setKeyTextRes(effectiveRangeView, R.string.meeting_effective_range);
        UIAction.setValueHintRes(effectiveRangeView, R.string.infinite);
        UIAction.setValueHintRes(locationView, R.string.hint_optional);
        UIAction.setKeyTextRes(supportOutsideView, R.string.support_outside_person_sign);
        UIAction.setSectionTitleRes(sectionView, R.string.meeting_register_message);
        // setChecked calls the listener only when the value actually changes, so setOptionsVisible
        // is also called directly to apply the starting state.
        scanCodeCheck.setChecked(scanCodeSign);
        showLocation();
        effectiveRangeEdit.setText(StringUtils.nullToEmpty(getArguments().getString("DATA_EFFECTIVE_RANGE")));
        setOptionsVisible(scanCodeSign);
        supportOutsideCheck.setChecked("1".equals(supportOutsideSign));
    }

    private void showRangePicker(List<Double> ls) {
        // The sheet is built once with the first list it receives and is reused afterwards. Each
        // item carries its Double as data, and that value becomes checkInEarly when the item is
        // picked.
        if (rangePicker == null) {
            rangePicker = ActionSheet.create(getActivity());
            for (Double d : ls) {
                rangePicker.addItem(0, String.valueOf(d), d);
            }
            rangePicker.setListener(new ActionSheet.ActionSheetListener() {
                @Override
                public void onActionSheetItemClick(ActionSheet actionSheet, ActionSheet.ActionSheetItem item) {
                    checkInEarly = (Double) item.getData();
                    checkInEarlyText.setText(item.getName());
                }
            });
        }
        rangePicker.show();
    }

    /**
     * Builds the values by repeated addition: step 0.5 and count 6 give 0.5, then 1.0, and so on
     * up to 3.0. Since 0.5 is exact in binary, no rounding drift appears. A count of 0 returns an
     * empty list.
     */
    private List<Double> buildSteps(double step, int count) {
        List<Double> ls = new ArrayList<>();
        double start = step;
        for (int i = 0; i < count; i++) {
            ls.add(start);
            start += step;
        }
        return ls;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are dropped, because showLocation and
        // getString-style work need an attached fragment.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    if (data != null) {
                        String address = data.getStringExtra("address");
                        // Missing coordinates default to 0. The "name" extra goes into the address
                        // and the "address" extra into the name.
                        double latitude = data.getDoubleExtra("latitude", 0);
                        double longitude = data.getDoubleExtra("longitude", 0);
                        String poiName = data.getStringExtra("name");
                        location = new Location();
                        location.setLatitude(latitude);
                        location.setLongitude(longitude);
                        location.setAddress(poiName);
                        location.setName(address);
                        showLocation();
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        scanCodeSign = isChecked;
        setOptionsVisible(scanCodeSign);
    }

    /**
     * Shows or hides all option rows and the add-row footer together with the switch. When hidden,
     * the adapter gets null and shows no rows, but the field list is kept, so switching back on
     * restores the rows.
     */
    public void setOptionsVisible(boolean visible) {
        int isVisible = visible ? View.VISIBLE : View.GONE;
        locationView.setVisibility(isVisible);
        effectiveRangeView.setVisibility(isVisible);
        addCategoryView.setVisibility(isVisible);
        sectionView.setVisibility(isVisible);
        checkInEarlyView.setVisibility(isVisible);
        supportOutsideView.setVisibility(isVisible);
        getAdapter().setNewData(visible ? categories : null);
    }

    private void showLocation() {
        if (location != null) {
            // The label is the location name followed by the address, with a missing address shown
            // as nothing.
            UIAction.setValueText(locationView, location.getName() + StringUtils.nullToEmpty(location.getAddress()));
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            CategoryResp.Category category = new CategoryResp.Category();
            // The current time in milliseconds serves as a temporary id. Two rows added within the
            // same millisecond would share an id.
            category.setId(System.currentTimeMillis());
            adapter.addData(category);
        } else {
            super.onClick(v);
        }
    }

    public static Intent createIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, SelectMeetingMessageFragment.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed so the sheet, if it was ever shown, does not outlive the fragment.
        if (rangePicker != null) {
            rangePicker.dismiss();
        }
    }
}
