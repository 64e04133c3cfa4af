/*
 * Lets the user choose questions by id in a selector activity, shows them in a list, and then
 * publishes them to a group or hands them back to the calling screen. onCreate reads group, course
 * and mode fields from the arguments. onActivityCreated starts loader 1 and either opens the
 * selector or reloads ids passed in. Selector results arrive with request code 40960 and replace
 * selectedIds. The shared QuestionsByIdLoader then reloads, and onLoadFinished fills the adapter
 * and praxisList. The confirm button runs sendMessage, which publishes directly, goes through a
 * publish activity when praxisFold is set, or, when isSelected, builds a draft that popFragment
 * returns or submits.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.QuestionsByIdLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.ForwardMessage;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectPraxisList;
import cn.soldalix.groups.ui.adapter.PraxisAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PraxisView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@FragmentName("PublishExampleNewFragment")
public class PublishExampleFragment extends BaseFragment implements View.OnClickListener, Selectable, PraxisView.ItemActionListener, LoaderManager.LoaderCallbacks<ArrayList<Question>>, OptionPicker.OnOptionSelectedListener {


    /**
     * Gets a footer from finishActivity before the adapter is attached.
     */
    private ListView listView;
    /**
     * Created lazily by getAdapter, so onLoadFinished and onViewCreated share one instance.
     */
    private PraxisAdapter adapter;

    private String groupId;
    private String groupName;
    private String groupNumber;
    private String groupType;
    private String messageType;

    /**
     * Chosen question ids as strings; buildMessage and buildDraft parse each with Long.parseLong,
     * so every entry must be numeric. Null means the selector has not yet returned a selection.
     */
    private ArrayList<String> selectedIds;
    /**
     * Kept after onCreateLoader so later id changes can call setClassIds and onContentChanged on
     * the same instance without restarting the loader.
     */
    private QuestionsByIdLoader loader;

    /**
     * When true, buildMessage builds a draft through buildDraft and returns null instead of a
     * message.
     */
    private boolean isSelected = false;
    private String resourceModel;
    private String courseType;
    private String courseNumber;
    private String courseName;
    private boolean fromVc;
    private String vcType;

    private MessageDialog quitDialog;

    /**
     * The latest list from onLoadFinished, the same object the adapter holds; buildDraft and
     * popFragment read it.
     */
    private List<Question> praxisList;
    /**
     * Set only by buildDraft, and only when vcType is non-empty; popFragment does nothing on this
     * path while it is null.
     */
    private MessageDetail draft;

    /**
     * Sends the message through the publish activity (request 101) and makes the initial selector
     * SelectPraxisList instead of ResourceMainTab.
     */
    private boolean praxisFold;
    private String chapterId;
    private String chapterName;
    /**
     * Makes popFragment submit child messages through sendMessages, and picks which broadcast
     * action a successful response sends.
     */
    private boolean editClass;

    private String msgId;
    /**
     * Boxed so an absent "position" argument stays null; it is the first sort index given to the
     * children built in popFragment.
     */
    private Integer position;
    /**
     * Filled from the selector result and passed back to ResourceMainTab on every later launch.
     */
    private ArrayList<String> praxisCountFromComprehensive;

    private OptionPicker selectDialog;

    @Override
    public boolean onBackPressed() {
        // Asks for confirmation only when ids are chosen. Returning true consumes the back press;
        // false lets the host handle it.
        if (hasSelected()) {
            quitDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            quitDialog.show();
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_example, container, false);
    }

    @Override
    public Loader<ArrayList<Question>> onCreateLoader(int id, Bundle args) {
        // Only loader id 1 exists here. A second call reuses the kept loader and marks its content
        // changed, so it reloads with whatever ids it currently holds.
        if (id == 1) {
            if (loader == null) {
                loader = new QuestionsByIdLoader(getActivity(), getCurrentUserId(), selectedIds);
            } else {
                loader.onContentChanged();
            }
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Question>> loader, ArrayList<Question> data) {
        // The adapter shows the new list at once, and praxisList keeps the same list for drafting.
        if (loader.getId() == 1) {
            PraxisAdapter adapter = getAdapter();
            adapter.setData(data);
            adapter.notifyDataSetChanged();
            praxisList = data;
        }

    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Question>> loader) {
    }

    protected void fillGroupInfo(Message m) {
        // Looks up the current user as a member of the group and copies that name and avatar onto
        // the message as sender. Nothing changes without a group number or a matching row.
        if (StringUtils.isEmpty(groupNumber))
            return;
        ContentQueries.GroupMember gm = ContentQueries.GroupMember.query(getActivity(), groupNumber, getCurrentUserId(), getCurrentUserId());
        if (gm != null) {
            m.setFromUserName(gm.getName());
            m.setFromUserAvatar(gm.getAvatar());
        }
    }

    @Override
    public void onItemClick4(Question data, int position) {

    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem result) {
        // Reacts only to selectDialog, and pops with the current state.
        if (dialog == selectDialog) {
            popFragment();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleRes(this, R.string.publish_example_title);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        // The select_praxis view gets a listener but stays hidden; adding questions goes through
        // the footer's from_questions button.
        view.findViewById(R.id.select_praxis).setOnClickListener(this);
        view.findViewById(R.id.select_praxis).setVisibility(View.GONE);
        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, groupName);
        }
        listView = (ListView) view.findViewById(R.id.list);
        // Runs after listView is assigned and before setAdapter, which older ListView versions
        // require for footers.
        finishActivity();
        listView.setAdapter(getAdapter());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Open dialogs are dismissed here so they do not outlive the view.
        if (selectDialog != null) {
            if (selectDialog.isShowing()) {
                selectDialog.dismiss();
            }
            selectDialog = null;
        }
        // The loader field stays set. The next initLoader goes through onCreateLoader, which hands
        // back this instance and triggers a reload.
        getLoaderManager().destroyLoader(1);

        if (quitDialog != null) {
            if (quitDialog.isShowing()) {
                quitDialog.dismiss();
            }
            quitDialog = null;
        }
    }

    @Override
    public void onItemDelete(Question data) {
        // A delete with a null question or id is ignored. Otherwise, for example, id 42 removes
        // "42" from selectedIds, the loader reloads without it, and the title count drops by one.
        if (data == null || data.getId() == null) {
            return;
        }
        String id = String.valueOf(data.getId());
        if (selectedIds != null) {
            selectedIds.remove(id);
        }
        if (loader != null) {
            loader.setClassIds(selectedIds);
            loader.onContentChanged();
        }
        updateTitle();
    }

    @Override
    public void onResponse(Response response) {
        // The response can arrive after the fragment is detached, when getActivity and dialogs are
        // no longer usable.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 1026:
            case 1027: {
                dismissProgress();
                MessageResp ret = (MessageResp) response.getData();
                // A non-null result with code 1 is treated as success. Any other outcome shows the
                // response message and keeps the screen open.
                if (ret != null && ret.getCode() == 1) {
                    Intent intent;
                    if (editClass) {
                        intent = new Intent("cn.soldalix.classtree.action.PRAXIS_SUBMIT_SUCCESS");
                    } else {
                        intent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
                    }
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    // The same intent is broadcast locally and returned as the activity result.
                    setResultAndFinish(intent);
                    return;
                }
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
            break;
            default: {
                // Other request ids are left to the base fragment.
                super.onResponse(response);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!StringUtils.isEmpty(groupName)) {
            UIAction.setSubTitleText(this, groupName);
        }
        // initLoader runs first because it calls onCreateLoader, which sets the loader field that
        // the else branch relies on.
        getLoaderManager().initLoader(1, null, this);
        if (selectedIds == null || selectedIds.isEmpty()) {
            // With nothing chosen yet, the selector opens at once in non-add mode.
            launchSelector(false);
        } else {
            if (loader != null) {
                loader.setClassIds(selectedIds);
                loader.onContentChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results can arrive when the fragment is no longer attached; nothing is done then.
        if (!isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A group was picked. It must exist locally and have app "1047" opened for the
                // current user. If not, a toast is shown whose wording depends on whether the
                // group type is "2".
                case 0: {
                    if (data == null)
                        return;
                    String group = data.getStringExtra("group_number");
                    if (StringUtils.isEmpty(group))
                        return;

                    ContentQueries.GroupInfo2 g = ContentQueries.GroupInfo2.query(getActivity(), ClassTreeContract.GUris.gUri, group, getCurrentUserId());
                    if (g == null)
                        return;
                    boolean contains = ContentQueries.GroupApp.hasOpenedApps(getActivity(), group, new String[]{"1047"}, getCurrentUserId(), "1");
                    if (!contains) {
                        showShortToast("2".equals(g.getType()) ? R.string.class_un_open_web_praxis : R.string.group_un_open_web_praxis);
                        return;
                    }
                    // The picked group replaces the argument group fields before the message is
                    // built, so buildMessage and fillGroupInfo use it.
                    groupNumber = g.getNumber();
                    groupId = String.valueOf(g.getId());
                    groupName = g.getName();
                    sendMessage();
                    return;
                }
                case 101: {
                    if (data == null)
                        return;
                    // The publish activity reported success, so this screen closes with an empty
                    // result.
                    setResultAndFinish(new Intent());
                    break;
                }
                case 40960: {
                    if (data == null)
                        return;
                    // Both lists are replaced wholesale by the selector's output. A null id list
                    // ends the screen and passes the selector's data through.
                    selectedIds = data.getStringArrayListExtra("selected_ids_out");
                    praxisCountFromComprehensive = data.getStringArrayListExtra("praxis_count_from_comprehensive");
                    if (selectedIds == null) {
                        setResultAndFinish(data);
                        return;
                    }

                    if (loader != null) {
                        loader.setClassIds(selectedIds);
                        loader.onContentChanged();
                    }
                    updateTitle();
                    return;
                }
            }
        } else {
            switch (requestCode) {
                case 40960: {
                    // A cancelled selector closes this screen only if no selection ever existed;
                    // an earlier selection is kept.
                    if (selectedIds == null) {
                        finishCurrent();
                    }
                    break;
                }
            }
        }
        // Reached only by branches that break rather than return, and by unmatched request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.from_questions:
                // The footer button opens the selector in add mode, which always uses
                // ResourceMainTab.
                launchSelector(true);
                break;
            case R.id.title_right_img_btn:
                sendMessage();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            groupId = args.getString("group_id");
            groupNumber = args.getString("group_number");
            groupName = args.getString("group_name");
            groupType = args.getString("group_type");
            messageType = args.getString("message_type");
            // Optional keys are read only when present, so absent ones keep their defaults of null
            // or false.
            if (args.containsKey("course_type"))
                courseType = args.getString("course_type");
            if (args.containsKey("course_number")) {
                courseNumber = args.getString("course_number");
            }
            if (args.containsKey("course_name")) {
                courseName = args.getString("course_name");
            }
            if (args.containsKey("selected_ids_in")) {
                selectedIds = args.getStringArrayList("selected_ids_in");
            }
            if (args.containsKey("resource_model")) {
                resourceModel = args.getString("resource_model");
            }
            // Read without a presence check; an absent key gives false.
            isSelected = args.getBoolean("is_selected", false);
            if (args.containsKey("vc_type")) {
                vcType = args.getString("vc_type");
            }

            if (args.containsKey("from_vc")) {
                fromVc = args.getBoolean("from_vc", false);
            }

            if (args.containsKey("praxis_fold")) {
                praxisFold = args.getBoolean("praxis_fold", false);
            }
            if (args.containsKey("chapter_id")) {
                chapterId = args.getString("chapter_id");
            }
            if (args.containsKey("chapter_name")) {
                chapterName = args.getString("chapter_name");
            }

            if (args.containsKey("is_edit_class")) {
                editClass = args.getBoolean("is_edit_class");
            }

            if (args.containsKey("msg_id")) {
                msgId = args.getString("msg_id");
            }

            if (args.containsKey("position")) {
                position = args.getInt("position");
            }
        }
    }

    private void buildDraft() {
        // Nothing is built before questions have loaded.
        if (praxisList == null || praxisList.isEmpty()) {
            return;
        }
        if (!StringUtils.isEmpty(vcType)) {
            // A vcType of "2" skips the summary entirely; popFragment builds its own content from
            // praxisList.
            if ("2".equals(vcType)) {
                popFragment();
                return;
            }
        }
        String model = "1047";
        ContentQueries.AppEntry entry = ContentQueries.AppEntry.query(getActivity(), getCurrentUserId(), "1047");
        ArrayList<String> catalogName = new ArrayList<>();
        Map<String, Integer> type = new HashMap<>();
        // Collects distinct catalog names in first-seen order and counts questions per type. For
        // types 6, 6, 7 the map ends as {6:2, 7:1}; remove then put has the same effect as
        // overwriting the count.
        for (Question question : praxisList) {
            String catalog = question.getCatalogName();
            String praxisType = question.getType();
            if (!catalogName.contains(catalog)) {
                catalogName.add(catalog);
            }
            Integer count = 0;
            if (type.containsKey(praxisType)) {
                count = type.get(praxisType);
                type.remove(praxisType);
            }
            type.put(praxisType, count + 1);
        }

        StringBuilder builder = new StringBuilder();
        // Joins the non-empty catalog names with a full-width comma and drops the trailing one.
        // For example, "A", "", "B" gives "A，B".
        if (!catalogName.isEmpty()) {
            for (String s : catalogName) {
                if (StringUtils.isEmpty(s)) {
                    continue;
                }
                builder.append(s).append("，");
            }
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        StringBuilder work = new StringBuilder();
        work.append(getString(R.string.praxis_count_fmt, praxisList.size()));
        // Marks where the per-type parts begin, so the last character is removed only when at
        // least one part was appended.
        int base = work.length();
        if (!type.isEmpty()) {
            // Each known type adds its formatted count plus ",". Unknown types add nothing.
            // HashMap iteration means the parts have no fixed order.
            for (Map.Entry<String, Integer> entry1 : type.entrySet()) {
                String t = entry1.getKey();
                Integer c = entry1.getValue();
                if (c == null || c == 0) {
                    continue;
                }
                String str = null;
                if ("6".equals(t)) {
                    str = getString(R.string.praxis_single_fmt, c);
                } else if ("7".equals(t)) {
                    str = getString(R.string.praxis_muti_fmt, c);
                } else if ("8".equals(t)) {
                    str = getString(R.string.praxis_essay_fmt, c);
                } else if ("9".equals(t)) {
                    str = getString(R.string.praxis_fill_fmt, c);
                } else if ("16".equals(t)) {
                    str = getString(R.string.praxis_matching_fmt, c);
                } else if ("14".equals(t)) {
                    str = getString(R.string.praxis_judge_fmt, c);
                } else if ("17".equals(t)) {
                    str = getString(R.string.praxis_text_sotr_fmt, c);
                } else if ("15".equals(t)) {
                    str = getString(R.string.praxis_completion_fmt, c);
                } else if ("18".equals(t)) {
                    str = getString(R.string.praxis_dictation_fmt, c);
                } else if ("9".equals(t) || "12".equals(t)) {
                    str = getString(R.string.praxis_fill_fmt, c);
                } else if ("13".equals(t)) {
                    str = getString(R.string.praxis_sort_fmt, c);
                }
                // unknown types are left out
                if (str != null) {
                    work.append(str);
                    work.append(",");
                }
            }
        }
        // For two single-choice and one multi-choice question, this leaves the count text followed
        // by the two parts separated by ",", with no comma at the end.
        if (work.length() > base) {
            work.deleteCharAt(work.length() - 1);
        }

        MessageDetail msg = new MessageDetail();
        msg.setMsgType(model);
        msg.setTitle(builder.toString());
        msg.setSummary(work.toString());
        PushContent content = new PushContent();
        // The content lists ids from selectedIds, not the loaded questions, so it holds only ids.
        List<Question> contents = new ArrayList<>();
        for (String id : selectedIds) {
            Question q = new Question();
            q.setId(Long.parseLong(id));
            contents.add(q);
        }
        content.setQuestions(contents);
        msg.setContent(content.toJson());
        // Built with status "3"; popFragment changes the draft to "1" before using it.
        msg.setStatus("3");
        if (entry != null) {
            msg.setAppName(entry.getName());
            msg.setAppIcon(entry.getIcon());
        }
        // The built message is stored as the draft and popped only when vcType is non-empty.
        if (!StringUtils.isEmpty(vcType)) {
            msg.setCreateTime(System.currentTimeMillis());
            draft = msg;
            popFragment();
        }
    }

    public void popFragment() {

        if ("2".equals(vcType)) {
            PushContent content = new PushContent();

            content.setQuestions(praxisList);
            // In edit mode each question becomes its own child message. The content object is
            // reused, but toJson is taken before the next setQuestions, so each child carries only
            // its own question id.
            if (editClass) {
                if (praxisList != null && !praxisList.isEmpty()) {
                    List<Message> list = new ArrayList<>();
                    Integer sortIndex = position;
                    for (Question question : praxisList) {
                        Message root = new Message();
                        if (sortIndex != null) {
                            root.setSortIndex(sortIndex);
                            // Positions are consecutive. Starting at 3 with two questions gives 3
                            // and 4, and the field stays at 3.
                            sortIndex = sortIndex + 1;
                        }
                        root.setSendState("1");
                        root.setType("1047");
                        Question aq = new Question();
                        aq.setId(question.getId());
                        List<Question> l = new ArrayList<>();
                        l.add(aq);
                        content.setQuestions(l);
                        root.setContent(content.toJson());
                        root.setVcType(vcType);
                        list.add(root);
                    }
                    sendMessages(list);
                    return;
                }
            }

            // Returns the full loaded question list as JSON under "text". This is also reached in
            // edit mode when the list is empty.
            Intent intent = new Intent();
            intent.putExtra("text", content.toJson());
            setResultAndFinish(intent);
            return;
        }
        if (draft == null) {
            return;
        }
        draft.setStatus("1");
        // In edit mode the draft's fields are copied onto one child message, which is submitted
        // through sendMessages.
        if (editClass) {
            Message root = new Message();
            root.setVcType(vcType);
            root.setSendState(draft.getSendState());
            root.setType(draft.getMsgType());
            // A present msgId must parse as a long.
            if (draft.getMsgId() != null) {
                root.setId(Long.parseLong(draft.getMsgId()));
            }
            root.setRemark(draft.getRemark());
            List<Media> medias = draft.getMedias();
            if (medias != null && !medias.isEmpty()) {
                root.setMedias(medias);
            }
            root.setContent(draft.getContent());
            List<Message> list = new ArrayList<>();
            list.add(root);
            sendMessages(list);
            return;
        }
        Intent intent = new Intent();
        // Outside edit mode the caller receives the whole draft as JSON under "text".
        intent.putExtra("text", draft.toJsonString());
        setResultAndFinish(intent);
    }

    private void updateTitle() {
        // Shows the selection count as the title, or restores the default title when nothing is
        // chosen.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            UIAction.setTitleText(this, getString(R.string.select_count_title_fmt, selectedIds.size()));
        } else {
            UIAction.setTitleRes(this, R.string.publish_example_title);
        }
    }


    private void sendMessages(List<Message> entity) {
        // Wraps the children in one parent message of type "1073" for the current group. A
        // non-empty msgId becomes the parent id. An empty or null list sends nothing and shows no
        // progress.
        if (entity != null && !entity.isEmpty()) {
            Message m = new Message();
            m.setType("1073");
            m.setGroupNumber(groupNumber);
            if (!StringUtils.isEmpty(msgId)) {
                m.setId(Long.valueOf(msgId));
            }
            m.setChildren(entity);
            showLoadingWithId(R.string.submitting_data, true);
            ensureHandler();
            // The response comes back through onResponse.
            MessageManager.getInstance(getActivity().getApplicationContext()).
                    publishGroupMessageWithFlag(m, getCurrentUserId(), false, new WeakRefResponseListener(this));
        }
    }

    private void sendMessage() {
        // A null result means nothing was chosen or the isSelected draft path already ran, so
        // nothing more is done.
        Message msg = buildMessage(praxisFold);
        if (msg == null) {
            return;
        }
        // In fold mode the message content goes to the publish activity instead of the server, and
        // the result returns as request 101.
        if (praxisFold) {
            String content = msg.getContent();
            if (!StringUtils.isEmpty(content)) {
                Intent intent = NormalActivity.createPublishIntent(getActivity(), groupNumber, messageType);
                intent.putExtra("text", content);
                intent.putExtra("group_type", groupType);
                intent.putExtra("msg_type", messageType);
                startActivityForResult(intent, 101);
            }
            return;
        }
        showLoadingWithId(R.string.submitting_data, false);
        ensureHandler();
        // The direct publish result is delivered to onResponse.
        MessageManager.getInstance(getActivity().getApplicationContext()).
                publishGroupMessage2(msg, getCurrentUserId(), new WeakRefResponseListener(this));
    }

    private void launchSelector(boolean isAdd) {
        // The local copy is the same list as the field, not a copy.
        ArrayList<String> selectedIds = this.selectedIds;
        Intent intent;
        // The initial selection in fold mode uses SelectPraxisList, scoped to the chapter when
        // chapterId is set or else to the group. Both branches and ResourceMainTab report back
        // under request 40960.
        if (praxisFold && !isAdd) {
            if (!StringUtils.isEmpty(chapterId)) {
                intent = SelectPraxisList.createIntent(getActivity(), chapterId, chapterName, groupNumber, this.selectedIds);
            } else {
                intent = SelectPraxisList.createIntent(getActivity(), groupNumber, groupName, groupNumber, this.selectedIds);
                intent.putExtra("praxis_fold", praxisFold);
            }
            SelectPraxisList.setType(intent, "8");
            startActivityForResult(intent, 40960);
            return;
        }
        intent = ResourceMainTab.createCourseIntent(getActivity(),
                resourceModel,
                messageType,
                groupType,
                courseType,
                courseNumber,
                courseName);
        intent.putExtra("from_vc", fromVc);
        // The current ids and praxisCountFromComprehensive are sent so the selector opens with the
        // existing selection.
        intent.putExtra("is_selected", true);
        intent.putExtra("praxis_count_from_comprehensive", praxisCountFromComprehensive);
        ResourceMainTab.setSelectedIds(intent, selectedIds);
        ResourceMainTab.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, messageType);
        startActivityForResult(intent, 40960);
    }

    private Message buildMessage(boolean isForward) {
        // With no ids the user gets a toast and no message is built.
        if (selectedIds == null || selectedIds.isEmpty()) {
            showShortToast(R.string.please_select_praxis);
            return null;
        }
        if (isSelected) {
            buildDraft();
            return null;
        }
        Message message;
        // Fold mode builds a ForwardMessage, since it is passed to the publish activity.
        if (isForward) {
            message = new ForwardMessage();
        } else {
            message = new Message();
        }
        if (!StringUtils.isEmpty(groupNumber)) {
            message.setGroupNumber(groupNumber);
        }
        message.setType(messageType);
        Utility.fillSenderInfo(message);
        message.setClientId(MessageManager.randomId());

        // Sender name and avatar from the group membership apply after the generic sender info.
        fillGroupInfo(message);
        PushContent content = new PushContent();
        List<Question> contents = new ArrayList<>();
        // The content holds only question ids parsed from selectedIds, so a non-numeric id throws
        // here.
        for (String id : selectedIds) {
            Question q = new Question();
            q.setId(Long.parseLong(id));
            contents.add(q);
        }
        content.setQuestions(contents);
        message.setContent(content.toJson());
        return message;
    }

    private void finishActivity() {
        // Builds the list footer. Its from_questions button opens the selector in add mode, and
        // the take-picture button is hidden. The footer is added as not selectable.
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.publish_example_footer, listView, false);
        footerView.findViewById(R.id.from_questions).setOnClickListener(this);
        footerView.findViewById(R.id.from_take_picture).setVisibility(View.GONE);
        footerView.findViewById(R.id.from_take_picture).setOnClickListener(this);
        listView.addFooterView(footerView, listView, false);
    }

    private PraxisAdapter getAdapter() {
        // Created once and reused across view recreations while the fragment instance lives.
        if (adapter == null) {
            adapter = new PraxisAdapter(getActivity(), true, false, true, this, null);
        }
        return adapter;
    }

    private boolean hasSelected() {
        // True only for a non-null, non-empty id list; this decides whether back asks for
        // confirmation.
        return selectedIds != null && !selectedIds.isEmpty();
    }
}
