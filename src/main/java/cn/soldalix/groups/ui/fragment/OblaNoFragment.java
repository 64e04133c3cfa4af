/*
 * Shows the rating items of a group for one date, optionally with the total score in a list
 * header. onActivityCreated requests the ratings. The request-4865 reply shows the total, marks
 * already chosen options for self ratings, and lays the items out with ungrouped ones first and
 * then each parent category under a title row. For the "point" rating type a local broadcast,
 * passed through a Handler as message 1, asks for the ratings again, and a successful save reply
 * (4867) does the same. Item taps, which open a publish screen for one rating item, are allowed
 * only when the data type is 1, the user is a manager or the book flag is set, and no time string
 * is stored in preferences.
 */
package cn.soldalix.groups.ui.fragment;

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
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import app.oblano.RemarkListFragment;

/***
 * 班级评价详情的list
 */
@FragmentName("OblaNoFragment")
public class OblaNoFragment extends RatingBaseFragment implements Handler.Callback {

    private UIAction.CommonReceiver saveReceiver;
    private GroupEvaluateManager ratingManager;

    private View headerItem;

    private String time;
    private Integer dataType;

    private String groupName;
    private Boolean bookFlag;
    private String parentGroupNumber;

    @Override
    public String getRatingTitle(RatingRecord rating) {
        return rating.getName();
    }

