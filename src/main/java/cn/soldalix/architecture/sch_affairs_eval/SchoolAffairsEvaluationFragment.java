/*
 * Shows a group's school-affairs rating items in a list and submits the user's rating for one item
 * at a time. loadData requests the records; response 4871 stores the rating method, selection mode
 * and star count, builds the header and footers, and binds the items either grouped under parent
 * names or flat. Each method has its own input: a child-category dialog, a levels bar, stars, a
 * score picker, or a separate publish screen. Every input sets selectedItem, currentScore and
 * isRatingCleared before calling isEmptyViewEnabled, which builds the request and submits it.
 * Response 4872 then reloads the list.
 */
package cn.soldalix.architecture.sch_affairs_eval;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.itemlist.AbstractItemListFragment;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupEvaluateManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.RatingData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.RatingChildsBar;
import cn.soldalix.groups.ui.view.RatingLevelsBar;
import cn.soldalix.groups.ui.view.picker.OblaNoScorePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ListGrouper;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.KeyboardUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import app.oblano.RemarkListFragment;

/**
 * 学校事务评价
 */
@FragmentName("SchoolAffairsEvaluationFragment")
public class SchoolAffairsEvaluationFragment extends AbstractItemListFragment<RatingData.RatingItem>
        implements RatingLevelsBar.RatingLevelsCallback, RatingBar.OnRatingBarChangeListener {

    /**
     * Filled from the "startDate" extra that newIntent sets; loadData sends it as the date of the
     * records to fetch.
     */
    @SimpleAutowire("startDate")
    String sdate;

    /**
     * 是否可以打分
     */
    @SimpleAutowire("can_modify")
    boolean canModify = true;

    /**
     * Built once by updateHeader. Later reloads only update the text of headerValueView.
     */
    private View headerItemView;
    private TextView headerValueView;
    /**
     * Created lazily by loadData or isEmptyViewEnabled, whichever runs first, and then reused for
     * both fetching and submitting.
     */
    private GroupEvaluateManager ratingService;
    /**
     * Pending score for selectedItem. The star, level and picker inputs write it, and
     * fillRatingDetail reads it when building the submission.
     */
    private float currentScore;
    /**
     * Null until the first 4871 response arrives. Until then convertItem binds only the name and
     * rater lines, and isEmptyViewEnabled submits nothing.
     */
    private String ratingMethod;
    /**
     * 是否为多选
     */
    private boolean multiSelect;
    /**
     * 当前选中的项
     */
    private RatingData.RatingItem selectedItem;
    /**
     * 用于显示选项的对话框
     */
    private Dialog childsDialog;
    /**
     * The dialog views are created together with childsDialog and reused each time it opens.
     */
    private TextView dialogTitleView;
    /**
     * Holds copies of the tapped item's categories. fillChildsRating reads the selections from
     * here, not from the list item.
     */
    private RatingChildsBar childsBar;
    /**
     * True when the next submission should delete the stored rating instead of sending a score.
     * Reset after each submit response.
     */
    private boolean isRatingCleared;
    /**
     * Star count taken from the metadata extension. A value of 0 or below is replaced by 5 when a
     * star row is bound.
     */
    private int starCount;
    /**
     * Exists only when the 4871 response reports the "score" method and carries metadata.
     * showScorePickerFor depends on it being non-null.
     */
    private OblaNoScorePicker scorePicker;

    /**
     * Opens the remark list screen with message type "128301". onClick calls this for a view with
     * id R.id.item.
     */
    @Override
    protected void initViews() {
        super.initViews();
        Intent intent = RemarkListFragment.newIntent(getActivity(), GroupSessionFacade.getGroupNumber(), GroupSessionFacade.getGroupName(), null,
                null, GroupSessionFacade.getGroupNumber(), 3);
        intent.putExtra("message_type", "128301");
        intent.putExtra("from_where", "1");
        startActivity(intent);
    }

    /**
     * Adds a hidden picker to the bottom of the R.id.window layout. On confirm it copies the
     * picked score into currentScore and submits, but only when an item has been selected. If
     * getView() is null, the picker is created but never attached.
     */
    private void initScorePicker() {
        scorePicker = new OblaNoScorePicker(getActivity());
        scorePicker.setScore(0);
        scorePicker.setVisibility(View.GONE);

        scorePicker.setPickerEventListener(new PickerBase.PickerEventListener() {
            @Override
            public void onConfirm() {
                hideScorePicker();
                if (selectedItem != null) {
                    currentScore = scorePicker.getScore();
                    isEmptyViewEnabled();
                }
            }

            @Override
            public void onCancel() {
                hideScorePicker();
            }
        });

        View v = getView();
        if (v != null) {
            RelativeLayout window = (RelativeLayout) v.findViewById(R.id.window);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            window.addView(scorePicker, params);
        }
    }

    /**
     * Hides the picker only if it is showing, so calling this twice does nothing.
     */
    private void hideScorePicker() {
        if (scorePicker != null && scorePicker.isPickerShowing()) {
            scorePicker.hidePicker();
        }
    }

    public static Intent newIntent(Context context, boolean canModify, String sdate) {
        return TitleBarFragment.newNormalIntent(context, SchoolAffairsEvaluationFragment.class)
                .putExtra("can_modify", canModify)
                .putExtra("startDate", sdate);
    }

    /**
     * 根据排行方式更改head的显示
     */
    private void updateHeader(Float allScore, String isShowDetails) {
        // The header is inflated only the first time. Its value text is centred, and its bottom
        // margin is removed when the items come grouped ("1"), so the first section header sits
        // right under it.
        if (headerItemView == null) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.rating_header_view, recyclerView, false);
            TextView valueTextView = (TextView) v.findViewById(R.id.value);
            valueTextView.setGravity(Gravity.CENTER);

            headerItemView = v.findViewById(R.id.item);
            headerValueView = (TextView) headerItemView.findViewById(R.id.value);

            if ("1".equals(isShowDetails)) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) headerItemView.getLayoutParams();
                layoutParams.bottomMargin = 0;
                headerItemView.setLayoutParams(layoutParams);
            }

            adapter.addHeaderView(v);
        }

        // A null total is shown as 0.0.
        headerValueView.setText(getString(R.string.supervisor_evaluation_all_score, String.valueOf(NullSafe.floatOrDefault(allScore, 0f))));
        // 尾项已经添加过
        if (adapter.getFooterLayout() != null) {
            // The footers are added on the first response only, so reloads after a submit do not
            // stack duplicate footers.
            return;
        }

        /* 排行方式不是积分时添加评分备注 */
        if (!"point".equals(getRatingMethod())) {
            // Only non-"point" methods get the "add remark" footer. Its id R.id.custom_id makes
            // onClick open the publish screen through onPreLoad.
            UIAction.addBottomSpace(getActivity(), adapter);

            // 尾项: 评分备注
            View v = createFooterView(R.string.class_rating_add_remark, 0);
            v.setId(R.id.custom_id);
            v.setOnClickListener(this);
        }

        /* 添加查看备注: 尾项 */
        UIAction.addBottomSpace(getActivity(), adapter);
        // The "view remarks" footer is added for every method, after a spacer.
        View v = createFooterView(R.string.class_rating_view_remarks, 0);
        v.setOnClickListener(this);
    }

    /**
     * Returns 0 for a missing detail or score, so unrated rows bind as 0 and onItemScaleChanged
     * never treats them as a clear.
     */
    public float getRatingScore(RatingData.RatingDetail detail) {
        return detail == null || detail.score == null ? 0 : detail.score;
    }

    /**
     * 将当前评分数据填充到对象
     *
     * @return <code>true</code> 表示分数无效, 无需提交请求; 否则已填充评分数据
     */
    private boolean fillRatingDetail(RatingData data) {
        // Checks the score by method. "star", "point" and "rank" accept any value. "score" rejects
        // only negatives, so 0 is sent. Any other method rejects values of 0 or below; for example
        // 0 returns true and nothing is submitted.
        float score = currentScore;
        if ("star".equals(getRatingMethod())
                || "point".equals(getRatingMethod())
                || "rank".equals(getRatingMethod())) {
            // 这些评分方式不校验分数

        } else if ("score".equals(getRatingMethod())) {
            // 分数制时0分有效
            if (score < 0) {
                return true;
            }

        } else {
            if (score <= 0) {
                return true;
            }
        }

        RatingData.RatingDetail d = new RatingData.RatingDetail();
        d.groupId = GroupSessionFacade.getGroupNumber();
        d.method = getRatingMethod();
        // Needs selectedItem to be non-null. Every caller that reaches this sets it first.
        d.parentId = selectedItem.parentId;
        d.type = selectedItem.name;
        d.typeId = selectedItem.id;
        d.userId = getCurrentUserId();
        // A clear sends isDelete "1" and leaves score unset.
        if (isRatingCleared) {
            d.isDelete = "1";
        } else {
            d.score = score;
        }
        data.rating = d;
        return false;
    }

    /**
     * 根据传入的数据恢复子项的选中状态.
     * <p>注意: 逗号分割开的子项 id 的值对应于 {@link CategoryResp.Category#getId()}</p>
     */
    private void restoreSelections(RatingData.RatingItem item) {
        // Marks stored selections on the item's own categories. It only sets isSelect to 1 and
        // never clears a category that is already selected.
        if (item == null) {
            return;
        }

        RatingData.RatingDetail detail = item.rating;
        if (detail == null) {
            return;
        }
        String child = detail.ratingJson;
        if (StringUtils.isEmpty(child)) {
            return;
        }
        // In multi-select mode, ratingJson "3,8" marks the categories with ids 3 and 8. In single
        // mode the whole string must match one id.
        String[] childs = multiSelect ? child.split(",") : new String[]{child};
        List<CategoryResp.Category> categories = item.childs;
        if (Utility.isNotEmpty((Collection<?>) categories)) {
            for (String subId : childs) {
                for (CategoryResp.Category category : categories) {
                    if (!subId.equals(String.valueOf(category.getId()))) {
                        continue;
                    }

                    category.setIsSelect(1);
                    break;
                }
            }
        }
    }

    /**
     * 在条目中显示已选中的子项
     */
    private void bindChildsBar(BaseRVHolderWrapper holder, RatingData.RatingItem item) {
        // Shows only the selected children, in a display layout that cannot be clicked.
        List<CategoryResp.Category> categories = item.childs;
        RatingChildsBar bar = (RatingChildsBar) holder.getView(R.id.childs);
        boolean hasChilds = Utility.isNotEmpty((Collection<?>) categories);
        if (hasChilds) {
            bar.setItemLayoutResId(R.layout.rating_childs_bar_display_item);
            bar.setItemClickable(false);
            bar.setShowOnlySelected(true);
            bar.setChilds(categories);
        }
        // 没有可见的子项时显示箭头
        holder.setGone(R.id.arrow, !(bar.getChildCount() >= 1 && bar.getChildAt(0).getVisibility() == View.VISIBLE));
        // The bar is hidden when the item has no child categories.
        bar.setVisibility(!Utility.isNotEmpty((Collection<?>) categories) ? View.GONE : View.VISIBLE);
    }

    /**
     * Used here as the submit step. It returns false when the method is unknown or
     * fillRatingDetail rejects the score, and true once a request has been sent. The "self" method
     * always builds its detail from the dialog's childsBar.
     */
    @Override
    protected boolean isEmptyViewEnabled() {
        super.isEmptyViewEnabled();

        String ratingMethod = getRatingMethod();
        if (StringUtils.isEmpty(ratingMethod)) {
            return false;
        }
        RatingData data = new RatingData();
        if ("self".equals(getRatingMethod())) {
            // 子类型多评
            fillChildsRating(data);
        } else {
            boolean skip = fillRatingDetail(data);
            if (skip) {
                return false;
            }
        }

        ensureHandler();
        // A loading indicator stays up until response 4872 calls dismissProgress.
        showLoadingWithId(R.string.submitting_data, false);
        if (ratingService == null) {
            ratingService = new GroupEvaluateManager(getActivity().getApplicationContext());
        }

        // The answer comes back to onResponse as request 4872.
        ratingService.submitRatting(data, getWeakListener());
        return true;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_rating_bar;
    }

    public String getRatingMethod() {
        return ratingMethod;
    }

    @Override
    protected void onPreLoad() {
        // Opens the publish screen with message type "128301", tagged with rating_by 3 and the
        // group number as the parent. onClick calls this for the "add remark" footer.
        super.onPreLoad();

        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, GroupSessionFacade.getGroupNumber(),
                GroupSessionFacade.getGroupName(), null, "128301");
        intent.putExtra("rating_by", 3);
        intent.putExtra("parent_group_number",GroupSessionFacade.getGroupNumber());
        startActivity(intent);
    }

    /**
     * Fetches the records for the group, sdate and current user. The answer comes back to
     * onResponse as request 4871.
     */
    @Override
    protected void loadData() {
        /* 加载评分记录 */
        if (ratingService == null) {
            ratingService = new GroupEvaluateManager(getAppContext());
        }
        ratingService.getSchoolAffairsResult(GroupSessionFacade.getGroupNumber(),sdate,getCurrentUserId(),getWeakListener());
    }

    @Override
    protected void onEntityClick(RatingData.RatingItem item) {
        super.onEntityClick(item);
        Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), null, GroupSessionFacade.getGroupNumber(), item.name, null, "128301");
        intent.putExtra("category_id", String.valueOf(item.id));
        intent.putExtra("category_name", item.name);
        intent.putExtra("ratingType", getRatingMethod());
        String time = null;
        RatingData.RatingDetail detail = item.rating;
        if (detail != null) {
            time = TimeFormatUtil.formatDateOnly(TimeFormatUtil.parseDate(getActivity(), detail.createTime));
        }
        intent.putExtra("time", time);
        if (item.rule != null) {
            intent.putExtra("max", item.rule.maxPoint);
            intent.putExtra("min", item.rule.minPoint);
        }
        if ("point".equals(getRatingMethod())) {
            // For "point" the list is reloaded whenever the publish screen returns, whatever its
            // result code. Other methods just start the screen.
            startActivityWithCallback(intent, 36866, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent intent) {
                    loadData();
                }
            });
        } else {
            startActivity(intent);
        }
    }

    /**
     * 当等级评分更改时回调
     */
    protected void onItemScaleChanged(RatingData.RatingItem item, float score) {
        super.onItemScaleChanged(item, score);
        if (!canModify) {
            return;
        }
        selectedItem = item;
        float tmp = getRatingScore(selectedItem.rating);
        if (tmp != 0 && tmp == score) {
            // 当前分数不为0, 且原先的分数等于更改的分数; 代表清除
            isRatingCleared = true;
        } else {
            currentScore = score;
            isRatingCleared = false;
        }
        isEmptyViewEnabled();
    }

    /**
     * 显示分数的选取对话框
     *
     * @param position 所选的项条目在列表中的位置
     */
    protected void showScorePickerFor(RatingData.RatingItem item, final int position) {
        KeyboardUtils.hideKeyboard(scorePicker);
        scorePicker.setTitleText(StringUtils.nullToEmpty(item.name));
        RatingData.RatingItem.RatingItemRule rating = item.rule;
        int end = rating != null ? rating.maxScore : 10;
        scorePicker.setEnd(end);

        // 还原已经记录的分数, 没有记录时使用最大分数
        Float rtScore = 0f;
        RatingData.RatingDetail detail = item.rating;
        if (detail != null) {
            rtScore = detail.score;
        }
        int score = end;
        if (rtScore != null) {
            int value = rtScore.intValue();
            if (value <= end) {
                score = value < 0 ? 0 : value;
            }
        }
        scorePicker.setScore(score);
        scorePicker.showPicker();

        /* 延时滚动到所选条目 */
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.smoothScrollToPosition(position);
            }
        }, 50L);
    }

    /**
     * 「子类型多评」时用来填充评分值
     */
    protected void fillChildsRating(RatingData data) {
        RatingData.RatingDetail d = new RatingData.RatingDetail();
        data.rating = d;
        d.type = selectedItem.name;
        d.typeId = selectedItem.id;
        d.groupId = GroupSessionFacade.getGroupNumber();
        d.userId = getCurrentUserId();
        d.parentId = selectedItem.parentId;
        d.method = getRatingMethod();

        List<CategoryResp.Category> categories = childsBar.getChilds();
        // 子项id
        StringBuilder builder = new StringBuilder();
        // 子项分值累加
        BigDecimal sum = new BigDecimal(0);
        Long subId;
        Integer select;
        for (CategoryResp.Category category : categories) {
            if ((subId = category.getId()) == null) {
                continue;
            }

            select = category.getIsSelect();
            if (select == null || 1 != select) {
                // 未选中
                continue;
            }

            builder.append(subId).append(",");

            // 将分数累加起来
            sum = sum.add(new BigDecimal(Integer.parseInt(category.getExtension())));
        }

        // With nothing selected, the submission deletes the stored rating.
        if (builder.length() < 1) {
            d.isDelete = "1";
        } else {
            d.score = sum.floatValue();
            d.ratingJson = builder.deleteCharAt(builder.length() - 1).toString();
        }
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, RatingData.RatingItem item) {
        super.convertItem(holder, item);

        holder.setText(R.id.key, StringUtils.nullToEmpty(item.name));

        RatingData.RatingDetail rating = item.rating;
        // The "rater and time" line is shown only when the item has a rating; an unparseable time
        // shows as empty.
        holder.setGone(R.id.value, rating != null);
        if (rating != null) {
            String person = rating.name;

            Date date = TimeFormatUtil.parseDate(getActivity(), rating.createTime);
            String time = date != null ? TimeFormatUtil.formatDate(getActivity(), date) : null;
            holder.setText(R.id.value, getString(R.string.rating_person_fmt, StringUtils.nullToEmpty(person), StringUtils.nullToEmpty(time)));
        }

        String method = getRatingMethod();
        if (!StringUtils.isNotEmpty(method)) {
            return;
        }

        if ("self".equals(method)) {
            // 一次性隐藏多个控件
            setViewsGone(holder, R.id.rating_bar, R.id.levels, R.id.score);
            bindChildsBar(holder, item);

        } else if ("rank".equals(method)) {
            setViewsGone(holder, R.id.rating_bar, R.id.score, R.id.arrow, R.id.childs);
            RatingLevelsBar bar = (RatingLevelsBar) holder.getView(R.id.levels);
            bar.setEnabled(canModify);
            // The item is stored as the bar's tag, so the shared callback onLevelRatingChanged can
            // tell which row changed.
            bar.setTag(item);
            bar.setCallback(this);

            holder.setGone(R.id.levels, true);
            bar.setRating(getRatingScore(rating));

        } else if ("star".equals(method)) {
            setViewsGone(holder, R.id.levels, R.id.score, R.id.arrow, R.id.childs);
            holder.setGone(R.id.rating_bar, true);

            RatingBar bar = (RatingBar) holder.getView(R.id.rating_bar);
            bar.setEnabled(canModify);
            // The listener is set before setRating. The callback this triggers has fromUser false,
            // which onRatingChanged ignores, so binding never submits.
            bar.setOnRatingBarChangeListener(this);

            // 设置星数
            if (starCount <= 0) {
                starCount = 5;
            }
            bar.setNumStars(starCount);
            bar.setTag(item);
            bar.setRating(getRatingScore(rating));

        } else if ("point".equals(method) || "score".equals(method)) {
            setViewsGone(holder, R.id.levels, R.id.rating_bar, R.id.childs);
            holder.setGone(R.id.score, true);
            holder.setGone(R.id.arrow, true);
            // Unrated rows show the "add" text instead of a score.
            holder.setText(R.id.score, rating == null ? getString(R.string.class_rating_point_add) : String.valueOf(rating.score));
        }
    }

    @Override
    public void onLevelRatingChanged(RatingLevelsBar ratingBar, int position, float score) {
        if (!canModify) {
            return;
        }
        RatingData.RatingItem item = (RatingData.RatingItem) ratingBar.getTag();
        if (item == null) {
            // 异常容错
            return;
        }
        onItemScaleChanged(item, score);
    }

    /**
     * 显示子项(多选)对话框
     */
    protected void showChildsDialog(RatingData.RatingItem item) {
        if (item == null) {
            return;
        }

        List<CategoryResp.Category> categories = item.childs;
        if (null == categories || categories.isEmpty()) {
            return;
        }

        if (childsDialog == null) {
            childsDialog = new Dialog(getActivity(), R.style.dialog);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View childsDialogView = inflater.inflate(R.layout.rating_childs_dialog, null);
            dialogTitleView = (TextView) childsDialogView.findViewById(R.id.title);
            childsBar = (RatingChildsBar) childsDialogView.findViewById(R.id.childs);
            childsBar.setMultiSelect(multiSelect);

            // 取消
            View cancel = childsDialogView.findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }
                }
            });

            // 确定
            View ok = childsDialogView.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (childsDialog != null && childsDialog.isShowing()) {
                        childsDialog.dismiss();
                    }
                    // Confirming submits the selections that are in the dialog; cancelling only
                    // dismisses it.
                    isEmptyViewEnabled();
                }
            });

            childsDialog.setContentView(childsDialogView);
        }

        dialogTitleView.setText(StringUtils.nullToEmpty(item.name));

        // The copies keep dialog edits out of the list item's own categories. The list shows the
        // new state only after the reload that follows the submit.
        List<CategoryResp.Category> clones = new ArrayList<>(categories.size());
        for (CategoryResp.Category category : categories) {
            CategoryResp.Category c = new CategoryResp.Category();
            c.setId(category.getId());
            c.setName(category.getName());
            c.setIsSelect(category.getIsSelect());
            c.setExtension(category.getExtension());
            clones.add(c);
        }
        childsBar.setChilds(clones);
        childsDialog.show();
    }

    /**
     * 某条目的星级评分发生更改时回调
     */
    protected void onItemPercentChanged(RatingData.RatingItem item, float rating) {
        super.onItemPercentChanged(item, rating);

        if (!canModify) {
            return;
        }

        selectedItem = item;
        currentScore = rating;
        isRatingCleared = 0f == rating;

        isEmptyViewEnabled();
    }

    @Override
    public void onContentItemClick(BaseRVHolderWrapper holder, RatingData.RatingItem item) {
        super.onContentItemClick(holder, item);
        holder.setText(R.id.section_title, item.name);
    }

    @Override
    protected void onDataLoaded(List<RatingData.RatingItem> dataList) {
        super.onDataLoaded(dataList);
        if ("self".equals(getRatingMethod())) {
            for (RatingData.RatingItem item : dataList) {
                restoreSelections(item);
            }
        }

        adapter.setNewData(dataList);
    }

    @Override
    public void onResponse(Response response) {
        // 4871 answers loadData and 4872 answers a submit. Any other id goes to the superclass.
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 4871: {
                RatingData.RatingRecord record = ((RatingData) response.getData()).ratingRecord;
                if (record == null) {
                    return;
                }

                ratingMethod = record.ratingMethod;

                RatingData.RatingMethodMetaData metaData = record.ratingMethodMetaData;
                if (metaData != null) {
                    // An extension of "1" means single selection; any other value, including null,
                    // means multi-select.
                    multiSelect = !"1".equals(metaData.extension);
                    if ("star".equals(getRatingMethod())) {
                        // For "star" the extension must be an integer string, or Integer.parseInt
                        // throws.
                        starCount = Integer.parseInt(metaData.extension);
                    } else if ("score".equals(getRatingMethod()) && scorePicker == null) {
                        initScorePicker();
                    }
                }

                List<RatingData.RatingItem> data = record.ratingItems;
                if (Utility.isEmpty((Collection<?>) data)) {
                    return;
                }

                //是否有下级
                String isMoreSub = data.get(0).remark;
                /*更新header*/
                updateHeader(record.totalScore, isMoreSub);

                if ("1".equals(isMoreSub)) {
                    bindRatingItems(data);

                } else if ("0".equals(isMoreSub)) {
                    onDataLoaded(data);
                }
                break;
            }

            case 4872: {
                // 提交评分后重新加载
                dismissProgress();
                // The clear flag is reset before reloading so that the next input starts fresh.
                isRatingCleared = false;
                loadData();
                break;
            }

            default:
                super.onResponse(response);
                break;
        }
    }

    /**
     * Groups the items by parentName. Each group becomes a header row with itemType 1, named after
     * the key, followed by its items. Only under "self" are each item's child selections restored.
     */
    protected void bindRatingItems(List<RatingData.RatingItem> data) {
        ListGrouper<String, RatingData.RatingItem> grouper = new ListGrouper<>();
        grouper.setItems(data);
        grouper.setKeyExtractor(new ListGrouper.KeyExtractor<String, RatingData.RatingItem>() {
            @Override
            public String extractKey(RatingData.RatingItem item) {
                // 按上级名称分组
                return item.parentName;
            }
        });
        grouper.setGroupFiller(new ListGrouper.GroupFiller<String, RatingData.RatingItem>() {
            @Override
            public void fill(String key, List<RatingData.RatingItem> values, List<RatingData.RatingItem> dataList) {
                RatingData.RatingItem ratingHeader = new RatingData.RatingItem();
                ratingHeader.itemType = 1;
                ratingHeader.name = key;
                dataList.add(ratingHeader);

                if (Utility.isNotEmpty((Collection<?>) values)) {
                    dataList.addAll(values);

                    // 试着恢复子项选中状态
                    if (!"self".equals(getRatingMethod())) {
                        // This return only leaves the fill for the current group, so grouping
                        // continues with the next key.
                        return;
                    }
                    for (RatingData.RatingItem value : values) {
                        restoreSelections(value);
                    }
                }
            }
        });

        List<RatingData.RatingItem> datas = grouper.group();

        adapter.setNewData(datas);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.custom_id) {
            // 评分备注
            onPreLoad();
        } else if (id == R.id.item) {
            // 查看评分备注
            initViews();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        if (!canModify) {
            return;
        }

        selectedItem = (RatingData.RatingItem) adapter.getItem(position);
        String method = getRatingMethod();
        if ("self".equals(method)) {
            showChildsDialog(selectedItem);

        } else if ("point".equals(method)) {
            onEntityClick(selectedItem);

        } else if ("score".equals(method)) {
            showScorePickerFor(selectedItem, position);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Only user changes are acted on, so that setRating calls made while binding rows do not
        // trigger submissions.
        if (fromUser) {
            RatingData.RatingItem item = (RatingData.RatingItem) ratingBar.getTag();
            if (item == null) {
                // 异常容错
                return;
            }
            onItemPercentChanged(item, rating);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows a short toast with the page title each time the view is created.
        showShortToast2(R.string.scho_aff_title);
    }
}
