/*
 * Shows the user's current state and its time range in a list header, lists the available state
 * categories below it, and submits a new state with a chosen duration. onCreate reads the starting
 * state as JSON, the user id and an optional group number from the arguments; without a starting
 * state the screen closes in onActivityCreated. Tapping a row stores the state name and opens the
 * time picker; confirming either submits the duration or, for the value 7.0, opens a custom
 * leave-time screen. All server replies come back to onResponse and are routed by request id: 10
 * for a submission, 1280 for the category list and 11 for the user's info. An empty group number
 * turns on the custom-state footer and long-press edit or delete, and makes a successful submit
 * reload the user's info instead of finishing with a result.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CustomLeaveTimeFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CategorySubmitReq;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.data.UserState;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.ui.view.picker.TimeSelectionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 设置用户状态
 */
@FragmentName("SetUserStateFragment")
public class SetUserStateFragment extends SelectCourseFragment implements PickerBase.PickerListener,
        AbsListView.OnScrollListener {

    private TextView currentStateView;
    private TextView currentStateTimeView;
    /**
     * Duration picker found in onViewCreated and reset to 0.5 there and on each row tap; hidden on
     * confirm, cancel, list scroll or the custom-state click.
     */
    private TimeSelectionPicker picker;
    /**
     * Text of the key view of the last tapped row; sent as the state name in submitStateValue,
     * shown as the picker title and passed to the custom leave-time screen.
     */
    private String selectedState;
    private OptionPicker actionMenu2;
    /**
     * Category from the last long press that passed its checks; read by the edit and delete
     * options of the action menu.
     */
    private CategoryResp.Category selectedCategory;
    /**
     * Created by the first applyCategories call and kept across view recreation, when
     * onViewCreated reattaches it.
     */
    private KeyValueAdapter<CategoryResp.Category> categoryAdapter;

    /**
     * Starting state parsed from the json_string argument; null closes the screen in
     * onActivityCreated.
     */
    private UserBaseInfoResp.UserState userState;
    /**
     * User id string from the arguments; submitStateValue parses it as a long, so it must hold
     * only digits or Long.parseLong throws.
     */
    private String userId;
    /**
     * Value of the group_number argument; null or empty selects own-user mode in shouldShowFooter,
     * onViewCreated, onItemLongClick and onResponse.
     */
    private String groupNumber20;
    private ListView listView2;
    private UserManager userManager;


    /**
     * Built on first use from the application context rather than the activity, then reused for
     * every submit and user-info request.
     */
    private UserManager getUserManager() {
        if (userManager == null) {
            userManager = new UserManager(getActivity().getApplicationContext());
        }
        return userManager;
    }


    @Override
    protected int getAddTitleRes() {
        return R.string.add_category_course_title;
    }

    @Override
    protected void setupAdapter() {
        // 不需要
    }

    /**
     * Category type code passed to both category edit screens and to editCategory.
     */
    @Override
    protected String getSelectType() {
        return "96";
    }

    @Override
    protected int getTitleRes() {
        return R.string.user_state;
    }

    @Override
    protected boolean shouldShowFooter() {
        return StringUtils.isEmpty(groupNumber20);
    }

    /**
     * Converts the picked value from hours to whole minutes and sends it as the state for userId.
     * For example, 0.5 becomes 30 and 1.5 becomes 90, and the int cast drops any fraction of a
     * minute. When del is true no duration is set, so only the state name is sent. A blocking
     * loading indicator is shown before sending, and the request id 10 branch of onResponse
     * dismisses it on success.
     */
    private void submitStateValue(double value, boolean del) {
        UserState state = new UserState();
        state.setState(selectedState);
        if (!del) {
            // hours to minutes
            state.setDuration(Integer.valueOf((int) (value * 60)));
        }

        CategorySubmitReq.CategoryItemReq item = new CategorySubmitReq.CategoryItemReq();
        item.setUserState(state);
        item.setUserId(Long.valueOf(Long.parseLong(userId)));

        CategorySubmitReq req = new CategorySubmitReq();
        req.setUser(item);

        showLoadingWithId(R.string.submitting_data, true);
        getUserManager().sendRegisterWithText(req, userId, new WeakRefResponseListener(this));
    }

    /**
     * Hides the picker before using its value. The value 7.0 opens a separate leave-time screen
     * with request code 0x6f. Whatever result code that screen returns, the current user's info is
     * reloaded so the header shows any change. Any other value is submitted directly.
     */
    @Override
    public void onConfirm() {
        picker.hide();
        double value = picker.getValue();
        if (value == 7.0) {
            startActivityWithCallback(CustomLeaveTimeFragment.newIntent(getActivity(), selectedState), 0x6f,
                    new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent intent) {
                            getUserManager().getMyselfInfo2(getCurrentUserId(), getWeakListener());
                        }
                    });
        } else {
            submitStateValue(value, false);
        }
    }

    /**
     * Ignores repeat calls while the menu is visible. Otherwise it builds the menu once, with
     * option ids 0 and 1 that onOptionSelected maps to edit and delete, and shows it.
     */
    @Override
    public void showActionMenu() {
        if (actionMenu2 != null && actionMenu2.isShowing()) {
            return;
        }

        if (actionMenu2 == null) {
            actionMenu2 = new OptionPicker(getActivity());
            actionMenu2.setOnItemSelectedListener(this);
            actionMenu2.addItem(0, R.string.user_state_edit);
            actionMenu2.addItem(1, R.string.user_state_delete);
        }

        actionMenu2.show();
    }

    /**
     * Edit opens the category edit screen for selectedCategory with request code 1, so
     * onActivityResult reloads the list when it returns. Delete sends a category holding only the
     * selected id and the status "d" through editCategory.
     */
    @Override
    public void onOptionSelected(OptionPicker menu, OptionPicker.OptionItem item) {
        if (menu == actionMenu2) {
            switch (item.getId()) {
                case 0://edit
                    if (selectedCategory == null) {
                        return;
                    }
                    Intent intent = NormalActivity.createCategoryEditIntent(getActivity(), groupNumber20, String.valueOf(selectedCategory.getId()), getSelectType());
                    EditSingleText.putTextExtras(intent, getCourseDialogTitle(), selectedCategory.getName(), getEditHint(), getEmptyToastRes(), getEmptyToastText(),
                            1, true, EditSingleTextFragment.INPUT_LIMIT);
                    startActivityForResult(intent, 1);
                    break;
                case 1:
                    ensureHandler();
                    final CategoryResp.Category category2 = new CategoryResp.Category();
                    category2.setId(selectedCategory.getId());
                    category2.setStatus("d");
                    getCourseService().editCategory(getCurrentUserId(), getSelectType(),
                            groupNumber20, category2, new WeakRefResponseListener(this));
                    break;
            }
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.set_user_state, container, false);
    }

    /**
     * Ignores its three arguments and asks the parent for the list with a user id of 0 and this
     * fragment's userId in the item-type position, so every caller gets the same request.
     */
    @Override
    protected void requestCategoryList(String groupNumber, long userId, String itemType) {
        super.requestCategoryList(groupNumber, 0, this.userId);
    }

    /**
     * The isAdded check drops replies that arrive after the fragment is detached, before any view
     * is touched.
     */
    @Override
    public void onResponse(Response response) {

        if (!isAdded()) {
            return;
        }

        Object data = response.getData();
        int r = response.getRequestInfo().getRequestId();
        switch (r) {
            case 10: // 提交
                BaseResp resp = (BaseResp) data;
                // A null reply or any code other than 1 counts as a failure and only shows the
                // reply's message.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                dismissProgress();
                ensureHandler();
                // In own-user mode the user's info is reloaded to refresh the header; with a group
                // number the screen closes and returns an empty result intent.
                if (StringUtils.isEmpty(groupNumber20)) {
                    getUserManager().getMyselfInfo2(userId, getWeakListener());
                } else {
                    setResultAndFinish(new Intent());
                }
                return;
            case 1280: // loadCategoryList
                CategoryResp resp3 = (CategoryResp) data;
                if (resp3 == null || resp3.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                ArrayList<CategoryResp.Category> result = resp3.getCategorys();
                // A null or empty list leaves the adapter's current rows unchanged.
                if (result != null && !result.isEmpty()) {
                    applyCategories(result);
                }
                return;

            case 11: // 获取当前用户信息
                UserBaseInfoResp resp2 = (UserBaseInfoResp) data;
                if (resp2 == null || resp2.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                UserBaseInfoResp.UserBaseData user = resp2.getUser();
                if (user == null) {
                    return;
                }

                // The header is refreshed first, then the parent processes the same reply as well.
                showCurrentState(user.getUserState());
                super.onResponse(response);

                return;

        }
        super.onResponse(response);
    }

    /**
     * state must not be null. The time line is filled only when both begin and end are present and
     * both parse. It is cleared when either is empty, but left unchanged when either fails to
     * parse.
     */
    private void showCurrentState(UserBaseInfoResp.UserState state) {
        currentStateView.setText(StringUtils.nullToEmpty(state.getState()));
        String beginTime = state.getBeginTime();
        String endTime = state.getEndTime();
        if (!StringUtils.isEmpty(beginTime) && !StringUtils.isEmpty(endTime)) {
            Date beginDate = TimeFormatUtil.parseDate(getActivity(), beginTime);
            Date endDate = TimeFormatUtil.parseDate(getActivity(), endTime);
            if (beginDate != null && endDate != null) {
                String beginTimeText = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), beginDate);
                String endTimeText = TimeFormatUtil.formatDateTimeMinuteDate(getActivity(), endDate);
                currentStateTimeView.setText(getString(R.string.user_state_time_fmt, beginTimeText, endTimeText));
            }
        } else {
            currentStateTimeView.setText("");
        }
    }

    /**
     * Must run after onViewCreated has set listView2. The first call creates and attaches the
     * adapter; later calls only swap the data and notify the list.
     */
    @Override
    protected void applyCategories(List<CategoryResp.Category> result) {
        if (categoryAdapter == null) {
            //createAdapter
            categoryAdapter = new KeyValueAdapter<CategoryResp.Category>(getActivity(), R.layout.pref_item);
            categoryAdapter.setLabelProvider(new CategoryNameConverter());
            categoryAdapter.setData(result);
            listView2.setAdapter(categoryAdapter);
        } else {
            categoryAdapter.setData(result);
            categoryAdapter.notifyDataSetChanged();
        }
    }

    private class CategoryNameConverter implements KeyValueAdapter.LabelProvider<CategoryResp.Category> {
        @Override
        public CharSequence getLabel(CategoryResp.Category object) {
            return StringUtils.nullToEmpty(object.getName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (userState == null) {
            finishCurrent();
        } else {
            showCurrentState(userState);
        }
    }

    /**
     * Request code 1 comes from both the edit option and the custom-state footer, and either way
     * the list is reloaded. requestCategoryList ignores the arguments passed here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                requestCategoryList(userId, 0, userId);
                break;

            default:
                break;
        }
    }

    @Override
    public void onCancel() {
        if (picker != null) {
            picker.hide();
        }
    }

    /**
     * The custom-state footer hides the picker and opens the category edit screen with no category
     * id and the add title. The current user id goes where the edit option passes the group
     * number.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;

            case R.id.user_state_custom:
                picker.hide();
                Intent intent = NormalActivity.createCategoryEditIntent(getActivity(), getCurrentUserId(), null, getSelectType());
                EditSingleText.putTextExtras(intent, getString(getAddTitleRes()), null,
                        getString(R.string.user_state_custom_state), getEmptyToastRes(), getEmptyToastText(),
                        1, true, EditSingleTextFragment.INPUT_LIMIT);
                startActivityForResult(intent, 1);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave userState null, which closes the screen later. group_number is
        // read only when present; otherwise groupNumber20 stays null.
        Bundle data = getArguments();
        if (data != null) {
            String json = data.getString("json_string");
            if (!StringUtils.isEmpty(json)) {
                userState = UserBaseInfoResp.UserState.fromJson(json);
            }
            userId = data.getString("userId");
            if (data.containsKey("group_number")) {
                groupNumber20 = data.getString("group_number");
            }
        }
    }

    /**
     * Dismisses a visible menu and drops it, so the next showActionMenu builds a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (actionMenu2 != null) {
            if (actionMenu2.isShowing()) {
                actionMenu2.dismiss();
            }
            actionMenu2 = null;
        }
    }

    /**
     * Taps on header rows are ignored. The state name comes from the row's key view, not from the
     * adapter item. The picker restarts at 0.5 with that name as its title each time.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView l = (ListView) parent;
            int i = position - l.getHeaderViewsCount();
            if (i < 0) {
                return;
            }
        }
        View k = view.findViewById(R.id.key);
        TextView keyView = (TextView) k;
        selectedState = keyView.getText().toString();
        picker.setData(0.5);
        picker.setTitleText(selectedState);
        picker.show();
    }

    /**
     * Always returns true, so the long press is consumed even when nothing happens. Long-press
     * actions exist only in own-user mode. A category whose group id is empty or "0" counts as a
     * system entry and only shows a toast.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView l = (ListView) parent;
            int i = position - l.getHeaderViewsCount();
            if (i < 0) {
                return true;
            }
        }
        if (!StringUtils.isEmpty(groupNumber20)) {
            return true;
        }
        selectedCategory = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (selectedCategory == null) {
            return true;
        }

        String groupId = selectedCategory.getGroupId();
        if (StringUtils.isEmpty(groupId) || "0".equals(groupId)) {
            showShortToast(R.string.user_state_system_cant_edit);
        } else {
            showActionMenu();
        }
        return true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Ignore
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any scroll that starts hides an open picker, so it does not stay over rows that move.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && picker != null) {
            if (picker.isShowing()) {
                picker.hide();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        ensureHandler();

        listView2 = ((ListView) view.findViewById(R.id.list));
        listView2.setOnItemLongClickListener(this);
        listView2.setOnScrollListener(this);

        // The header is moved out of the layout into the list and given AbsListView layout params,
        // which ListView needs for its children. It is added as a non-selectable row before any
        // adapter is set.
        View header = view.findViewById(R.id.list_header);
        ((ViewGroup) header.getParent()).removeView(header);
        header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView2.addHeaderView(header, null, false);

        ((TextView) header.findViewById(R.id.section_title)).setText(R.string.user_state_current);
        currentStateView = (TextView) header.findViewById(R.id.current_state);
        currentStateTimeView = (TextView) header.findViewById(R.id.current_state_time_slice);

        View addView = view.findViewById(R.id.user_state_custom);
        // In own-user mode the custom-state view becomes a non-selectable list footer with this
        // fragment as its click handler; otherwise it stays in the layout but hidden.
        if (StringUtils.isEmpty(groupNumber20)) {
            ((ViewGroup) addView.getParent()).removeView(addView);
            addView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listView2.addFooterView(addView, null, false);

            addView.setOnClickListener(this);
        } else {
            addView.setVisibility(View.GONE);
        }

        UIAction.addListFooterSpace(listView2);
        // After the view is recreated the kept adapter is reattached; on first creation
        // applyCategories attaches it later.
        if (categoryAdapter != null) {
            listView2.setAdapter(categoryAdapter);
        }

        // The picker reports confirm and cancel to this fragment and starts at 0.5.
        picker = ((TimeSelectionPicker) view.findViewById(R.id.picker));
        picker.setPickerEventListener(this);
        picker.setData(0.5);
    }
}
