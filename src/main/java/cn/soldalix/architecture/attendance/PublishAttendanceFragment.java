/*
 * Shows one day's attendance for a group as a two-column grid, lets a permitted user tag selected
 * children with an attendance category, and publishes the whole list as a group message. The
 * arguments are read in onCreate. onViewCreated builds the day-switcher header, the three
 * background shapes, the select-all box and the category container. onActivityCreated then sends
 * three requests: the day's list (id 8463), the category set of type "267" (id 1314) and an
 * edit-permission check (id 8464). Their replies all come back through onResponse, routed by
 * request id. Row taps, select-all, category taps and convertItem all share the selectedItems map,
 * and the confirm button serializes every row into the outgoing message.
 */
package cn.soldalix.architecture.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AttendanceLogic;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.api.CheckEditPermissionsEntity;
import cn.soldalix.groups.logic.transport.data.AttendanceResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.SwitchDayView;
import cn.soldalix.groups.utils.DrawableBuilder;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.ui.comm_view.CheckBoxView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 考勤结果页面
 */
@FragmentName("PublishKindergartenAttendanceFragment")
public class PublishAttendanceFragment extends BaseListFragment<AttendanceResp.AttendanceDetail> implements SwitchDayView.OnDateChangeListener {


    /** 群ID */
    protected String groupNumber;
    /** 群名 */
    protected String groupName;
    /** 考勤 */
    private Drawable attendanceDrawable;
    /** 请假 */
    private Drawable leaveDrawable;
    /** 默认 */
    private Drawable defaultDrawable;

    /**
     * Created lazily inside loadAttendance, so it is null until the first list request has been
     * sent.
     */
    protected AttendanceLogic attendanceLogic;

    protected SwitchDayView dayswitcher;
    protected LinearLayout categoryContainer;
    /** 全选 */
    protected CheckBoxView.CheckableChild selectAllView;

    /**
     * Keyed by userId, so selecting the same child twice keeps one entry. The values are the
     * adapter's own row objects, so a category tap in onClick edits the displayed rows in place.
     */
    private Map<Long, AttendanceResp.AttendanceDetail> selectedItems = new HashMap<>(1);

    /** 是否可编辑 */
    private boolean editable = false;
    /**
     * Loaded in onActivityCreated; convertItem shows it when a row has no result label.
     */
    private String unconfirmHint;

    /**
     * @param groupName    群名
     * @param groupNumber  群ID
     * @return 启动Activity的intent
     */
    public static Intent newIntent(Context context, String groupNumber, String groupName) {
        // The extra keys match the ones onCreate later reads from the fragment arguments.
        Intent intent = NormalActivityIntents.createIntent(context, PublishAttendanceFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);

        return intent;
    }

    /**
     * Result "1" gives the attendance shape, and "2", "3" or "4" give the leave shape. Any other
     * value, including null or "0", falls back to the default shape.
     */
    private Drawable getDrawableForResult(String result) {
        Drawable d = defaultDrawable;
        if ("1".equals(result)) {
            d = attendanceDrawable;
        } else if ("2".equals(result) || "3".equals(result) || "4".equals(result)) {
            d = leaveDrawable;
        }
        return d;
    }

    /**
     * Returns 0 when the code has no icon; callers use that 0 to hide the icon or to pick the gray
     * text color.
     */
    private int getIconForResult(String result) {
        int d = 0;
        if ("1".equals(result)) {
            d = R.drawable.ic_attendance;
        } else if ("2".equals(result)) {
            d = R.drawable.ic_sick_leave;
        } else if ("3".equals(result)) {
            d = R.drawable.ic_casual_leave;
        } else if ("4".equals(result)) {
            d = R.drawable.ic_absenteeism;
        }
        return d;
    }

    @Override
    protected boolean hasSubTitle() {
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.kindergarten_attendance_item;
    }

    @Override
    protected int popFragment() {
        return R.layout.kindergarten_attendance_layout;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(getActivity(), 2);
    }

