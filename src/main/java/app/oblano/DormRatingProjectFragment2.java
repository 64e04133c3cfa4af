/*
 * Shows one rating item across places. The item arrives serialized as JSON and is restored with
 * its rule in onCreate. Every place's record for that item is then requested from
 * DormRatingRequests. handleResponse feeds the returned records to the adapter, and the list is
 * reloaded after a successful 4867 or 69637 response or, in point mode, after the local save
 * broadcast. Row clicks and rating-bar changes set the inherited placeId from the touched row,
 * while ratingItem stays the launch item; its children feed both the choice dialog and the
 * selected-category lookup.
 */
package app.oblano;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormRatingRequests;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.DormRatingData;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.RatingChildsBar;
import cn.soldalix.groups.ui.view.RatingLevelsBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@FragmentName("PublishDormRatingFromProjectFragment")
public class DormRatingProjectFragment2 extends BaseRatingFragment implements Handler.Callback{

    /**
     * Taken from the max argument, or from the rule's maxScore when that key is absent; passed on
     * to the publish screen.
     */
    private Integer maxScore;
    private Integer minScore;

    /**
     * Rule of the launch item, null when no data argument was given; popFragment's result depends
     * on it.
     */
    private RatingRecord rule;

    private UIAction.CommonReceiver receiver;

