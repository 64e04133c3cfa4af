/*
 * Lets a teacher or parent review each student for one weekly period and publish the reviews as a
 * group message. On start it requests the available periods, picks the middle one with
 * setCategory, and shows the student profiles that come back. The period row can switch to another
 * period chosen in SelectReviewTimeFragment. Tapping a student opens InputEvaluationFragment, and
 * the profile it returns is kept in reviewsByStudent. The confirm button offers publish, or also
 * save when the loaded rating's isPrivate is "1". Either choice builds a request from the kept
 * edits and sends it, and the send response closes the screen.
 */
package cn.soldalix.architecture.weekly_review;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.OblaNoData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布周评价
 *
 */
@FragmentName("PublishWeeklyReviewFragment")
public class PublishWeeklyReviewFragment extends KvRecycleViewFragment<OblaNoData.RatingProfile> implements OptionPicker.OnOptionSelectedListener {

    // 评价时间段
    protected String startDate;
    protected String endDate;

    // 评价时间段，提交时使用
    protected String startTime;
    protected String endTime;

    /**
     * Edited profiles returned by InputEvaluationFragment, keyed by studentId, so a second edit of
     * the same student replaces the first. Only these entries are submitted, and the map is
     * cleared when the user switches to a different period.
     */
    protected Map<Long, OblaNoData.RatingProfile> reviewsByStudent;

    private OptionPicker menu;

    protected String classId;

    private MessageDialog categoryDialog;

    protected boolean isTeacher;

    /**
     * The profile last tapped in the list; the result callback in onItemClick writes the returned
     * review back into this object so the row redraws.
     */
    protected OblaNoData.RatingProfile selectedItem;

    /**
     * Both are set from the profiles response and stay null until it arrives; the counters in
     * rating are changed in place as students are reviewed.
     */
    private OblaNoData.RatingSummary rating;
    private List<OblaNoData.RatingProfile> profiles;

    protected TextView periodView;
    protected TextView countView;

    public PublishWeeklyReviewFragment() {
        reviewsByStudent = new HashMap<>(10);
    }

    /**
     * Turns each kept edit into a fresh profile carrying only the id, student, name, review text
     * and chosen options, with isModified set to "1". The dates come from startTime and endTime,
     * not startDate and endDate.
     */
    private OblaNoData.RatingSummary buildRatingRequest() {
        OblaNoData.RatingSummary rating = new OblaNoData.RatingSummary();
        rating.startDate = startTime;
        rating.endDate = endTime;

        List<OblaNoData.RatingProfile> profiles = new ArrayList<>();
        rating.profiles = profiles;

        for (OblaNoData.RatingProfile reviewItem: reviewsByStudent.values()) {
            OblaNoData.RatingProfile profile = new OblaNoData.RatingProfile();
            profiles.add(profile);

            profile.id = reviewItem.id;
            profile.studentId = reviewItem.studentId;

            // 家长点评优先于老师点评
            profile.review = StringUtils.isEmpty(reviewItem.parentReview) ? reviewItem.teacherReview : reviewItem.parentReview;

            profile.isModified = "1";
            profile.name = reviewItem.name;

            List<OblaNoData.RatingOption> selectedOptions = new ArrayList<>();
            profile.datas = selectedOptions;

            // Items with a null id or no children are skipped. Within each child category only the
            // first option flagged for the current role is sent, so at most one option per
            // category. For example, if a teacher sees options A (unflagged), B (flagged) and C
            // (flagged), only B is added.
            for (OblaNoData.RatingCategory item: reviewItem.items) {
                if (item.id == null) {
                    continue;
                }

                List<OblaNoData.RatingCategory> children = item.children;
                if (Utility.isEmpty(children)) {
                    continue;
                }

                for (OblaNoData.RatingCategory category: children) {
                    List<OblaNoData.RatingOption> options = category.options;
                    if (Utility.isEmpty(options)) {
                        continue;
                    }

                    for (OblaNoData.RatingOption option: options) {
                        if (NullSafe.nullToFalse(isTeacher ? option.teacherSelected : option.parentSelected)) {
                            addSelectedOption(selectedOptions, category, option);
                            break;
                        }
                    }
                }
            }
        }
        return rating;
    }

