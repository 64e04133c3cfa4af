/*
 * Lets a user pick evaluation categories (medals) for a set of recipients and publish them as one
 * message, or hand the message back to the caller in video-conference mode. onCreate reads the
 * recipients and options from the arguments. onActivityCreated turns the recipients into mention
 * text, shows any cached category list, then requests fresh categories. onRequestResponse draws
 * one grid per parent category and can preselect children named in a preset text. Grid taps toggle
 * ids in selectedCategories and selectedMedalIds together, and buildMessage later reads these
 * selections, the recipients and the editor text to assemble the outgoing Message.
 */
package app.evaluation.teacher;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.data.User;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.EvaluateGridAdapter;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.fragment.EvaluateCategoryFragment;
import cn.soldalix.groups.ui.view.DeployableGridView;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.VPublishMessageBarView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridExtGridView;
import cn.soldalix.groups.ui.view.membergrid.MemberGridView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.LinkMovementMethod;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.NullSafe;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@FragmentName("PublishEvaluateTabFragment")
public class PublishEvaluateFragment extends BaseContentFragment implements View.OnClickListener, Selectable,
        DialogInterface.OnClickListener, MemberGridView.OnGridItemClickListener {

    protected String groupId;
    /**
     * Group number taken from the "group_number" argument; it is the message's group id, a part of
     * the category cache file name and a key of the category request.
     */
    protected String groupNumber2;
    protected String groupName2;
    /**
     * Recipients parsed from the "json_string" argument; their user ids become both mention ids
     * and PraiseInfo ids.
     */
    protected List<GroupRelationInfo> relationList;
    protected TextView usersTextView;
    /**
     * Ids of every recipient that produced mention text, later set as the message's notify list;
     * it is only appended to, never cleared.
     */
    protected ArrayList<String> selectedIds;
    /**
     * Mention markup for all recipients, prefixed to the message content; stays null when no
     * recipient yields a name and id.
     */
    protected String selectedText;
    /**
     * Keyed by the category id as a string, and toggled in step with selectedMedalIds so the
     * stored categories and the checked grid cells agree.
     */
    protected HashMap<String, CategoryResp.Category> selectedCategories; //选中的勋章,可多选
    private FaceEditText contentEditText;
    private String messageType3;
    private ArrayList<String> initialSelectedIds;
    private List<GroupRelationInfo> extraGroups;
    private ArrayList<ContentQueries.GroupInfo2> selectedContacts;
    private MessageDialog confirmDialog;
    private LinearLayout medalsLayout;
    /**
     * Checked category ids handed to every grid adapter so the cells show their selected state.
     */
    private ArrayList<String> selectedMedalIds;//选中的勋章
    private boolean fromVideoConference;
    private ArrayList<String> vcOnlineUsers;
    private User singleUser;
    private boolean extraQrcode;
    /**
     * Ids that came from contacts or extra groups only, not from relationList; openMemberDetail
     * uses membership here to choose the member type.
     */
    private LinkedList<String> selectedIdSet;
    /**
     * Set to -1 when the argument is absent, and returned to the caller in the video-conference
     * result intent.
     */
    private Integer teamType;
    private ArrayList<User> userList;
    private String fromWhere;
    private TextView remainScoreView;
    /**
     * Value of the "text" argument; any child category whose name occurs in it is preselected once
     * categories arrive.
     */
    private String presetText;

    /**
     * Users with an empty type add nothing; type "18" uses the numeric getId, any other type uses
     * getUserId, and the chosen id is also added to selectedIds as a side effect.
     */
    private void appendUserName(User user, StringBuilder sb) {
        if (!StringUtils.isEmpty(user.getType())) {
            String name = user.getName();
            String userId;
            if ("18".equals(user.getType())) {
                selectedIds.add(String.valueOf(user.getId()));
                userId = String.valueOf(user.getId());
            } else {
                selectedIds.add(user.getUserId());
                userId = user.getUserId();
            }

            sb.append(MentionUtils.buildMentionMarkup(name, userId, true));
        }
    }

    /**
     * Uses the same id rule as appendUserName; with an empty type the id is left unset but the
     * entry is still added, and a non-numeric user id makes Long.valueOf throw
     * NumberFormatException.
     */
    private void addUserToList(User user, List<PraiseInfo> list) {
        PraiseInfo praiseInfo = new PraiseInfo();
        if (!StringUtils.isEmpty(user.getType())) {
            if ("18".equals(user.getType())) {
                praiseInfo.setId(user.getId());
            } else {
                praiseInfo.setId(Long.valueOf(user.getUserId()));
            }
        }
        praiseInfo.setName(user.getName());
        praiseInfo.setStatus("1");
        praiseInfo.setAvatar(user.getAvatar());
        if (!StringUtils.isEmpty(user.getType())) {
            praiseInfo.setUserType(user.getType());
        }

        list.add(praiseInfo);
    }

    // Selects the child categories whose names appear in the preset text
    private void loadChildCategories(final List<CategoryResp.Category> categorys) {
        for (CategoryResp.Category category : categorys) {
            List<CategoryResp.Category> categories = category.getChilds();
            if (Utility.isEmpty(categories)) continue;
            for (CategoryResp.Category category1 : categories) {
                // Plain substring match: a preset text "great teamwork" selects a child named
                // "teamwork". Callers only reach here when presetText is non-empty.
                if (!presetText.contains(category1.getName())) continue;
                Long categoryId = category1.getId();
                if (categoryId == null) continue;
                String categoryID = String.valueOf(categoryId);
                // The break ends only the current parent's children; the outer loop moves on to
                // the next parent, whose matches hit the same limit check again.
                if (!checkMaxCategoryCount(categoryID)) {
                    break;
                }
                if (selectedMedalIds == null)
                    selectedMedalIds = new ArrayList<>();
                // Both structures are toggled, so a category the user already tapped during the
                // delay is deselected rather than kept.
                toggleIdInList(selectedMedalIds, categoryID, category1);
                toggleCategory(categoryID, category1, null);
            }
        }
        // Selection changed outside the grid click path, so the checked ids must be pushed to
        // every adapter by hand.
        refreshGridItems();
    }

    private boolean isAutoSubmit() {
        return false;
    }

    /**
     * Picks the optional-content hint when the local check is skipped, which this class's
     * shouldSkipLocalCheck always requests.
     */
    @Override
    protected int getHintRes() {
        if (shouldSkipLocalCheck()) {
            return R.string.publish_evaluate_hint_content_optional;
        } else {
            return R.string.publish_evaluate_hint_content_should;
        }
    }

    /**
     * Closes the screen directly; returning true marks the back press as handled.
     */
    @Override
    public boolean onBackPressed() {
        finishCurrent();
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_evaluate;
    }

    @Override
    protected int getMaxImageCount() {
        return 9;
    }

    /**
     * Any recipient source, any selected category or any typed text counts as content;
     * contentEditText must already be set, so this relies on onViewCreated having run.
     */
    @Override
    protected boolean hasContent() {
        return (relationList != null && !relationList.isEmpty()) ||
                (selectedCategories != null && !selectedCategories.isEmpty()) ||
                (initialSelectedIds != null && !initialSelectedIds.isEmpty()) ||
                Utility.isNotEmpty(extraGroups) ||
                !StringUtils.isEmpty(contentEditText.getText().toString());
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    /**
     * Inflated without attaching, then added by hand, so every child of medalsLayout is a
     * DeployableGridView; refreshGridItems casts on that basis.
     */
    protected View addCategoryGrid(LayoutInflater inflater, String name, List<CategoryResp.Category> children, int currentColor) {
        DeployableGridView view = (DeployableGridView) inflater.inflate(R.layout.deployable_gridview, medalsLayout, false);
        view.bind(new MemberGridItemClickListener(), children, name, currentColor);
        medalsLayout.addView(view);
        return view;
    }

    /**
     * Hook run after each tapped selection; empty here.
     */
    protected void onMedalLayoutReady(LinearLayout layout) {
    }

    /**
     * Items that are not categories, or categories without an id, are ignored.
     */
    public void onMemberGridItemSelected(MemberGridView gridView, Object item) {
        if (item instanceof CategoryResp.Category) {
            CategoryResp.Category category = (CategoryResp.Category) item;
            Long categoryId = category.getId();
            if (categoryId == null) {
                return;
            }
            String categoryID = String.valueOf(categoryId);
            // The limit is checked before toggling; an id that is already selected passes, so it
            // can always be deselected.
            if (!checkMaxCategoryCount(categoryID)) {
                return;
            }
            if (selectedMedalIds == null)
                selectedMedalIds = new ArrayList<>();
            toggleIdInList(selectedMedalIds, categoryID, category);
            toggleCategory(categoryID, category, null);
            ((EvaluateGridAdapter) gridView.getMembers()).setCheckedIds(selectedMedalIds);
            onMedalLayoutReady(medalsLayout);
            ((MemberGridExtGridView) gridView).notifyDataSetChanged();
            // In video-conference mode a single tap builds the message and returns it as JSON in
            // the result; if buildMessage yields null, a toast explains why and the screen stays
            // open.
            if (fromVideoConference) {
                Message message = buildMessage(true);
                if (message != null) {
                    MessageWrapper wrapper = new MessageWrapper();
                    wrapper.setMessage(message);
                    String text = wrapper.toJsonString();
                    if (!StringUtils.isEmpty(text)) {
                        Intent intent = new Intent();
                        intent.putExtra("text", text);
                        intent.putExtra("team_type", teamType);
                        setResultAndFinish(intent);
                    }
                }
                return;
            }
            if (isAutoSubmit()) {
                doSend();
            }
        }
    }

    /**
     * Adds the category when its id is absent and removes it when present; the fragment argument
     * is not read.
     */
    public void toggleCategory(String categoryId, CategoryResp.Category category, EvaluateCategoryFragment categoryFragment) {
        if (selectedCategories == null)
            selectedCategories = new HashMap<>();

        if (selectedCategories.containsKey(categoryId)) {
            selectedCategories.remove(categoryId);
        } else {
            selectedCategories.put(categoryId, category);
        }
    }

    /**
     * list.remove(id) takes a String, so it removes by equality and not by index.
     */
    protected void toggleIdInList(ArrayList<String> list, String id, CategoryResp.Category category) {
        if (list.contains(id))
            list.remove(id);
        else
            list.add(id);
    }

    @Override
    protected void onRequestResponse(Response response) {
        // The listener may deliver after the fragment is detached, when getString and getActivity
        // can no longer be used.
        if (!isAdded()) {
            return;
        }

        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {

            // Three request ids share the same category response handling.
            case 1280:
            case 1320:
            case 1322:
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    if (Utility.isNotEmpty(resp.getCategorys())) {
                        showCategories(resp.getCategorys());
                        // Preselection is posted with a delay rather than run at once, after
                        // showCategories has rebuilt the grids.
                        if(StringUtils.isNotEmpty(presetText)){
                            loadChildCategoriesDelayed(resp);
                        }
                    }
                    // A null remain score is treated as 0, and the label is only made visible for
                    // a non-zero value when the view exists.
                    Double remain = NullSafe.nullToZero(resp.remainScore);
                    if(remain!=0 && ViewUtil.isNotNull(remainScoreView)){
                        remainScoreView.setVisibility(View.VISIBLE);
                        remainScoreView.setText(getString(R.string.remain_score_fmt,remain));
                    }

                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                break;
            // Send result: the progress dialog is dismissed either way; success closes the screen
            // and broadcasts, failure shows the message and calls the failure hook.
            case 1026:
                dismissProgress();
                BaseResp resp2 = (MessageResp) response.getData();
                if (resp2 != null && resp2.getCode() == 1) {
                    closeAndBroadcast();
                } else {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    onResponseFailed(response);
                }
                break;

            default: {
                super.onRequestResponse(response);
                break;
            }
        }
    }

    /**
     * Runs loadChildCategories on the main thread 500 ms later through medalsLayout's queue, using
     * the captured response.
     */
    private void loadChildCategoriesDelayed(final CategoryResp resp) {
        medalsLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChildCategories(resp.getCategorys());
            }
        },500);
    }

    protected void onResponseFailed(Response response) {
    }

    /**
     * Parents without children get no grid. The LinkedHashMap keeps server order, but two parents
     * with the same name share one entry: the later child list replaces the earlier one while
     * keeping its first position.
     */
    protected void showCategories(final List<CategoryResp.Category> categories) {
        if (categories != null && !categories.isEmpty()) {

            // Views are cleared before the empty check, so a response whose parents all lack
            // children leaves the medal area empty.
            medalsLayout.removeAllViews();

            LinkedHashMap<String, List<CategoryResp.Category>> catMap = new LinkedHashMap<>();
            for (CategoryResp.Category cat : categories) {
                if (cat.getChilds() == null || cat.getChilds().isEmpty()) {
                    continue;
                }
                catMap.put(cat.getName(), cat.getChilds());
            }
            if (catMap.isEmpty()) {
                return;
            }

            Iterator<Map.Entry<String, List<CategoryResp.Category>>> it = catMap.entrySet().iterator();

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Each grid receives its position as a color index, 0 for the first, 1 for the second
            // and so on.
            int currentColor = 0;
            while (it.hasNext()) {
                Map.Entry<String, List<CategoryResp.Category>> e = it.next();
                addCategoryGrid(inflater, e.getKey(), e.getValue(), currentColor);
                currentColor++;
            }

            catMap.clear();
        }
    }

    @Override
    protected boolean isNormalActivity() {
        // Video-conference mode never counts as a normal activity.
        return fromVideoConference ? false : super.isNormalActivity();
    }

    @Override
    protected Message buildMessage(boolean check) {
        String content = null;
        if (contentEditText != null) {
            String c = contentEditText.getText().toString().trim();
            // Because shouldSkipLocalCheck returns true in this class, the empty text check only
            // takes effect in a subclass that returns false.
            if (!shouldSkipLocalCheck() && StringUtils.isEmpty(c) && (getImages() == null || getImages().isEmpty())) {
                if (check) {
                    showShortToast(R.string.publish_evaluate_err_empty_content);
                    return null;
                }
            }
            // For selectedText "@A" and typed "good", content is "@A\ngood"; with nothing typed it
            // is selectedText alone.
            content = !StringUtils.isEmpty(c) ? (selectedText + "\n" + c) : selectedText;
        }


        // With check false, a missing selection does not stop the build here.
        if ((selectedCategories == null || selectedCategories.isEmpty())) {
            if (check) {
                showShortToast(R.string.publish_evaluate_err_empty_selected_medal);
                return null;
            }
        }
        // The base class builds the message first and may itself return null.
        Message msg = super.buildMessage(check);
        if (msg == null) {
            return null;
        }

        Utility.fillSenderInfo(msg);

        if (selectedIds != null && !selectedIds.isEmpty()) msg.setNotify(selectedIds);
        msg.setType(messageType3);
        msg.setGroupId(groupNumber2);
        msg.setContent(content);
        // When fromWhere was passed, it becomes the message's msgType.
        if (!StringUtils.isEmpty(showKeyboard())) {
            msg.setMsgType(showKeyboard());
        }

        // The top-level fields copy one selected category and its datas list holds all of them.
        // HashMap iteration order is unspecified, so that category is not necessarily the first
        // one tapped.
        CategoryResp.Category parentsCate = new CategoryResp.Category();
        CategoryResp.Category parentCategory = null;
        Iterator<Map.Entry<String, CategoryResp.Category>> iterators = selectedCategories.entrySet().iterator();
        List<CategoryResp.Category> categories = new ArrayList<>();
        int index = 0;
        while (iterators.hasNext()) {
            Map.Entry<String, CategoryResp.Category> next = iterators.next();
            if (index == 0) {
                parentCategory = next.getValue();
            }
            categories.add(next.getValue());
            index++;
        }

        if (parentCategory == null) {
            showShortToast(R.string.publish_evaluate_err_empty_selected_medal);
            return null;
        }

        parentsCate.setId(parentCategory.getId());
        parentsCate.setName(parentCategory.getName());
        parentsCate.setLogo(parentCategory.getLogo());
        parentsCate.setParentName(parentCategory.getParentName());
        parentsCate.setExtension(parentCategory.getExtension());
        parentsCate.setValue(parentCategory.getValue());
        parentsCate.setDatas(categories);

        msg.setExtensionType(parentsCate.toJson());

        // Recipients are gathered in the order contacts, extra groups, relation list, then
        // video-conference or QR-code users.
        List<PraiseInfo> toUsers = new ArrayList<>();
        if (selectedContacts != null && !selectedContacts.isEmpty()) {
            for (ContentQueries.GroupInfo2 ui : selectedContacts) {
                PraiseInfo info = new PraiseInfo();
                // Long.parseLong throws NumberFormatException for a non-numeric group id.
                info.setId(Long.parseLong(ui.getGroupId()));
                info.setName(ui.getName());
                info.setStatus("1");
                info.setAvatar(ui.getLogo());
                if (!StringUtils.isEmpty(ui.getType())) {
                    info.setUserType(ui.getType());
                }
                toUsers.add(info);
            }
        }

        if (extraGroups != null && !extraGroups.isEmpty()) {
            for (GroupRelationInfo ui : extraGroups) {
                PraiseInfo info = new PraiseInfo();
                info.setId(ui.getId());
                info.setName(ui.getName());
                info.setStatus("1");
                info.setAvatar(ui.getAvatar());
                if (!StringUtils.isEmpty(ui.getType())) {
                    info.setUserType(ui.getType());
                }
                toUsers.add(info);
            }
        }

        if (relationList != null && !relationList.isEmpty()) {
            for (GroupRelationInfo ui : relationList) {
                PraiseInfo info = new PraiseInfo();
                info.setId(ui.getUserIdLong());
                info.setName(ui.getName());
                info.setStatus("1");
                info.setAvatar(ui.getAvatar());
                if (!StringUtils.isEmpty(ui.getUserType())) {
                    info.setUserType(ui.getUserType());
                }
                toUsers.add(info);
            }
        }

        if (fromVideoConference) {
            // Online participants are sent as user ids only in video-conference mode.
            if (vcOnlineUsers != null && !vcOnlineUsers.isEmpty())
                msg.setUserIds(vcOnlineUsers);
        }

        if(fromVideoConference||extraQrcode){
            if(singleUser!=null){
                addUserToList(singleUser,toUsers);
            }
            if(Utility.isNotEmpty(userList)){
                for (User user : userList) {
                    addUserToList(user,toUsers);
                }
            }
        }

        msg.setToUsers(toUsers);

        // An empty recipient list is rejected after setToUsers, so the caller receives null
        // together with a toast.
        if (toUsers.isEmpty()) {
            showShortToast(R.string.please_select_encourage_person_tip);
            return null;
        }

        // A new random ref id is assigned on every successful build.
        msg.setRefId(MessageManager.randomId());

        return msg;
    }

    /**
     * The fixed category kind passed both to the cache file name and to the category request.
     */
    public String clearGridDeleteMode() {
        return "4";
    }

    protected String showKeyboard() {
        return fromWhere != null ? fromWhere : null;
    }

    @Override
    protected void hideKeyboard() {
        KeyboardUtils.hideKeyboard(getActivity(), getView());
    }

    /**
     * Lazily creates the map. An id already selected always passes; otherwise the limit is 1 in
     * video-conference mode and 99 elsewhere. With 99 selected, tapping a new category shows the
     * tip and returns false.
     */
    public boolean checkMaxCategoryCount(String categoryId) {
        if (selectedCategories == null)
            selectedCategories = new HashMap<>();
        if (selectedCategories.containsKey(categoryId))
            return true;

        String tip = null;
        if (fromVideoConference && selectedCategories.size() >= 1) {
            tip = getString(R.string.publish_evaluate_max_count_tip, 1);
        } else if (selectedCategories.size() >= 99) {
            tip = getString(R.string.publish_evaluate_max_count_tip, 99);
        }
        if (tip != null) {
            showShortToast(tip);
            return false;
        }

        return true;
    }

    /**
     * Calls the base buildMessage directly, skipping this class's category and recipient checks.
     */
    public Message restoreDraft() {
        return super.buildMessage(true);
    }

    /**
     * Reads the cached CategoryResp for this user, group and category kind; null when nothing is
     * cached.
     */
    protected CategoryResp saveDraft() {
        String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), groupNumber2, null, clearGridDeleteMode(), null, null, null, null);
        return Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
    }

    protected void requestCategories() {
        CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
        // The weak-reference listener routes the reply back to onRequestResponse.
        manager.getEvaluationCategory(getCurrentUserId(), clearGridDeleteMode(), groupNumber2, new WeakRefResponseListener(this));
    }

    protected boolean isFullEditorMode() {
        return false;
    }

    protected boolean isVisualRangeShown() {
        return true;
    }

    /**
     * Cached categories are drawn first for an immediate list; the network reply then replaces
     * them through removeAllViews in showCategories.
     */
    protected void loadCategoryData() {
        CategoryResp savedResp = saveDraft();
        if (savedResp != null) {
            showCategories(savedResp.getCategorys());
        }

        ensureHandler();
        requestCategories();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Recipient text is built before the categories load; usersTextView is already bound,
        // since onViewCreated runs before this.
        buildSelectedUsersText();
        ensureHandler();
        loadCategoryData();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button of the confirm dialog closes the screen.
        if (dialog == confirmDialog) {
            finishCurrent();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.title_left_img_btn:
                finishCurrent();
                break;

            default:
                super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle.
        if (arguments.containsKey("group_id")) {
            groupId = arguments.getString("group_id");
        }
        if (arguments.containsKey("group_number")) {
            groupNumber2 = arguments.getString("group_number");
        }
        if (arguments.containsKey("group_name")) {
            groupName2 = arguments.getString("group_name");
        }
        if (arguments.containsKey("message_type")) {
            messageType3 = arguments.getString("message_type");
        }
        if (arguments.containsKey("extra_groups")) {
            String text = arguments.getString("extra_groups");
            // An empty value leaves extraGroups unset; the later arguments are still read.
            if (!StringUtils.isEmpty(text)) {
                extraGroups = Utility.parseArrayList(text, GroupRelationInfo.class);
            }
        }
        if (arguments.containsKey("json_string")) {
            String text = arguments.getString("json_string");
            if (!StringUtils.isEmpty(text)) {
                relationList = Utility.parseArrayList(text, GroupRelationInfo.class);
            }
        }
        if (arguments.containsKey("selected_ids_in")) {
            initialSelectedIds = arguments.getStringArrayList("selected_ids_in");
        }
        if (arguments.containsKey("from_vc")) {
            fromVideoConference = arguments.getBoolean("from_vc", false);
        }
        if (arguments.containsKey("vc_online_users")) {
            vcOnlineUsers = arguments.getStringArrayList("vc_online_users");
        }
        if(arguments.containsKey("data")){
            singleUser = (User) arguments.getSerializable("data");
        }
        teamType = arguments.getInt("team_type", -1);
        // Left null when "datas" is absent; every reader checks it with Utility.isNotEmpty first.
        userList = (ArrayList<User>) arguments.getSerializable("datas");
        extraQrcode = arguments.getBoolean("extra_qrcode", false);
        fromWhere = arguments.getString("from_where");
        presetText = arguments.getString("text", null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here so the dialog does not outlive the view.
        if (confirmDialog != null) {
            if (confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Video-conference mode forces landscape and adjusts the window on each resume.
        if (fromVideoConference) {
            getActivity().setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            KeyboardUtils.adjustWindow(getActivity().getWindow());
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.publish_evaluate_title);
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(groupName2));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        ImageButton imgBtn = UIAction.setRightImageButton(view, R.drawable.ic_ok, this);
        if (isAutoSubmit()) {
            imgBtn.setVisibility(View.GONE);
        }

        usersTextView = (TextView) view.findViewById(R.id.users);
        contentEditText = getEditor();
        // Limits the editor to at most five lines.
        contentEditText.setMaxLines(5);
        medalsLayout = (LinearLayout) view.findViewById(R.id.medals);

        VPublishMessageBarView bar = messageBar;
        if (bar != null) {
            bar.setTagVisibility(View.GONE);
            messageBar.setAtVisibility(View.GONE);
            messageBar.setRecordVisibility(View.GONE);
            messageBar.setFileVisibility(View.GONE);
            messageBar.setVisualRangeVisibility(View.GONE);
            messageBar.setVoiceInputVisibility(View.GONE);
        }

        view.findViewById(R.id.empty_view);
        // With the full editor off, the text, image and footer areas are hidden and the editor is
        // disabled. The editor's top margin moves to the users view's bottom margin, so a 12 px
        // top margin becomes a 12 px gap below the users text.
        if (!isFullEditorMode()) {
            view.findViewById(R.id.text_wrapper).setVisibility(View.GONE);
            view.findViewById(R.id.image_grid).setVisibility(View.GONE);
            view.findViewById(R.id.footer).setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams usersLp = (ViewGroup.MarginLayoutParams) usersTextView.getLayoutParams();
            ViewGroup.MarginLayoutParams editorLp = (ViewGroup.MarginLayoutParams) contentEditText.getLayoutParams();
            usersLp.bottomMargin = editorLp.topMargin;
            editorLp.topMargin = 0;
            getEditor().setEnabled(false);
        } else {
            view.findViewById(R.id.text_wrapper).setVisibility(View.VISIBLE);
            view.findViewById(R.id.image_grid).setVisibility(View.VISIBLE);
            view.findViewById(R.id.footer).setVisibility(View.VISIBLE);
        }

        // Runs after the branch above, so the footer is shown again, but only with the visual
        // range control and without image picking.
        if (isVisualRangeShown()) {
            ViewGroup footer = (ViewGroup) view.findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            footer.findViewById(R.id.pick_image).setVisibility(View.GONE);
            footer.findViewById(R.id.visual_range).setVisibility(View.VISIBLE);
        }

        remainScoreView = (TextView) view.findViewById(R.id.remainScore);
    }

    /**
     * Relies on every medalsLayout child being a DeployableGridView whose grid uses an
     * EvaluateGridAdapter.
     */
    protected void refreshGridItems() {
        int count = medalsLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            DeployableGridView view = (DeployableGridView) medalsLayout.getChildAt(i);
            ((EvaluateGridAdapter) view.getGridView().getMembers()).setCheckedIds(selectedMedalIds);
            view.getGridView().notifyDataSetChanged();
        }
    }

    /**
     * Sends a local close broadcast before finishing with an empty result intent.
     */
    protected void closeAndBroadcast() {
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("cn.soldalix.classtree.action.CLOSE_FRAGMENT"));
        setResultAndFinish(new Intent());
    }

    protected void buildSelectedUsersText() {
        StringBuilder sb = new StringBuilder();

        if (initialSelectedIds != null && !initialSelectedIds.isEmpty()) {
            // Contacts are looked up by the numbers passed in "selected_ids_in".
            selectedContacts = ContentQueries.GroupInfo2.getListByNumbers(getActivity(), ClassTreeContract.GUris.gUri, getCurrentUserId(), initialSelectedIds);
        }

        if (selectedIds == null)
            selectedIds = new ArrayList<>();

        if (selectedContacts != null) {
            if (selectedIdSet == null)
                selectedIdSet = new LinkedList<>();
            for (ContentQueries.GroupInfo2 i : selectedContacts) {
                String id = i.getGroupId();
                String name = i.getName();
                // Entries without an id or a name are left out of the mentions, selectedIds and
                // selectedIdSet.
                if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                    continue;
                }
                sb.append(MentionUtils.buildMentionMarkup(name, id, true));
                selectedIds.add(i.getGroupId());
                selectedIdSet.add(i.getGroupId());
            }
        }

        if (Utility.isNotEmpty(extraGroups)) {
            if (selectedIdSet == null)
                selectedIdSet = new LinkedList<>();
            for (GroupRelationInfo i : extraGroups) {
                if (i == null) {
                    continue;
                }
                String id = String.valueOf(i.getId());
                String name = i.getName();
                if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                    continue;
                }
                sb.append(MentionUtils.buildMentionMarkup(name, id, true));
                selectedIds.add(id);
                selectedIdSet.add(id);
            }
        }

        // Relation-list ids go to selectedIds but not to selectedIdSet, so opening their details
        // uses member type "2".
        if (relationList != null && !relationList.isEmpty()) {
            for (GroupRelationInfo i : relationList) {
                if (i == null) {
                    continue;
                }
                String id = i.getUserId();
                String name = i.getName();
                if (StringUtils.isEmpty(id) || StringUtils.isEmpty(name)) {
                    continue;
                }
                sb.append(MentionUtils.buildMentionMarkup(name, id, true));
                selectedIds.add(id);
            }
        }

        if (fromVideoConference||extraQrcode) {
            if (singleUser != null) {
                appendUserName(singleUser,sb);
            }

            if (Utility.isNotEmpty(userList)) {
                for (User user : userList) {
                    appendUserName(user,sb);
                }
            }
        }

        // 选中的
        if (sb.length() > 0) {
            // Text and click handling are only set when at least one mention was built; otherwise
            // usersTextView keeps its layout content.
            selectedText = sb.toString();
            usersTextView.setTag(R.id.custom_id, new MemberDetailClickListener());
            usersTextView.setText(MentionUtils.parseMentions(getActivity(), sb.toString()));
            usersTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @SuppressWarnings("unused")
    public class MemberDetailClickListener {

        /**
         * Ids that came from contacts or extra groups open with member type "18", all others with
         * "2".
         */
        public void openMemberDetail(View v, String id) {
            boolean fromClassGroup = selectedIdSet != null && selectedIdSet.contains(id);
            Intent intent = NormalActivity.createMemberDetailIntent(getActivity(), id, null, groupNumber2);
            NormalActivity.putMemberType(intent, fromClassGroup ? "18" : "2");
            startActivity(intent);
        }
    }

    private class MemberGridItemClickListener implements MemberGridView.OnGridItemClickListener {

        @Override
        public boolean onGridItemClick(MemberGridView gridView, int position, int headerIndex, View view, Object item) {
            // Forwards the tap and returns false.
            onMemberGridItemSelected(gridView, item);
            return false;
        }
    }

    /**
     * Skips the empty-content check in buildMessage and selects the optional hint in getHintRes.
     */
    @Override
    protected boolean shouldSkipLocalCheck() {
        return true;
    }
}
