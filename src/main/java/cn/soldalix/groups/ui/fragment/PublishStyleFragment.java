/*
 * Builds and publishes a "style" post for teachers or students: a single photo, the identity the
 * post is published as, role categories, a title, body text and an optional display range, on top
 * of BaseContentFragment. onViewCreated binds the views and image options. onActivityCreated
 * derives the identity type from the message type, restores a cached identity or cached relation
 * list, and then asks the server for the group relations. Pickers report back through
 * onActivityResult (request codes 306, 307 and 308) and through a callback for the range picker
 * (309), and each one updates shared fields such as imagePath, selectedRelation, categories and
 * the three target selections. buildMessage checks those fields and turns them into a Message;
 * sendMessageToServer updates an already loaded message instead of creating a new one when that
 * message has an id.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.renmebex.SelectJobFragment;
import cn.soldalix.architecture.comm.CommCheck;
import cn.soldalix.architecture.publish_to_vscreen.SelectPublishToVscreenFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.GroupSelection2;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.ImageUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 发表风采
 */
@FragmentName("PublishStyleFragment")
public class PublishStyleFragment extends BaseContentFragment {

    /**
     * Views bound in onViewCreated; roleKeyView only gets its label later, in onActivityCreated,
     * from the message type.
     */
    private ImageView iconView;
    private TextView nameView;
    private EditText titleEdit;
    private TextView rangeView;
    private TextView roleValueView;
    private TextView roleKeyView;
    private View iconItemView;

    /**
     * Either a local file path starting with "/" (from the image picker) or a server file id
     * restored from a loaded message; buildMessage tells them apart by the leading "/".
     */
    private String imagePath;
    /**
     * Identity the post is published as, set from the preference cache, from the server relation
     * list or from the member picker; buildMessage requires it and parses its user id as a long.
     */
    private GroupRelationInfo selectedRelation;

    /**
     * Message loaded by response 1024; its id switches sendMessageToServer to the update path, and
     * its medias are marked for deletion when a new local photo is uploaded.
     */
    private Message message;
    /**
     * Created on first use in showIdentityConfirm and reused afterwards.
     */
    private MessageDialog confirmDialog;

    private GroupManager publishService;

    /**
     * Built once in onViewCreated; used for both the restored server image and the picked local
     * image.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    /**
     * "student" for type 1163, "teacher" for 1161, otherwise "1"; set in onActivityCreated and
     * used as part of the cache key and the relation query.
     */
    private String identityType;
    /**
     * When true, applyGroupRelations falls back to the first relation; when false it requires the
     * current user's own relation or closes the page.
     */
    private boolean nameFixed;

    /**
     * Selected role categories; null or empty means none. Only type 1161 requires at least one.
     */
    private List<CategoryResp.Category> categories;

    /**
     * Range targets from the publish-place picker; null means nothing chosen. They feed the range
     * label and are sent as "cc" recipients.
     */
    private GroupSelection2 classTargets;
    private GroupSelection2 groupTargets;
    private GroupSelection2 placeTargets;
    /**
     * Only bound for groups that are not type two (CommCheck.isTypeTwo); stays null otherwise.
     */
    private View rangeItemView;
    /**
     * Adds the number of entries in one selection to a running total, e.g. class 2, group null,
     * place 3 gives 0 → 2 → 2 → 5.
     */
    private int countTargets(GroupSelection2 targets, int total) {
        if (targets == null || !Utility.isNotEmpty(targets.data)) {
            return total;
        }
        return total + targets.data.size();
    }

