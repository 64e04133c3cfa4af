/*
 * Shows one place's rating items for a group and lets the user score them. Once the view exists, a
 * hidden total-score header is added to the list. Once the activity exists, the item list is
 * requested from DormRatingRequests. handleResponse then copies saved scores and choices onto the
 * records, shows the total, applies the first item's rule, and groups items by parent name before
 * passing them to the adapter. Row clicks and rating-bar changes store the touched RatingRecord in
 * the inherited ratingItem before delegating. A successful 69637 response reloads the list, and in
 * point mode so does the local broadcast of saved evaluations.
 */
package app.oblano;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.RatingLevelsBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@FragmentName("PublishDormRatingFromPlaceFragment")
public class DormRatingPlaceFragment2 extends BaseRatingFragment implements Handler.Callback{
    /**
     * Parent group from the launch arguments; used for the manager check and passed on to the
     * publish screen and the remark list.
     */
    private String parentGroupNumber;
    private String groupName;
    private String time;
    /**
     * 0 when the argument is absent, because getInt defaults to 0; only the value 1 can enable
     * item clicks.
     */
    private Integer dataType;
    /**
     * The inner "item" view of the score header, not the header root, so hiding it blanks the
     * content while the header row stays in the list; null until onViewCreated.
     */
    private View headerView;
    /**
     * Created only in point mode and released in onDestroyView.
     */
    private UIAction.CommonReceiver receiver;
    /**
     * false when the argument is absent; one of the conditions that enable item clicks.
     */
    private Boolean bookFlag;
    /**
     * Created in onActivityCreated; every request here goes through it, so none may run earlier.
     */
    DormRatingRequests dataService;

