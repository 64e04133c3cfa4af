/*
 * Shows one student's reward and deduction statistics as a three-column grid under a header with a
 * student picker. onActivityCreated sends the statistics query for the sender, and onResponse
 * turns each category of the reply into a titled header row, an untitled spacer row and one cell
 * per item, storing the list in sections. The grid's span lookup reads that same list, offset by
 * one for the header view added in onViewCreated. Picking another student through onClick and
 * onActivityResult re-sends the query with that student's id. Group type "5" shows a description
 * line instead of the picker.
 */
package app.evaluation.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ItemStatisticsResp;
import cn.soldalix.groups.logic.transport.data.SectionWrapper;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.SectionListFragment;
import cn.soldalix.groups.ui.userselect.fragment.ChildrenSelectFragment;
import cn.soldalix.groups.ui.userselect.fragment.SingleSelectUserFragment;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生的奖励和惩罚数据
 */
@FragmentName("EvaluateStudentMedalNew")
public class EvaluateStudentMedalFragment extends SectionListFragment<SectionWrapper<ItemStatisticsResp.CategoryItem>> {

    protected String groupNumber;
    private String groupName;
    /**
     * Read from the arguments only when the key is present; "5" switches the header to the
     * description line.
     */
    protected String groupType;
    private String senderId;
    private String senderName;
    protected String startTime;
    protected String endTime;
    protected String time;
    /**
     * Set to the activity in onViewCreated; convertSection uses it to format the count text.
     */
    private Context context;
    private LinearLayout itemLayout;
    private TextView valueText;
    private TextView desText;
    private View headerView;
    /**
     * Rows built by onResponse, in adapter order minus the header view; null until the first
     * successful reply with data.
     */
    private List<SectionWrapper<ItemStatisticsResp.CategoryItem>> sections;