    /**
     * Chooses which relation the post uses. If the current selection's user id is still in the
     * list it is kept; otherwise, without nameFixed, the current user's own relation is picked or
     * the page is finished, and with nameFixed the first relation is picked. An empty list blanks
     * the name but leaves selectedRelation unchanged.
     */
    private void applyGroupRelations(GroupResp resp) {
        List<GroupRelationInfo> gris = resp.getRelations();
        if (gris == null || gris.isEmpty()) {
            nameView.setText("");
            return;
        }

        GroupRelationInfo s = null;
        // A previous selection exists, so it is only replaced if its user id is no longer in the
        // server list.
        if (selectedRelation != null) {
            // 判断是否在列表中存在
            String userId = selectedRelation.getUserId();
            boolean in = false;
            for (GroupRelationInfo gri : gris) {
                if (StringUtils.isEqual(userId, gri.getUserId())) {
                    in = true;
                    s = selectedRelation;
                    break;
                }
            }

            if (!in) {
                if (!nameFixed) {
                    for (GroupRelationInfo gri : gris) {
                        if (StringUtils.isEqual(gri.getUserId(), getCurrentUserId())) {
                            s = gri;
                            break;
                        }
                    }
                    // The current user has no relation in this group, so the page is closed and
                    // nothing is shown.
                    if (s == null) {
                        finishCurrent();
                        return;
                    }
                } else {
                    // With nameFixed the first relation is accepted even if it belongs to another
                    // user.
                    s =gris.get(0);
                }
            }
        } else {
            if (!nameFixed) {
                for (GroupRelationInfo gri : gris) {
                    if (StringUtils.isEqual(gri.getUserId(), getCurrentUserId())) {
                        s = gri;
                        break;
                    }
                }
                if (s == null) {
                    finishCurrent();
                    return;
                }
            } else {
                s =gris.get(0);
            }
        }
        if (s == null) {
            return;
        }
        // The chosen relation is written back to selectedRelation and to the preference cache, so
        // the next opening shows it without waiting for the server.
        nameView.setText(StringUtils.nullToEmpty(s.getName()));
        GroupSelection selection = new GroupSelection();
        ArrayList<GroupRelationInfo> selections = new ArrayList<GroupRelationInfo>();
        selections.add(s);
        selection.setInfos(selections);
        selectedRelation = s;
        // Same key (user, group, message type, "to", identity type) that onActivityCreated reads
        // with loadPerson and that the member-picker result writes.
        UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), "to", identityType, selection);
    }

    /**
     * Each chosen group becomes a PraiseInfo whose user id is the group id, type "cc" and userType
     * the given tag; entries are appended to the list already attached to the message.
     */
    private void addTargetMembers(List<PraiseInfo> praiseInfos, GroupSelection2 targets, String userType) {
        if (targets != null && Utility.isNotEmpty(targets.data)) {
            for (GroupInfo gn : targets.data) {
                PraiseInfo praiseInfo = new PraiseInfo();
                praiseInfo.setUserId(gn.getId());
                praiseInfo.setType("cc");
                praiseInfo.setName(gn.getName());
                praiseInfo.setUserType(userType);
                praiseInfos.add(praiseInfo);
            }
        }
    }


    /**
     * Opens the role picker for the current message type and returns under request code 307; types
     * other than 1161 and 1163 do nothing.
     */
    private void showKeyboard() {
        Intent intent;
        String mt = getMessageType();
        if ("1161".equals(mt)) { // 风采老师
            // Teacher style (1161): the current categories are passed as objects.
            intent = SelectJobFragment.newIntent(getActivity(), "106",
                    groupNumber, 1, AppResources.getString(R.string.style_select_role), categories);
            intent.putExtra("message_type", getMessageType());
        } else if ("1163".equals(mt)) { // 风采学生
            // For type 1163 onActivityCreated sets identityType to "student", so this normally
            // yields "92".
            String parentId = "teacher".equals(identityType) ? "106" : "92";
            // Stays null when no categories are selected; otherwise holds the ids of categories
            // that have one, since null ids are skipped.
            ArrayList<String> eig = null;
            if (categories != null && !categories.isEmpty()) {
                eig = new ArrayList<String>();
                for (CategoryResp.Category c : categories) {
                    if (c.getId() == null) {
                        continue;
                    }
                    eig.add(String.valueOf(c.getId()));
                }
            }
            intent = NormalActivity.newStyleRolePickerIntent(getActivity(), eig, groupNumber, false, R.string.style_select_role, parentId);
            intent.putExtra("message_type", getMessageType());
            intent.putExtra("select_mode", 2);
        } else {
            return;
        }
        startActivityForResult(intent, 307);
    }

    /**
     * Fills the form from the loaded message: the first media's file id becomes imagePath and is
     * shown through its full URL, then the title, body and roles are restored. Roles are read from
     * msgJson, the same format buildMessage writes.
     */
    private void restoreDraft() {
        if (message == null) {
            return;
        }

        List<Media> medias = message.getMedias();
        if (medias != null && !medias.isEmpty()) {
            Media media = medias.get(0);
            if (media != null) {
                if (!StringUtils.isEmpty(media.getFileId())) {
                    imagePath = media.getFileId();
                    ImageLoaderUtils.displayImageWithOptions(iconView, UrlHelper.ApiUrls.getFullUrl(imagePath), imageOptions);
                }
            }
        }

        titleEdit.setText(StringUtils.nullToEmpty(message.getTitle()));
        textEditor.setText(StringUtils.nullToEmpty(message.getContent()));

        String json = message.getMsgJson();
        // A missing or unparsable msgJson, or one with no categories, only blanks the role label;
        // the categories field keeps its previous value.
        if (StringUtils.isEmpty(json)) {
            roleValueView.setText("");
            return;
        }
        CategoryResp categoryResp = CategoryResp.parseJson(json);
        if (categoryResp == null) {
            roleValueView.setText("");
            return;
        }
        ArrayList<CategoryResp.Category> cs = categoryResp.getCategorys();
        if (cs == null || cs.isEmpty()) {
            roleValueView.setText("");
            return;
        }
        // Names are joined with "、" and the trailing separator removed, e.g. "A、B、" becomes "A、B".
        StringBuilder sb = new StringBuilder();
        for (CategoryResp.Category c : cs) {
            sb.append(StringUtils.nullToEmpty(c.getName()));
            sb.append("、");
        }
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        categories = cs;
        roleValueView.setText(sb.toString());
    }

    /**
     * Only when the raw message type is "1160" are all three range targets cleared; it is called
     * after an identity is set.
     */
    private void saveDraft() {
        if (clearGridDeleteMode()) {
            classTargets = null;
            placeTargets = null;
            groupTargets = null;
        }
    }

    /**
     * Opens the member picker for the current identity type; the result is handled under request
     * code 308.
     */
    private void openMemberSelector() {
        Intent intent = NormalActivity.newIdentityIntent(getActivity(), groupNumber, identityType);
        startActivityForResult(intent, 308);
    }

    /**
     * A new GroupManager is created on each call; the reply comes back through the weak-reference
     * listener to onRequestResponse as request 316.
     */
    private void requestRelations() {
        super.ensureHandler();
        publishService = new GroupManager(getActivity().getApplicationContext());
        publishService.queryGroupUserInfos(getCurrentUserId(), identityType, groupNumber, true, new WeakRefResponseListener(this));
    }

    /**
     * Does nothing without a selected identity or while the dialog is already on screen. The
     * dialog text is refreshed each time with the current name, and OK opens the member picker.
     */
    private void showIdentityConfirm() {
        if (selectedRelation == null) {
            return;
        }
        if (confirmDialog != null && confirmDialog.isShowing()) {
            return;
        }
        if (confirmDialog == null) {
            confirmDialog = UIAction.createCommonDialog(getActivity());
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), null);
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openMemberSelector();
                }
            });
        }
        String name = StringUtils.nullToEmpty(selectedRelation.getName());
        // This local variable hides the message field inside this method.
        String message = getString(R.string.style_select_identity_confirm, name);
        confirmDialog.setMessage(message);
        confirmDialog.show();
    }

    /**
     * @return 为空时的toast 资源
     */
    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.style_self_criticism_tip;
    }

    /**
     * @return 输入框的提示资源信息
     */
    @Override
    protected int getHintRes() {
        return R.string.style_self_criticism_hint;
    }

    /**
     * @return 布局资源id
     */
    @Override
    protected int getLayoutRes() {
        return R.layout.publish_style;
    }

    /**
     * 1162 对应 1163，1160 对应 1161
     *
     * @return 消息类型
     */
    @Override
    protected String getMessageType() {
        // Other methods compare against "1161" and "1163", so the raw types 1160 and 1162 are
        // normalised here first.
        if ("1162".equals(messageType)) {
            return "1163";
        } else if ("1160".equals(messageType)) {
            return "1161";
        }
        return super.getMessageType();
    }

    /**
     * @return 标题资源id
     */
    @Override
    protected int getTitleRes() {
        if ("1163".equals(getMessageType())) {
            return R.string.publish_student_style_title;
        } else if ("1161".equals(getMessageType())) {
            return R.string.publish_teacher_style_title;
        }
        return super.getTitleRes();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean hasContent() {
        // Any one of photo, identity, roles or title counts as content, so an identity restored
        // from the cache alone makes this true.
        return (!StringUtils.isEmpty(imagePath))
                || selectedRelation != null
                || (categories != null && !categories.isEmpty())
                || !StringUtils.isEmpty(titleEdit.getText().toString().trim())
                || super.hasContent();
    }

    /**
     * @return 是否有章节信息
     */
    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * 处理响应
     */
    @Override
    protected void onRequestResponse(cn.soldalix.groups.logic.transport.http.base.Response response) {
        // Responses can arrive after the fragment is detached, when getActivity and the views can
        // no longer be used.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 316: {
                GroupResp resp = (GroupResp) response.getData();
                // Only code 1 is treated as success; other replies are ignored and the current
                // selection stays.
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                applyGroupRelations(resp);
                return;
            }

            case 1024: {
                // Cleared first, so a failed or empty reply leaves no loaded message and
                // sendMessageToServer creates a new one.
                message = null;
                MessageResp resp = (MessageResp) response.getData();
                if (resp == null || resp.getCode() != 1) {
                    return;
                }
                List<Message> messages = resp.getMessages();
                if (messages == null || messages.isEmpty()) {
                    return;
                }
                // Only the first message of the reply is restored.
                message = messages.get(0);
                restoreDraft();
                return;
            }
            default:
                super.onRequestResponse(response);
        }
    }

    /**
     * 发送消息到服务器
     */
    @Override
    protected void sendMessageToServer() {
        // Update path: sends the base class's pendingMessage as an update to the group's message
        // URI.
        if (message != null && message.getId() != null) {
            super.ensureHandler();
            MessageManager.getInstance(getActivity().getApplicationContext())
                    .updateGroupMessage4(pendingMessage, getCurrentUserId(), 1, new WeakRefResponseListener(this), MessageManager.buildMessageUri(groupNumber));
        } else {
            super.sendMessageToServer();
        }
    }


    /**
     * 验证内容有效性并且生成消息内容
     *
     * @param needCheckEmpty 是否需要检查是否为空
     */
    @Override
    protected Message buildMessage(boolean needCheckEmpty) {
        // Checks run in order: photo, identity, roles (type 1161 only), range (except type-two
        // groups), then the base checks. Each failure shows a toast and returns null, except the
        // cases noted below, which return null silently.
        Activity a = getActivity();

        if (StringUtils.isEmpty(imagePath)) {
            showShortToast(R.string.upload_style_img_empty_toast);
            return null;
        }

        if (selectedRelation == null) {
            int key;
            // Only identity types "teacher" and "student" have a prompt. Any other value returns
            // null without a toast.
            if ("teacher".equals(identityType)) {
                key = R.string.group_members_teacher;
            } else if ("student".equals(identityType)) {
                key = R.string.user_base_info_student;
            } else {
                return null;
            }

            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, key));
            return null;
        }

        // The check passes when categories exist or when the type is not 1161, so roles are
        // mandatory only for teacher style.
        if ((categories != null && !categories.isEmpty()) || !"1161".equals(getMessageType())) {
        } else {
            showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.teacher_style_role_title));
            return null;
        }
        // The display range must be filled in only for groups that are not type two.
        if (StringUtils.isEmpty(UIAction.getTrimmedText(rangeView))&& !CommCheck.isTypeTwo(groupType)) {
            showShortToast(getStringWithArg(R.string.please_input_fmt, R.string.show_rang));
            return null;
        }
        // The base class builds the text content and returns null on its own failures.
        Message message = super.buildMessage(needCheckEmpty);
        if (message == null) {
            return null;
        }

        // Reusing the loaded message's id makes the send an update of that message.
        if (this.message != null) {
            message.setId(this.message.getId());
        }

        List<Media> medias = new ArrayList<Media>();
        // A leading "/" means a newly picked local file that has to be uploaded; a restored server
        // file id skips this block, so the message keeps whatever medias the base class set.
        if (imagePath.startsWith("/")) {
            // Compression failure or a missing compressed file aborts with null and no toast.
            String compressedPath = ImageUtils.compressImageFile(a, imagePath);
            if (StringUtils.isEmpty(compressedPath)) {
                return null;
            }
            File file = new File(compressedPath);
            if (!file.exists()) {
                return null;
            }

            Media media = new Media();
            media.setType("photo");
            media.setFileId(file.getPath());
            media.setFileName(file.getName());
            media.setSize(String.valueOf(file.length()));

            // Operation "1" adds the new photo; each media of the loaded message is then listed by
            // id with operation "d" to remove it.
            media.setOperation("1");
            medias.add(media);

            if (this.message != null) {
                List<Media> media2s = this.message.getMedias();
                if (media2s != null && !media2s.isEmpty()) {
                    for (Media m : media2s) {
                        Media mm = new Media();
                        mm.setId(m.getId());
                        mm.setOperation("d");
                        medias.add(mm);
                    }
                }

            }

            message.setMedias(medias);
        }

        // The relation's user id must be numeric, since Long.parseLong throws otherwise.
        message.setUserIdAlias(Long.parseLong(selectedRelation.getUserId()));
        message.setExtensionType(StringUtils.nullToEmpty(selectedRelation.getName()));

        // Categories are copied into new objects holding only id and name and stored as JSON in
        // msgJson; an empty list is still written. restoreDraft reads this JSON back.
        CategoryResp categoryResp = new CategoryResp();
        ArrayList<CategoryResp.Category> saveCategories = new ArrayList<CategoryResp.Category>();
        if (categories != null && !categories.isEmpty()) {
            for (CategoryResp.Category c : categories) {
                CategoryResp.Category nc = new CategoryResp.Category();
                nc.setId(c.getId());
                nc.setName(c.getName());
                saveCategories.add(nc);
            }
        }
        categoryResp.setCategorys(saveCategories);
        message.setMsgJson(categoryResp.toJsonString());

        message.setTitle(titleEdit.getText().toString().trim());

        // The list is attached before filling; recipients are appended in the order class, group,
        // place.
        ArrayList<PraiseInfo> praiseInfos = new ArrayList<PraiseInfo>();
        message.setToUsers(praiseInfos);
        addTargetMembers(praiseInfos, classTargets,"class");
        addTargetMembers(praiseInfos, groupTargets,"group");
        addTargetMembers(praiseInfos, placeTargets,"place");
        return message;
    }

    /**
     * Checks the raw messageType field, not the mapped value from getMessageType.
     */
    public boolean clearGridDeleteMode() {
        String messageType = this.messageType;
        return messageType != null && "1160".equals(messageType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ("1163".equals(getMessageType())) {
            roleKeyView.setText(R.string.student_style_role_title);
        } else if ("1161".equals(getMessageType())) {
            roleKeyView.setText(R.string.teacher_style_role_title);
        }

        // Example: raw type 1162 maps to 1163 and gives "student"; 1160 maps to 1161 and gives
        // "teacher".
        identityType = "1163".equals(getMessageType()) ? "student" :
                ("1161".equals(getMessageType()) ? "teacher" : "1");
        // 检查是否有缓存信息
        String currentUserId = getCurrentUserId();
        // No cache entry: query the server and return early, which also skips the media-title and
        // range-row steps below.
        GroupSelection gss = UserPrefsCache.loadPerson(getActivity(), currentUserId, groupNumber, getMessageType(), "to", identityType);
        if (gss == null) {
            requestRelations();
            return;
        }
        List<GroupRelationInfo> gsss = gss.getInfos();
        // A cache entry without relations falls back to the cached relation reply stored under the
        // GroupManager file key, if its code is 1.
        if (gsss == null || gsss.isEmpty()) {
            String k = GroupManager.buildGroupFileKey(currentUserId, identityType, groupNumber, null);
            GroupResp resp = Utility.readCacheFile(getActivity(), currentUserId, k, GroupResp.class);
            if (resp != null && resp.getCode() == 1) {
                applyGroupRelations(resp);
            }
        } else {
            // A cached identity is shown at once; the server query below can still replace it
            // through applyGroupRelations.
            selectedRelation = gsss.get(0);
            nameView.setText(StringUtils.nullToEmpty(selectedRelation.getName()));
        }

        requestRelations();

        Utility.getMediaTitle(getActivity(), getCurrentUserId(), groupNumber);
        // Only for raw type 1160 with an identity is the range row shown and the targets cleared.
        if(clearGridDeleteMode()&&selectedRelation!=null) {
            ViewUtil.setVisible(rangeItemView);
            saveDraft();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        // Cancelled pickers change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 306: {
                if (data == null) {
                    return;
                }
                // Only the first path is used; the picker is limited to one image in onClick.
                String[] paths = data.getStringArrayExtra("selected_paths");
                if (paths != null && paths.length > 0) {
                    imagePath = paths[0];
                    if (StringUtils.isEmpty(imagePath)) {
                        return;
                    }

                    // A local path is shown as is, unlike restoreDraft, which builds a full server
                    // URL.
                    ImageLoaderUtils.displayImageWithOptions(iconView, imagePath, imageOptions);
                }

                break;
            }

            case 307: {
                if (data == null) {
                    return;
                }

                // "json_string" is preferred over "text"; if both are empty or neither is present,
                // the roles are cleared.
                if (data.hasExtra("json_string") || data.hasExtra("text")) {
                    String s = data.getStringExtra("json_string");
                    if (StringUtils.isEmpty(s)) {
                        s = data.getStringExtra("text");
                        if (StringUtils.isEmpty(s)) {
                            categories = null;
                            roleValueView.setText("");
                            return;
                        }
                    }
                    // Entries with empty names are left out of the label but stay in categories.
                    categories = Utility.parseArrayList(s, CategoryResp.Category.class);
                    StringBuilder sb = new StringBuilder();
                    for (CategoryResp.Category c : categories) {
                        if (StringUtils.isEmpty(c.getName())) {
                            continue;
                        }
                        sb.append(c.getName());
                        sb.append("、");
                    }
                    if (sb.length() > 1) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    roleValueView.setText(sb.toString());
                } else {
                    categories = null;
                    roleValueView.setText("");
                    return;
                }
                break;
            }

            case 308: {
                if (data == null) {
                    return;
                }
                // Result of the member picker: a JSON-encoded relation under "text".
                if (!data.hasExtra("text")) {
                    return;
                }

                String result = data.getStringExtra("text");
                if (StringUtils.isEmpty(result)) {
                    return;
                }

                GroupRelationInfo groupRelationInfo = GroupRelationInfo.fromJson(result);
                if (groupRelationInfo == null) {
                    return;
                }

                // Picking the same identity again returns here and keeps everything already
                // entered.
                if (selectedRelation != null) {
                    if (StringUtils.isEqual(groupRelationInfo.getUserId(), selectedRelation.getUserId())) {
                        return;
                    }
                }

                // A different identity resets the photo, body, title and roles, then saves the new
                // identity to the cache under the same key as applyGroupRelations, clears the
                // targets for type 1160 and shows the range row.
                selectedRelation = groupRelationInfo;

                iconView.setImageResource(R.color.share_empty_color);
                imagePath = null;
                textEditor.setText("");
                titleEdit.setText("");
                categories = null;
                roleValueView.setText("");

                nameView.setText(StringUtils.nullToEmpty(groupRelationInfo.getName()));

                GroupSelection gss = new GroupSelection();
                List<GroupRelationInfo> gsss = new ArrayList<GroupRelationInfo>();
                gsss.add(groupRelationInfo);
                gss.setInfos(gsss);
                UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), "to", identityType, gss);
                saveDraft();
                if(rangeItemView!=null){
                    rangeItemView.setVisibility(View.VISIBLE);
                }
                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The icon and its row both open the image picker, limited to one image and with the
        // camera allowed; the result comes back as 306.
        if (id == R.id.icon || id == R.id.icon_item) {
            Intent intent = SelectImages.createIntent(getActivity());
            // 最多选择一张图片
            SelectImages.setMaxCount(intent, 1);
            SelectImages.setCaptureEnabled(intent, true);
            startActivityForResult(intent, 306);
        } else if (id == R.id.style_name_item) {
            // With no identity, the picker opens directly; showIdentityConfirm then returns at
            // once because selectedRelation is still null.
            if(selectedRelation==null){
                openMemberSelector();
            }
            showIdentityConfirm();
        } else if (id == R.id.style_role_item){
            showKeyboard();
        }else if(id == R.id.publish_place){
            // Passes the current target group ids, or null for an empty selection, and handles the
            // result in the callback under request code 309.
            startActivityWithCallback(SelectPublishToVscreenFragment.newIntent(getActivity(), messageType, getGroupNumber(),
                    classTargets != null && Utility.isNotEmpty(classTargets.data) ? Utility.extractGroupIdList(classTargets.data) : null,
                    groupTargets != null && Utility.isNotEmpty(groupTargets.data) ? Utility.extractGroupIdList(groupTargets.data) : null,
                    placeTargets != null && Utility.isNotEmpty(placeTargets.data) ? Utility.extractGroupIdList(placeTargets.data) : null),
                    309, new BaseFragment.ResultCallback() {
                @Override
                public void onResult(int requestCode, int resultCode, Intent data) {
                    // Each selection is read from its own extra. The label shows "all" when the
                    // total is zero, otherwise the count, e.g. 2 classes and 1 place give 3.
                    Gson gson = GsonUtil.getGson();
                    classTargets = Utility.getExtraModel(data, gson, "class_is_open_anonymous");
                    groupTargets= Utility.getExtraModel(data, gson, "end_class_initiative ");
                    placeTargets= Utility.getExtraModel(data, gson, "in_class_select_stu_push ");
                    int rangSize=0;
                    rangSize=countTargets(classTargets,rangSize);
                    rangSize=countTargets(groupTargets,rangSize);
                    rangSize=countTargets(placeTargets,rangSize);
                    if(rangSize==0){
                        rangeView.setText(R.string.publish_vscreen_rang_all);
                    }else{
                        rangeView.setText(getString(R.string.select_obj_fmt,rangSize));
                    }

                }
            });
        }else {
            super.onClick(v);
        }
    }

    @Override
    protected boolean shouldSkipLocalCheck() {
        // The local check is not skipped for this page.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String userId = getCurrentUserId();
        // Managers and all student-style posts (1163) get nameFixed.
        nameFixed = ContentQueries.GroupMember.isManager(getActivity(), groupNumber, userId, userId)
                || "1163".equals(getMessageType());

        iconView = (ImageView) view.findViewById(R.id.icon);
        iconView.setOnClickListener(this);

        ContentQueries.GroupApp groupApp = ContentQueries.GroupApp.findByGroupAndType(getActivity(), groupNumber, getMessageType(), getCurrentUserId());
        // 0 is used when the group app record is missing.
        int isAdmin = groupApp != null ? groupApp.getIsAdmin() : 0;

        // The name row is clickable when nameFixed is set or the user is admin of this group app;
        // otherwise no listener is attached.
        nameView = UIAction.bindRightAlignedClickItem(view, R.id.style_name_item, R.string.style_user_name_title,
                nameFixed || isAdmin == Constants.ToggleFlag.ENABLED.intValue() ? this : null);
        // The arrow is hidden whenever nameFixed is false, even if admin status made the row
        // clickable.
        if (!nameFixed) {
            View v = view.findViewById(R.id.style_name_item);
            v = v.findViewById(R.id.arrow);
            v.setVisibility(View.GONE);
        }

        View roleLayout = view.findViewById(R.id.style_role_item);
        roleLayout.setOnClickListener(this);

        roleValueView = (TextView) roleLayout.findViewById(R.id.value);
        roleKeyView = (TextView) roleLayout.findViewById(R.id.key);
        titleEdit = (EditText) view.findViewById(R.id.style_title);

        // The hint marks roles as required for type 1161 and optional otherwise, matching the
        // check in buildMessage.
        roleValueView.setHint("1161".equals(getMessageType()) ?
                R.string.hint_should : R.string.hint_optional);

        iconItemView = view.findViewById(R.id.icon_item);
        iconItemView.setOnClickListener(this);

        // Limits are by byte length: 400 for the body and 40 for the title.
        getEditor().setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 400)});
        titleEdit.setFilters(new InputFilter[]{new Utility.ByteLengthFilter(getActivity(), 40)});

        // White placeholders for loading, empty and failed images, resetting before each load,
        // EXIF orientation applied, and a circular crop as post-processing.
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder builder = ImageLoaderUtils.DisplayOptionsFactory.createOptionsBuilder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.EXACTLY);
        builder.showImageOnLoading(R.drawable.white);
        builder.showImageForEmptyUri(R.drawable.white);
        builder.showImageOnFail(R.drawable.white);
        builder.postProcessor(new ImageLoaderUtils.CircleBitmapProcessor(true));
        imageOptions = builder.build();
        // For type-two groups the range row is not bound, so rangeView and rangeItemView stay
        // null.
        if(!CommCheck.isTypeTwo(groupType)) {
            rangeView = UIAction.bindRequiredValueItem(view, R.id.publish_place, R.string.show_rang,
                    this, false);
            view.findViewById(R.id.publish_place).setVisibility(View.VISIBLE);
            rangeItemView=view.findViewById(R.id.publish_place);
        }
    }
}
