/*
 * Collects a deployment-progress report for one client project and publishes it as a group
 * message. The user picks a client and then a project through activities started with request
 * codes 1 and 2. Each of thirteen items is set to a category from a list that is read from cache
 * and then refreshed over the network. Each item's TextView keeps its chosen category as its tag;
 * the picker excludes that category and fillDeployRequest reads it. Confirming packs the ids into
 * a ProjectStatistics JSON inside a Message and publishes it. A success reply closes the screen,
 * and back asks for confirmation once anything has been entered.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CrmClientInfoResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.ProjectListResp;
import cn.soldalix.groups.logic.transport.data.ProjectStatistics;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

@FragmentName("PublishDeployProcessFragment")
public class PublishDeployProcessFragment extends BaseFragment implements View.OnClickListener, OptionPicker.OnOptionSelectedListener, Selectable {

    /**
     * Set from the client picker's result. Picking a different client clears project, because the
     * project was chosen under the previous client.
     */
    private CrmClientInfoResp.ClientInfo client;
    private ProjectListResp.Project project;
    /**
     * Set only when a category is picked by hand. Together with client and project, it decides
     * whether back asks for confirmation.
     */
    private boolean changed = false;
    /**
     * The item TextView that the open picker writes its choice into.
     */
    private TextView pendingView;
    /**
     * Created on first use and reused for every item. It is released and nulled in onDestroyView.
     */
    private OptionPicker picker;
    private String groupNumber;
    private TextView clientValue;
    private TextView projectValue;
    private TextView webSiteValue;
    private TextView bookColumnValue;
    private TextView accountValue;
    private TextView evaluateValue;
    private TextView classEvaluateValue;
    private TextView vsLineValue;
    private TextView vsInstallValue;
    private TextView vsPrintValue;
    private TextView teachResourceValue;
    private TextView teachExercisesValue;
    private TextView readingResourceValue;
    private TextView classificationReadingValue;
    private TextView teacherTrainingValue;
    private MessageDialog dialog;
    private String messageType;
    private String groupName;
    /**
     * The option list shared by all thirteen items. It is replaced whenever a non-empty list is
     * applied.
     */
    private List<CategoryResp.Category> categories;
    /**
     * The category that bindCategory last spread across all items. It is compared by reference so
     * the same object is not bound twice.
     */
    private CategoryResp.Category defaultCategory;

    /**
     * Ties an item row to its value TextView, so one picker can serve every item.
     */
    private class PickerClickListener implements View.OnClickListener {

        private TextView textView;

        public PickerClickListener(TextView textView) {
            this.textView = textView;
        }

        @Override
        public void onClick(View view) {
            showCategoryPicker(textView);
        }
    }

    private void showCategoryPicker(TextView pendingView) {
        List<CategoryResp.Category> categories = this.categories;
        // Does nothing until categories are loaded, or while the picker is already open. This way
        // pendingView is never switched under a visible picker.
        if (categories == null || categories.isEmpty()) {
            return;
        }

        if (picker != null && picker.isShowing()) {
            return;
        }

        CategoryResp.Category c = null;
        // The current choice is read from the item's tag, which either bindCategory or an earlier
        // pick set.
        if (pendingView.getTag() != null) {
            c = (CategoryResp.Category) pendingView.getTag();
        }
        this.pendingView = pendingView;

        if (picker == null) {
            picker = new OptionPicker(getActivity());
            picker.setOnOptionSelectedListener(this);
        }
        // Items are cleared each time because the shared picker still holds the list built for the
        // previous item.
        picker.clear();

        // the category already chosen for this item is left out of the list
        int id = 0;
        // Item ids are 1-based positions in the list. The current choice is left out without
        // shifting the others: with [A, B, C] and B chosen, the picker shows 1 A and 3 C, then the
        // cancel entry 101.
        for (CategoryResp.Category category : categories) {
            id++;
            if (c == null || c.getId() == null || !c.getId().equals(category.getId())) {
                picker.addItem(id, category.getName(), category);
            }
        }
        picker.addResItem(101, R.string.cancel);
        picker.show();
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Selections from any other picker are ignored. The cancel id 101, or an item with no
        // data, changes nothing.
        if (picker == this.picker) {
            int itemId = item.getId();
            if (itemId == 101) {
                return;
            }
            CategoryResp.Category category = (CategoryResp.Category) item.getData();
            if (category == null) {
                return;
            }

            // The tag is the value fillDeployRequest sends, and the text is what the user sees.
            // Marking changed makes back ask before the edits are discarded.
            changed = true;
            this.pendingView.setTag(category);
            this.pendingView.setText(category.getName());
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        switch (response.getRequestInfo().getRequestId()) {
            // A MessageResp reply with code 1 finishes with an empty result intent. Any other
            // outcome shows the response message and leaves the form as it was.
            case 1026:
                dismissProgress();
                MessageResp resp = (MessageResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    //设置返回数据
                    Intent intent = new Intent();
                    setResultAndFinish(intent);
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // A CategoryResp reply is applied only when its code is 1. Failures are ignored
            // silently and keep whatever the cache supplied.
            case 1280:
                CategoryResp resp1 = (CategoryResp) response.getData();
                if (resp1 == null || resp1.getCode() != 1) {
                    return;
                }
                applyCategories(resp1);
                break;

            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached categories are shown at once, then a fresh list is requested. The cache file name
        // is built from the user id and "60", the same value passed to the request. The cached
        // timestamp is sent as last, or 0 when there is no usable cache.
        String userId = getCurrentUserId();
        String fileName = CategoryRequestManager.buildFileName(userId, null, null, "60", null, null, null, null);
        CategoryResp resp = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        long last = 0;
        if (resp != null && resp.getCode() == 1) {
            if (resp.getTimestamp() != null) {
                last = resp.getTimestamp();
            }

            applyCategories(resp);
        }

        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        manager.getCategoryListDefault(userId, last, "60", new WeakRefResponseListener(this));

    }

    private void applyCategories(CategoryResp resp) {
        // A missing or empty list leaves the current categories and item values untouched.
        if (resp.getCategorys() == null || resp.getCategorys().isEmpty()) {
            return;
        }

        categories = resp.getCategorys();

        // The default is the first category whose extension equals the enabled flag as a string.
        // If none matches, the first category is used.
        CategoryResp.Category flagItem = null;
        for (CategoryResp.Category category1 : categories) {
            if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(category1.getExtension())) {
                flagItem = category1;
                break;
            }
        }

        if (flagItem == null) {
            flagItem = categories.get(0);
        }

        // Every item is reset to this default unless it is the very object already bound. A later
        // reply can therefore replace picks made in the meantime.
        bindCategory(flagItem);
    }

    private void bindCategory(CategoryResp.Category category) {
        if (category == defaultCategory) {
            return;
        }
        // Each item gets the default both as its tag, which fillDeployRequest requires, and as its
        // text. A null name shows as empty.
        defaultCategory = category;
        accountValue.setTag(defaultCategory);
        accountValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        evaluateValue.setTag(defaultCategory);
        evaluateValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        classEvaluateValue.setTag(defaultCategory);
        classEvaluateValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        webSiteValue.setTag(defaultCategory);
        webSiteValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        bookColumnValue.setTag(defaultCategory);
        bookColumnValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        vsLineValue.setTag(defaultCategory);
        vsLineValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        vsInstallValue.setTag(defaultCategory);
        vsInstallValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        vsPrintValue.setTag(defaultCategory);
        vsPrintValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        teachResourceValue.setTag(defaultCategory);
        teachResourceValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        teachExercisesValue.setTag(defaultCategory);
        teachExercisesValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        readingResourceValue.setTag(defaultCategory);
        readingResourceValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        classificationReadingValue.setTag(defaultCategory);
        classificationReadingValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
        teacherTrainingValue.setTag(defaultCategory);
        teacherTrainingValue.setText(StringUtils.nullToEmpty(defaultCategory.getName()));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }
        // Only OK results with request codes 1 and 2 are handled here. All other codes, and any
        // result that is not OK, go to the base class.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {//选择客户
                if (data == null) {
                    return;
                }
                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) {
                    return;
                }

                CrmClientInfoResp.ClientInfo clientInfo = CrmClientInfoResp.ClientInfo.fromJson(result);
                if (clientInfo == null) {
                    return;
                }
                // Picking the same client id again keeps the current project. A different client
                // replaces the name and clears the project, so a project must be picked again
                // under the new client.
                if (client != null && client.getId().equals(clientInfo.getId())) {
                    return;
                }
                this.client = clientInfo;
                clientValue.setText(client.getName());
                this.project = null;
                projectValue.setText("");

            } else if (requestCode == 2) {//选择项目
                if (data == null) {
                    return;
                }
                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) {
                    return;
                }
                ProjectListResp.Project project = ProjectListResp.Project.parseJson(result);
                if (project == null) {
                    return;
                }
                // Any parsed project replaces the current one, and a null name shows as empty.
                this.project = project;
                projectValue.setText(StringUtils.nullToEmpty(project.getName()));
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes back and shows the cancel-edit dialog. Returning false, when
        // nothing was entered, lets the default back handling run.
        if (popFragment()) {
            dialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, because the bundle is read without a null check.
        // groupNumber, groupName and messageType feed the title, the selectors and the published
        // message.
        Bundle bundle = getArguments();
        String groupId = bundle.getString("group_id");
        this.groupNumber = bundle.getString("group_number");
        String groupType = bundle.getString("group_type");
        groupName = bundle.getString("group_name");
        messageType = bundle.getString("message_type");
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_deploy_process, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_crm_deploy_title);
        UIAction.setSubTitleText(this, groupName);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        clientValue = (TextView) view.findViewById(R.id.crm_client_value);
        view.findViewById(R.id.crm_client_item).setOnClickListener(this);

        projectValue = (TextView) view.findViewById(R.id.crm_project_value);
        view.findViewById(R.id.crm_project_item).setOnClickListener(this);

        accountValue = (TextView) view.findViewById(R.id.crm_deploy_account_value);
        // Each of the thirteen item rows opens the shared category picker for its own value view.
        // The client and project rows go through onClick instead.
        view.findViewById(R.id.crm_deploy_account_item).setOnClickListener(new PickerClickListener(accountValue));

        evaluateValue = (TextView) view.findViewById(R.id.crm_deploy_evaluate_value);
        view.findViewById(R.id.crm_deploy_evaluate_item).setOnClickListener(new PickerClickListener(evaluateValue));

        classEvaluateValue = (TextView) view.findViewById(R.id.crm_deploy_class_evaluate_value);
        view.findViewById(R.id.crm_deploy_class_evaluate_item).setOnClickListener(new PickerClickListener(classEvaluateValue));

        webSiteValue = (TextView) view.findViewById(R.id.crm_deploy_web_site_value);
        view.findViewById(R.id.crm_deploy_web_site_item).setOnClickListener(new PickerClickListener(webSiteValue));

        bookColumnValue = (TextView) view.findViewById(R.id.crm_deploy_book_column_value);
        view.findViewById(R.id.crm_deploy_book_column_item).setOnClickListener(new PickerClickListener(bookColumnValue));

        vsLineValue = (TextView) view.findViewById(R.id.crm_deploy_vs_line_value);
        view.findViewById(R.id.crm_deploy_vs_line_item).setOnClickListener(new PickerClickListener(vsLineValue));

        vsInstallValue = (TextView) view.findViewById(R.id.crm_deploy_vs_install_value);
        view.findViewById(R.id.crm_deploy_vs_install_item).setOnClickListener(new PickerClickListener(vsInstallValue));

        vsPrintValue = (TextView) view.findViewById(R.id.crm_deploy_vs_print_value);
        view.findViewById(R.id.crm_deploy_vs_print_item).setOnClickListener(new PickerClickListener(vsPrintValue));

        teachResourceValue = (TextView) view.findViewById(R.id.crm_deploy_teach_resource_value);
        view.findViewById(R.id.crm_deploy_teach_resource_item).setOnClickListener(new PickerClickListener(teachResourceValue));

        teachExercisesValue = (TextView) view.findViewById(R.id.crm_deploy_teach_exercises_value);
        view.findViewById(R.id.crm_deploy_teach_exercises_item).setOnClickListener(new PickerClickListener(teachExercisesValue));

        readingResourceValue = (TextView) view.findViewById(R.id.crm_deploy_reading_resource_value);
        view.findViewById(R.id.crm_deploy_reading_resource_item).setOnClickListener(new PickerClickListener(readingResourceValue));

        classificationReadingValue = (TextView) view.findViewById(R.id.crm_deploy_classification_reading_value);
        view.findViewById(R.id.crm_deploy_classification_reading_item).setOnClickListener(new PickerClickListener(classificationReadingValue));

        teacherTrainingValue = (TextView) view.findViewById(R.id.crm_deploy_teacher_training_value);
        view.findViewById(R.id.crm_deploy_teacher_training_item).setOnClickListener(new PickerClickListener(teacherTrainingValue));

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog and picker belong to this view. The picker is recreated on the next
        // showCategoryPicker call.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        if (picker != null) {
            picker.release();
            picker = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_img_btn: // 确认
                finishActivity();
                break;
            case R.id.crm_client_item: //选择客户
                startActivityForResult(NormalActivity.crmClientSelectIntent(getActivity(), groupNumber, groupName), 1);
                break;
            case R.id.crm_project_item: //选择项目
                // A project can be picked only for a chosen client. The client's id and name, the
                // group number and 1 are passed to the project selector.
                if (client == null) {
                    showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
                    return;
                } else {
                    startActivityForResult(NormalActivity.crmProjectSelectIntent(getActivity(), String.valueOf(client.getId()), client.getName(), groupNumber, 1), 2);
                }
                break;
        }
    }


    private void finishActivity() {
        // Client and project are checked first, each with its own toast naming the missing field.
        if (client == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.publish_sign_client));
            return;
        }
        if (project == null) {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.crm_contract_project));
            return;
        }
        ProjectStatistics deployRequest = new ProjectStatistics();
        deployRequest.setProjectId(project.getId());
        deployRequest.setProjectName(project.getName());
        deployRequest.setClientId(client.getId());
        deployRequest.setClientName(client.getName());
        // If any item has no category, which is the case until a category list has been applied,
        // the save stops without a message.
        if(!fillDeployRequest(deployRequest)){
            return;
        }

        Message message = new Message();
        message.setGroupNumber(groupNumber);
        // The message carries the group number, user and sender details, a fresh random reference
        // id and the message type from the arguments, with the report as its JSON body.
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        Utility.fillSenderInfo(message);
        message.setRefId(MessageManager.randomId());
        message.setType(messageType);

        message.setMsgJson(deployRequest.toJson());
        ensureHandler();
        // The loading indicator stays up while the message is published. onResponse dismisses it
        // when the reply arrives.
        showLoadingWithId(R.string.submitting_data, false);
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Reads the thirteen tags in a fixed order and copies each category id into its matching
     * field. The first missing tag stops the fill and returns false, and the partly filled request
     * is then dropped by the caller.
     */
    private boolean fillDeployRequest(ProjectStatistics deployRequest) {
        CategoryResp.Category category = (CategoryResp.Category) accountValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setEnteringAccount(category.getId());

        category = (CategoryResp.Category) evaluateValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setCollectMaterial(category.getId());

        category = (CategoryResp.Category) classEvaluateValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setCollectClassReview(category.getId());

        category = (CategoryResp.Category) webSiteValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setOpenWebsite(category.getId());

        category = (CategoryResp.Category) bookColumnValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setCollectHistoryScore(category.getId());

        category = (CategoryResp.Category) vsLineValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setVscreenWiring(category.getId());

        category = (CategoryResp.Category) vsInstallValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setVscreenInstall(category.getId());

        category = (CategoryResp.Category) vsPrintValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setVcardPrinting(category.getId());

        category = (CategoryResp.Category) teachResourceValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setTeachResource(category.getId());

        category = (CategoryResp.Category) teachExercisesValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setTeachExercises(category.getId());

        category = (CategoryResp.Category) readingResourceValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setReadingResource(category.getId());

        category = (CategoryResp.Category) classificationReadingValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setClassificationReading(category.getId());

        category = (CategoryResp.Category) teacherTrainingValue.getTag();
        if (category == null) {
            return false;
        }
        deployRequest.setTeacherTraining(category.getId());

        return true;
    }

    private boolean popFragment() {
        // Reports whether anything has been entered: a client, a project or a hand-picked
        // category.
        if (client != null || project != null || changed) {
            return true;
        }
        return false;
    }
}
