/*
 * Lets the user grade each group member's answer to one homework message and submit the grades. On
 * activity creation it restores the last grade type and cached categories and members, then
 * requests the member list, sub-categories and grading setting; every reply arrives in
 * handleResponse, which dispatches on request id. The shared items list holds one Homework.Answer
 * per member and is handed to the adapter, and taps edit the tapped answer through a category
 * picker (type "1") or a star-rating dialog (other non-"0" types). Submitting needs
 * selectedCategory, which is only built once the setting reply (6659) names the score type and its
 * parent id.
 */
package app.homework;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RatingBar;

import app.ui.review.ScoreEditAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.AppPrefs;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.HomeWorkService;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Homework;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.ui.fragment.PrefListFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.PercentHelper;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.SoftKeyboardResizeHelper;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布作业评分
 */
@FragmentName("PublishHomeWorkGradeFragment")
public class PublishHomeWorkGradeFragment extends PrefListFragment implements OptionPicker.OnOptionSelectedListener, Selectable {

    /**
     * When true, a successful submit broadcasts a local action and finishes with a result;
     * otherwise finishCurrent runs. It is also passed, negated, to publishHomeworkGrade2.
     */
    protected boolean fromVc;
    /**
     * Required argument: if it is empty onCreate presses back. It is parsed with Long.parseLong on
     * every submit.
     */
    protected String msgId;
    protected String groupNumber;
    /**
     * Built only from the 6659 setting reply, with id from parentId and remark from gradeType;
     * while null, submitting, loading sub-categories and the back-press prompt are all skipped.
     */
    protected CategoryResp.Category selectedCategory;
    /**
     * Options offered for grade type "1", taken from the cache file or from the 1280 reply.
     */
    protected List<CategoryResp.Category> categories;
    /**
     * Always the first element of categories; updateScores copies it into every answer for type
     * "1".
     */
    private CategoryResp.Category defaultCategory;  // 默认的分等
    /**
     * One of "0", "1" or "2" as read from prefs or metadata; setGradeType never stores an empty
     * value.
     */
    private String gradeType;
    /**
     * Metadata obj from the 6659 reply, sent as the parentId request parameter and parsed as a
     * Long into selectedCategory's id.
     */
    private String parentId;
    /**
     * Answer most recently tapped; both the category picker and the rating dialog write into it.
     */
    protected Homework.Answer selectedItem;
    /**
     * One answer per group member, filled by addGroupMembers and passed to the adapter through
     * setData.
     */
    protected List<Homework.Answer> items;
    private Dialog evaluateDialog;
    /**
     * Taken from the inflated rating layout the first time showEvaluateDialog runs; onClick reads
     * it for the ok button.
     */
    private RatingBar ratingBar;

    protected OptionPicker categoryDialog;
    protected ScoreEditAdapter adapter;

    protected BaseAlertDialog confirmDialog;
    protected BaseAlertDialog exitDialog;