    /**
     * Reads from the header view, so it only works after onViewCreated has created dayswitcher.
     */
    protected String getCurDate() {
        return dayswitcher.getCurDate();
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, final AttendanceResp.AttendanceDetail item) {
        super.convertItem(helper, item);
        String result = item.result;
        ImageView imageView = (ImageView) helper.getView(R.id.icon);

        // Icon and background are both looked up from the same result code; e.g. "3" gives the
        // casual-leave icon and the leave background.
        int iconResult = getIconForResult(result);
        Drawable drawable = getDrawableForResult(result);

        // With a 0 icon the ImageView keeps whatever image the recycled holder last had, and only
        // the visibility call below hides it.
        if (iconResult != 0) {
            imageView.setImageResource(iconResult);
        }

        // A "0" result counts as unconfirmed: the text is gray and the background is cleared, even
        // though the default shape was looked up.
        boolean unconfirm = "0".equals(result);
        helper.setText(R.id.name, item.name);
        helper.setText(R.id.status, StringUtils.isEmpty(item.resultLabel) ? unconfirmHint : item.resultLabel);
        helper.setTextColor(R.id.status, getResources().getColor(unconfirm ? R.color.second_text_color : R.color.white));
        helper.getView(R.id.container).setBackground(unconfirm ? null : drawable);
        helper.setGone(R.id.icon, iconResult != 0);
        // The checkbox mirrors membership in selectedItems, which is why every selection change
        // calls notifyDataSetChanged.
        helper.setChecked(R.id.checkbox, selectedItems.containsKey(item.userId));
    }

    @Override
    public void onDateChanged(String dateString, Date date) {
        // Every date change triggers a fresh query and resets the selection and select-all box.
        selectedItems.clear();
        loadAttendance(dateString);
        selectAllView.setChecked(false);
    }

    @Override
    protected void onResponseError(Response r) {
        // Only a failed permission check is handled here. It is treated like a denial, so the view
        // ends up the same as when the server returns false.
        switch (r.getRequestInfo().getRequestId()) {
            // 检查编辑权限
            case 8464:
                dismissProgress();

                editable = false;
                // Hiding the confirm button, the category strip and select-all together leaves a
                // read-only list.
                ViewUtil.hideViews(getView(), new int[]{R.id.title_right_img_btn});
                ViewUtil.hideViews(getView(), new int[]{R.id.scroll_view});

                ((ViewGroup) selectAllView).setVisibility(View.GONE);

                break;
        }
    }