    private DormRatingRequests dataService;
    /**
     * Loads the place records for the item; categoryId must parse as a long or this throws
     * NumberFormatException. Runs on start, on broadcast and after a successful 4867 or 69637
     * response.
     */
    private void dismissScorePicker() {
        dataService.getPlacesFromItem(groupNumber, Long.parseLong(categoryId), "", new WeakRefResponseListener(this));
    }
    /**
     * data must be non-null; it travels as JSON, and onCreate rebuilds ratingItem from it.
     */
    public static Intent newIntent(Context context, String categoryId, String categoryName, String groupNumber, String rating_type, String parent_id, RatingRecord data) {
        Intent intent = NormalActivity.createIntent(context, DormRatingProjectFragment2.class);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("category_name", categoryName);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("ratingType", rating_type);
        intent.putExtra("parent_id", parent_id);
        intent.putExtra("data", data.toJson());

        NormalActivity.configureIntent(intent);
        return intent;
    }
    /**
     * 标记选中的项目
     *
     * @param list  项列表
     * @param value 标记
     */
    private void markSelected(List<CategoryResp.Category> list, String value) {

        // Only self mode restores choices.
        if (!"self".equals(ratingType)) {
            return;
        }

        if (StringUtils.isEmpty(value)) {
            return;
        }

        String[] selectIds;
        // In multi-select mode "4,7" marks items 4 and 7; in single mode the whole string must
        // equal one id.
        if (multiSelect) {
            selectIds = value.split(",");
        } else {
            selectIds = new String[]{value};
        }

        if (Utility.isNotEmpty(list)) {
            for (String selectId : selectIds) {
                for (CategoryResp.Category item : list) {
                    if (selectId.equals(String.valueOf(item.getId()))) {
                        item.setIsSelect(1);
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected synchronized void showChildsDialog(int position) {
        // Opens nothing when the launch item has no children. The dialog is built once and reused,
        // so later calls only refresh its title and children.
        List<CategoryResp.Category> childs = ratingItem.getChilds();
        if(childs !=null && !childs.isEmpty()) {
            if (childsDialog == null) {
                childsDialog = new Dialog(getActivity(), R.style.dialog);

                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View view = inflater.inflate(R.layout.rating_childs_dialog, null);
                childsTitle = (TextView) view.findViewById(R.id.title);

                childsBar = (RatingChildsBar) view.findViewById(R.id.childs);

                childsBar.setMultiSelect(multiSelect);

                view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (childsDialog != null && childsDialog.isShowing()) {
                            childsDialog.dismiss();
                        }
                    }
                });
                view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (childsDialog != null && childsDialog.isShowing()) {
                            childsDialog.dismiss();
                        }
                        // After closing, the ok view is passed to the fragment's own onClick.
                        DormRatingProjectFragment2.this.onClick(view);
                    }
                });

                childsDialog.setContentView(view);
            }
            childsTitle.setText(StringUtils.nullToEmpty(getItemTitle(ratingItem)));

            // Saved choices are read from this row's record, but the choice list comes from
            // ratingItem, so all places share the same children.
            RatingRecord vector = (RatingRecord) ratingAdapter.getItem(position);

            // The copies keep only id, name and extension, so marking them leaves ratingItem's
            // children untouched and each opening starts from the row's own saved json.
            List<CategoryResp.Category> childs1 = new ArrayList<CategoryResp.Category>(childs.size());
            String json = "";
            if (vector.dormitoryRating != null && StringUtils.isNotEmpty(vector.dormitoryRating.ratingJson)) {
                json = vector.dormitoryRating.ratingJson;
            }
            for (CategoryResp.Category item : childs) {
                CategoryResp.Category c = new CategoryResp.Category();
                c.setId(item.getId());
                c.setName(item.getName());
                c.setExtension(item.getExtension());
                childs1.add(c);
            }
            markSelected(childs1, json);

            childsBar.setChilds(childs1);
            childsDialog.show();
        }
    }
    @Override
    protected List<CategoryResp.Category> getSelectedCategories(RatingRecord item) {

        // Returns null when the row has no saved json or the launch item has no children.
        // Otherwise it returns ratingItem's children whose ids appear in the json, marked selected
        // on those shared objects. The inner loop does not stop at a match, so an id listed twice
        // adds its child twice.
        RatingRecord dormitoryRating = item.dormitoryRating;
        if(dormitoryRating != null && !StringUtils.isEmpty(dormitoryRating.ratingJson)) {
            String json = dormitoryRating.ratingJson;
            String[] selectIds;
            if (multiSelect) {
                selectIds = json.split(",");
            } else {
                selectIds = new String[]{json};
            }

            List<CategoryResp.Category> childs = ratingItem.getChilds();

            List<CategoryResp.Category> selects = new ArrayList<CategoryResp.Category>();
            if (Utility.isNotEmpty(childs)) {
                for (String selectId : selectIds) {
                    for (CategoryResp.Category child : childs) {
                        if (selectId.equals(String.valueOf(child.getId()))) {
                            child.setIsSelect(1);
                            selects.add(child);
                        }
                    }
                }
                return selects;
            }
        }
        return null;
    }
    @Override
    public void onLevelRatingChanged(RatingLevelsBar ratingBar, int index, float rating) {
        RatingRecord ratingItem = (RatingRecord) ratingBar.getTag();
        if (ratingItem == null) {
            return;
        }
        // The row's placeId becomes the current place before delegating; ratingItem stays the
        // launch item.
        this.placeId = ratingItem.placeId;
        super.onLevelRatingChanged(ratingBar, index, rating);
    }

    @Override
    public String getItemTitle(RatingRecord item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    protected void setAdapterData(List sources) {
        super.setAdapterData(sources);
        if (sources != null && !sources.isEmpty()) {
            Object object = sources.get(0);
            if (object instanceof RatingRecord) {
                ((RatingRecord) object).getGroupId();
            }
        }
    }

    /**
     * 项目评分响应处理
     *
     * @param response 响应实体
     */
    @Override
    protected void handleResponse(Response response) {

        // Responses can arrive after the fragment is detached; nothing is touched then.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        List<RatingRecord> sources = null;

        switch (requestId) {
            // A failure shows the message and returns; a success falls through to setAdapterData
            // with groupRecords, which may be null.
            case 4866:{
                RatingResp resp = (RatingResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                sources = resp.groupRecords;
                break;
            }

            // Same flow for the statistics list, with the progress dismissed first.
            case 69635: {
                DormRatingData data = (DormRatingData) response.getData();

                dismissProgress();
                if (data == null || data.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                sources = data.dormitoryRatingStatistics;
                break;
            }

            // Both ids reload the places on success and never reach setAdapterData.
            case 4867:
            case 69637:
                BaseResp baseResp = (BaseResp) response.getData();

                dismissProgress();
                if (baseResp != null && baseResp.getCode() == 1) {
                    dismissScorePicker();
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;

            default:
                super.handleResponse(response);
                return;
        }

        setAdapterData(sources);
    }

    @Override
    protected void onPointItemClick(RatingRecord category) {

        // The group comes from the clicked row and the name from ratingItem. max and min are the
        // launch extras; without "max", max is the rule's maxScore.
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, category.getGroupId(), category.getName(), null, "128501");

        // category_id is the launch item's id; placeId comes from the clicked row.
        intent.putExtra("category_id", String.valueOf(categoryId));
        intent.putExtra("ratingType", ratingType);
        intent.putExtra("category_name", ratingItem.getName());
        intent.putExtra("placeId", category.placeId);
        intent.putExtra("max", maxScore);
        intent.putExtra("min", minScore);

        startActivity(intent);
    }

    @Override
    public boolean handleMessage(Message message) {
        // what 1 matches the receiver created in onActivityCreated; the places are reloaded only
        // while the fragment is attached.
        if (message.what == 1) {
            if (!isAdded()) {
                return false;
            }
            dismissScorePicker();
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The service takes the application context, and the first load starts right away.
        dataService = new DormRatingRequests(getActivity().getApplicationContext());
        dismissScorePicker();

        // The local save broadcast is listened for only in point mode.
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
        Bundle bundle = getArguments();
        ratingType = bundle.getString("ratingType");
        // getInt gives 0 for missing keys. Without "max", the rule's maxScore is used instead.
        // Without "data", ratingItem and rule stay unset.
        maxScore = bundle.getInt("max");
        minScore = bundle.getInt("min");
        // ratingItem is rebuilt from the JSON written by newIntent, and the rule is applied even
        // when null. With no max key and rule.maxScore 5, maxScore becomes 5; with max 8 it stays
        // 8.
        String dat = bundle.getString("data");
        if (StringUtils.isNotEmpty(dat)) {
            ratingItem = RatingRecord.fromJson(dat);
            rule = ratingItem.rule;
            if (!bundle.containsKey("max") && rule != null) {
                maxScore = rule.maxScore;
            }
            applyRatingRule(rule);
        }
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
        // Header positions are skipped: with one header, position 0 is the header and 1 is the
        // first place.
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            if (position - count < 0) {
                return;
            }
        }
        // The row is cast to RatingRecord, and its placeId is stored before the base click
        // handling.
        RatingRecord ratingRecord = (RatingRecord) parent.getItemAtPosition(position);
        this.placeId = ratingRecord.placeId;
        super.onItemClick(parent, view, position, id);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user touches count; the tagged row's place becomes current before delegating.
        if (fromUser) {
            RatingRecord ratingItem = (RatingRecord) ratingBar.getTag();
            if (ratingItem == null) {
                return;
            }
            this.placeId = ratingItem.placeId;
            super.onRatingChanged(ratingBar, rating, fromUser);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(categoryName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The subtitle is always today's date.
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date(System.currentTimeMillis())));

    }

    @Override
    protected Integer popFragment() {
        // The launch rule's maxScore, or 10 when the launch data carried no rule.
        if (rule != null) {
            return rule.maxScore;
        }
        return 10;
    }

    @Override
    protected void finishActivity() {
        // Opens the publish screen for the whole item with no group number, the group as parent
        // and rating_by 2.
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, null, categoryName, null, "128501");
        intent.putExtra("rating_by", 2);
        intent.putExtra("parent_group_number", groupNumber);
        intent.putExtra("category_id", String.valueOf(categoryId));
        intent.putExtra("category_name", categoryName);
        startActivity(intent);
    }

    @Override
    protected void onViewRemarks() {
        // groupNumber is passed as both the group and the parent, in mode 2.
        Intent intent = RemarkListFragment.newIntent(getActivity(), groupNumber, null, categoryId, categoryName, groupNumber, 2);
        startActivity(intent);
    }
}