    /**
     * Creates the adapter lazily. updateScores and the ok branch of onClick use the field
     * directly, so they rely on this having run first; setGradeType calls it before updateScores,
     * and onViewCreated calls it too.
     */
    private ScoreEditAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ScoreEditAdapter(getActivity());
        }
        return adapter;
    }

    private void loadCategories() {
        // Only type "1" needs categories. The cache file name is built from the user id, category
        // type "34" and request type "1002", and code 1 marks a good response.
        if (!StringUtil.isEmpty(gradeType) && gradeType.equals("1")) {
            String categoryCacheFileName = CategoryRequestManager.buildFileName(getCurrentUserId(), null, null, "34", null, null, null, getRequestType());
            CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), categoryCacheFileName, CategoryResp.class);
            if (categoryResp != null && categoryResp.getCode() == 1) {
                setCategories(categoryResp.getCategorys());
            }
        }

    }

    @Override
    protected int getTitleResId() {
        return R.string.publish_home_work_grade;
    }

    @Override
    protected int popFragment() {
        return R.string.attendance_empty_value;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // A missing msgId triggers back, but the method still goes on to the keyboard helper
        // below.
        msgId = args.getString("msg_id");
        groupNumber = args.getString("group_number");
        fromVc = args.getBoolean("from_vc", false);
        if (StringUtil.isEmpty(msgId)) {
            getActivity().onBackPressed();
        }
        SoftKeyboardResizeHelper.assistActivity(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: the cached grade type is set first so loadCategories knows whether it is
        // type "1". Cached members fill items before the network list comes in. loadSubCategories
        // normally does nothing here because selectedCategory stays null until the setting reply
        // arrives.
        super.onActivityCreated(savedInstanceState);
        setGradeTypeFromCache();
        // 从缓存读取选项
        loadCategories();

        // 读取评分项目列表
        loadGroupDetail();

        ensureHandler();

        requestHomeworkDetail();

        // 要加载下级目录
        loadSubCategories();

        // 读取评分设置
        requestDetail();

    }

    public void requestDetail() {
        // Resolves the stored group number and asks for the homework setting with request type
        // "1002"; the reply reaches handleResponse because this fragment is the listener.
        String num = GroupManager.queryGroupNumber(getActivity(), groupNumber, getCurrentUserId());
        new HomeWorkService(getActivity()).loadHomeWorkSetting(num, getRequestType(), "1", this);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The check-mark button's clicks reach onClick with id title_right_img_btn, which starts
        // submission.
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        listView.setAdapter(getAdapter());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if ("0".equals(getGradeType())) {
            return;
        }

        if(parent instanceof ListView) {
            int headerCount = ((ListView) parent).getHeaderViewsCount();
            if (position - headerCount < 0) {
                return;
            }
        }
        selectedItem = (Homework.Answer) parent.getItemAtPosition(position);
        if (selectedItem == null) {
            return;
        }

        if ("1".equals(getGradeType())) {
            List<CategoryResp.Category> items = categories;
            if (items == null || items.isEmpty()) {
                return;
            }

            // The picker is reused between students, so its old options are cleared before new
            // ones are built.
            if (categoryDialog != null) {
                categoryDialog.clear();
            }
            List<OptionPicker.OptionItem> optionItems = new ArrayList<>();

            // The category the student already has is left out, so only a change can be picked.
            for (CategoryResp.Category item : items) {
                if(selectedItem.getOptionId() != null && selectedItem.getOptionId().equals(item.getId())){
                    continue;
                }

                optionItems.add(OptionPicker.createItem(categoryDialog, 0, item.getName(), item));
            }

            // If the student already holds the only category there is nothing to offer.
            if (optionItems.isEmpty()) {
                return;
            }

            // Built once; the title is set again below on every tap because the same picker serves
            // different students.
            if (categoryDialog == null) {
                categoryDialog = new OptionPicker(getActivity());
                categoryDialog.setCancelable(true);
                categoryDialog.setTitle(selectedItem.getUserName());
                categoryDialog.setOnOptionSelectedListener(this);
            }

            categoryDialog.setTitle(selectedItem.getUserName());
            categoryDialog.setItems(optionItems);
            categoryDialog.show();
        }else{
            //评价
            showEvaluateDialog();
        }
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == categoryDialog) {
            if (selectedItem == null) {
                return;
            }

            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }
            selectedItem.setOptionId(category.getId());
            selectedItem.setOptionValue(category.getName());
            selectedItem.setValue(category.getValue());

            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onBackPressed() {
        if (items != null && !items.isEmpty()) {
            // 如果已评分, 提示用户放弃编辑
            if (selectedCategory == null) {
                return false;
            }
            if ("0".equals(getGradeType())) {
                boolean isChange = false;
                for (Homework.Answer item : items) {
                    if (item.getScore() != null) {
                        isChange = true;
                        break;
                    }
                }
                if (isChange) {
                    exitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                    exitDialog.show();
                    return true;
                }
            }

        }
        return false;
    }

    public void loadGroupDetail() {

        // The member list cached under the user id and msgId fills items before the network reply
        // comes in.
        String cacheName = ClassGroupLogic.buildHomeworkStudentKey(getCurrentUserId(), msgId);
        GroupResp cResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), cacheName, GroupResp.class);
        if (cResp != null) {
            addGroupMembers(cResp.getRelations());
        }
    }

    public void showEvaluateDialog() {
        // The dialog is built once: five stars, whole-star steps, and cancel and ok both routed to
        // onClick. Its rating is reset to zero each time it is shown.
        if (evaluateDialog == null) {
            evaluateDialog = new Dialog(getActivity(), R.style.dialog);
            View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_course, null);
            ratingBar = (RatingBar) inflate.findViewById(R.id.rating_bar);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            inflate.findViewById(R.id.cancel).setOnClickListener(this);
            inflate.findViewById(R.id.ok).setOnClickListener(this);
            evaluateDialog.setContentView(inflate);
        }
        ratingBar.setRating(0.00f);
        evaluateDialog.show();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {
            if (items == null || items.isEmpty()) {
                return;
            }

            if (selectedCategory == null) {
                return;
            }

            // 提交前如果有未评分的项目给出提示
            if ("0".equals(getGradeType()) || "2".equals(getGradeType())) {
                submitOrConfirm();
                return;
            }

            List<Homework.Answer> subItems = new ArrayList<>();
            // Only the user id, option id and value are copied, with value sent as the score; an
            // answer never given a value sends null.
            for (Homework.Answer item : items) {
                Homework.Answer subItem = new Homework.Answer();
                subItem.setUserId(item.getUserId());
                subItem.setOptionId(item.getOptionId());
                subItem.setScore(item.getValue());
                subItems.add(subItem);
            }

            Homework homework = new Homework();
            // Long.parseLong throws NumberFormatException if msgId is not a decimal long.
            homework.setMsgId(Long.parseLong(msgId));
            homework.setCategoryId(selectedCategory.getId());
            setItems(homework, subItems);

            ensureHandler();
            showLoadingWithId(R.string.submitting_data, false);
            submitHomework(homework);
            return;
        } else if (R.id.ok == id) {
            // The whole star count and the star total go to PercentHelper.scaledValue, and its
            // result is stored as the tapped answer's score string.
            int num = (int) ratingBar.getRating();
            int value = PercentHelper.scaledValue(ratingBar.getNumStars(), num);
            selectedItem.setScore(String.valueOf(value));
            adapter.notifyDataSetChanged();
        } else if (R.id.cancel == id) {

        } else {
            // Other ids go to the parent and return here, so the dismiss below runs only for ok
            // and cancel.
            super.onClick(v);
            return;
        }
        // Both ok and cancel close the rating dialog; cancel leaves the score unchanged.
        evaluateDialog.dismiss();

    }

    private void submitOrConfirm() {
        if (items == null || items.isEmpty()) {
            return;
        }

        // Counts answers still without a score. With none the grades go straight out; otherwise
        // the count is shown in a confirm dialog first.
        int count = 0;
        for (Homework.Answer item : items) {
            if (item.getScore() == null) {
                ++count;
            }
        }

        // 获取未评分的项目
        if (count == 0) {
            submitScores();
            return;
        }

        showConfirmDialog(count);
    }

    protected void showConfirmDialog(int count) {
        // The unscored count is formatted into the tip message, so 3 unscored answers give that
        // string with 3 filled in.
        String notScoredCount = getString(R.string.grade_confirm_tip, count);

        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog((Context) getActivity());
        }
        confirmDialog.setTitle(R.string.tip);
        confirmDialog.setMessage(notScoredCount);

        // Cancel only closes the dialog; ok shows progress and submits, with unscored answers sent
        // as "0".
        confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
        confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoadingWithId(R.string.submitting_data, true);
                submitScores();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }

        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }

        if (evaluateDialog != null) {
            if (evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
            evaluateDialog = null;
        }

        if (categoryDialog != null) {
            if (categoryDialog.isShowing()) {
                categoryDialog.dismiss();
            }
            categoryDialog = null;
        }
    }

    /**
     * Used for types "0" and "2": option ids are cleared and a missing score is sent as "0", so an
     * answer never rated submits "0".
     */
    private void submitScores() {
        if (items == null || items.isEmpty()) {
            return;
        }

        if (selectedCategory == null) {
            return;
        }

        List<Homework.Answer> subItems = new ArrayList<>();
        for (Homework.Answer item : items) {
            Homework.Answer subItem = new Homework.Answer();
            subItem.setUserId(item.getUserId());
            subItem.setOptionId((Long) null);

            String value = item.getScore();
            subItem.setScore(value == null ? "0" : item.getScore());
            subItems.add(subItem);
        }

        Homework homework = new Homework();
        homework.setMsgId(Long.parseLong(msgId));
        homework.setCategoryId(selectedCategory.getId());
        setItems(homework, subItems);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);

        submitHomework(homework);
    }

    protected void submitHomework(Homework homework) {
        // fromVc is negated for the third argument, and the weak listener hands the reply back to
        // handleResponse.
        MessageManager.getInstance(getActivity()).publishHomeworkGrade2(getCurrentUserId(), groupNumber, !fromVc, homework, new WeakRefResponseListener(this));
    }

    /**
     * Subclasses can override this to attach the answers to the homework differently.
     */
    protected void setItems(Homework homework, List<Homework.Answer> subItems) {
        homework.setDatas(subItems);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // Both ids are treated as the submit result: progress is dismissed and the data is cast to
        // MessageResp.
        if (requestId == 1049 || requestId == 1061) {
            dismissProgress();
            Object data = response.getData();
            BaseResp result = (MessageResp) data;
            if (result != null && result.getCode() == 1) {// 成功
                if (fromVc) {
                    // Sends the local broadcast first, then finishes with an empty result intent.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS"));
                    Intent i = new Intent();
                    setResultAndFinish(i);
                } else {
                    finishCurrent();
                }
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else if (requestId == 6659) {
            Object data = response.getData();
            CategoryResp result = (CategoryResp) data;
            if (result != null && result.getCode() == 1) {// 成功
                List<MetaData> metaDatas = result.getMetaDatas();
                if (Utility.isNotEmpty((Collection) metaDatas)) {
                    for (MetaData metaData : metaDatas) {
                        // Only metadata whose type equals getScoreTypeKey is used: obj becomes
                        // parentId and key becomes the grade type. The key is saved for the next
                        // visit, and Long.valueOf throws if obj is not numeric.
                        if (getScoreTypeKey().equals(metaData.getMetaType())) {
                            parentId = metaData.getObj();
                            setGradeType(metaData.getKey());
                            saveCategory(metaData.getKey());
                            selectedCategory = new CategoryResp.Category();
                            selectedCategory.setId(Long.valueOf(parentId));
                            selectedCategory.setRemark(gradeType);

                            // Type "1" needs its category options, which can be requested only now
                            // that selectedCategory and parentId exist.
                            if ("1".equals(gradeType)) {
                                loadSubCategories();
                            }

                        }
                    }
                }
            }
        } else if (requestId == 283 || requestId == 2054 || requestId == 2064) {
            // All three ids carry member lists, which are merged into items.
            Object data = response.getData();
            GroupResp orgGroup = (GroupResp) data;
            if (orgGroup != null && orgGroup.getCode() == 1) {
                List<GroupRelationInfo> relationInfos = orgGroup.getRelations();
                if (relationInfos != null && !relationInfos.isEmpty()) {
                    addGroupMembers(relationInfos);
                }
            }
        } else if (requestId == 1280) {
            Object data = response.getData();
            CategoryResp result = (CategoryResp) data;
            if (result != null && result.getCode() == 1) {// 成功
                // Replacing the categories also re-applies the first category as the default to
                // every answer.
                setCategories(result.getCategorys());
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }

    /**
     * If answers already exist, only members whose user id is missing are appended, so existing
     * grades survive. For example, with users 1 and 2 present and members 2 and 3 arriving, only 3
     * is added, without an extension. New entries get no default score here, because updateScores
     * runs only from setCategories and setGradeType.
     */
    protected void addGroupMembers(List<GroupRelationInfo> relationInfos) {
        if (relationInfos != null && !relationInfos.isEmpty()) {
            if (items != null && !items.isEmpty()) {   //有评分先不动
                for (GroupRelationInfo info : relationInfos) {
                    long id = info.getUserIdLong();
                    boolean isFind = false;
                    for (Homework.Answer item : items) {
                        if (id == item.getUserId()) {
                            isFind = true;
                            break;
                        }
                    }
                    if (!isFind) {
                        Homework.Answer item = new Homework.Answer();
                        item.setUserId(info.getUserIdLong());
                        item.setUserName(info.getName());
                        items.add(item);
                    }
                }
            } else {
                items = new ArrayList<>();
                for (GroupRelationInfo info : relationInfos) {
                    Homework.Answer item = new Homework.Answer();
                    item.setUserId(info.getUserIdLong());
                    item.setUserName(info.getName());
                    item.setExtension(info.getExtension());

                    items.add(item);
                }
            }
            ScoreEditAdapter adapter = getAdapter();
            adapter.setData(items);
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The first category becomes the default, and the scores are then reset for the current grade
     * type.
     */
    public void setCategories(List<CategoryResp.Category> categories) {
        this.categories = categories;
        // 默认获取第一个

        if (Utility.isNotEmpty((Collection) this.categories)) {
            defaultCategory = this.categories.get(0);
        }
        updateScores(gradeType);

    }

    /**
     * 更新列表的分数
     *
     * @param gradeType
     */
    public void updateScores(String gradeType) {
        // Returns when there is no type, when type "1" has no default category, or when there are
        // no answers.
        if (StringUtil.isEmpty(gradeType)) {
            return;
        }
        if (gradeType.equals("1") && defaultCategory == null) {
            return;
        }
        if (!Utility.isNotEmpty((Collection) items)) {
            return;
        }
        for (Homework.Answer item : items) {
            int type = -1;
            // Maps "0" to 2, "1" to 0 and "2" to 1; any other value stays -1 and leaves answers
            // untouched.
            switch (gradeType) {
                case "0":
                    type = 2;
                    break;
                case "1":
                    type = 0;
                    break;
                case "2":
                    type = 1;
                    break;
            }
            // Case 0 copies the default category into each answer, and cases 1 and 2 set score
            // "100". Every call overwrites grades already entered.
            switch (type) {
                case 0:
                    item.setOptionId(defaultCategory.getId());
                    item.setOptionValue(defaultCategory.getName());
                    item.setScore(defaultCategory.getValue());
                    item.setValue(defaultCategory.getValue());
                    break;
                case 1:
                case 2:
                    item.setScore("100");
                    break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 加载分项
     */
    public void loadSubCategories() {
        // Needs the setting reply first. The request asks for type "34" under parentId with
        // isDefault "0", and its reply is handled as categories.
        if (selectedCategory == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "34");
        params.put("parentId", parentId + "");
        params.put("isDefault", "0");
        CategoryRequestManager requestManager = new CategoryRequestManager(getActivity().getApplicationContext());
        requestManager.getCategoryNewListWithDefault(params, getCurrentUserId(), 0L, "34", getRequestType(), true,
                new WeakRefResponseListener(this));

    }

    /**
     * Used in the cache file name and in the setting and category requests.
     */
    public String getRequestType() {
        return "1002";
    }

    protected void saveCategory(String key) {
        // Persists the key so setGradeTypeFromCache restores it on the next open.
        AppPrefs.setHomeWorkLastScoreType(getActivity(), key);
    }

    protected String getGradeType() {
        return gradeType;
    }

    public void setGradeType(String gradeType) {
        // Empty keys are ignored, so an empty preference leaves the grade type null. The adapter
        // is told the type before the scores are reset.
        if (StringUtil.isEmpty(gradeType)) {
            return;
        }
        this.gradeType = gradeType;
        getAdapter().setScoreType(gradeType);
        updateScores(gradeType);
    }

    public void setGradeTypeFromCache() {
        String key = AppPrefs.getHomeWorkLastScoreType(getActivity());
        setGradeType(key);
    }

    public void requestHomeworkDetail() {
        ClassGroupLogic requestManager = new ClassGroupLogic(getActivity().getApplicationContext());
        requestManager.queryHomeworkStudentList(getCurrentUserId(), msgId, new WeakRefResponseListener(this));

    }

    /**
     * Meta type matched in the 6659 setting reply to find the score type and parent id.
     */
    public String getScoreTypeKey() {
        return "m_homework_score_type";
    }
}
