/*
 * Shows a group's evaluation list for one category and lets the user pick child categories in a
 * dialog to build a rating. After the arguments and category JSON are read, onActivityCreated
 * requests the evaluations through dismissPicker. handleResponse then either shows the returned
 * statistics or, once a save succeeds, reloads. When ratingType is "point", a local broadcast
 * receiver posts REFRESH_FROM_UPDATE to handleMessage, which reloads the same way. The categories
 * list is shared by the dialog, getSelectedCategories and fillChildRating, and its entries carry
 * an isSelect flag.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RatingRecord;
import cn.soldalix.groups.logic.transport.data.RatingResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.view.RatingChildsBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * 班级分类评价
 */
@FragmentName("ClassCategoryRatingFragment")
public class ClassCategoryRatingFragment extends RatingBaseFragment implements Handler.Callback {

    /**
     * Parsed from the "text" argument in onActivityCreated; it stays null when that argument is
     * empty, and showChildsDialog then does nothing.
     */
    private List<CategoryResp.Category> categories;
    private UIAction.CommonReceiver ratingReceiver; //收到保存评价的广播后重新加载
    private GroupEvaluateManager categoryService;
    private String categoryJson;
    private Integer maxValue;
    private Integer minValue;
    private Integer maxScore;

    /**
     * Despite its name, this requests the group's evaluations for this category, and the reply
     * arrives in handleResponse. categoryId must be a numeric string, or parseLong throws.
     * categoryService must already be created in onActivityCreated.
     */
    private void dismissPicker(){
        categoryService.getGroupEvaluateByType(Long.valueOf(Long.parseLong(categoryId)), groupNumber, 0, new WeakRefResponseListener(this));
    }

