/*
 * Lets a user score a list of assessment items and publish the scores as a group message, or, with
 * type 3, shows a published record with read-only ratings. onViewCreated builds the title and
 * header, then onActivityCreated restores the last subject and knowledge-map choice from
 * UserPrefsCache or asks the server for them, shows cached questions and requests fresh ones.
 * Server replies arrive in handleResponse, switched on request id, and they fill the shared fields
 * metaId, subjectName, categoryId, categoryName, flag, categoryList and items. Picker screens
 * report choices back through onActivityResult, and any edit sets changed so that leaving asks
 * before discarding.
 */
package cn.soldalix.groups.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.EvaluateQuestions;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.fragment.BaseListFragment2;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.BaseAlertDialog;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 发布学科测量
 */
@FragmentName("PublishSubjectMeasurementFragment")
public class PublishSubjectFragment extends BaseListFragment2<EvaluateQuestions.AssessItem> implements OptionPicker.OnOptionSelectedListener, DialogInterface.OnClickListener, Selectable {

    /**
     * Set to the hosting activity in onViewCreated; header inflation, the adapter, UserPrefsCache
     * and picker intents all use it, so it is null before that callback.
     */
    private Context context;
    private String groupNumber;
    private String groupName;
    private SubjectMeasureAdapter adapter;
    private CategoryRequestManager measureRequester;
    private String ownerId;
    /**
     * Read from the arguments with a default of 2. Type 2 makes the list editable and adds the
     * submit button, and type 3 loads the detail for msgId read-only. If there are no arguments at
     * all it stays 0, and onActivityCreated then loads nothing.
     */
    private int type;
    private String msgId;
    /**
     * JSON of one AssessItem, parsed only for type 3 to get the subject name used as the title.
     */
    private String itemJson;
    private GroupManager itemCache;

    // currentSelectItem
    private AdapterView adapterView;
    private int clickedPosition;

    /**
     * Built once on first use and reused for every row tap; onDestroyView releases it and sets it
     * to null.
     */
    private OptionPicker categoryPopup;

    // 学科领域
    private TextView subjectValueView;
    /**
     * Says which level the next requestCategory call works on: "121" for row value options,
     * "m_teach_course" for subjects, "120" for the knowledge map of metaId.
     */
    private String stepType;
    /**
     * The chosen subject's id. buildMessage writes it into the extension, the knowledge-map
     * request is scoped to it, and the publish success branch parses it as a long.
     */
    private String metaId;
    /**
     * Taken from the loaded questions or the saved category, and both sent and saved again
     * unchanged.
     */
    private String flag;
    private List<MetaData> metaDataList;
    private String subjectName;
    /**
     * Subject text captured just before the subject picker opens; onActivityResult asks for a new
     * knowledge map only when the picked name differs from it.
     */
    private String lastSubjectName;
    // 知识图谱
    private TextView knowledgeValueView;
    /**
     * The chosen knowledge-map node. buildMessage refuses to publish while categoryId is empty.
     */
    private String categoryId;
    private String categoryName;
    /**
     * The question list last passed to showData. buildMessage reads it, and updateItemCategory
     * reorders it in place.
     */
    private List<EvaluateQuestions.AssessItem> items;
    /**
     * Value options offered by the row popup, filled from the "121" cache or from a 1280 reply
     * whose first entry has type "121". While it is empty a row tap shows nothing.
     */
    private List<CategoryResp.Category> categoryList;
    /**
     * Header label. It starts as the knowledge-map string for type 2 and is replaced by the
     * reply's title in showKnowledgeData.
     */
    private TextView keyView;

    /**
     * Raised each time updateItemCategory moves an item to the top. The new value is stored in
     * that item's sort, which the 1297 merge copies onto fresh server items.
     */
    private int sortCounter;
    /**
     * Set by every rating, popup pick, card match or picker result; onBackPressed and the back
     * button show the discard dialog only while it is true.
     */
    private boolean changed;
    /**
     * The discard dialog currently shown. onClick(DialogInterface) finishes only for clicks from
     * this instance.
     */
    private BaseAlertDialog dialog;