    /**
     * The dialog is built once and reused on later taps; the cancel button has no listener, so
     * only OK continues to the period picker.
     */
    private void showCategoryDialog() {
        if (categoryDialog == null) {
            categoryDialog = UIAction.createCommonDialog(getActivity());
            categoryDialog.setMaxProgress(R.string.weekly_review_swith_data_hint);
            categoryDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            categoryDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivityWithCallback(SelectReviewTimeFragment.createIntent(getActivity()), 36866, new BaseFragment.ResultCallback() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            String result = Utility.getTextExtra(data);
                            if (StringUtils.isEmpty(result)) {
                                return;
                            }

                            // The picker returns the chosen period as JSON; an empty result or a
                            // parse to null leaves the current period and edits untouched.
                            CategoryResp.Category item = GsonUtil.getGson().fromJson(result, CategoryResp.Category.class);
                            if (item == null) {
                                return;
                            }

                            if (startTime != null && startTime.equals(item.startTime)) {
                                // 选择的时间段相同，不做处理
                            } else {
                                // Edits belong to the old period, so they are dropped before the
                                // new period's profiles are requested. When startTime is still
                                // null, any choice takes this branch.
                                reviewsByStudent.clear();

                                setCategory(item);
                            }
                        }
                    });
                }
            });
        }

        categoryDialog.show();
    }

    private void addSelectedOption(List<OblaNoData.RatingOption> selectedOptions, OblaNoData.RatingCategory category, OblaNoData.RatingOption option) {
        OblaNoData.RatingOption item = new OblaNoData.RatingOption();
        item.itemCategoryId = category.id;
        item.optionCategoryId = option.id;

        selectedOptions.add(item);
    }

    /**
     * Uses the middle entry of the period list; integer division picks index 2 for both 5 and 4
     * entries, and index 0 for a single entry. With an empty list only the empty view is hidden
     * and no profiles are requested.
     */
    private void selectMiddleCategory(CategoryResp.Category category) {
        List<CategoryResp.Category> categories = category.getDatas();
        if (Utility.isEmpty(categories)) {
            hideEmptyView();
            return;
        }

        setCategory(categories.get((int) Math.floor(categories.size() / 2)));
    }

    /**
     * The visibility value is sent as the message's private flag, and the list of ratings travels
     * as JSON in msgJson. When nothing was edited, no JSON is attached, although
     * onRightImageClicked stops before reaching here in that case.
     */
    protected void submitRating(int visibility) {
        showLoadingRes(R.string.please_wait);

        Message message = new Message();
        Utility.fillMessageOwner(message);

        message.setIsPrivate(String.valueOf(visibility));
        message.setGroupId(GroupSessionFacade.getGroupNumber());
        message.setType("1308");
        if (Utility.isMapNotEmpty(reviewsByStudent)) {
            OblaNoData.RatingSummary info = buildRatingRequest();
            message.setMsgJson(GsonUtil.getGson().toJson(info));
        }

        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessageWithFlag(
                message, getCurrentUserId(), false, getWeakListener());
    }

    /**
     * The row gets this fragment as its click listener, which is why onClick checks for R.id.item.
     */
    protected void addPeriodView() {
        View v = addHeader(R.layout.pref_item_a);
        periodView = UIAction.bindRequiredValueItem(v, R.id.item, R.string.smart_terminal_vscreen_periods, this, false);
    }

    /**
     * The response comes back through handleResponse, where the middle period is selected.
     */
    protected void loadRating() {
        showLoadingRes(R.string.please_wait);

        CategoryRequestManager manager = new CategoryRequestManager(getActivity());
        manager.queryWeeklyRattingTimes(getWeakListener());
    }

    /**
     * 周评价回调
     * @param rating 评价统计信息
     */
    protected void onRatingLoaded(OblaNoData.RatingSummary rating) {
    }

    @Override
    public void convertItem(BaseRVHolderWrapper helper, OblaNoData.RatingProfile item) {
        super.convertItem(helper, item);

        helper.setText(R.id.key, item.name);
        // Shows one status for the teacher review and one for the parent review. Each reads as
        // waiting when that review text is empty, and as appraised otherwise.
        helper.setText(R.id.value, getString(R.string.weekly_review_remark_hint,
                getString(StringUtils.isEmpty(item.teacherReview) ? R.string.grow_evaluate_state_wait : R.string.teacher_appraisal_appraisaled),
                getString(StringUtils.isEmpty(item.parentReview) ? R.string.grow_evaluate_state_wait : R.string.teacher_appraisal_appraisaled)));
    }

    @Override
    public void onOptionSelected(OptionPicker menu, OptionPicker.OptionItem item) {
        // Item id 1 is the save entry and maps to visibility 1; the publish entry (id 2) maps to
        // 0.
        submitRating(item.getId() == 1 ? 1 : 0);
    }

    /**
     * The profiles request is sent first, using the new category's dates, and its result arrives
     * later in handleResponse. The fields are then updated and the period label is formatted from
     * the compact start and end dates.
     */
    protected void setCategory(CategoryResp.Category category) {
        CategoryRequestManager mgr = new CategoryRequestManager(getAppContext());
        // 加载评定列表
        mgr.queryProfiles(null, GroupSessionFacade.getGroupNumber(), category.startDate, category.endDate, getWeakListener());

        startTime = category.startTime;
        endTime = category.endTime;

        startDate = category.startDate;
        endDate = category.endDate;

        periodView.setText(getString(R.string.scap_asse_type,
                TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseCompactDate(startDate)),
                TimeFormatUtil.formatChineseMonthDay(TimeFormatUtil.parseCompactDate(category.endDate))));
    }

    @Override
    protected void handleResponse(Response response) {
        int what = response.getRequestInfo().getRequestId();
        switch (what) {
            case 1026:
                // Response to the message sent in submitRating; after it the screen is closed.
                dismissProgress();
                finishCurrent();
                break;
            case 1338:
                dismissProgress();

                CategoryResp.Category info = ((CategoryResp.Category) response.getData());
                selectMiddleCategory(info);

                break;
            case 1340:
                dismissProgress();

                rating = ((OblaNoData) response.getData()).rating;
                // A null rating or an empty profile list returns early, leaving the previous list
                // and counts on screen.
                if (rating == null) {
                    return;
                }

                profiles = rating.profiles;
                if (Utility.isEmpty(profiles)) {
                    return;
                }

                onRatingLoaded(rating);

                // Null counters become zero here, so the header shows numbers and the increments
                // in onItemClick start from a value.
                rating.teacherRatingCount = NullSafe.intOrZero(rating.teacherRatingCount);
                rating.parentRatingCount = NullSafe.intOrZero(rating.parentRatingCount);
                countView.setText(getString(R.string.weekly_review_num_hint, profiles.size(), rating.teacherRatingCount, rating.parentRatingCount));

                adapter.setNewData(profiles);
                break;

            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    protected void onRightImageClicked(View v, int i) {
        super.onRightImageClicked(v, i);

        // Publishing is refused until at least one student has been edited on this screen.
        if (Utility.isMapEmpty(reviewsByStudent)) {
            showShortToast(R.string.weekly_review_empty_hint);
            return;
        }

        // The picker is created once and reports choices to onOptionSelected on this fragment.
        if (this.menu == null) {
            this.menu = OptionPicker.createInstance(getActivity());
            this.menu.setOnOptionSelectedListener(this);
        }
        // The items are rebuilt on each tap, so Save follows the rating loaded now.
        this.menu.clear();
        this.menu.addItem(2, R.string.publish_resource_menu);

        if (rating != null && "1".equals(rating.isPrivate)) {
            this.menu.addItem(1, R.string.save);
        }
        this.menu.show();
    }

    protected void onEvaluationIntent(Intent intent) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the chain of periods, then profiles. isTeacher is set right after and decides
        // which review field and which selected flag are read later on.
        loadRating();

        isTeacher = CommCheck.isTypeTwo2(ContentQueries.GroupMember.getLatestUserType(getActivity(),
                GroupSessionFacade.getGroupNumber(), getCurrentUserId(), getCurrentUserId()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.item) {
            showCategoryDialog();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The picker exists only if the confirm button was tapped, so it is dismissed only in that
        // case.
        if (this.menu != null) {
            this.menu.dismiss();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        selectedItem = (OblaNoData.RatingProfile) adapter.getItem(position);
        // An earlier edit for this student is passed as JSON so the input screen can start from
        // it; otherwise null is passed.
        OblaNoData.RatingProfile data = reviewsByStudent.get(selectedItem.studentId);
        Intent intent = InputEvaluationFragment.newIntent(getActivity(),
                selectedItem.studentId,
                selectedItem.name,
                periodView.getText().toString(),
                startDate,
                endDate,
                data != null ? GsonUtil.getGson().toJson(data) : null,
                classId);
        // Both existing reviews are also passed, under the keys "category_type" and "area_name".
        // onEvaluationIntent then lets a subclass add extras before launch.
        intent.putExtra("category_type", selectedItem.teacherReview);
        intent.putExtra("area_name", selectedItem.parentReview);
        onEvaluationIntent(intent);
        startActivityWithCallback(intent, 24576, new BaseFragment.ResultCallback() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                String result = Utility.getTextExtra(data);
                if (StringUtils.isEmpty(result)) {
                    return;
                }
                OblaNoData.RatingProfile item = GsonUtil.getGson().fromJson(result, OblaNoData.RatingProfile.class);
                reviewsByStudent.put(item.studentId, item);

                // Read before the review is overwritten below. For example, a teacher whose count
                // is 3 reviews a student with no teacher review, and the count becomes 4. Editing
                // that student again leaves it at 4.
                boolean wasRated = !StringUtils.isEmpty(isTeacher ? selectedItem.teacherReview : selectedItem.parentReview);
                if (isTeacher) {
                    selectedItem.teacherReview = item.teacherReview;
                } else {
                    selectedItem.parentReview = item.parentReview;
                }

                PublishWeeklyReviewFragment.this.adapter.notifyDataSetChanged();

                // The role's counter is raised only when the student had no review from that role before.
                if (!wasRated) {
                    if (isTeacher) {
                        rating.teacherRatingCount++;
                    } else {
                        rating.parentRatingCount++;
                    }
                }
                countView.setText(getString(R.string.weekly_review_num_hint, profiles.size(), NullSafe.intOrZero(rating.teacherRatingCount), NullSafe.intOrZero(rating.parentRatingCount)));
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showShortToast2(R.string.weekly_review_publish_title);
        addPeriodView();
        updateEmptyView();

        View numView = addHeader(R.layout.list_section_item);
        countView = UIAction.setSectionTitle(numView, getString(R.string.weekly_review_num_hint, 0, 0, 0));

        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
    }
}