    /**
     * Sets isSelect to 1 on the first category whose id matches each selected id. For example, a
     * multi-select "4,9" marks ids 4 and 9, while in single-select the whole "4,9" is one id and
     * matches nothing.
     */
    private void markSelectedCategories(List<CategoryResp.Category> categories, String selectId){
        if (!"self".equals(ratingType)){
            return;//只有自评才回显已选的分类
        }

        if (StringUtils.isEmpty(selectId)){
            return;    //没有已选的分类
        }

        String[] ids = multiSelect ? selectId.split(",") : new String[]{(selectId)};
        if (Utility.isNotEmpty(categories)){
            for (String id : ids){
                for (CategoryResp.Category category : categories){
                    if (id.equals(String.valueOf(category.getId()))){
                        category.setIsSelect(1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Unlike markSelectedCategories, this works on the shared categories list and sets isSelect on
     * its entries. It returns null when there is no rating item, no stored ids or no categories.
     */
    @Override
    protected List<CategoryResp.Category> getSelectedCategories(RatingRecord rating) {
        RatingRecord.RatingItem ratingItem = rating.rating;
        if (ratingItem == null){
            return null;
        }
        String selectedId = ratingItem.ratingJson;
        if (StringUtils.isEmpty(selectedId)){
            return null;
        }
        String[] ids = multiSelect ? selectedId.split(",") : new String[]{(selectedId)};//如果是单选或者多选
        List<CategoryResp.Category> selectCategories = new ArrayList<>();
        if (Utility.isNotEmpty(categories)) {
            for (String id : ids) {
                for (CategoryResp.Category category : categories) {
                    if (id.equals(String.valueOf(category.getId()))) {
                        category.setIsSelect(1);
                        selectCategories.add(category);
                    }
                }
            }
            return selectCategories;
        }
        return null;
    }

    /**
     * Builds resp.groupRating from the dialog's current children. Its score is the sum of each
     * selected child's extension, and ratingJson holds their comma-joined ids. For example,
     * selected ids 3 and 7 with extensions "1.5" and "2" give score 3.5 and ratingJson "3,7". Each
     * selected extension must parse as a number.
     */
    @Override
    protected void fillChildRating(RatingResp resp){
        RatingRecord groupRating = new RatingRecord();
        resp.groupRating = groupRating;
        groupRating.setType(categoryName);
        groupRating.setTypeId(Long.parseLong(categoryId));
        groupRating.setGroupId(rating.getGroupId());

        groupRating.userId = getCurrentUserId();
        groupRating.parentId = Long.parseLong(parentId);
        groupRating.method = ratingType;

        // Children come from childsBar, so showChildsDialog must have run before this.
        List<CategoryResp.Category> selectCategories = childsBar.getChilds();
        StringBuilder selectIdBuilder = new StringBuilder();
        BigDecimal addFenshu = new BigDecimal(0);
        for (CategoryResp.Category category: selectCategories){
            Long id = category.getId();
            if (id == null){
                continue;
            }
            Integer isSelect = category.getIsSelect();
            if (isSelect != null && 1 == isSelect){
                selectIdBuilder.append(id).append(",");
                addFenshu = addFenshu.add(new BigDecimal(Double.parseDouble(category.getExtension())));
            }
        }
        groupRating.setScore(addFenshu.floatValue());
        // Drops the trailing comma left by the loop; an empty selection stores "".
        groupRating.ratingJson = selectIdBuilder.length() > 0
                ? selectIdBuilder.deleteCharAt(selectIdBuilder.length() - 1).toString() : "";
    }

    @Override
    public String getRatingTitle(RatingRecord ratingRecord){
        return  StringUtils.nullToEmpty(ratingRecord.getName());
    }

    /**
     * Opens the publish screen for this group, passing the category and the min and max bounds
     * read in onCreate.
     */
    @Override
    protected void onPointClick(RatingRecord rating) {
        Intent intent = PublishMessage
                .createIntentWithMessageType(
                        getActivity(),
                        null,
                        rating.getGroupId(),
                        rating.getName(),
                        null,
                        "1107");
        intent.putExtra("category_id", String.valueOf(categoryId));
        intent.putExtra("ratingType", ratingType);
        intent.putExtra("category_name",categoryName);
        intent.putExtra("max", maxValue);
        intent.putExtra("min",minValue);
        startActivity(intent);
    }

    /**
     * Skipped once the fragment is detached, because the reply comes back asynchronously through a
     * WeakRefResponseListener.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // The reply to the evaluation request in dismissPicker; any code other than 1 shows
            // the server's message instead of the list.
            case 4866:{
                RatingResp resp = (RatingResp) response.getData();
                if (resp == null || resp.getCode() != 1){
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }

                showList(resp.statistics);
                break;
            }

            // On a successful code the progress is hidden and the list is reloaded. The progress
            // is hidden before the check, so a failure also clears it.
            case 4867: {
                BaseResp resp = (BaseResp) response.getData();
                dismissProgress();
                if (resp != null && resp.getCode() == 1) {
                    dismissPicker();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            }
            default:
                super.handleResponse(response);
                break;
        }
    }
    private static final int REFRESH_FROM_UPDATE = 1;
    /**
     * Runs on the Handler given to ratingReceiver. The reload is skipped if the fragment is no
     * longer added, and false is always returned.
     */
    @Override
    public boolean handleMessage(Message msg) {
        int what = msg.what;
        switch (what) {
            case REFRESH_FROM_UPDATE: {
                if (!isAdded()) {
                    return false;
                }
                dismissPicker();
                break;
            }
        }
        return false;
    }


    /**
     * The order matters here. categoryService must exist before the first dismissPicker call, and
     * the receiver is registered only for the "point" rating type.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isNotEmpty(categoryJson)){
            this.categories = Utility.parseArrayList(categoryJson, CategoryResp.Category.class);
        }

        ensureHandler();
        categoryService = new GroupEvaluateManager(getActivity().getApplicationContext());

        if ("point".equals(ratingType)){
            ratingReceiver = new UIAction.CommonReceiver(this, new Handler(this), REFRESH_FROM_UPDATE,
                    "cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cn.soldalix.classtree.action.SAVE_GROUP_EVALUATES");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ratingReceiver, intentFilter);
        }

        dismissPicker();
    }

    /**
     * Requires arguments to be set. Bundle.getInt returns 0 for a missing key, so maxValue,
     * minValue and maxScore are never null after this runs.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
         ratingType = args.getString("ratingType");
        maxValue = args.getInt("max");
        minValue = args.getInt("min");
        categoryJson = args.getString("text");
        maxScore = args.getInt("max_score");
    }

    /**
     * Undoes the registration made in onActivityCreated. Clearing the field keeps a later call
     * from unregistering twice.
     */
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        if (ratingReceiver != null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ratingReceiver);
            ratingReceiver = null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(categoryName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setSubTitleText(this, TimeFormatUtil.formatDate(getActivity(), new Date()));
    }

    /**
     * The dialog and its views are built once and reused; later calls only refresh the title and
     * the children.
     */
    @Override
    protected synchronized void showChildsDialog() {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        if (childsDialog == null) {
            childsDialog = new Dialog(getActivity(), R.style.dialog);

            View v = LayoutInflater.from(getActivity()).inflate(R.layout.rating_childs_dialog, null);
            childsTitle = (TextView) v.findViewById(R.id.title);
            childsBar = (RatingChildsBar) v.findViewById(R.id.childs);
            childsBar.setMultiSelect(multiSelect);
            v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }
                }
            });
            // Closes the dialog first, then passes the ok view to the fragment's own onClick.
            v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }

                    ClassCategoryRatingFragment.this.onClick(v);
                }
            });
            childsDialog.setContentView(v);
        }

        childsTitle.setText(StringUtils.nullToEmpty(getRatingTitle(rating)));

        // Copies id, name and extension into new objects so that selection in the dialog does not
        // set isSelect on the shared categories list.
        List<CategoryResp.Category> childs = new ArrayList<CategoryResp.Category>(categories.size());
        String selectId = rating.rating != null ? rating.rating.ratingJson : null;

        for (CategoryResp.Category category : categories) {
            CategoryResp.Category temp = new CategoryResp.Category();
            temp.setId(category.getId());
            temp.setName(category.getName());
            temp.setExtension(category.getExtension());
            childs.add(temp);
        }
        markSelectedCategories(childs, selectId);
        childsBar.setChilds(childs);
        childsDialog.show();
    }

    /**
     * Opens the publish screen with no group id, sending rating_by 2, the parent group number and
     * the category.
     */
    @Override
    protected void finishActivity() {
        Intent intent = PublishMessage
                .createIntentWithMessageType(getActivity(),
                        null,
                        null,
                        categoryName,
                        null,
                        "1107");
        intent.putExtra("rating_by", 2);
        intent.putExtra("parent_group_number", groupNumber);
        intent.putExtra("category_id", String.valueOf(categoryId));

        startActivity(intent);
    }

    /**
     * Returns maxScore, or 10 when it is null.
     */
    @Override
    protected Integer popFragment() {
        return maxScore != null? maxScore : 10;
    }

    /**
     * groupNumber is passed both as the group and as the parent group, and from_where is set to
     * "1".
     */
    @Override
    protected void onViewRemarks() {
        Intent intent = NormalActivity.getCategoryRatingIntent(getActivity(), groupNumber, null, categoryId, categoryName, groupNumber, 2);
        intent.putExtra("from_where", "1");
        startActivity(intent);
    }
}