    /**
     * Inflates the header into listView and adds it. Type 2 shows the subject row and makes both
     * rows clickable, type 3 hides the knowledge arrow, and the knowledge row is visible for every
     * type. It runs from onViewCreated, before onActivityCreated sets the adapter.
     */
    private void initHeaderView() {
        View headView = LayoutInflater.from(context).inflate(R.layout.subject_measure_headview, listView, false);
        keyView = (TextView) headView.findViewById(R.id.key);
        if (type == 2) {
            headView.findViewById(R.id.subject_item).setOnClickListener(this);
            headView.findViewById(R.id.subject_item).setVisibility(View.VISIBLE);
            headView.findViewById(R.id.knowledge_item).setOnClickListener(this);
            keyView.setText(getString(R.string.subject_mearsure_knowledge_map));
            headView.findViewById(R.id.devider).setVisibility(View.VISIBLE);
        }
        if (type == 3) {
            headView.findViewById(R.id.knowledge_arrow).setVisibility(View.GONE);
        }
        headView.findViewById(R.id.knowledge_item).setVisibility(View.VISIBLE);
        subjectValueView = (TextView) headView.findViewById(R.id.subject_value);
        knowledgeValueView = (TextView) headView.findViewById(R.id.knowledge_value);
        listView.addHeaderView(headView);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            groupName = arguments.getString("group_name");
            groupNumber = arguments.getString("group_number");
            // getInt's default of 2 applies only when the bundle exists but lacks "type".
            type = arguments.getInt("type", 2);
            msgId = arguments.getString("msg_id");
            itemJson = arguments.getString("extention");
        }
    }

    /**
     * Creates the request manager on first use. It is built on the application context rather than
     * the activity.
     */
    private CategoryRequestManager getDataLogic() {
        if (measureRequester == null) {
            measureRequester = new CategoryRequestManager(getActivity().getApplicationContext());
        }
        return measureRequester;
    }

    /**
     * 构建提交的消息
     */
    private Message buildMessage() {
        if (items == null || items.isEmpty()) {
            return null;
        }
        Message message = new Message();

        // Any single non-empty score is enough to allow publishing.
        boolean measured = false;
        for (EvaluateQuestions.AssessItem item : items) {
            if (!StringUtils.isEmpty(item.getScore())) {
                measured = true;
            }
        }

        if (!measured) {
            showShortToast(getString(R.string.publish_subject_measure_evaluate));
            return null;
        }
        if (StringUtils.isEmpty(categoryId)) {
            showShortToast(R.string.subject_mearsure_knowledge_map_empty_toast);
            return null;
        }
        Utility.fillSenderInfo(message);

        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        message.setTitle(subjectName);
        message.setType("1152");
        // A fresh random ref id on every call, so each submit builds a distinct message.
        message.setRefId(MessageManager.randomId());
        message.setGroupNumber(groupNumber);

        EvaluateQuestions.AssessItem assessItem = new EvaluateQuestions.AssessItem();
        assessItem.setSubjectName(subjectName);
        assessItem.setMetaId(metaId);
        assessItem.setId(categoryId);
        assessItem.setFlag(flag);
        message.setExtension(assessItem.toJsonString());

        List<EvaluateQuestions.AssessItem> assessItems = new ArrayList<>();
        for (EvaluateQuestions.AssessItem item : items) {
            EvaluateQuestions.AssessItem i = new EvaluateQuestions.AssessItem();
            i.setId(item.getId());
            if (item.getScore() == null) {
                continue;
            }
            i.setResult(StringUtils.nullToEmpty(item.getScore()));
            assessItems.add(i);
        }
        String jsonString = null;
        // Getting here needs at least one non-empty score, so the list always has an entry; if
        // Gson throws, the data is set to null.
        if (!assessItems.isEmpty()) {
            try {
                jsonString = GsonUtil.getGson().toJson(assessItems, new TypeToken<ArrayList<EvaluateQuestions.AssessItem>>() {}.getType());
            } catch (Exception e) {
                // do nothing
            }
            message.setData(jsonString);
        }

        return message;
    }

    /**
     * Shows the cached questions for this user and group straight away, using a key built with the
     * same "1152" type the message uses. It then requests the live list, whose reply is handled in
     * handleResponse.
     */
    private void loadData() {
        String key = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber, null, null,
                null, null, null, "1152");
        EvaluateQuestions evaluateQuestions = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, EvaluateQuestions.class);
        showData(evaluateQuestions);
        getDataLogic().getSubjectEvaluationStudentList(groupNumber, getCurrentUserId(), "1152", new WeakRefResponseListener(this));
    }

    private void submit() {
        // A null message means buildMessage already told the user why, or there was nothing to
        // send, so no loading dialog is shown.
        Message message = buildMessage();
        if (message == null) {
            return;
        }
        ensureHandler();
        // The progress shown here is dismissed in the 1026 branch of handleResponse.
        showLoadingWithId(R.string.submitting_data, true);
        MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage2(message, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    /**
     * Does nothing while the popup is already open or no value options are loaded. Otherwise it
     * rebuilds every option: the id is the index, the label is value plus extension (for example
     * "A" and "+" give "A+"), and the data is the Category itself.
     */
    private void showCategoryPicker() {
        if (categoryPopup != null && categoryPopup.isShowing()) {
            return;
        }

        List<CategoryResp.Category> categories = categoryList;
        if (categories == null || categories.isEmpty()) {
            return;
        }

        if (categoryPopup == null) {
            categoryPopup = new OptionPicker(getActivity());
            categoryPopup.setOnOptionSelectedListener(this);
        }
        OptionPicker picker = categoryPopup;
        picker.clear();
        int i = 0;
        for (CategoryResp.Category category : categories) {
            String value = StringUtils.nullToEmpty(category.getValue());
            String extension = StringUtils.nullToEmpty(category.getExtension());

            picker.addOption(i, value + extension, category);
            i++;
        }
        // Cancel uses id -1, which onOptionSelected ignores.
        picker.addOptionRes(-1, R.string.cancel);

        picker.show();
    }

    /**
     * A null reply leaves the current list untouched. Otherwise items and flag are replaced and
     * the adapter is reattached so the list shows the new data.
     */
    private void showData(EvaluateQuestions evaluateQuestions) {
        if (evaluateQuestions == null) {
            return;
        }
        items = evaluateQuestions.getQuestions();
        flag = evaluateQuestions.getFlag();
        getSubjectAdapter().setData(items);
        listView.setAdapter(getSubjectAdapter());
        getSubjectAdapter().notifyDataSetChanged();
    }

    /**
     * 知识图谱
     */
    private void showKnowledgeData(EvaluateQuestions evaluateQuestions) {
        if (evaluateQuestions == null) {
            return;
        }
        List<EvaluateQuestions.AssessItem> assessItems = evaluateQuestions.getGroups();
        if (assessItems == null || assessItems.isEmpty()) {
            return;
        }
        List<EvaluateQuestions.AssessItem> list = new ArrayList<>();
        for (EvaluateQuestions.AssessItem assessItem : assessItems) {
            EvaluateQuestions.AssessItem item = new EvaluateQuestions.AssessItem();
            item.setName(assessItem.getName());
            list.add(item);
            List<EvaluateQuestions.AssessItem> children = assessItem.getChilds();
            if (children != null) {
                list.addAll(children);
            }
        }

        if (!list.isEmpty()) {
            keyView.setText(StringUtils.nullToEmpty(evaluateQuestions.getTitle()));
            knowledgeValueView.setText(StringUtils.nullToEmpty(evaluateQuestions.getCategoryName()));
            getSubjectAdapter().setData(list);
            getSubjectAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The parameter is a card id compared with each item's card id, and it hides the metaId field.
     * The matched item's score becomes the value of the first enabled category, or null if none is
     * enabled, and the item moves to the front: matching C in [A,B,C] gives [C,A,B] with C.sort
     * set to sortCounter+1. refreshItem calls this only once items is not null.
     */
    private void updateItemCategory(String metaId) {
        if (StringUtils.isEmpty(metaId)) {
            return;
        }
        List<CategoryResp.Category> categories = categoryList;
        if (categories == null || categories.isEmpty() || items.isEmpty()) {
            return;
        }

        String text = null;
        // Category flags are compared as strings, so the enabled constant is turned into its text
        // first.
        String enabled = String.valueOf(Constants.ToggleFlag.ENABLED);
        for (CategoryResp.Category c : categories) {
            if (enabled.equals(c.getFlag())) {
                text = c.getValue();
                break;
            }
        }
        boolean exist = false;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            EvaluateQuestions.AssessItem assessItem = items.get(i);
            if (metaId.equals(assessItem.getCardId())) {
                assessItem.setScore(text);
                exist = true;
                if (i != 0) {
                    items.remove(i);
                    assessItem.sort = ++sortCounter;
                    items.add(0, assessItem);
                }
                break;
            }
        }

        if (!exist) {
            // No item carries this card id, so the list is left as it was and changed stays unset.
            showShortToast(R.string.nfc_start_err_unbind_card);
        } else {
            // The adapter is reattached and the list scrolls to row 0 so the moved item is in
            // view.
            listView.setAdapter(getSubjectAdapter());
            getSubjectAdapter().notifyDataSetChanged();
            listView.setSelection(0);
            changed = true;
        }
    }

    /**
     * For "m_teach_course" it asks GrowRecordLogic for the subjects, with no cache. For "121" it
     * reads the cached options, shows them at once and requests an update, passing the cached
     * timestamp. For "120" it requests the knowledge map for metaId from timestamp 0, but only
     * when metaId is known.
     */
    private void requestCategory(String stepType) {
        String categoryKey = null;
        if ("m_teach_course".equals(stepType)) {
            Context context = getActivity().getApplicationContext();
            new GrowRecordLogic(context).loadSubjects(getCurrentUserId(), groupNumber, new WeakRefResponseListener(this));
        } else if ("121".equals(stepType)) {
            categoryKey = CategoryRequestManager.buildFileName(ownerId, groupNumber, null,
                    stepType, null, null, null, null);
        }

        CategoryResp categoryResp = null;
        if (categoryKey != null) {
            categoryResp = Utility.readCacheFile(getActivity(), ownerId, categoryKey, CategoryResp.class);
        }

        // The timestamp stays 0 unless the cache has both a timestamp and a non-empty category
        // list.
        long timestamp = 0L;
        if (categoryResp != null) {
            List<CategoryResp.Category> data = categoryResp.getCategories();
            if (categoryResp.getTimestamp() != null && data != null && !data.isEmpty()) {
                timestamp = categoryResp.getTimestamp();
            }
            if ("121".equals(stepType)) {
                categoryList = categoryResp.getCategories();
            } else if ("120".equals(stepType)) {
                List<CategoryResp.Category> childs = categoryResp.getCategories().get(0).getChilds();
                if (childs != null && !childs.isEmpty()) {
                    CategoryResp.Category category = childs.get(0);
                    categoryName = category.getName();
                    knowledgeValueView.setText(categoryName);
                    categoryId = String.valueOf(category.getId());
                }
            }
        }

        if (!StringUtils.isEmpty(metaId) && "120".equals(stepType)) {
            getDataLogic().getCategoryListWithRange(ownerId, 0L, stepType, groupNumber, metaId, true, new WeakRefResponseListener(this));
            return;
        }
        if ("121".equals(stepType)) {
            getDataLogic().getCategoryListByGroupAndFlag(ownerId, timestamp, stepType, groupNumber, true, new WeakRefResponseListener(this));
        }
    }

    protected boolean isEditable() {
        return false;
    }

    public SubjectMeasureAdapter getSubjectAdapter() {
        if (adapter == null) {
            adapter = new SubjectMeasureAdapter(getActivity());
        }
        return adapter;
    }

    // 处理左上角返回的情况
    @Override
    public boolean onBackPressed() {
        if (changed) {
            dialog = UIAction.createCancelEditDialog(getActivity(), this);
            dialog.show();
        }
        return changed;
    }

    @Override
    protected String getItemTitle(EvaluateQuestions.AssessItem item) {
        return StringUtils.nullToEmpty(item.getName());
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.subject_mearsure;
    }

    @Override
    protected int getTitleResId() {
        return R.string.subject_mearsure;
    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem oi) {
        if (picker == categoryPopup && oi.getId() != -1) {
            changed = true;
            CategoryResp.Category category = (CategoryResp.Category) oi.getData();
            if (category == null || category.getId() == null) {
                return;
            }
            EvaluateQuestions.AssessItem assessItem = (EvaluateQuestions.AssessItem) adapterView.getItemAtPosition(clickedPosition);
            assessItem.setScore(StringUtils.nullToEmpty(category.getValue()));
            // The chosen category's id is kept as the item's category id. The item's own id stays
            // the question's, which buildMessage sends and the 1297 merge matches on.
            assessItem.setCategoryId(String.valueOf(category.getId()));
            getSubjectAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected String getItemValue(EvaluateQuestions.AssessItem item) {
        return StringUtils.isEmpty(item.getScore()) ? getString(R.string.subject_mearsure_waiting_measure) :
                StringUtils.nullToEmpty(getString(R.string.publish_subject_measurement_value, item.getScore()));
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 327: {
                BaseResp baseResp = (GroupResp) response.getData();
                // A success here needs no UI change.
                if (baseResp != null && baseResp.getCode() == 1) {
                    return;
                }
                break;
            }
            case 1026:
                dismissProgress();
                // On success it saves the subject and knowledge map so the next open of this
                // screen restores them in onActivityCreated, then closes.
                MessageResp messageResp = (MessageResp) response.getData();
                if (messageResp != null && messageResp.getCode() == 1) {
                    // 写入本地存储，再返回上级页面
                    CategoryResp.Category category = new CategoryResp.Category();
                    category.setId(Long.valueOf(metaId));
                    category.setName(subjectName);
                    category.setCategoryId(Long.valueOf(categoryId));
                    category.setCategoryName(categoryName);
                    category.setFlag(flag);

                    UserPrefsCache.saveCategory(getActivity(), ownerId, groupNumber, "subject_measurement", category);
                    finishCurrent();
                    return;
                }
                break;
            // Merges local edits into the fresh list: each server item with the same id as a local
            // item takes that item's sort and score, so a score typed while the request was
            // pending is kept. For example, local id "7" with "3.0" makes server item "7" show
            // 3.0. This branch always returns, so a failed reply shows no message.
            case 1297:
                EvaluateQuestions evaluateQuestions = (EvaluateQuestions) response.getData();
                if (evaluateQuestions != null && evaluateQuestions.getCode() == 1) {
                    List<EvaluateQuestions.AssessItem> list = evaluateQuestions.getQuestions();
                    if (list == null || list.isEmpty()) {
                        return;
                    }
                    List<EvaluateQuestions.AssessItem> local = getSubjectAdapter().getItems();
                    if (local != null) {
                        for (EvaluateQuestions.AssessItem item : list) {
                            for (EvaluateQuestions.AssessItem e : local) {
                                if (item.getId().equals(e.getId())) {
                                    item.sort = e.sort;
                                    item.setScore(e.getScore());
                                }
                            }
                        }
                    }
                    Collections.sort(list);
                    showData(evaluateQuestions);
                }
                return;
            case 1298:
                evaluateQuestions = (EvaluateQuestions) response.getData();
                // Only replies with code 1 are drawn; any other reply falls through to the
                // response message.
                if (evaluateQuestions != null && evaluateQuestions.getCode() == 1) {
                    showKnowledgeData(evaluateQuestions);
                    return;
                }
                break;
            case 1280:
                CategoryResp categoryResp = (CategoryResp) response.getData();
                if (categoryResp != null && categoryResp.getCode() == 1) {
                    List<CategoryResp.Category> data = categoryResp.getCategories();
                    // A successful but empty reply while fetching the knowledge map clears the
                    // chosen node, which then blocks publishing.
                    if (data == null || data.isEmpty()) {
                        // 获取成功，但是数据空了，情况category
                        if ("120".equals(stepType)) {
                            categoryId = null;
                            knowledgeValueView.setText("");
                        }
                        return;
                    }
                    CategoryResp.Category valueCategory = data.get(0);
                    if (valueCategory == null) {
                        return;
                    }
                    // The kind of the first entry decides the branch. "121" stores the row value
                    // options, "1" takes that entry as the subject and chains the knowledge-map
                    // request, and "120" takes the first child of the first entry as the knowledge
                    // map. This local type hides the field type.
                    String type = valueCategory.getType();
                    if ("121".equals(type)) {
                        categoryList = data;
                        return;
                    }
                    if ("1".equals(type)) {
                        subjectValueView.setText(valueCategory.getName());
                        metaId = String.valueOf(valueCategory.getId());
                        subjectName = valueCategory.getName();
                        stepType = "120";
                        requestCategory(stepType);
                        return;
                    } else if ("120".equals(type)) {
                        valueCategory = categoryResp.getCategories().get(0);
                        if (valueCategory == null) {
                            return;
                        }
                        List<CategoryResp.Category> childs = valueCategory.getChilds();
                        if (childs == null || childs.isEmpty()) {
                            return;
                        }
                        CategoryResp.Category category = childs.get(0);
                        if (category == null) {
                            return;
                        }
                        categoryName = category.getName();
                        knowledgeValueView.setText(categoryName);
                        categoryId = String.valueOf(category.getId());
                        return;
                    }
                    return;
                }
                break;
            case 9988:
                GroupResp groupResp = (GroupResp) response.getData();
                if (groupResp != null && groupResp.getCode() == 1) {
                    // The metadata list is kept so the subject picker can be given it when no
                    // items are loaded. The first entry becomes the subject, and its knowledge map
                    // is requested next.
                    metaDataList = groupResp.getMetaDatas();
                    if (metaDataList == null || metaDataList.isEmpty()) {
                        return;
                    }

                    MetaData data = metaDataList.get(0);
                    String name = data.getObj();
                    subjectValueView.setText(name);
                    metaId = data.getKey();
                    subjectName = name;

                    stepType = "120";
                    requestCategory(stepType);
                    return;
                }
                break;
            default:
                super.handleResponse(response);
                return;
        }
        // Failed replies of the handled ids end here.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Public entry for a scanned card id. It is ignored until a question list has been shown.
     */
    public void refreshItem(String courseId) {
        if (items != null) {
            if (itemCache == null) {
                itemCache = new GroupManager(getActivity().getApplicationContext());
            }

            updateItemCategory(courseId);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set first, because requestCategory and UserPrefsCache use it as the owner key.
        ownerId = getCurrentUserId();
        ensureHandler();
        if (type == 2) {
            stepType = "121";
            // 初始化数据
            requestCategory(stepType);

            CategoryResp.Category category = UserPrefsCache.loadCategory(context, ownerId, groupNumber, "subject_measurement");
            if (category != null) {
                flag = category.getFlag();
                metaId = String.valueOf(category.getId());
                subjectName = category.getName();
                categoryName = category.getCategoryName();
                categoryId = String.valueOf(category.getCategoryId());
                subjectValueView.setText(subjectName);
                knowledgeValueView.setText(categoryName);
            } else {
                // With no saved choice, the subjects are requested first. The following "120" call
                // sends nothing because metaId is still empty, and the subject branches of
                // handleResponse request the knowledge map once they set metaId. stepType ends as
                // "120".
                stepType = "m_teach_course";
                requestCategory(stepType);
                stepType = "120";
                requestCategory(stepType);
            }
            loadData();
        } else if (type == 3) {
            // For type 3 the extension only supplies the title, and the ratings come from the
            // detail request.
            EvaluateQuestions.AssessItem item = GsonUtil.getGson().fromJson(itemJson, EvaluateQuestions.AssessItem.class);
            if (item != null) {
                subjectName = item.getSubjectName();
                UIAction.setTitleText(this, subjectName);
            }
            getDataLogic().getSubjectEvaluationDetail(getActivity(), msgId, new WeakRefResponseListener(this));
        }
        // The adapter is attached for every type, so the list is never left without one.
        listView.setAdapter(getSubjectAdapter());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case 1: {
                    MetaData metaData = MetaData.fromJsonString(data.getStringExtra("text"));
                    if (metaData == null) {
                        return;
                    }
                    String name = metaData.getObj();
                    subjectValueView.setText(name);

                    metaId = metaData.getKey();
                    subjectName = name;

                    // Picking the same subject again, for example "Math" after "Math", keeps the
                    // current knowledge map; picking "Art" requests the map for the new metaId.
                    if (!subjectName.equals(lastSubjectName)) {
                        stepType = "120";
                        requestCategory(stepType);
                    }
                    break;
                }
                case 2: {
                    CategoryResp.Category category = CategoryResp.Category.fromJson(data.getStringExtra("text"));
                    if (category == null) {
                        return;
                    }
                    categoryName = category.getName();
                    knowledgeValueView.setText(categoryName);
                    categoryId = String.valueOf(category.getId());
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    return;
            }
            getSubjectAdapter().notifyDataSetChanged();
            changed = true;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A click from the current discard dialog finishes the screen, whichever button is
        // reported.
        if (dialog == this.dialog) {
            finishCurrent();
        }
    }

    /**
     * 处理按钮的点击
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.subject_item) {
            //  m_teach_course
            lastSubjectName = subjectValueView.getText().toString().trim();
            Intent intent = NormalActivity.getCategoryPickIntent(context, groupNumber, "m_teach_course", null, null);
            // The subject picker gets the metadata list only while no questions are loaded.
            if (Utility.isEmpty((Collection) items)) {
                String data = GsonUtil.getGson().toJson(metaDataList);
                intent.putExtra("text", data);
            }
            startActivityForResult(intent, 1);
        } else if (id == R.id.knowledge_item || id == R.id.title_right_btn) {
            // category
            Intent intent = NormalActivity.getCategoryPickIntent(context, groupNumber, "120", metaId, subjectName);
            startActivityForResult(intent, 2);
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.title_left_img_btn) {
            if (changed) {
                dialog = UIAction.createCancelEditDialog(getActivity(), this);
                dialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OptionPicker picker = categoryPopup;
        if (picker != null) {
            picker.release();
            categoryPopup = null;
        }
        BaseAlertDialog alertDialog = dialog;
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // 忽略列表头部的点击
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        adapterView = parent;
        clickedPosition = position;
        showCategoryPicker();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen is kept on only while resumed: onResume sets the flag and onPause clears it.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();
        UIAction.setTitleText(this, groupName);
        if (type == 2) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        }
        initHeaderView();
    }

    /**
     * 分组的 ItemViewHolder
     */
    public class ViewHolder {
        TextView titleView;
        RatingBar ratingBar;
        ImageView iconView;
    }

    /**
     * Draws rating rows for questions and plain section rows for the name-only items that
     * showKnowledgeData adds.
     */
    public class SubjectMeasureAdapter extends BaseListAdapter2<EvaluateQuestions.AssessItem> {

        public SubjectMeasureAdapter(Context context) {
            super(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            EvaluateQuestions.AssessItem item = getItem(position);
            return item.getType() == null && item.getId() == null ? 1 : 0;
        }

        @Override
        public View getItemView(final int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View v = convertView;
            EvaluateQuestions.AssessItem assessItem = getItem(position);
            if (type == 0) {
                if (v == null) {
                    v =  LayoutInflater.from(context).inflate(R.layout.item_rating, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.titleView = (TextView) v.findViewById(R.id.key);
                    holder.ratingBar = (RatingBar) v.findViewById(R.id.rating_bar);
                    holder.iconView = (ImageView) v.findViewById(R.id.icon);
                    v.setTag(holder);
                }
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.titleView.setText(StringUtils.nullToEmpty(assessItem.getName()));
                // The score text is parsed as a float, so "3.5" shows three and a half stars, and
                // an empty score shows 0.
                holder.ratingBar.setRating(StringUtils.isEmpty(assessItem.getScore()) ? 0 : Float.parseFloat(assessItem.getScore()));
                // The tag links the bar to the item bound now, so after a view is recycled the
                // listener updates the right item.
                holder.ratingBar.setTag(assessItem);

                // The listener is replaced on every bind. setRating above can fire the listener
                // left on a recycled bar, but it reports fromUser false, which the listener
                // ignores.
                if (PublishSubjectFragment.this.type == 2) {
                    holder.ratingBar.setOnRatingBarChangeListener(new RatingChangeListener());
                } else {
                    holder.ratingBar.setIsIndicator(true);
                }
                ImageLoaderUtils.displayAvatar(holder.iconView, assessItem.getAvatar());
            } else if (type == 1) {
                if (v == null) {
                    v =  LayoutInflater.from(context).inflate(R.layout.list_section_item, parent, false);
                    ViewHolder holder = new ViewHolder();
                    holder.titleView = (TextView) v.findViewById(R.id.section_title);
                    v.setTag(holder);
                }
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.titleView.setText(StringUtils.nullToEmpty(assessItem.getName()));
            }
            return v;
        }
    }

    public class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            EvaluateQuestions.AssessItem item = (EvaluateQuestions.AssessItem) ratingBar.getTag();
            if (fromUser) {
                item.setScore(String.valueOf(rating));
                changed = true;
            }
        }
    }
}