    @Override
    public void onResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // 考勤列表
            case 8463: {
                dismissProgress();
                AttendanceResp resp = (AttendanceResp) response.getData();
                AttendanceResp.AttendanceSummary summary = resp.data;
                // A null summary empties the list and returns early, leaving the previous day's
                // header data on screen.
                if (summary == null) {
                    adapter.setNewData(new ArrayList<AttendanceResp.AttendanceDetail>());
                    return;
                }

                // The header gets the summary before the rows are replaced, so header and list
                // describe the same day.
                dayswitcher.setAttendanceData(summary);
                adapter.setNewData(summary.details);
                break;
            }
            // 发布消息
            case 1026: {
                dismissProgress();
                finishCurrent();
                break;
            }
            // 考勤类别
            case 1314: {
                // The container is cleared first so that a repeated category reply does not add
                // duplicate chips.
                categoryContainer.removeAllViews();
                CategoryResp resp = (CategoryResp) response.getData();

                final ArrayList<CategoryResp.Category> categorys = resp.getCategorys();
                if (Utility.isEmpty(categorys)) {
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                LinearLayout root;
                // size counts down once per chip, so it equals 1 only on the last one. With three
                // categories it reads 3, 2, 1, and only the third chip gets the extra dp_10 right
                // margin.
                int size = categorys.size();
                for (CategoryResp.Category category : categorys) {
                    root = (LinearLayout) inflater.inflate(R.layout.kindergarten_attendance_category_item, categoryContainer, false);
                    int iconResult = getIconForResult(category.getValue());
                    if (iconResult != 0) {
                        ImageView imageView = (ImageView) root.getChildAt(0);
                        imageView.setImageResource(iconResult);
                    }

                    TextView tv = (TextView) root.getChildAt(1);
                    tv.setText(category.getName());
                    tv.setTextColor(getResources().getColor(iconResult == 0 ? R.color.second_text_color : R.color.white));
                    root.setBackground(getDrawableForResult(category.getValue()));
                    // The tag carries the category that onClick reads back to relabel the selected
                    // rows.
                    root.setOnClickListener(this);
                    root.setTag(category);
                    if (size == 1) {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) root.getLayoutParams();
                        params.rightMargin = AppResources.getDimensionPixelOffset(R.dimen.dp_10);
                    }
                    categoryContainer.addView(root);
                    size--;
                }
                break;
            }
            // 检查编辑权限
            case 8464: {
                dismissProgress();

                CheckEditPermissionsEntity entity = (CheckEditPermissionsEntity) response.getData();
                // The boolean from the server decides both the hidden controls below and whether
                // onItemClick allows selection.
                editable = entity.data;
                if (!editable) {
                    ViewUtil.hideViews(getView(), new int[]{R.id.title_right_img_btn});
                    ViewUtil.hideViews(getView(), new int[]{R.id.scroll_view});
                    ((ViewGroup) selectAllView).setVisibility(View.GONE);
                }
                break;
            }
            default:
                super.onResponse(response);
        }
    }

    @Override
    protected void onRightImageClicked(View v, int type) {
        super.onRightImageClicked(v, type);
        // Publishing needs at least one row; with an empty list only a hint toast is shown.
        List<AttendanceResp.AttendanceDetail> data = adapter.getData();
        if (Utility.isEmpty(data)) {
            showShortToast(getStringWithArg(R.string.publish_class_select_tip, R.string.attendance_data_hint));
            return;
        }
        showLoadingRes(R.string.please_wait);

        Message message = new Message();
        Utility.fillSenderInfo(message);
        message.setGroupNumber(groupNumber);
        message.setSendType("2");

        message.setType("132501"); // 发布考勤
        JsonObject json = new JsonObject();
        // The message records which day the table belongs to, using the date currently shown in
        // the switcher.
        json.addProperty("sdate", dayswitcher.getCurDate());

        message.setExtraJson(json.toString());

        Message.Table table = new Message.Table();

        List<String> arrays = new ArrayList<>();
        // Each row is serialized to one JSON string. Before that, the label is copied into data
        // and resultLabel is nulled; this changes the adapter's rows as well as the payload.
        for (AttendanceResp.AttendanceDetail item : data) {
            item.data = item.resultLabel;
            item.resultLabel = null;
            arrays.add(GsonUtil.getGson().toJson(item));
        }
        table.setData(arrays);
        message.setTable(table);

        MessageManager manager = MessageManager.getInstance(getAppContext());
        // The save reply arrives as request 1026, which closes the progress dialog and finishes
        // the screen.
        manager.saveMessage(message, getCurrentUserId(), getWeakListener());
    }


    /**
     * Shows the progress dialog and creates the logic object on first use. The reply is handled as
     * request 8463 in onResponse.
     */
    protected void loadAttendance(String dateString) {
        showLoadingRes(R.string.please_wait);
        if (attendanceLogic == null) {
            attendanceLogic = new AttendanceLogic(getAppContext());
        }
        attendanceLogic.queryAttendanceList(groupNumber, dateString, getWeakListener());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadAttendance(getCurDate());

        unconfirmHint =  getString(R.string.un_confirm_hint);

        CategoryRequestManager categoryRequestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        // The category reply comes back as request 1314 and fills categoryContainer.
        categoryRequestManager.getCategoryByType(getCurrentUserId(), groupNumber, "267", getWeakListener());

        // Permission is checked for the date shown at startup only. A later date change reloads
        // the list but does not check again.
        attendanceLogic.checkEditPermissions(groupNumber, getCurDate(), getWeakListener());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.group) {
            // The box is toggled even when the list is empty; in that case the method returns
            // before the selection map is touched.
            selectAllView.setChecked(!selectAllView.isChecked());
            List<AttendanceResp.AttendanceDetail> data = adapter.getData();
            if (Utility.isEmpty(data)) {
                return;
            }

            if (selectAllView.isChecked()) {
                // Select-all adds every row by userId. Unchecking clears the map completely, so
                // any rows chosen one by one are dropped too.
                for (AttendanceResp.AttendanceDetail item : data) {
                    selectedItems.put(item.userId, item);
                }
            } else {
                selectedItems.clear();
            }

            adapter.notifyDataSetChanged();
        } else if (id == R.id.item) {
            // Only category chips carry a Category tag; a view without one is ignored.
            CategoryResp.Category category = (CategoryResp.Category) v.getTag();
            if (category == null) {
                return;
            }
            // Tapping a category with nothing selected changes nothing.
            if (Utility.isMapEmpty(selectedItems)) {
                return;
            }

            // All three fields are overwritten so that convertItem's label and the published data
            // both show the chosen category.
            for (AttendanceResp.AttendanceDetail item : selectedItems.values()) {
                item.result = category.getValue();
                item.resultLabel = category.getName();
                item.data = category.getName();
            }

            // After relabelling, the selection and the select-all box are reset, so the next
            // category tap needs a new selection.
            adapter.notifyDataSetChanged();
            selectedItems.clear();
            selectAllView.setChecked(false);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments bundle is dereferenced without a check, so this fragment must be started
        // with arguments.
        Bundle data = getArguments();

        data.getString("group_id");
        groupNumber = data.getString("group_number");
        groupName = data.getString("group_name");

        data.getString("group_type");
        data.getString("message_type");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        // Users without edit permission can view the list but cannot select rows.
        if (!editable) {
            return;
        }
        AttendanceResp.AttendanceDetail attendanceDetail = (AttendanceResp.AttendanceDetail) adapter.getItem(position);
        if (attendanceDetail == null) {
            return;
        }

        Long userId = attendanceDetail.userId;

        // A tap toggles the row: it is removed if already selected, otherwise added.
        if (selectedItems.containsKey(userId)) {
            selectedItems.remove(userId);
        } else {
            selectedItems.put(userId, attendanceDetail);
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.publish_work_child_title);
        setSubTitleText(groupName);

        // The day switcher is added as a list header, and its date changes come back to
        // onDateChanged.
        dayswitcher = (SwitchDayView) addHeader(R.layout.switch_day_layout);
        dayswitcher.setDateChangeListener(this);

        recyclerView.setBackgroundResource(R.drawable.bg_content);

        // The three shapes differ only in color, each a gradient with dp_4 corners: the sick color
        // for leave, the staff-select color for present, and the content background as the
        // default.
        DrawableBuilder.ShapeBuilder builder = DrawableBuilder.create();
        builder.setContext(getActivity());
        builder.createGradient();
        builder.setCornerRadius2(R.dimen.dp_4);
        builder.setColor2(R.color.sick_color);
        leaveDrawable = builder.getDrawable();

        DrawableBuilder.ShapeBuilder builder2 = DrawableBuilder.create();
        builder2.setContext(getActivity());
        builder2.createGradient();
        builder2.setCornerRadius2(R.dimen.dp_4);
        builder2.setColor2(R.color.staff_select_color);
        attendanceDrawable = builder2.getDrawable();

        DrawableBuilder.ShapeBuilder builder3 = DrawableBuilder.create();
        builder3.setContext(getActivity());
        builder3.createGradient();
        builder3.setCornerRadius2(R.dimen.dp_4);
        builder3.setColor2(R.color.bg_content);
        defaultDrawable = builder3.getDrawable();

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // Taps on the select-all row arrive in onClick under R.id.group.
        selectAllView = UIAction.bindCheckableItem(view, R.id.group, R.string.select_all, false, this);
        categoryContainer = (LinearLayout)view.findViewById(R.id.container);
    }
}
