/*
 * Shows one CRM project deployment record as rows of values picked from a shared category list.
 * The record comes from the "text" argument. After parsing it, onActivityCreated loads the
 * category list from a cache file and then requests a fresh copy; each load goes through
 * onCategoriesLoaded into popFragment, which redraws every row from deployInfo. When the current
 * user matches contact_id, tapping a row opens an OptionPicker, pendingView remembers which row
 * was tapped, and the chosen category is sent as a group message update holding only that one
 * field. handleResponse dispatches on request id: 1027 replaces deployInfo from the returned
 * message JSON, 1280 loads categories, and 3847 opens a client detail screen.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ProjectStatistics;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * CRM 项目部署过程
 */
@FragmentName("DeployProcessFragment")
public class DeployProcessFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener {

    /**
     * Argument fields set in onCreate. msgId must be a decimal long string, because submitCategory
     * parses it with Long.parseLong, which throws NumberFormatException otherwise.
     */
    private String msgId;
    private String groupName;
    private String groupNumber;
    /**
     * Compared with the current user id in onViewCreated to decide whether the category rows can
     * be edited.
     */
    private String contactId;
    /**
     * JSON of the deployment record. When it is empty or does not parse, onActivityCreated stops
     * before any category loading, so the category rows stay blank and the picker never has data.
     */
    private String text;
    /**
     * Passed unchanged to updateGroupMessage4 each time a category is submitted.
     */
    private Uri contentUri;

    private TextView clientValue;
    private TextView projectValue;

    /**
     * Current record, replaced as a whole when a request-1027 reply carries new message JSON. A
     * submit copies only its id into a fresh object, not its other fields.
     */
    private ProjectStatistics deployInfo;
    /**
     * Null until a non-empty category list arrives from the cache or the network. While it is null
     * or empty, showCategoryPicker does nothing and popFragment fills only the client and project
     * names.
     */
    private List<CategoryResp.Category> categories;

    private TextView accountValue;

    private TextView evaluateValue;

    private TextView classEvaluateValue;

    private TextView webSiteValue;

    private TextView vsContentValue;

    private TextView bookColumnValue;

    private TextView gradeValue;

    private TextView vsLineValue;

    private TextView vsInstallValue;

    private TextView vsPrintValue;

    private TextView teachResourceValue;

    private TextView teachExercisesValue;

    private TextView readingResourceValue;

    private TextView classificationReadingValue;

    private TextView teacherTrainingValue;

    /* 当前正在选择分类的TextView */
    private TextView pendingView;

    /* 项目分类选择 */
    private OptionPicker categoryPicker;