    @Override
    protected int getItemLayout() {
        return R.layout.evaluate_wall_new_item;
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager createLayoutManager() {
        // Three columns; row widths come from the lookup below.
        GridLayoutManager layoutManager = new GridLayoutManager(this.getActivity(), 3, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Adapter position 0 is the header view and spans all three columns, so row i of
                // sections sits at position i + 1. Section headers span the whole row and items
                // one column each; e.g. with sections [header "Reward", spacer, item, item],
                // positions 1 and 2 span 3 and positions 3 and 4 span 1. Before any data arrives
                // every position spans 3.
                boolean b = Utility.isNotEmpty(sections) && position != 0 && !(sections.get(position - 1)).isHeader;
                return b ? 1 : 3;
            }
        });
        return layoutManager;
    }

    @Override
    public void convertSection(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.convertSection(helper, item);
        ItemStatisticsResp.CategoryItem category = (ItemStatisticsResp.CategoryItem)item.t;
        helper.setText(R.id.name, context.getString(R.string.medal_count_fmt, category.count));
        String logo = category.categoryLogo;
        String valueStr = category.value;

        helper.setText(R.id.reward_name, String.format("%s %s", StringUtils.nullToEmpty(category.categoryName), StringUtils.nullToEmpty(valueStr)));
        boolean alpha = Utility.isOldVersion(category.extension, category.categoryLogo);
        ImageView icon0 = (ImageView) helper.getView(R.id.icon);
        ImageView icon1 = (ImageView) helper.getView(R.id.icon1);
        ViewUtil.setVisibilityIfNotNull(icon0, alpha);
        ViewUtil.setVisibilityIfNotNull(icon1, !alpha);
        ImageLoader.displayImage(this.getActivity(), logo, !alpha ? icon1 : icon0, 0);

        int bgId;
        // A value starting with "-", such as "-1", gets the deduction card and banner; any other
        // value, including empty or null, gets the bonus ones.
        if (!StringUtils.isEmpty(valueStr) && valueStr.startsWith("-")) {
            helper.setBackgroundRes(R.id.bg, R.drawable.bg_deduction);
            bgId = R.drawable.bg_banner_deduction;
        } else {
            helper.setBackgroundRes(R.id.bg, R.drawable.bg_bonus_point);
            bgId = R.drawable.bg_banner_bonus_point;
        }
        helper.setBackgroundRes(R.id.banner, bgId);
    }

    @Override
    public void onSectionItemClick(BaseRVHolderWrapper helper, SectionWrapper item) {
        super.onSectionItemClick(helper, item);
        View sectionView = helper.getView(R.id.section);
        ViewGroup.LayoutParams layoutParams;
        if (StringUtils.isNotEmpty(item.header)) {
            helper.setText(R.id.section_title, item.header);
            sectionView.setBackgroundResource(R.drawable.bg_section_item);
            layoutParams = sectionView.getLayoutParams();
            layoutParams.height = AppResources.getDimensionPixelOffset(R.dimen.dp_34);
        } else {
            helper.setText(R.id.section_title, "");
            sectionView.setBackgroundColor(Color.WHITE);
            layoutParams = sectionView.getLayoutParams();
            layoutParams.height = AppResources.getDimensionPixelOffset(R.dimen.dp_10);
        }
    }

    @Override
    public void onResponse(Response response) {
        // Replies with request id 2070 are the statistics query and are handled here; every other
        // reply goes to the superclass.
        int requestId = response.getRequestInfo().getRequestId();
        if (2070 != requestId) {
            super.onResponse(response);
        } else {
            dismissProgress();
            ItemStatisticsResp resp = (ItemStatisticsResp)response.getData();
            // Code 1 means success; other codes or a null body show the server's message instead.
            if (resp != null && resp.getCode() == 1) {
                List<ItemStatisticsResp.CategoryStatistics> categoryStatistics = resp.itemStatistics;
                // An empty result clears the grid to no rows.
                if (Utility.isEmpty(categoryStatistics)) {
                    sectionAdapter.setNewData(new ArrayList());
                } else {
                    // The reply's remark goes to the description line for group type "5",
                    // otherwise into the student row's value text.
                    if ("5".equals(groupType)) {
                        desText.setText(StringUtils.nullToEmpty(resp.remark));
                    } else {
                        valueText.setText(StringUtils.nullToEmpty(resp.remark));
                    }
                    sections = new ArrayList<>();

                    // For each category, a titled header, an untitled spacer header, then its
                    // children; e.g. categories A with items a1, a2 and B with none give [A,
                    // spacer, a1, a2, B, spacer].
                    for (ItemStatisticsResp.CategoryStatistics category : categoryStatistics) {
                        SectionWrapper<ItemStatisticsResp.CategoryItem> section0 = new SectionWrapper<>(true, category.categoryName);
                        sections.add(section0);
                        section0 = new SectionWrapper<>(true, null);
                        sections.add(section0);

                        List<ItemStatisticsResp.CategoryItem> categoryItems = category.childs;
                        if (Utility.isNotEmpty(categoryItems)) {
                            for (ItemStatisticsResp.CategoryItem categoryItem : categoryItems) {
                                SectionWrapper<ItemStatisticsResp.CategoryItem> item = new SectionWrapper<>(categoryItem);
                                sections.add(item);
                            }
                        }
                    }
                    // The field is replaced before the adapter gets the new list, so the span
                    // lookup reads the same rows the adapter lays out.
                    sectionAdapter.setNewData((List) sections);
                }
            } else {
                UIAction.showResponseMessage(this, this.getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The first query uses the sender id from the arguments, which may be null; the listener
        // is built around this fragment, whose onResponse handles the reply.
        new ClassGroupLogic(this.getActivity().getApplicationContext()).queryNewMedalCollege(
                this.getCurrentUserId(), groupNumber, senderId, startTime, endTime, time, new WeakRefResponseListener(this));
        // Group type "5" shows only the description line; any other type shows the student row
        // with the sender's name and a hint.
        if ("5".equals(groupType)) {
            desText.setVisibility(View.VISIBLE);
        } else {
            itemLayout.setVisibility(View.VISIBLE);
            valueText.setHint(R.string.select_evaluate_student_title);
            valueText.setText(StringUtils.nullToEmpty(senderName));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results delivered while the fragment is not attached to an activity are ignored.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                // Request code 0 comes from onClick. A non-empty "json" result names the picked
                // member, whose name goes in the row and whose id replaces the sender id in a new
                // query. The loading indicator shown here is dismissed when onResponse gets the
                // reply.
                case 0: {
                    String json;
                    if (StringUtils.isNotEmpty(json = data.getStringExtra("json"))) {
                        GroupRelationInfo info = GroupRelationInfo.fromJson(json);
                        valueText.setText(info.getName());
                        showLoadingRes(R.string.loading_data);
                        new ClassGroupLogic(this.getActivity().getApplicationContext()).queryNewMedalCollege(getCurrentUserId(), groupNumber, info.getUserId(), startTime, endTime, time, new WeakRefResponseListener(this));
                    }
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if ( id == R.id.item) {
            Intent intent;
            // Without a sender id, a single-select member picker with teacher, manager and parent
            // roles opens under a fixed title; with one, the children picker for this group opens.
            // Both use request code 0.
            if (StringUtils.isEmpty(senderId)) {
                UserSelectOption.Builder builder = UserSelectOption.Builder.create();
                builder.setIds(groupNumber, groupType, groupName, null, "查询", groupName)
                        .addTeacherRole().addManagerRole().addParentRole();
                intent = SingleSelectUserFragment.createIntent(getActivity(), builder.build());
            } else {
                intent = ChildrenSelectFragment.createIntent(getActivity(), groupNumber, groupName);
            }
            startActivityForResult(intent, 0);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        // When no group name was passed, it is looked up by group number for the current user; if
        // no row is found it stays empty.
        if (StringUtils.isEmpty(groupName)) {
            ContentQueries.GroupInfo2 group = ContentQueries.GroupInfo2.findByNumber(this.getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
            if (group != null) {
                groupName = group.getName();
            }
        }
        // Optional keys overwrite the fields only when present, so an absent key leaves them as
        // they were.
        if (bundle.containsKey("group_type")) {
            groupType = bundle.getString("group_type");
        }
        if (bundle.containsKey("end_time")) {
            endTime = bundle.getString("end_time");
        }
        if (bundle.containsKey("start_time")) {
            startTime = bundle.getString("start_time");
        }
        if (bundle.containsKey("time")) {
            time = bundle.getString("time");
        }
        // Sender keys are read as spelled; when absent the id is null, which steers onClick to the
        // member picker.
        senderId = bundle.getString("messaeg_from_user_id");
        senderName = bundle.getString("messaeg_from_user_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Utility.hideTitleBar(view, this.getActivity());
        this.context = getActivity();
        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        // The header is inflated against the list for its layout params but not attached;
        // addHeaderView below puts it at adapter position 0.
        headerView = inflater.inflate(R.layout.fragment_medal_college, recyclerView, false);

        // The picker row and description live inside the header, so they are looked up there and
        // not in the fragment view.
        itemLayout = (LinearLayout)headerView.findViewById(R.id.item);
        itemLayout.setOnClickListener(this);
        ((TextView)itemLayout.findViewById(R.id.key)).setText(R.string.student_name);
        valueText = (TextView)itemLayout.findViewById(R.id.value);
        desText = (TextView)headerView.findViewById(R.id.des);

        sectionAdapter.addHeaderView(headerView);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.white));
    }
}