    /***
     * 评分项 list 的点击事件
     * @param rating
     */
    @Override
    protected void onPointClick(RatingRecord rating) {
        // Opens the publish screen for message type "1107", preset to this item's id, name, rating
        // type and date, along with the item's max and min points from its rule.
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, groupNumber, rating.getName(), null, "1107");
        intent.putExtra("category_id", String.valueOf(rating.id));
        intent.putExtra("category_name", rating.getName());
        intent.putExtra("ratingType", ratingType);
        intent.putExtra("time", time);
        intent.putExtra("max", rating.rule.maxPoint);
        intent.putExtra("min", rating.rule.minPoint);
        startActivity(intent);
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4865:
                RatingResp ratingResp = (RatingResp) response.getData();
                if (ratingResp != null && ratingResp.getCode() == 1) {
                    // With no record nothing changes. With a record but no items, the total is
                    // still shown and the list is left as it was.
                    if (ratingResp.ratingRecord == null) {
                        return;
                    }
                    showTotalScore(ratingResp.ratingRecord);
                    if (Utility.isEmpty(ratingResp.ratingRecord.ratingItems)) {
                        return;
                    }
                    prepareRating(ratingResp);
                    return;
                }
                break;
            case 4867:
                BaseResp baseResp = (BaseResp) response.getData();
                // Hides the progress dialog from the save before checking the result.
                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    //保存成功后重新获取一次list
                    requestRatings();
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                if (!isAdded()) {
                    return false;
                }
                requestRatings();
            }
            break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ensureHandler();
        ratingManager = new GroupEvaluateManager(getActivity().getApplicationContext());

        String currentUserId = getCurrentUserId();
        /**
         * 判斷身份
         */
        boolean isManager = ContentQueries.GroupMember.isManager(getActivity(), parentGroupNumber, currentUserId, currentUserId);

        // Ratings are requested before the click rules below, so the list loads no matter whether
        // editing is allowed.
        requestRatings();

        // dataType and bookFlag are filled from getInt and getBoolean, which return 0 and false
        // when the key is missing. A stored time string turns item taps off by passing a null
        // listener.
        if (dataType != null && dataType.intValue() == 1 &&
                (isManager || bookFlag)) {
            //relCreateTime为空时才能进行评分项编辑
            String relCreateTime = AppPrefs.getTimeString(getActivity());
            listView.setOnItemClickListener(StringUtils.isEmpty(relCreateTime) ? this : null);
        }
        /**
         * 广播 获取对象数据
         */
        if (("point").equals(ratingType)) { //评分
            saveReceiver = new UIAction.CommonReceiver(this, new Handler(this), 1, "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(saveReceiver, intentFilter);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        bookFlag = bundle.getBoolean("book_name");
        dataType = bundle.getInt("data");
        time = bundle.getString("time");
        groupName = bundle.getString("group_name");
        ratingType = bundle.getString("ratingType");
        parentGroupNumber = bundle.getString("parent_group_number");
    }

    private void requestRatings() {
        // Every fetch asks by groupNumber and the fragment's date, so a refetch after a save
        // reloads the same day.
        ratingManager.getGroupEvaluateByGroupNumber(groupNumber, 0, time, new WeakRefResponseListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (saveReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(saveReceiver);
            saveReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleText(this, StringUtils.safeText(groupName));
        UIAction.setLeftImageButton(getView(), R.drawable.ic_back, this);
        // The subtitle shows today when no time was passed, and otherwise the parsed compact date.
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), StringUtils.isEmpty(time) ? new Date() : TimeFormatUtil.parseCompactDate(time)));
        addRatingHeader();
    }

    @Override
    protected void finishActivity() {
        // Overridden to open the publish screen with rating_by set to 1 and the parent group
        // number.
        Intent ite = PublishMessage.createIntentWithMessageType(getActivity(), null, groupNumber, groupName, null, "1107");
        ite.putExtra("rating_by", 1);
        ite.putExtra("parent_group_number",parentGroupNumber);
        startActivity(ite);
    }

    @Override
    protected void onViewRemarks() {
        Intent intent = RemarkListFragment.newIntent((Context) getActivity(), groupNumber, groupName, (String) null, (String) null, parentGroupNumber, 1);
        // Marks where the remark list was opened from, beyond the arguments passed to newIntent.
        intent.putExtra("from_where", "1");
        startActivity(intent);
    }

    /**
     * 添加总分的header, 初始隐藏
     */
    private void addRatingHeader() {
        // The header is inflated against the list without being attached and starts hidden.
        // showTotalScore makes it visible only once a total is known.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.rating_header_view, listView, false);
        ((TextView) header.findViewById(R.id.value)).setGravity(Gravity.CENTER);
        headerItem = header.findViewById(R.id.item);
        headerItem.setVisibility(View.GONE);
        // The header cannot be selected and uses the list as its data object. It shifts row
        // positions by one.
        listView.addHeaderView(header, listView, false);
    }

    /**
     * 显示评分总分
     */
    private void showTotalScore(RatingResp.RatingRecord ratings) {
        // A missing header or a null total leaves the header hidden.
        if (headerItem != null && ratings.totalScore != null) {
            headerItem.setVisibility(View.VISIBLE);
            TextView textView = (TextView) headerItem.findViewById(R.id.value);
            textView.setText(getString(R.string.supervisor_evaluation_all_score, ratings.totalScore));
        }
    }

    /***
     * 将list按照 没有父分类的 和有父分类的分开, 按顺序显示
     * @param ratingResp
     */
    private void prepareRating(RatingResp ratingResp) {
        // The LinkedHashMap keeps parent categories in the order they first appear. For items A
        // (parent 0, no name), B (X), C (Y) and D (X), the list becomes A, title X, B, D, title Y,
        // C.
        Map<String, List<RatingRecord>> settings = new LinkedHashMap<String, List<RatingRecord>>();
        List<Object> list = new ArrayList<Object>();

        /**
         * 将没有父分类的评分项筛选出来
         */
        for (RatingRecord rating : ratingResp.ratingRecord.ratingItems) {
            /**
             * 自评时标记已选中的子项
             */
            markSelectedChildren(rating);

            String category = rating.parentName;
            Long parentId = rating.parentId;
            //如果 parentId 为 0 且 parentName 为空, 则将本rating数据加入 list 中
            if (parentId != null && "0".equals(String.valueOf(parentId)) && StringUtils.isEmpty(category)) {
                list.add(rating);
            } else {

                List<RatingRecord> records = settings.get(category);

                if (records == null) {
                    records = new ArrayList<RatingRecord>();
                    settings.put(category, records);
                }
                records.add(rating);
            }
        }

        // With no grouped items, the plain items are shown if there are any. If there are none,
        // the list keeps its old contents.
        if (settings.isEmpty()) {
            if (!list.isEmpty()) {
                showList(list);
            }
            return;
        }

        List<Object> objects = new LinkedList<Object>();
        if (Utility.isNotEmpty(list)) {
            objects.addAll(list);
        }

        //按父分类加入分类标题和其评分项
        for (Map.Entry<String, List<RatingRecord>> entry : settings.entrySet()) {
            String key = entry.getKey();
            CategoryResp.Category category = new CategoryResp.Category();
            category.setName(key);
            objects.add(category);
            objects.addAll(entry.getValue());
        }

        // The header's bottom margin is set to zero only when grouped titles are shown.
        if (headerItem != null) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerItem.getLayoutParams();
            params.bottomMargin = 0;
            headerItem.setLayoutParams(params);
        }
        showList(objects);
    }

    /**
     * 多选处理
     */
    private void markSelectedChildren(RatingRecord rating) {
        // Only "self" ratings with a saved answer are marked. With multiSelect, ratingJson "3,7"
        // marks the children with ids 3 and 7. Otherwise the whole string is treated as one id.
        if (!("self".equals(ratingType))) {
            return;
        }
        String ratingJson = rating.ratingJson;
        if (StringUtils.isEmpty(ratingJson)) {
            return;
        }

        String[] tt = null;
        if (multiSelect) {
            tt = ratingJson.split(",");
        } else {
            tt = new String[1];
            tt[0] = ratingJson;
        }

        CategoryResp.Category category = rating.category;
        if (category == null) {
            return;
        }
        List<CategoryResp.Category> childList = category.getChilds();
        if (Utility.isNotEmpty(childList)) {
            // For each saved id, only the first child with that id is marked. Ids that match no
            // child are skipped.
            for (String id : tt) {
                for (CategoryResp.Category child : childList) {
                    if (id.equals(String.valueOf(child.getId()))) {
                        child.setIsSelect(1);
                        break;
                    }
                }
            }
        }
    }
}