    @Override // BaseFragment
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_deploy_process, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.crm_deploy_detail_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);

        // groupName is already set here because onCreate reads the arguments before the view is
        // created.
        UIAction.setSubTitleText(this, groupName);

        // Only the record's contact may change categories. For anyone else, bindItemClick hides
        // each row's arrow and attaches no listener.
        boolean editable = StringUtils.isEqual(contactId, getCurrentUserId());

        clientValue = (TextView) view.findViewById(R.id.crm_client_value);
        // The client and project rows stay clickable whatever editable is, because they navigate
        // to other screens rather than edit this record.
        view.findViewById(R.id.crm_client_item).setOnClickListener(this);

        projectValue = (TextView) view.findViewById(R.id.crm_project_value);
        view.findViewById(R.id.crm_project_item).setOnClickListener(this);

        accountValue = (TextView) view.findViewById(R.id.crm_deploy_account_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_account_item), editable, accountValue);

        evaluateValue = (TextView) view.findViewById(R.id.crm_deploy_evaluate_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_evaluate_item), editable, evaluateValue);

        classEvaluateValue = (TextView) view.findViewById(R.id.crm_deploy_class_evaluate_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_class_evaluate_item), editable, classEvaluateValue);

        webSiteValue = (TextView) view.findViewById(R.id.crm_deploy_web_site_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_web_site_item), editable, webSiteValue);

        vsContentValue = (TextView) view.findViewById(R.id.crm_deploy_vs_content_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_vs_content_item), editable, vsContentValue);

        bookColumnValue = (TextView) view.findViewById(R.id.crm_deploy_book_column_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_book_column_item), editable, bookColumnValue);

        gradeValue = (TextView) view.findViewById(R.id.crm_deploy_grade_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_grade_item), editable, gradeValue);

        vsLineValue = (TextView) view.findViewById(R.id.crm_deploy_vs_line_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_vs_line_item), editable, vsLineValue);

        vsInstallValue = (TextView) view.findViewById(R.id.crm_deploy_vs_install_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_vs_install_item), editable, vsInstallValue);

        vsPrintValue = (TextView) view.findViewById(R.id.crm_deploy_vs_print_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_vs_print_item), editable, vsPrintValue);

        teachResourceValue = (TextView) view.findViewById(R.id.crm_deploy_teach_resource_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_teach_resource_item), editable, teachResourceValue);

        teachExercisesValue = (TextView) view.findViewById(R.id.crm_deploy_teach_exercises_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_teach_exercises_item), editable, teachExercisesValue);

        readingResourceValue = (TextView) view.findViewById(R.id.crm_deploy_reading_resource_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_reading_resource_item), editable, readingResourceValue);

        classificationReadingValue = (TextView) view.findViewById(R.id.crm_deploy_classification_reading_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_classification_reading_item), editable, classificationReadingValue);

        teacherTrainingValue = (TextView) view.findViewById(R.id.crm_deploy_teacher_training_value);
        bindItemClick(view.findViewById(R.id.crm_deploy_teacher_training_item), editable, teacherTrainingValue);
    }

    /**
     * When not editable, the row must contain a child with id arrow, which is hidden. When
     * editable, the listener carries the row's value TextView so the picker knows which field the
     * choice belongs to.
     */
    private void bindItemClick(View view, boolean editable, TextView value) {
        if (!editable) {
            view.findViewById(R.id.arrow).setVisibility(View.GONE);
        } else {
            view.setOnClickListener(new CategoryClickListener(value));
        }
    }

    /**
     * Ties one value TextView to its row's click, so all fifteen rows bound through bindItemClick
     * share showCategoryPicker.
     */
    private class CategoryClickListener implements View.OnClickListener {
        private TextView target;
        public CategoryClickListener(TextView target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            showCategoryPicker(target);
        }
    }

    /**
     * Taps are ignored until categories are loaded and while the picker is already open, so a
     * second tap cannot overwrite pendingView in the middle of a choice.
     */
    private void showCategoryPicker(TextView target) {
        if (categories == null || categories.isEmpty()) {
            return;
        }
        if (categoryPicker != null && categoryPicker.isShowing()) {
            return;
        }
        // The row's tag holds the category last shown there, as set by setCategoryText. That
        // category is left out of the options, so the user can only pick a different value.
        CategoryResp.Category lastSelect = null;
        if (target.getTag() != null) {
            lastSelect = (CategoryResp.Category) target.getTag();
        }

        pendingView = target;

        // The picker is built once and reused. onDestroyView sets it back to null, so a recreated
        // view builds a new one against the current activity.
        if (categoryPicker == null) {
            categoryPicker = new OptionPicker(getActivity());
            categoryPicker.setOnOptionSelectedListener(this);
        }
        categoryPicker.clear();
        // Item ids are 1-based positions in the full list and still count the skipped entry. With
        // categories A, B, C and B currently shown, the picker offers A as 1, C as 3, then Cancel
        // as 100. onOptionSelected reads the Category from the item data, not from this id.
        int i = 0;
        for (CategoryResp.Category category : categories) {
            i++;
            // A previous choice whose id is null excludes nothing, so every category is offered.
            if (lastSelect == null || lastSelect.getId() == null || !lastSelect.getId().equals(category.getId())) {
                categoryPicker.addItem(i, category.getName(), category);
            }
        }
        // 100 is the cancel marker that onOptionSelected checks before submitting.
        categoryPicker.addResItem(100, R.string.cancel);
        categoryPicker.show();
    }

    /**
     * A null category clears both the text and the tag. The tag set here is what
     * showCategoryPicker reads as the previous choice.
     */
    private void setCategoryText(TextView view, CategoryResp.Category category) {
        if (category != null) {
            view.setText(StringUtils.emptyIfNull(category.getName()));
            view.setTag(category);
        } else {
            view.setText("");
            view.setTag(null);
        }
    }

    /**
     * Copies the chosen id into the ProjectStatistics field that belongs to pendingView, comparing
     * views by reference. pendingView matches at most one of these distinct views; if it matches
     * none, the record is sent with only its id.
     */
    private void fillDeployField(CategoryResp.Category category, ProjectStatistics info) {
        if (pendingView == accountValue) {
            info.setEnteringAccount(category.getId());
        }
        if (pendingView == evaluateValue) {
            info.setCollectStudentReview(category.getId());
        }
        if (pendingView == classEvaluateValue) {
            info.setCollectClassReview(category.getId());
        }
        if (pendingView == webSiteValue) {
            info.setOpenWebsite(category.getId());
        }
        if (pendingView == vsContentValue) {
            info.setCollectVScreen(category.getId());
        }
        if (pendingView == bookColumnValue) {
            info.setCollectMaterial(category.getId());
        }
        if (pendingView == gradeValue) {
            info.setCollectHistoryScore(category.getId());
        }
        if (pendingView == vsLineValue) {
            info.setVscreenWiring(category.getId());
        }
        if (pendingView == vsInstallValue) {
            info.setVscreenInstall(category.getId());
        }
        if (pendingView == vsPrintValue) {
            info.setVcardPrinting(category.getId());
        }
        if (pendingView == teachResourceValue) {
            info.setTeachResource(category.getId());
        }
        if (pendingView == teachExercisesValue) {
            info.setTeachExercises(category.getId());
        }
        if (pendingView == readingResourceValue) {
            info.setReadingResource(category.getId());
        }
        if (pendingView == classificationReadingValue) {
            info.setClassificationReading(category.getId());
        }
        if (pendingView == teacherTrainingValue) {
            info.setTeacherTraining(category.getId());
        }
    }

    /**
     * Closes a picker that is still open together with the view, and drops the reference so the
     * next view builds its own.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (categoryPicker != null) {
            categoryPicker.dismiss();
            categoryPicker = null;
        }
    }

    /**
     * getArguments must be non-null because the bundle is dereferenced directly. Keys that are
     * missing leave their fields null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        msgId = bundle.getString("msg_id");
        text = bundle.getString("text");
        contentUri = bundle.getParcelable("content_uri");
        contactId = bundle.getString("contact_id");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // A null result means there is no record to show, so no categories are loaded either.
        deployInfo = ProjectStatistics.fromString(text);
        if (deployInfo == null) {
            return;
        }

        String userId = getCurrentUserId();
        // The cache file name is built from the user id and "60" arguments, the same "60" that the
        // network request below asks for.
        String fileName = CategoryRequestManager.buildFileName(userId, null,
                null, "60", null,
                "60", null, null);
        CategoryResp response = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        // A cached reply with code 1 is shown at once and its ts is sent with the request. With no
        // cache, or a null ts, the request carries 0. For example, a cached reply with ts 5000 is
        // drawn immediately and the request sends 5000.
        long timestamp = 0;
        if (response != null && response.getCode() == 1) {
            timestamp = (response.getTs() != null) ? response.getTs() : 0;
            onCategoriesLoaded(response);
        }

        // ensureHandler runs before the request is issued. This fragment is passed as the listener
        // through a weak reference.
        ensureHandler();
        new CategoryRequestManager(getActivity().getApplicationContext()).getCategoryListDefault(userId,
                timestamp, "60", new WeakRefResponseListener(this));
    }

    /**
     * 获取分类成功
     *
     * @param response 分类数据
     */
    private void onCategoriesLoaded(CategoryResp response) {
        // A missing or empty list keeps any categories already loaded, so a network reply with no
        // items does not wipe a list that came from the cache.
        if (response.getCategorys() == null || response.getCategorys().isEmpty()) {
            return;
        }
        categories = response.getCategorys();
        // Redraws all rows so the category names replace blank or stale values.
        popFragment();
    }

    @Override // BaseFragment
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped before any view or
        // activity is touched.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // A 1280 reply with code 1 updates the categories. A 3847 reply with code 1 and a
        // non-empty group list opens that client's detail screen. Any other id goes to
        // BaseFragment. A 1280 or 3847 reply that is null or has another code falls through to
        // showResponseMessage at the end.
        if (requestId != 1027) {
            if (requestId == 1280) {
                CategoryResp r = (CategoryResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    onCategoriesLoaded(r);
                    return;
                }
            } else if (requestId == 3847) {
                dismissProgress();
                ClientResp r = (ClientResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    List<GroupInfo> list = r.getGroups();
                    // A successful reply with no groups ends silently, with the progress already
                    // dismissed.
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    // Only the first returned group is used to build the client detail intent.
                    GroupInfo info = list.get(0);
                    Intent intent = NormalActivity.getClientDetailIntent(getActivity(), String.valueOf(info.getId()),
                            info.getNumber(), info.getName(), groupNumber);
                    startActivity(intent);
                    return;
                }
            } else {
                super.handleResponse(response);
                return;
            }
        } else {
            // Request 1027: the first returned message's JSON becomes the new deployInfo, and all
            // rows are redrawn. A successful reply with no messages, or with empty JSON, changes
            // nothing and shows no message.
            dismissProgress();
            MessageResp r = (MessageResp) response.getData();
            if (r != null && r.getCode() == 1) {
                List<Message> list = r.getMessages();
                if (list != null && !list.isEmpty()) {
                    String msgJson = list.get(0).getMsgJson();
                    if (StringUtils.isEmpty(msgJson)) {
                        return;
                    }
                    // If this JSON does not parse, deployInfo becomes null and popFragment returns
                    // at once, leaving the rows as they were.
                    deployInfo = ProjectStatistics.fromString(msgJson);
                    popFragment();
                }
                return;
            }
        }
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Client and project names are drawn even before categories arrive. The category rows need
     * both deployInfo and the list. An id that is null or not in the list clears its row through
     * setCategoryText.
     */
    private void popFragment() {
        if (deployInfo == null) {
            return;
        }

        clientValue.setText(StringUtils.emptyIfNull(deployInfo.getClientName()));
        projectValue.setText(StringUtils.emptyIfNull(deployInfo.getProjectName()));

        if (categories == null || categories.isEmpty()) {
            return;
        }
        CategoryResp.Category category = findCategoryById(deployInfo.getEnteringAccount());
        setCategoryText(accountValue, category);

        category = findCategoryById(deployInfo.getCollectStudentReview());
        setCategoryText(evaluateValue, category);

        category = findCategoryById(deployInfo.getCollectClassReview());
        setCategoryText(classEvaluateValue, category);

        category = findCategoryById(deployInfo.getOpenWebsite());
        setCategoryText(webSiteValue, category);

        // The vs-content row is hidden when its id is null or 0, and shown and filled otherwise.
        // This row and the grade row below are neither shown, hidden nor filled when getView
        // returns null.
        View view = getView();
        if (view != null) {
            if (deployInfo.getCollectVScreen() == null || deployInfo.getCollectVScreen() == 0L) {
                view.findViewById(R.id.crm_deploy_vs_content_item).setVisibility(View.GONE);
            } else {
                category = findCategoryById(deployInfo.getCollectVScreen());
                setCategoryText(vsContentValue, category);
                view.findViewById(R.id.crm_deploy_vs_content_item).setVisibility(View.VISIBLE);
            }
        }

        category = findCategoryById(deployInfo.getCollectMaterial());
        setCategoryText(bookColumnValue, category);

        // The grade row follows the same rule with the test inverted: it is visible only for a
        // non-null, non-zero id.
        if (view != null) {
            if (deployInfo.getCollectHistoryScore() != null && deployInfo.getCollectHistoryScore() != 0L) {
                category = findCategoryById(deployInfo.getCollectHistoryScore());
                setCategoryText(gradeValue, category);
                view.findViewById(R.id.crm_deploy_grade_item).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.crm_deploy_grade_item).setVisibility(View.GONE);
            }
        }

        category = findCategoryById(deployInfo.getVscreenWiring());
        setCategoryText(vsLineValue, category);

        category = findCategoryById(deployInfo.getVscreenInstall());
        setCategoryText(vsInstallValue, category);

        category = findCategoryById(deployInfo.getVcardPrinting());
        setCategoryText(vsPrintValue, category);

        category = findCategoryById(deployInfo.getTeachResource());
        setCategoryText(teachResourceValue, category);

        category = findCategoryById(deployInfo.getTeachExercises());
        setCategoryText(teachExercisesValue, category);

        category = findCategoryById(deployInfo.getReadingResource());
        setCategoryText(readingResourceValue, category);

        category = findCategoryById(deployInfo.getClassificationReading());
        setCategoryText(classificationReadingValue, category);

        category = findCategoryById(deployInfo.getTeacherTraining());
        setCategoryText(teacherTrainingValue, category);
    }

    /**
     * Scans linearly and compares with Long.equals, so values match, not boxed identities. Callers
     * have already checked that categories is non-null, and each category id must be non-null or
     * getId().equals throws.
     */
    private CategoryResp.Category findCategoryById(Long lId) {
        if (lId == null) {
            return null;
        }
        for (CategoryResp.Category category : categories) {
            if (category.getId().equals(lId)) {
                return category;
            }
        }
        return null;
    }

    /**
     * 提交项目分类类型.
     */
    private void submitCategory(CategoryResp.Category category) {
        // A category without an id is dropped without sending anything.
        if (category == null || category.getId() == null) {
            return;
        }
        // The outgoing record holds only the existing id plus the one field set by
        // fillDeployField, not the whole deployInfo.
        ProjectStatistics info = new ProjectStatistics();
        if (deployInfo.getId() != null) {
            info.setId(deployInfo.getId());
        }

        fillDeployField(category, info);

        Message message = new Message();

        // The message is sent with type "1095", a fresh random refId, and the group number as
        // groupId.
        message.setId(Long.parseLong(msgId));
        message.setType("1095");
        message.setRefId(MessageManager.randomId());
        message.setGroupId(groupNumber);
        message.setMsgJson(info.toJson());

        // This progress cannot be cancelled. handleResponse calls dismissProgress on the 1027 and
        // 3847 branches.
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext())
                .updateGroupMessage4(message, getCurrentUserId(),
                        1, new WeakRefResponseListener(this), contentUri);
    }

    @Override // OptionPicker.OnOptionSelectedListener
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Only choices from the category picker are handled. Id 100 is the Cancel entry added in
        // showCategoryPicker; every other item carries its Category as data.
        if (picker == categoryPicker) {
            int id = item.getId();
            if (id == 100) {
                return;
            }
            submitCategory((CategoryResp.Category) item.getData());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.crm_project_item) {
            if (deployInfo == null) {
                return;
            }
            // A null projectId becomes "" and is ignored, so the detail screen opens only for a
            // record that names a project. The same id is also passed as the from_view_id extra.
            String projectId = (deployInfo.getProjectId() != null) ? String.valueOf(deployInfo.getProjectId()) : "";
            if (StringUtils.isEmpty(projectId)) {
                return;
            }
            Intent intent = NormalActivity.getProjectDetailIntent(getActivity(), groupNumber, projectId);
            intent.putExtra("from_view_id", projectId);
            startActivity(intent);
        } else if (id == R.id.crm_client_item) {
            if (deployInfo == null) {
                return;
            }
            String cId = (deployInfo.getClientId() != null) ? String.valueOf(deployInfo.getClientId()) : "";
            if (StringUtils.isEmpty(cId)) {
                return;
            }
            // The client is first looked up by id in local group content. When it is not found,
            // its info is requested from the server with progress shown, and the reply comes back
            // to this fragment's listener instead of starting an activity here.
            ContentQueries.GroupInfo2 info2 = ContentQueries.GroupInfo2.findByGId(getActivity(),
                    ClassTreeContract.GUris.gUri, cId, getCurrentUserId());
            Intent intent;
            if (info2 == null) {
                showLoadingWithId(R.string.loading_data, false);
                ensureHandler();
                new CrmManager(getActivity().getApplication()).getClientInfo(cId, getCurrentUserId(),
                        0L, new WeakRefResponseListener(this));
                return;
            } else {
                intent = NormalActivity.getClientDetailIntent(getActivity(), cId, info2.getNumber(), info2.getName(), groupNumber);
            }
            startActivity(intent);
        }
    }
}
