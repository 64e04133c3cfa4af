/*
 * Lets the user add or edit a staged evaluation of one contact, then submits it as a group message
 * whose extension carries the results as JSON. The select_type argument read in onCreate picks the
 * mode: add mode (1) requests the item definitions, and edit mode (2) loads a stored evaluation
 * and enables editing only when the response grants authority. handleResponse fills the shared
 * scoreResult map, keyed by item id, from server data. The category picker or the numeric editor
 * then updates that map, the adapter reads it to show each row's value, and buildSubmitMessage
 * turns its values into the appraisal list. The lifecycle order matters: onCreate reads the
 * arguments, onViewCreated adds the header and adapter, and onActivityCreated sends the request
 * and adds the footer.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GrowRecordLogic;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.EvaluationResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.DividerListAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 描述：添加评价
 */
@FragmentName("AddEvaluateStageFragment")
public class AddEvaluateStageFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, OptionPicker.OnOptionSelectedListener,
        DialogInterface.OnClickListener {

    private ListView listView;
    /**
     * Created through getEvaluateAdapter in onViewCreated; onActivityResult and onOptionSelected
     * use this field directly and so rely on that having run.
     */
    private EvaluateStageAdapter adapter;
    /**
     * footerItem, arrowView and teacherCommentView are only set by setupFooter in
     * onActivityCreated, so they are null before then.
     */
    private View footerItem;
    private View arrowView;
    private View headerItem;
    private TextView teacherCommentView; // 评语
    private TextView headerText; // 标题

    private String metaDataKey;         // 元数据id
    private String evaluateMethod;      // 评价方式 1:评星，2:打分
    private String groupNumber;
    private String messageType;
    private String contactName;
    private String contactId;
    /**
     * Built on first use from the categories known at that moment and then reused; onDestroy
     * dismisses it and clears it.
     */
    private OptionPicker categoryDialog; // 评星作答项
    /**
     * The raw list position, which includes the header row, stored so that later picker and
     * activity results can fetch the same row again with getItemAtPosition.
     */
    private int selectedPosition;        // 当前选中的考评作答项
    private AdapterView<?> selectedAdapterView; // 当前选中的考评项适配器视图
    // 展示的评价项
    private List<EvaluationResp.EvaluationItem> items;

    // 评分选项
    private List<CategoryResp.Category> categories;
    /**
     * 是否点击过item
     */
    private boolean itemClicked = false;
    private MessageDialog backDialog;
    // 打开页面类别 1：添加， 2：编辑
    private int type;
    /**
     * Use getLogic() instead of reading this field, because the field is created lazily.
     */
    private GrowRecordLogic logic;

    /**
     * When non-empty, it is parsed with Long.valueOf as the id of the submitted message, so it
     * must be numeric.
     */
    private String msgId;
    // 选中了的评分项。 key 评分项的Id。 value：评分结果
    private Map<Long, EvaluationResp.EvaluationItem> scoreResult = new HashMap<>();
    // 评语
    private EvaluationResp.EvaluationItem teachComment;
    // 是否有该操作权限
    private boolean hasAuth;
    /**
     * Kept so the confirm button can still be added after an edit-mode response grants authority.
     */
    private View rootView;

    /**
     * Built on the first call with the application context, so getActivity() must be non-null at
     * that point.
     */
    private GrowRecordLogic getLogic() {
        if (logic == null) {
            logic = new GrowRecordLogic(getActivity().getApplicationContext());
        }
        return logic;
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the ListView with id list that onViewCreated looks up.
        return inflater.inflate(R.layout.pref_sub_list_view, container, false);
    }

    /**
     * Needs type to be set first, which onCreate does. Add mode wires the confirm button and row
     * clicks at once; edit mode wires both in handleResponse, and only when hasAuth is true.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        listView = (ListView) view.findViewById(R.id.list);
        if (type == 1) {
            UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
            listView.setOnItemClickListener(this);
            UIAction.setTitleRes(this, R.string.grow_add_evaluate_stage_title);
            UIAction.setSubTitleText(this, StringUtils.nullToEmpty(contactName));
        } else {
            UIAction.setTitleRes(this, R.string.grow_edit_evaluate_stage_title);
        }

        // The header is added before the adapter is set; onItemClick subtracts its count to ignore
        // header taps.
        setupHeader();

        listView.setAdapter(getEvaluateAdapter());
    }

    /**
     * 初始化头部view
     */
    private void setupHeader() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_stage_header_view, listView, false);
        headerItem = headerView.findViewById(R.id.item);
        // Stays hidden until fillData finds a non-empty title.
        headerItem.setVisibility(View.GONE);
        headerText = (TextView) headerView.findViewById(R.id.text);
        // Added as non-selectable, so it never reports item clicks.
        listView.addHeaderView(headerView, listView, false);
    }

    /**
     * Item点击事件
     *
     * @param adapterView 点击的AdapterView.
     * @param view        The view within the AdapterView that was clicked (this
     *                    will be a view provided by the adapter)
     * @param position    The position of the view in the adapter.
     * @param id          The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A header tap gives a negative position after the header count is subtracted, and it is
        // ignored. Otherwise the raw position is used, because ListView.getItemAtPosition already
        // takes headers into account.
        if (adapterView instanceof ListView) {
            ListView listView = (ListView) adapterView;
            int pos = position;
            pos -= listView.getHeaderViewsCount();
            if (pos < 0) {
                return;
            }

        }
        itemClicked = true;
        EvaluationResp.EvaluationItem item = (EvaluationResp.EvaluationItem) adapterView.getItemAtPosition(position);
        // Guards positions for which the wrapped adapter has no item.
        if (item == null) {
            return;
        }
        // Stored for onOptionSelected and onActivityResult, which arrive after this method has
        // returned.
        this.selectedAdapterView = adapterView;
        this.selectedPosition = position;
        // Method "1" opens the category picker, method "2" opens the numeric editor, and any other
        // value does nothing.
        if ("1".equals(evaluateMethod)) {
            showCategoryPicker(item);
        } else if ("2".equals(evaluateMethod)) {
            final String s = item.name;
            String title = s;
            // Titles longer than 9 characters are cut to their first 9, e.g. "Reading Aloud"
            // becomes "Reading A".
            if (s.length() > 9) {
                title = s.substring(0, 9);
            }
            Intent intent = EditSingleText.newIntent(getActivity());
            EditSingleText.putTextExtras(intent, title, "", getString(R.string.publish_group_evaluate_remark_point), R.string.add_evaluate_input_score, getString(R.string.add_evaluate_input_score), 1, true, 4);
            EditSingleText.putInputType(intent, 2);
            EditSingleText.putIsCheck(intent, true);
            // The entered score returns through onActivityResult with request code 0, in the
            // "text" extra.
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // Add mode requests item definitions for contactId and metaDataKey without a progress
        // dialog. Edit mode requests the stored detail for msgId and shows a progress dialog,
        // which handleResponse dismisses.
        if (type == 1) {
            requestEvaluateData();
        } else if (type == 2) {
            showLoadingWithId(R.string.loading_data, true);
            getLogic().getEvaluateDetail(getCurrentUserId(), groupNumber, messageType, msgId, new WeakRefResponseListener(this));
        }
        setupFooter();
    }

    /**
     * 初始化底部view
     */
    private void setupFooter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // A section divider row comes first, followed by the comment row. Both are non-selectable,
        // so a tap on the comment row reaches only footerItem's own click listener.
        View footer_lin = inflater.inflate(R.layout.list_section_item, listView, false);
        listView.addFooterView(footer_lin, listView, false);
        //自定义的一个Item
        View footerView = inflater.inflate(R.layout.evaluate_stage_footer_view, listView, false);
        footerItem = footerView.findViewById(R.id.item);
        footerItem.setOnClickListener(this);
        footerItem.setVisibility(View.VISIBLE);
        TextView key = (TextView) footerView.findViewById(R.id.key);
        key.setText(R.string.teacher_evaluate);
        teacherCommentView = (TextView) footerView.findViewById(R.id.value);
        // The same placeholder that onActivityResult restores when the comment is cleared.
        teacherCommentView.setText(getString(R.string.grow_evaluate_state_wait));
        arrowView = footerView.findViewById(R.id.arrow);
        UIAction.setBackgroundKeepPadding(footerItem, R.drawable.bg_pref_item_divider_none);
        listView.addFooterView(footerView, listView, false);
    }

    /**
     * 控件点击事件
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) { //返回按钮
            // Asks for confirmation when a row has been tapped or the comment text is empty;
            // otherwise it goes straight back. The dialog's answer arrives in
            // onClick(DialogInterface, int).
            if (itemClicked || StringUtils.isEmpty(teacherCommentView.getText().toString())) {
                backDialog = UIAction.createCancelEditDialog((Context) getActivity(), (DialogInterface.OnClickListener) this);
                backDialog.show();
            } else {
                getActivity().onBackPressed();
            }
        } else if (id == R.id.title_right_img_btn) {
            submit();
        } else if (id == R.id.item) {
            // Comment editing is allowed in add mode, and in edit mode only when the server
            // granted hasAuth.
            if (!(2 == type && !hasAuth)) {
                Intent intent = NormalActivity.createEditTextIntent(getActivity());
                intent.putExtra("update_course_info ", true);
                String comment = null;
                if (null != teachComment) {
                    comment = teachComment.teacherComments;
                }
                // The current comment is passed in so the editor opens prefilled; the edited text
                // returns with request code 101.
                EditSingleText.putTextExtras(intent, getString(R.string.grow_evaluate_comment_title),
                        StringUtils.nullToEmpty(comment), getString(R.string.grow_evaluate_comment_hint), R.string.grow_evaluate_comment_toast,
                        getString(R.string.grow_evaluate_comment_toast), 5, true, 1000);
                startActivityForResult(intent, 101);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results can arrive after the fragment has been detached; nothing is touched in that
        // case.
        if (!isAdded()) {
            return;
        }

        // Cancelled results, or results without an Intent, go to the base class unchanged.
        if (resultCode != Activity.RESULT_OK || null == data) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 101: {
                String comment = data.getStringExtra("text");
                // An empty text drops teachComment entirely, so buildSubmitMessage sends null
                // comments and the row shows the placeholder again.
                if (StringUtils.isNotEmpty(comment)) {
                    if (null == teachComment) {
                        // Created once and tied to the evaluated contact; later edits only replace
                        // its text.
                        teachComment = new EvaluationResp.EvaluationItem();
                        teachComment.userId = contactId;
                    }
                    teachComment.teacherComments = comment;
                    teacherCommentView.setText(comment);

                } else {
                    teachComment = null;
                    teacherCommentView.setText(R.string.grow_evaluate_state_wait);
                }

            }
            break;
            case 0: {
                String number = data.getStringExtra("text");
                // Fetches the row that onItemClick stored. Because results are keyed by the row's
                // id, a new score replaces the old one: entering 85 for item 7 sets entry 7's
                // score to "85" and its value to the formatted text the adapter shows.
                EvaluationResp.EvaluationItem item = (EvaluationResp.EvaluationItem) selectedAdapterView.getItemAtPosition(selectedPosition);
                if (item == null) {
                    return;
                }
                EvaluationResp.EvaluationItem result = scoreResult.get(item.id);
                if (null == result) {
                    result = new EvaluationResp.EvaluationItem();
                    scoreResult.put(item.id, result);
                }
                result.categoryId = item.id;
                result.score = number;
                result.userId = contactId;
                result.value = getString(R.string.publish_group_evaluate_remark_score_fmt, number);
                adapter.notifyDataSetChanged();
            }
            break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        // Reacts only to the category picker. Option id 100 is the cancel entry added last in
        // showCategoryPicker; choosing it removes the row's result, so the row falls back to the
        // placeholder.
        if (picker == categoryDialog) {
            if (item.getId() == 100) {
                EvaluationResp.EvaluationItem evaluationItem = (EvaluationResp.EvaluationItem) selectedAdapterView.getItemAtPosition(selectedPosition);
                scoreResult.remove(evaluationItem.id);
            } else {
                // Category options carry their Category as data; an option without one, or with a
                // null id, changes nothing.
                final CategoryResp.Category category = (CategoryResp.Category) item.getData();
                if (category == null || category.getId() == null) {
                    return;
                }
                EvaluationResp.EvaluationItem evaluationItem = (EvaluationResp.EvaluationItem) selectedAdapterView.getItemAtPosition(selectedPosition);
                EvaluationResp.EvaluationItem result = scoreResult.get(evaluationItem.id);
                if (null == result) {
                    result = new EvaluationResp.EvaluationItem();
                    scoreResult.put(evaluationItem.id, result);
                }
                // The chosen category's id, value and name become the row's levelCategoryId, score
                // and display text.
                result.levelCategoryId = category.getId();
                result.userId = contactId;
                result.categoryId = evaluationItem.id;
                result.score = category.getValue();
                result.value = category.getName();
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button of the leave dialog finishes the screen; other dialogs are ignored.
        if (dialog == backDialog) {
            finishCurrent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both dialogs are dismissed and dropped so that none stays open after the fragment is
        // destroyed.
        if (categoryDialog != null) {
            categoryDialog.dismiss();
            categoryDialog = null;
        }

        if (backDialog != null) {
            if (backDialog.isShowing()) {
                backDialog.dismiss();
            }
            backDialog = null;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the launch arguments that every later step depends on. getInt returns 0 when
        // select_type is absent, and 0 matches neither mode.
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        contactId = args.getString("contact_id");
        contactName = args.getString("contact_name");
        messageType = args.getString("message_type");
        // Must hold a numeric string, because buildSubmitMessage parses it with Long.valueOf; edit
        // mode replaces it with the stored subject id.
        metaDataKey = args.getString("metaDataKey");
        args.getString("subject_name");
        type = args.getInt("select_type");
        msgId = args.getString("msg_id");
    }

    /**
     * 请求结果回调
     *
     * @param response 服务器返回的数据对象
     */
    @Override
    protected void handleResponse(Response response) {
        // Responses that arrive after detach are ignored. Cases that return have handled the
        // response fully; cases that break fall through to showResponseMessage at the end.
        if (!isAdded()) {
            return;
        }
        BaseResp baseResp;
        EvaluationResp resp;
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026: {
                dismissProgress();
                MessageResp messageResp = (MessageResp) response.getData();
                // A message response with code 1 hands result_ok back to the caller and closes the
                // screen.
                if (messageResp != null && messageResp.getCode() == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("result_ok", true);
                    setResultAndFinish(intent);
                    return;
                }
            }
            break;
            case 1027: {
                dismissProgress();
                baseResp = (BaseResp) response.getData();
                // A base response with code 1 closes the screen without setting a result.
                if (baseResp != null && baseResp.getCode() == 1) {
                    finishCurrent();
                    return;
                }
            }
            break;
            // 获取评价项
            case 9985: {
                resp = (EvaluationResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    break;
                }
                // Method and categories must be read before the loop, because the loop branches on
                // evaluateMethod and looks values up in categories.
                MetaData methodMeta = resp.methodMeta;
                if (methodMeta != null) {
                    evaluateMethod = methodMeta.getObj();
                }
                categories = resp.categorys;

                List<EvaluationResp.EvaluationItem> items = resp.items;
                // With no items, the method returns before fillData, so the list stays empty and
                // the header stays hidden.
                if (!Utility.isNotEmpty((Collection<?>) items)) {
                    return;
                }
                String targetLevelName = null;
                String targetScore = null;

                // Seeds scoreResult from values the child rows already carry. In star mode a
                // child's extension is matched against category ids: extension 3 matching a
                // Category with id 3, name "Good" and value "4" gives levelCategoryId 3, score "4"
                // and value "Good". If nothing matches, the entry is still stored with a null
                // score and value.
                for (EvaluationResp.EvaluationItem item : items) {
                    List<EvaluationResp.EvaluationItem> tmpLevelItem = item.childs;
                    if (!Utility.isNotEmpty((Collection<?>) tmpLevelItem)) {
                        continue;
                    }
                    for (EvaluationResp.EvaluationItem levelItem : tmpLevelItem) {

                        EvaluationResp.EvaluationItem result = new EvaluationResp.EvaluationItem();
                        if ("1".equals(evaluateMethod)) {
                            Long extension = levelItem.extension;
                            if (extension == null) {
                                continue;
                            }
                            // 查找分值
                            targetLevelName = null;
                            targetScore = null;
                            for (CategoryResp.Category category : categories) {
                                if (category.getId().equals(extension)) {
                                    targetLevelName = category.getName();
                                    targetScore = category.getValue();
                                }
                            }
                            result.levelCategoryId = extension;
                            result.score = targetScore;
                            result.value = targetLevelName;
                        } else {
                            String score = levelItem.score;
                            // In score mode, children without a score are left unanswered.
                            if (StringUtils.isEmpty(score)) {
                                continue;
                            }
                            result.score = score;
                            result.value = getString(R.string.publish_group_evaluate_remark_score_fmt, score);

                        }
                        result.userId = contactId;
                        result.categoryId = levelItem.id;
                        // Keyed by the child's id, the same key the adapter and later edits use.
                        scoreResult.put(result.categoryId, result);
                    }
                }
                fillData(resp);
                return;
            }
            case 9986: {
                dismissProgress();
                baseResp = (BaseResp) response.getData();
                // A base response with code 1 reloads the item definitions.
                if (baseResp != null && baseResp.getCode() == 1) {
                    requestEvaluateData();
                    return;
                }
            }
            break;
            // 获取已有的评价结果
            case 9990: {
                dismissProgress();
                resp = (EvaluationResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    break;

                }
                EvaluationResp.SubjectResult result = resp.result;
                // Permission is applied before the early return below, so it takes effect even
                // when no items come back.
                hasAuth = resp.hasAuth;
                if (hasAuth) {
                    listView.setOnItemClickListener(this);
                    UIAction.setRightImageButton(rootView, R.drawable.ic_ok, this);
                } else {
                    // Read-only viewers lose the comment row's arrow; row clicks and the confirm
                    // button are never wired for them.
                    arrowView.setVisibility(View.GONE);
                }
                if (result == null || !Utility.isNotEmpty((Collection<?>) result.items)) {
                    return;
                }

                // Edit mode takes subject, user name and user id from the stored result, so the
                // submission targets them rather than the launch arguments.
                metaDataKey = result.subjectId;
                String subjectName = result.subjectName;
                this.contactName = result.userName;
                this.contactId = result.userId;
                UIAction.setSubTitleText(this, this.contactName);
                MetaData methodMeta = resp.methodMeta;
                if (methodMeta != null) {
                    evaluateMethod = methodMeta.getObj();
                }

                categories = resp.categorys;
                for (EvaluationResp.EvaluationItem item : result.items) {
                    List<EvaluationResp.EvaluationItem> tmpLevelItem = item.childs;
                    for (EvaluationResp.EvaluationItem levelItem : tmpLevelItem) {
                        // Children without a score are skipped. Star children recover their level
                        // id from the categoryJson text, which is parsed as LevelInfo.
                        if (!StringUtils.isNotEmpty(levelItem.score)) {
                            continue;
                        }

                        EvaluationResp.EvaluationItem newItem = new EvaluationResp.EvaluationItem();
                        if (StringUtils.isNotEmpty(levelItem.categoryJson)) {
                            EvaluationResp.LevelInfo levelInfo = GsonUtil.getGson().fromJson(levelItem.categoryJson, EvaluationResp.LevelInfo.class);
                            if (levelInfo != null) {
                                newItem.levelCategoryId = levelInfo.levelCategoryId;
                            }
                        }
                        newItem.score = levelItem.score;
                        newItem.userId = contactId;
                        newItem.categoryId = levelItem.id;
                        newItem.value = levelItem.value;
                        scoreResult.put(newItem.categoryId, newItem);
                    }
                }

                // A comment row is recreated only when the stored comment is non-empty.
                if (StringUtils.isNotEmpty(result.teacherComments)) {
                    // 评语
                    teachComment = new EvaluationResp.EvaluationItem();
                    teachComment.teacherComments = result.teacherComments;
                    teachComment.userId = contactId;
                }
                fillData(resp);
                return;
            }
            default:
                super.handleResponse(response);
                return;
        }
        // Reached only through a break, i.e. when a request failed or a response code was not 1.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Builds the adapter's row list. Edit mode takes rows from resp.result, not resp.items, and
     * fills the footer with the stored comment. Each top-level item becomes a section row, a new
     * item carrying only the name so its id is null, followed by its children. For example, A(a1,
     * a2) and B(b1) yield [A, a1, a2, B, b1].
     */
    private void fillData(EvaluationResp resp) {

        items = resp.items;
        if (type == 2) {
            EvaluationResp.SubjectResult result = resp.result;
            if (result == null) {
                return;
            }
            items = result.items;
            if (StringUtils.isNotEmpty(result.teacherComments)) {
                teacherCommentView.setText(result.teacherComments);
            }
        }

        // 展示评价头
        String title = StringUtils.nullToEmpty(resp.title);
        // 评价没有头
        if (StringUtils.isEmpty(title)) {
            // A missing or empty title keeps the header row hidden.
            headerItem.setVisibility(View.GONE);
        } else {
            headerItem.setVisibility(View.VISIBLE);
            headerText.setText(title);
        }

        // With no items, the header may already be shown while the list stays empty.
        if (Utility.isEmpty((Collection<?>) items)) {
            return;
        }

        // 展开所有子项
        List<EvaluationResp.EvaluationItem> newItems = new ArrayList<>();
        EvaluationResp.EvaluationItem newEvaluationItem;
        for (EvaluationResp.EvaluationItem item : items) {
            newEvaluationItem = new EvaluationResp.EvaluationItem();
            newEvaluationItem.name = item.name;
            newItems.add(newEvaluationItem);
            newItems.addAll(item.childs);
        }

        items = newItems;

        // In star mode without categories the rows could not be answered, so the adapter is left
        // unchanged.
        if ("1".equals(evaluateMethod) && Utility.isEmpty((Collection<?>) resp.categorys)) {
            return;
        }
        EvaluateStageAdapter adapter = getEvaluateAdapter();
        // The same adapter instance that onViewCreated attached, so the list refreshes in place.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    /**
     * 提交数据
     */
    private void submit() {
        ensureHandler();
        // Both modes build the same message. Edit mode updates the existing group message, and add
        // mode publishes a new one. When no row has a result, nothing is sent and no progress
        // dialog is shown.
        if (type == 2) {
            Message msg = buildSubmitMessage();
            if (msg == null) {
                return;
            }
            showLoadingWithId(R.string.submitting_data, true);
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .updateGroupMessage4(msg, getCurrentUserId(), 4, new WeakRefResponseListener(this), MessageManager.getGroupMessageUri(groupNumber));
        } else {
            Message msg = buildSubmitMessage();
            if (msg == null) {
                return;
            }
            showLoadingWithId(R.string.submitting_data, true);
            MessageManager.getInstance(getActivity().getApplicationContext()).publishGroupMessage2(msg, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * 请求评价项
     */
    private void requestEvaluateData() {
        ensureHandler();
        // Called from onActivityCreated in add mode, and again after a successful base response so
        // the list reloads.
        getLogic()
                .getEvaluateStageInfoList(getCurrentUserId(),
                        groupNumber,
                        true,
                        contactId,
                        metaDataKey,
                        new WeakRefResponseListener(this));
    }

    /**
     * 构建提交的消息，评价结果以 json 形式放入消息
     */
    private Message buildSubmitMessage() {

        // Returns null when no row has a result, even if a comment was written.
        if (scoreResult == null || scoreResult.isEmpty()) {
            return null;
        }

        Message msg = new Message();
        if (StringUtils.isNotEmpty(msgId)) {
            // Edit mode sends the existing message id. This value, metaDataKey, contactId and the
            // current user id are all parsed with Long.valueOf, so non-numeric strings throw
            // NumberFormatException.
            msg.setId(Long.valueOf(msgId));
        }
        Utility.fillSenderInfo(msg);
        Utility.fillUserInfo(getActivity(), msg, groupNumber, getCurrentUserId());
        msg.setType(messageType);
        // Each build gets a fresh local id.
        msg.setLocalId(MessageManager.randomId());
        msg.setGroupNumber(groupNumber);
        msg.setMetaDataId(Long.valueOf(metaDataKey));

        // Related persons are the evaluated contact with relation "cc" and user type "4", and the
        // current user with relation "creator" and their own role type.
        ArrayList<PraiseInfo> ccList = new ArrayList<PraiseInfo>();
        msg.setRelatedPersons(ccList);

        PraiseInfo pi = new PraiseInfo();
        pi.setRelationType("cc");
        pi.setName(contactName);
        pi.setUserId(Long.valueOf(contactId));
        pi.setUserType("4");
        ccList.add(pi);

        UserInfo userInfo = UserInfo.getInstance();
        PraiseInfo self = new PraiseInfo();
        self.setRelationType("creator");
        self.setName(userInfo.getUserName());
        self.setUserId(Long.valueOf(userInfo.getUserId()));
        self.setUserType(userInfo.getRoleType());
        ccList.add(self);

        EvaluationResp.AppraisalInfo appraisalInfo = new EvaluationResp.AppraisalInfo();
        // Null when no comment was written or the comment was cleared.
        appraisalInfo.comments = teachComment;

        // Appraisals are the values of scoreResult in HashMap iteration order, which carries no
        // meaning.
        Iterator<Map.Entry<Long, EvaluationResp.EvaluationItem>> entryIterator = scoreResult.entrySet().iterator();
        appraisalInfo.appraisals = new ArrayList<>();
        while (entryIterator.hasNext()) {
            appraisalInfo.appraisals.add(entryIterator.next().getValue());
        }
        msg.setExtension(GsonUtil.getGson().toJson(appraisalInfo));
        return msg;
    }

    private void showCategoryPicker(EvaluationResp.EvaluationItem item) {
        // Does nothing while the picker is already showing, or when no categories have been
        // loaded.
        if (categoryDialog != null && categoryDialog.isShowing()) {
            return;
        }
        if (categories == null || categories.isEmpty()) {
            return;
        }
        // Built only once: one option per category, each with id 0 and the Category as data, then
        // the cancel option with id 100 that onOptionSelected treats as clearing.
        if (categoryDialog == null) {
            categoryDialog = new OptionPicker(getActivity());
            categoryDialog.setOnOptionSelectedListener(this);
            for (CategoryResp.Category category : categories) {
                categoryDialog.addOption(0, category.getName(), category);
            }
            categoryDialog.addOptionRes(100, R.string.cancel);
        }
        categoryDialog.show();
    }

    /**
     * Created lazily so that onViewCreated and fillData share one instance; its dividers are
     * turned off.
     */
    private EvaluateStageAdapter getEvaluateAdapter() {
        if (adapter == null) {
            adapter = new EvaluateStageAdapter(getActivity());
            adapter.setDividersEnabled(false);
        }
        return adapter;
    }

    /**
     * Shows two row kinds: section rows, whose item id is null, and value rows, which show the
     * scoreResult entry for their id or else the placeholder.
     */
    private class EvaluateStageAdapter extends DividerListAdapter {

        private LayoutInflater mInflater;
        /**
         * These constants must match what getItemViewType returns and what getItemView switches
         * on.
         */
        private static final int TYPE_SECTION = 0;
        private static final int TYPE_ITEM = 1;

        public EvaluateStageAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getItemView(int position, View view, ViewGroup container, int type) {
            TextView text;
            GridItemViews.SectionHolder holder;
            GridItemViews.ItemViewHolder2 holder2;
            EvaluationResp.EvaluationItem item = (EvaluationResp.EvaluationItem) getItem(position);
            switch (type) {
                case TYPE_SECTION:
                    // The holder is stored as the view's tag, so recycled views skip findViewById.
                    if (view == null) {
                        view = mInflater.inflate(R.layout.list_section_item, container, false);
                        holder = new GridItemViews.SectionHolder();
                        holder.bind(view);
                        view.setTag(holder);
                    } else {
                        holder = (GridItemViews.SectionHolder) view.getTag();
                    }
                    text = holder.textView;
                    text.setText(StringUtils.nullToEmpty(item.name));
                    break;
                case TYPE_ITEM:
                    if (view == null) {
                        view = mInflater.inflate(R.layout.pref_item_a, container, false);
                        holder2 = new GridItemViews.ItemViewHolder2();
                        holder2.bind(view);
                        // The hint and the text both fall back to the placeholder, so an
                        // unanswered row never looks blank.
                        holder2.valueView.setHint(R.string.grow_evaluate_state_wait);
                        ((LinearLayout.LayoutParams) holder2.keyView.getLayoutParams()).weight = 1.0f;
                        ((LinearLayout.LayoutParams) holder2.valueView.getLayoutParams()).weight = 0.0f;
                        // The key takes the spare width, while the value keeps only its own width.
                        UIAction.setBackgroundKeepPadding(holder2.itemView, R.drawable.bg_pref_item_divider_none);
                        view.setTag(holder2);
                    } else {
                        holder2 = (GridItemViews.ItemViewHolder2) view.getTag();
                    }
                    holder2.keyView.setText(StringUtils.nullToEmpty(item.name));
                    EvaluationResp.EvaluationItem evaluationItem = scoreResult.get(item.id);
                    // Read-only viewers in edit mode get no arrow, in line with row clicks not
                    // being wired for them.
                    if (2 == AddEvaluateStageFragment.this.type && !hasAuth) {
                        holder2.arrowView.setVisibility(View.GONE);
                    }
                    // An entry with an empty value, such as a star result whose category was not
                    // found, also shows the placeholder.
                    if (null != evaluationItem
                            && StringUtils.isNotEmpty(evaluationItem.value)) {
                        holder2.valueView.setText(evaluationItem.value);
                    } else {
                        holder2.valueView.setText(R.string.grow_evaluate_state_wait);
                    }
                    break;
            }

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            EvaluationResp.EvaluationItem item = (EvaluationResp.EvaluationItem) getItem(position);
            // A null id marks the section rows that fillData creates for top-level items.
            if (item.id == null) {
                return TYPE_SECTION;
            } else {
                return TYPE_ITEM;
            }

        }
    }
}