    /**
     * Inflates the score header with listView as parent only to get matching layout params, then
     * adds it as a non-selectable header whose content stays hidden until showTotalScore has a
     * total.
     */
    private void dismissScorePicker() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.rating_header_view, listView, false);
        TextView value = (TextView) headerView.findViewById(R.id.value);
        value.setGravity(Gravity.CENTER);

        this.headerView = headerView.findViewById(R.id.item);
        this.headerView.setVisibility(View.GONE);
        listView.addHeaderView(headerView, listView, false);
    }

    private void showRatingDialog() {
        // Fetches the rating items for placeId; the answer comes back through handleResponse and,
        // on success, rebuilds the whole list.
        dataService.getItemsFromPlace(placeId, new WeakRefResponseListener(this));
    }

    /**
     * onCreate reads group_name, ratingType and parent_group_number back from these extras, so the
     * keys must stay in step.
     */
    public static Intent newIntent(Context context, String groupId, String groupName, String rating, String parentGroupNumber, String placeId) {
        Intent intent = NormalActivity.createIntent(context, DormRatingPlaceFragment2.class);
        intent.putExtra("group_number", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("ratingType", rating);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("placeId", placeId);
        NormalActivity.configureIntent(intent);
        return intent;
    }

    /**
     * Ungrouped rows (parentId 0 and empty parentName) come first; then each parent name gets a
     * Category title row followed by its items, in first-seen order thanks to the LinkedHashMap.
     * For A (parent 0, no name), B under X, C under Y and D under X, the list is A, X, B, D, Y, C.
     */
    private void fillRatingData(DormRatingData dormRatingData) {

            List<Object> header = new ArrayList<Object>();
            Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();

            DormRatingData.RatingRecord ratingRecord = dormRatingData.ratingRecord;

            // Choices are marked before grouping, so the adapter sees them on the first bind.
            for (RatingRecord ratingRecord1 : ratingRecord.ratingItems) {
                // 标记已经选中的选项
                markSelectedChilds(ratingRecord1);
                String groupName = ratingRecord1.parentName;
                String parentId = String.valueOf(ratingRecord1.parentId);
                if (parentId != null && parentId.equals("0") && StringUtils.isEmpty(groupName)) {
                    header.add(ratingRecord1);
                    continue;
                }

                List<Object> groupList = groups.get(groupName);
                if (groupList == null) {
                    groupList = new ArrayList<Object>();
                    groups.put(groupName, groupList);
                }
                groupList.add(ratingRecord1);
            }

            boolean groupsEmpty = groups.isEmpty();
            // With no named groups only the ungrouped rows are shown; when both are empty the
            // adapter is left with its previous data.
            if (groupsEmpty) {
                if (!header.isEmpty()) {
                    setAdapterData(header);
                }
                return;
            }

            // 如果有分组
            List<Object> sources = new LinkedList<Object>();
            if (Utility.isNotEmpty(header)) {
                sources.addAll(header);
            }
            Set<Map.Entry<String, List<Object>>> entries = groups.entrySet();
            for (Map.Entry<String, List<Object>> entry : entries) {
                String key = entry.getKey();
                CategoryResp.Category category = new CategoryResp.Category();
                category.setName(key);
                sources.add(category);
                sources.addAll(entry.getValue());
            }
            // When titled groups follow, the score header's bottom margin is cleared; the cast
            // assumes the item view's parent gives it margin params.
            if (headerView != null) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
                lp.bottomMargin = 0;
                headerView.setLayoutParams(lp);
            }
            setAdapterData(sources);
    }

    /**
     * Does nothing when the header or the record is missing. The format keeps at most two decimals
     * and drops trailing zeros, so 87.5 shows as 87.5, 90.0 as 90 and 3.14159 as 3.14.
     */
    private void showTotalScore(DormRatingData dormRatingData) {
        if (headerView != null && dormRatingData.ratingRecord != null) {
            BigDecimal totalScore = new BigDecimal(dormRatingData.ratingRecord.totalScore);
            headerView.setVisibility(View.VISIBLE);

            double total = totalScore.doubleValue();
            DecimalFormat df = new DecimalFormat("###.##");
            TextView value = (TextView) headerView.findViewById(R.id.value);
            value.setText(getString(R.string.supervisor_evaluation_all_score, df.format(total)));
        }
    }

    /**
     * Copies each item's saved score from its dormitoryRating and marks a child whose id appears
     * in the saved ratingJson. Wrapping both sides in commas makes each id match whole: for
     * "3,12", ",3,12," contains ",12," but not ",1,". Items without children or saved json get
     * only the score step.
     */
    private void markSelectedItems(List<RatingRecord> items) {
        if (Utility.isNotEmpty(items)) {
            for (RatingRecord item : items) {
                List<CategoryResp.Category> childs = item.getChilds();
                String ratingJson = null;
                RatingRecord dormitoryRating = item.dormitoryRating;
                if (dormitoryRating != null) {
                    ratingJson = dormitoryRating.ratingJson;
                    if (ratingJson != null) {
                        item.setScore(dormitoryRating.getScoreValue());
                    }
                }
                if (!Utility.isNotEmpty(childs) || ratingJson == null) {
                    continue;
                }
                for (CategoryResp.Category child : childs) {
                    if (("," + ratingJson + ",").contains("," + child.getId() + ",")) {
                        child.setIsSelect(1);
                        // At most one child per item is marked, even when the json lists several
                        // ids.
                        break;
                    }
                }
            }
        }
    }
    /**
     * 标记子选项已经选中
     *
     * @param category 项
     */
    private void markSelectedChilds(RatingRecord category) {
        // Saved choices are restored only in self mode.
        if (!"self".equals(ratingType)) {
            return;
        }

        String selectJson = category.ratingJson;
        if (StringUtils.isEmpty(selectJson)) {
            return;
        }
        String[] selectIds;
        // In multi-select mode the json is a comma list, so "4,7" marks children 4 and 7; in
        // single mode the whole string must equal one child id.
        if (multiSelect) {
            selectIds = selectJson.split(",");
        } else {
            selectIds = new String[]{selectJson};
        }

        // The children come from the record's nested category, not from getChilds() as in
        // markSelectedItems.
        CategoryResp.Category category1 = category.category;
        if (category1 == null) {
            return;
        }
        List<CategoryResp.Category> childs = category1.getChilds();
        if (Utility.isNotEmpty(childs)) {
            for (String selectId : selectIds) {
                for (CategoryResp.Category child : childs) {
                    if (selectId.equals(String.valueOf(child.getId()))) {
                        child.setIsSelect(1);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onLevelRatingChanged(RatingLevelsBar ratingBar, int index, float rating) {
        // The bar's tag holds its row's record; untagged bars are ignored, and the record becomes
        // the current ratingItem before delegating.
        RatingRecord ratingItem = (RatingRecord) ratingBar.getTag();
        if (ratingItem == null) {
            return;
        }
        this.ratingItem = ratingItem;
        super.onLevelRatingChanged(ratingBar, index, rating);
    }

    @Override
    public String getItemTitle(RatingRecord item) {
        return item.getName();
    }
    /**
     * 评分响应处理
     *
     * @param response 响应实体
     */
    @Override
    protected void handleResponse(Response response) {

        // Responses can arrive after the fragment is detached, and the getString and getActivity
        // calls below need it attached.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();

        switch (requestId) {
            // A null body or a code other than 1 breaks to the response message, while a success
            // without a record returns silently.
            case 69636: {
                DormRatingData data = (DormRatingData) response.getData();
                if (data == null || data.getCode() != 1) {
                    break;
                }

                DormRatingData.RatingRecord ratingRecord = data.ratingRecord;

                if (ratingRecord == null) {
                    return;
                }
                // Scores and choices are set on the records before the adapter sees them; the
                // total is shown even if the item list turns out empty.
                markSelectedItems(ratingRecord.ratingItems);
                showTotalScore(data);
                // 填充列表;
                List<RatingRecord> sources = data.ratingRecord.ratingItems;
                if (Utility.isEmpty(sources)) {
                    return;
                }

                // 填充点评数据
                RatingRecord rule = sources.get(0).rule;
                applyRatingRule(rule);

                fillRatingData(data);
                return;
            }
            case 69637: {
                BaseResp data = (BaseResp) response.getData();
                // Success reloads the items so new scores appear; failure breaks out of the switch
                // to the message.
                dismissProgress();
                if(data !=null && data.getCode() == 1){
                    showRatingDialog();
                    return;
                }
                break;
            }
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    protected void onPointItemClick(RatingRecord category) {

        // Every value comes from ratingItem, the row stored by the click or rating handlers, so it
        // and its rule must be set; max and min are the rule's point limits.
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, groupNumber, ratingItem.getName(), null, "128501");

        intent.putExtra("category_id", String.valueOf(ratingItem.id));
        intent.putExtra("category_name", ratingItem.getName());
        intent.putExtra("ratingType", ratingType);
        intent.putExtra("ratingNumber", ratingCount);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("time", time);
        intent.putExtra("placeId", placeId);
        intent.putExtra("max", ratingItem.rule.maxPoint);
        intent.putExtra("min", ratingItem.rule.minPoint);

        startActivity(intent);

    }

    @Override
    public boolean handleMessage(Message msg) {
        // what 1 is the value given to the CommonReceiver in onActivityCreated; the list is
        // reloaded only while the fragment is attached. Returning false leaves the message to the
        // Handler's own handling as well.
        if (msg.what == 1) {
            if (!isAdded()) {
                return false;
            }
            showRatingDialog();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler and dataService must exist before the first request below.
        ensureHandler();
        dataService = new DormRatingRequests(getAppContext());

        String memberId = getCurrentUserId();
        // Manager status of the current user in the parent group; together with bookFlag it gates
        // item clicks.
        boolean isAdmin = ContentQueries.GroupMember.isManager(getActivity(), parentGroupNumber, memberId, memberId);

        showRatingDialog();

        // Item clicks open scoring only for type 1 data, only when the user manages the group or
        // bookFlag is set, and only while AppPrefs holds no time string; otherwise the listener is
        // cleared.
        if(dataType != null && dataType.intValue() == 1 && (isAdmin || bookFlag)) {
            String value = AppPrefs.getTimeString(getActivity());

            listView.setOnItemClickListener(StringUtils.isEmpty(value) ? this : null);
        }

        // In point mode the local broadcast of saved evaluations reaches handleMessage through a
        // Handler on this callback, and the list is reloaded.
        if ("point".equals(ratingType)) {
            receiver = new UIAction.CommonReceiver(this, new Handler(this), 1,
                    "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter filter = new IntentFilter();
            filter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null; missing keys give false for book_name, 0 for data and
        // null for the strings.
        Bundle bundle = getArguments();
        bookFlag = bundle.getBoolean("book_name");
        dataType = bundle.getInt("data");
        time = bundle.getString("time");
        groupName = bundle.getString("group_name");
        ratingType = bundle.getString("ratingType");
        parentGroupNumber = bundle.getString("parent_group_number");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check skips this in non-point modes; clearing the field keeps a second call
        // from unregistering twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions below the header count belong to the score header: with one header, position 0
        // is the header and 1 is the first item.
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            if (position - count < 0) {
                return;
            }
        }

        // The chosen row becomes ratingItem before the base click handling.
        ratingItem = (RatingRecord) parent.getItemAtPosition(position);

        if (ratingItem == null) {
            return;
        }
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user touches count; setting a bar's value in code does not run this path.
        if (fromUser) {
            RatingRecord ratingItem = (RatingRecord) ratingBar.getTag();
            if (ratingItem == null) {
                return;
            }
            this.ratingItem = ratingItem;
            super.onRatingChanged(ratingBar, rating, fromUser);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(groupName));
        UIAction.setLeftImageButton(getView(), R.drawable.ic_back, this);
        // The subtitle shows the time argument parsed as a compact date, or today when it is
        // empty.
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), StringUtils.isEmpty(time) ? new Date(System.currentTimeMillis()) : TimeFormatUtil.parseCompactDate(time)));
        // The header is added here, after the list exists and before any data arrives in
        // handleResponse.
        dismissScorePicker();
    }
    @Override
    protected void finishActivity() {

        // Opens the publish screen for the whole group and place, with rating_by 1 and the rating
        // count.
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, groupNumber, groupName, null, "128501");
        intent.putExtra("rating_by", 1);
        intent.putExtra("placeId", placeId);
        intent.putExtra("parent_group_number", parentGroupNumber);
        intent.putExtra("ratingNumber", ratingCount);
        startActivity(intent);

    }

    @Override
    protected void onViewRemarks() {
        // Opens this group's remark list in mode 1, marked with from_where "1".
        Intent intent = RemarkListFragment.newIntent(getActivity(), groupNumber, groupName, null, null, parentGroupNumber, 1);
        intent.putExtra("from_where", "1");
        startActivity(intent);
    }
}
