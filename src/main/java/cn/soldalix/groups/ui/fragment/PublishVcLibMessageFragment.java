/*
 * Screen for composing and publishing a lesson message in three parts: pre-class resources, a
 * classroom design made of single messages, and after-class resources, plus an optional chapter,
 * evaluation template, background image and challenger mode. Add menus built from the group's
 * relation types start picker activities. handleActivityResult turns their JSON results into
 * MessageDetail cards for the pre- and after-class lists, or into Message entries for the design
 * grid. Submitting first uploads queued local photos one at a time through the upload reply and
 * swaps their paths for the returned URLs. It then builds one parent message whose children carry
 * each part and publishes it. The fields below hold that draft, and the audio playback state that
 * the adapter callbacks read and update.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.VcGridLayoutManager;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.architecture.vclib.PraxisSettingDialog;
import cn.soldalix.architecture.vclib.SelectTemplateListFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.FileTransferManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.VcMemberManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.ViewImage;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.FileListResp2;
import cn.soldalix.groups.logic.transport.data.FileResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.data.Question;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SelectImages;
import cn.soldalix.groups.ui.VideoPlayer;
import cn.soldalix.groups.ui.ViewImages;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.MessageAdapter;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.AttachmentsView;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.ExpandTextLayout;
import cn.soldalix.groups.ui.view.ExpandTextView;
import cn.soldalix.groups.ui.view.ImagesView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.MessageAudiosView;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.DragTouchCallback;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.RxSchedulers;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.ToastUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.ui.comm_view.ExtendListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Implements the listener interfaces for the cards, audio bubbles, image grids, expandable text,
 * attachments and option pickers, so the adapters it builds can all call back into this one
 * object. Those callbacks write results into the draft fields below and then redraw the matching
 * adapter.
 */
@FragmentName("PublishVcLibMessageNewFragment")
public class PublishVcLibMessageFragment extends BaseFragment implements View.OnClickListener,
        MessageAudiosView.AudioLongClickListener, AudioBubbleView.AudioPlayController.PlayListener,
        ImagesView.ImageClickListener, ExpandTextLayout.ExpandListener, MessageAudiosView.AudioDeleteListener,
        AttachmentsView.AttachmentClickListener, OptionPicker.OnOptionSelectedListener, Selectable {

    /**
     * 分类
     */
    protected CategoryResp.Category category;

    /**
     * String form of the chosen category's id. It is set together with category, either from the
     * chapter argument or from the chapter picker, and is passed to the question list screen when
     * a question card is opened.
     */
    protected String categoryId;

    /**
     * 群id
     */
    protected String groupId;

    /**
     * Organisation id copied from the cached course info in onActivityCreated. It stays null when
     * no course info is stored, and it is passed to the question list screen.
     */
    protected String orgId;

    /**
     * 群号
     */
    protected String groupNumber;

    /**
     * 群名称
     */
    protected String groupName;

    /**
     * Set in onActivityCreated from the cached course info: "1" when the course item type is "28",
     * "2" for any other type, and left null when there is no course info. Only
     * startResourceActivity reads it, and only for course groups.
     */
    protected String resourceType;

    /**
     * Group type taken from the arguments. The value "23" turns on the chapter row, the chapter
     * requirement at submit, the category fields on the message and the course-specific picker
     * intents.
     */
    protected String groupType;

    /**
     * 消息类型
     */
    protected String messageType;

    /**
     * 选择的课程章节信息
     */
    protected String chapterInfo;
    /**
     * 关联的资源类型列表
     */
    protected List<GroupRelationInfo> groupRelations;

    /**
     * 课程章节名称
     */
    protected TextView chapterText;

    /**
     * 课前列表
     */
    protected ExtendListView beforeList;

    /**
     * 课后列表
     */
    protected ExtendListView afterList;

    /**
     * 课前  View
     */
    protected View beforeClassView;

    /**
     * 课后 View
     */
    protected View afterClassView;

    /**
     * 评价View
     */
    protected View evaluateItem;

    /**
     * 评价结果
     */
    protected TextView evaluateValue;

    /**
     * 图片设置
     */
    protected View imageSetting;

    /**
     * 背景图
     */
    protected ImageView bgImage;

    /**
     * 挑战者模式
     */
    protected CheckBox challengerModeCheck;


    /**
     * 挑战者模式设置
     */
    protected View challengerModeSetting;

    /**
     * 课前操作菜单
     */
    protected OptionPicker beforeClassMenu;

    /**
     * 课堂操作菜单
     */
    protected OptionPicker classDesignMenu;

    /**
     * 课后操作菜单
     */
    protected OptionPicker afterClassMenu;

    /**
     * 课前资源列表
     */
    protected List<MessageDetail> beforeResources;

    /**
     * 课后资源列表
     */
    protected List<MessageDetail> resources;

    /**
     * 消息列表
     */
    protected List<Message> messages;

    /**
     * 课堂设计列表
     */
    protected RecyclerView recyclerView;

    /**
     * 课后资源数据适配器
     */
    protected ResourceCardAdapter designAdapter;

    /**
     * 课前资源数据适配器
     */
    protected ResourceCardAdapter messageAdapter;

    /**
     * 消息资源数据适配器
     */
    protected MessageAdapter messageListAdapter;

    /**
     * 评估模板
     */
    protected TemplatePageResp.Template evaluation;

    /**
     * 文件上传
     */
    protected FileTransferManager dataService;

    /**
     * 待上传的图片
     */
    protected ArrayList<String> pendingPaths;

    /**
     * 上传之后的图片对应的地址
     */
    protected HashMap<String, String> uploadedUrls;

    /**
     * 背景图片地址
     */
    protected String bgImagePath;

    /**
     * 背景图 上传结果
     */
    protected String uploadedBgUrl;

    /**
     * 音频播放
     */
    protected AudioBubbleView.AudioPlayController audioPlayer;

    /**
     * 播放语音的tag
     */
    protected String playingTag;

    /**
     * 播放语音的路径
     */
    protected String playingPath;

    /**
     * 播放语音的url
     */
    protected String playingUrl;

    /**
     * 播放语音的ui
     */
    protected View playingView;

    /**
     * 语音是否需要从网络加载
     */
    protected boolean playingLocal;

    /**
     * 点击的数据对象
     */
    protected MessageDetail selectedItem;

    /**
     * 提示对话框
     */
    protected MessageDialog tipDialog;

    /**
     * 退出确认对话框
     */
    protected MessageDialog exitDialog;

    /**
     * 复制菜单
     */
    protected OptionPicker copyMenu;

    /**
     * 复制的文字
     */
    protected String copyText;

    /**
     * 更多操作菜单
     */
    protected OptionPicker messageMenu;

    /**
     * These three lists are handed to both ResourceCardAdapter instances when the adapters are
     * built, so they must exist before the first getMessageAdapter or getResourceAdapter call.
     * onActivityCreated creates them before binding the lists, and onDestroyView clears them.
     */
    protected ArrayList<View> cachedViews;
    protected ArrayList<String> cachedStrings;
    protected ArrayList<View> selectedViews;

    /**
     * Spacer view that is shown only while the classroom design holds at least one message.
     * updateFooterVisibility toggles it after each change to messages.
     */
    protected View footerSpace;

    /**
     * Last state of the points checkbox in the practice settings dialog. It is passed back to the
     * dialog each time the dialog opens, so the choice carries over from one question to the next.
     */
    protected boolean pointsEnabled;

    /**
     * Scroll bookkeeping for collapsing long text in beforeList. expandedId and lastExpandedId
     * identify the card being collapsed and the card last expanded. expandedHeight is the text
     * height measured at expansion, expandedTop is the card's top offset when a collapse starts,
     * and expandedPosition is its list position, used for re-selection.
     */
    protected String expandedId;
    protected String lastExpandedId;
    protected int expandedHeight;
    protected int expandedTop;
    protected int expandedPosition;

    /**
     * Lazily builds the adapter for the pre-class list (beforeResources), wiring this fragment as
     * every listener and sharing the cached lists. Its first call is in onActivityCreated, after
     * those lists are created.
     */
    protected ResourceCardAdapter getMessageAdapter() {
        if (messageAdapter == null) {
            messageAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getCurrentUserId(), cachedViews);
            messageAdapter.setShowTopPadding(true);
            messageAdapter.setFailedUrls(cachedStrings);
            messageAdapter.setShowRecommendCount(false);
            messageAdapter.setExpandListener(this);
            messageAdapter.setAudioPlayListener(this);
            messageAdapter.setAudioLongClickListener(this);
            messageAdapter.setFooterViews(selectedViews);
            messageAdapter.setAttachmentListener(this);
            messageAdapter.setTradMode(false);
            messageAdapter.setShowStatus(false);
        }
        return messageAdapter;
    }

    /**
     * Returns the FileTransferManager singleton for the activity. It is fetched on first use and
     * reused for both photo uploads and the background upload.
     */
    protected FileTransferManager getDataService() {
        if (dataService == null) {
            dataService = FileTransferManager.getInstance(getActivity());
        }
        return dataService;
    }

    /**
     * Fetches the group relation list that drives the three add menus. The needsGroupRelations
     * hook is passed as the last argument.
     */
    protected List<GroupRelationInfo> loadGroupRelations() {
        return Utility.getGroupRelationList(getActivity(), groupNumber, getCurrentUserId(), needsGroupRelations());
    }

    /**
     * Shows the challenger-mode and background-image rows when they are enabled. It asks the
     * server for both settings, and it also checks the locally stored values at once, so a row can
     * appear before the reply arrives.
     */
    protected void loadClassroomSettings() {
        String uri = ContentQueries.GroupInfo2.queryGroupId(getActivity(), ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());

        VcMemberManager manager = new VcMemberManager(getAppContext());
        // Key order matters here: the 7433 branch of onResponse reads the reply by position,
        // treating the first value as challenger mode and the second as the question background.
        manager.loadSettings(uri, new String[]{"m_classroom_challenger_mode", "m_classroom_question_background"}, new WeakRefResponseListener(this));

        ContentQueries.MessageExt cms = ContentQueries.MessageExt.findByType(getActivity(), "m_classroom_challenger_mode", getCurrentUserId());
        if (cms != null) {
            // An empty stored value counts as 0. A non-numeric value would make parseInt throw
            // NumberFormatException.
            int flag = StringUtils.isEmpty(cms.getObj()) ? 0 : Integer.parseInt(cms.getObj());
            if (Constants.ToggleFlag.ENABLED.equals(flag)) {
                challengerModeSetting.setVisibility(View.VISIBLE);
            }
        }
        ContentQueries.MessageExt cmm = ContentQueries.MessageExt.findByType(getActivity(), "m_classroom_question_background", getCurrentUserId());
        if (cmm != null) {
            int flag = StringUtils.isEmpty(cmm.getObj()) ? 0 : Integer.parseInt(cmm.getObj());
            if (Constants.ToggleFlag.ENABLED.equals(flag)) {
                imageSetting.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 是否需要分组信息
     *
     * @return 如果需要分组信息，则返回true; 否则返回false
     */
    public boolean needsGroupRelations() {
        // The base implementation always asks for relations. Subclasses may override it to change
        // the flag passed to Utility.getGroupRelationList.
        return true;
    }

    /**
     * 提交
     */
    protected void submitMessage() {
        // Course groups (type "23") must have a chapter chosen before anything else is checked.
        if ("23".equals(groupType)) {
            if (category == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.course_group_add_column));
                return;
            }
        }
        // The classroom design is required. The pre-class and after-class lists may be empty.
        if (messages == null || messages.isEmpty()) {
            showShortToast(R.string.publich_vc_lib_err_empty_design);
            return;
        }
        // Submission runs in two passes. While local photos are still queued, this pass only
        // starts the upload chain: uploadNextImage, then the upload reply for each file. Once the
        // queue is empty, sendAfterUploads calls submitMessage again, so the message below is
        // built only after every queued photo has been handled.
        if (pendingPaths != null && !pendingPaths.isEmpty()) {
            showProgress(R.string.submitting_data, false);
            uploadNextImage();
            return;
        }
        // Parent message of type "1073". Its children and extension are filled in below.
        Message message = new Message();
        message.setType("1073");
        if (!StringUtils.isEmpty(groupType)) {
            // category is non-null here, because the chapter check at the top has already returned
            // for this group type when no chapter was chosen.
            if ("23".equals(groupType)) {
                message.setCategoryId(category.getId());
                message.setCategoryName(category.getName());
                message.setTitle(category.getName());
            }
        }

        message.setStatus("1");
        Utility.fillSenderInfo(message);

        message.setLocalId(MessageManager.randomId());

        // The group number and user details are attached only when a group number was passed in.
        if (!StringUtils.isEmpty(groupNumber)) {
            message.setGroupNumber(groupNumber);
            Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        }

        // Children are appended in display order: pre-class resources tagged vcType "1", then
        // after-class resources tagged "3", then whatever Utility.convertMessagesForDisplay
        // returns for the design messages. For example, with two pre-class items and one
        // after-class item, the first three children carry vcType "1", "1", "3".
        final List<Message> mm = new ArrayList<>();
        if (beforeResources != null && !beforeResources.isEmpty()) {
            for (MessageDetail md : beforeResources) {
                String messageType = md.getType();
                Message m = new Message();
                Utility.fillMessageFromDraft(m, md, messageType, groupNumber, null);
                m.setVcType("1");
                mm.add(m);
            }
        }
        if (resources != null && !resources.isEmpty()) {
            for (MessageDetail md : resources) {
                String messageType = md.getType();
                Message m = new Message();
                Utility.fillMessageFromDraft(m, md, messageType, groupNumber, null);
                m.setVcType("3");
                mm.add(m);
            }
        }
        List<Message> messages = this.messages;
        if (messages != null && !messages.isEmpty()) {
            List<Message> dd = Utility.convertMessagesForDisplay(messages);
            if (dd != null && !dd.isEmpty()) {
                mm.addAll(dd);
            }
        }
        // The extension JSON carries the uploaded background URL (null when no background upload
        // has succeeded), challenger mode as "1" or "0", and the evaluation template id only when
        // a template was chosen.
        ActivityData data = new ActivityData();
        data.setBackgroundUrl(uploadedBgUrl);
        data.setIsChallengerMode(challengerModeCheck.isChecked() ? "1" : "0");
        if (evaluation != null) {
            data.setEvaluationId(String.valueOf(evaluation.getId()));
        }
        String extString = data.toJson();
        message.setExtension(extString);
        message.setChildren(mm);
        // Subclass hook. Returning false abandons the submission without a message, before any
        // progress dialog is shown.
        if (!checkBeforeSend(message)) {
            return;
        }

        // The reply comes back through the weak listener. onResponse's 1026 branch reads a
        // MessageResp and, on success, broadcasts a refresh and finishes with that intent.
        showProgress(R.string.submitting_data, true);
        ensureHandler();
        MessageManager.getInstance(getActivity().getApplicationContext())
                .publishGroupMessageWithFlag(message, getCurrentUserId(), true, new WeakRefResponseListener(this));
    }

    /**
     * 上传背景图
     */
    protected void uploadBackground() {
        // Starts the background upload right after the picture is chosen, passing 770 so that
        // onResponse's 770 branch stores the returned view path in uploadedBgUrl. Nothing happens
        // when no path is set.
        if (StringUtils.isNotEmpty(bgImagePath)) {
            showProgress(R.string.submitting_data, false);
            ensureHandler();
            getDataService().upload(bgImagePath, null, null, 770, null, new WeakRefResponseListener(this));
        }
    }


    /**
     * 上传图片
     */
    protected void uploadNextImage() {
        // Uploads only the head of pendingPaths. The 768 branch of onResponse removes that path,
        // records its URL and calls back here, so files go up one at a time in pick order. With
        // paths [a, b]: a is sent, its reply records a's URL and sends b, then b's reply finds the
        // queue empty and sendAfterUploads runs.
        if (pendingPaths != null && !pendingPaths.isEmpty()) {
            String path = pendingPaths.get(0);
            ensureHandler();
            getDataService().upload(path, null, null, null, new WeakRefResponseListener(this));
        } else {
            sendAfterUploads();
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Lets the activity handle back (returns false) only when nothing has been entered: no
        // chapter text, and all three lists null or empty. Otherwise it shows a confirmation
        // dialog, and the screen finishes only when that dialog's listener fires.
        if ((chapterText == null || StringUtils.isEmpty(chapterText.getText().toString()))
                && (messages == null || messages.isEmpty())
                && (beforeResources == null || beforeResources.isEmpty())
                && (resources == null || resources.isEmpty())) {
            return false;
        }
        exitDialog = UIAction.createCancelEditDialog(getActivity(), (dialogInterface, i) -> finishCurrent());
        exitDialog.show();
        return true;
    }

    /**
     * 上传完成
     */
    protected void sendAfterUploads() {
        // Rewrites each classroom-design photo whose local file still exists and has a recorded
        // URL. The local path is cleared and the URL set, so the published media point at the
        // server copy. Photos with no recorded URL keep their local path. It then re-enters
        // submitMessage, which now finds pendingPaths empty and builds the message.
        if (uploadedUrls != null && !uploadedUrls.isEmpty()) {
            List<Message> mms = messages;
            if (mms != null && !mms.isEmpty()) {
                for (Message message : mms) {
                    List<Media> list = message.getMedias();
                    if (list == null || list.isEmpty()) {
                        continue;
                    }
                    for (Media media : list) {
                        if (media != null && "photo".equals(media.getType())) {
                            String localPath = media.getLocalPath();
                            if (localPath == null) {
                                continue;
                            }
                            File file = new File(localPath);
                            if (file.exists() && uploadedUrls.containsKey(localPath)) {
                                media.setLocalPath((String) null);
                                media.setUrl(uploadedUrls.get(localPath));
                            }
                        }
                    }
                }
            }
        }
        submitMessage();
    }

    /**
     * 选择背景图
     */
    protected void openBackgroundPicker() {
        // The picker is capped at one image, and its result comes back under request code 105.
        Intent intent = SelectImages.createIntent(getActivity());
        SelectImages.setMultiSelect(intent, true);
        //选1张背景图
        SelectImages.setMaxCount(intent, 1);
        startActivityForResult(intent, 105);
    }


    /**
     * Points designAdapter at the current resources reference and redraws it. setData is needed,
     * not only a notify, because deduplication replaces the list object.
     */
    protected void refreshResourceList() {
        ResourceCardAdapter adapter = getResourceAdapter();
        adapter.setData(resources);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same as refreshResourceList, but for messageAdapter and the beforeResources reference, which
     * deduplication can also replace.
     */
    protected void refreshDesignList() {
        ResourceCardAdapter adapter = getMessageAdapter();
        adapter.setData(beforeResources);
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示课后菜单
     */
    protected void showAfterClassMenu() {
        // Builds the picker once per view from groupRelations, using each relation's numeric type
        // as the item id so that onOptionSelected can map it to a request code; id 5 is cancel.
        // Relations missing a type or a name are skipped, and a type that is not a decimal integer
        // makes parseInt throw. A picker already on screen is not shown again.
        if (afterClassMenu == null || !afterClassMenu.isShowing()) {
            if (afterClassMenu == null) {
                afterClassMenu = new OptionPicker(getActivity());
                afterClassMenu.setOnOptionSelectedListener(this);

                List<GroupRelationInfo> ll = groupRelations;
                if (ll == null) {
                    ll = new ArrayList<>();
                }
                for (GroupRelationInfo r : ll) {
                    if (r == null || r.getType() == null || r.getName() == null) {
                        continue;
                    }
                    int value = Integer.parseInt(r.getType());
                    afterClassMenu.addItem(value, r.getName());
                }
                afterClassMenu.addItemRes(5, R.string.cancel);
            }
            afterClassMenu.show();
        }
    }

    /**
     * 显示课前菜单
     */
    protected void showBeforeClassMenu() {
        // Same construction as the after-class menu, over the same relations. onOptionSelected
        // tells the two apart by picker identity.
        if (beforeClassMenu == null || !beforeClassMenu.isShowing()) {
            if (beforeClassMenu == null) {
                beforeClassMenu = new OptionPicker(getActivity());
                beforeClassMenu.setOnOptionSelectedListener(this);

                List<GroupRelationInfo> ll = groupRelations;
                if (ll == null) {
                    ll = new ArrayList<>();
                }
                for (GroupRelationInfo r : ll) {
                    if (r == null || r.getType() == null || r.getName() == null) {
                        continue;
                    }
                    int value = Integer.parseInt(r.getType());
                    beforeClassMenu.addItem(value, r.getName());
                }
                beforeClassMenu.addItemRes(5, R.string.cancel);
            }
            beforeClassMenu.show();
        }
    }


    /**
     * 显示课堂设计菜单
     */
    protected void showClassDesignMenu() {
        // Differs from the other two menus: relation types "1069" and "1002" are left out, and the
        // fixed items 3 (add picture) and 4 (add link) are added before cancel (5). No relation
        // items appear when groupRelations is null or empty.
        if (classDesignMenu == null || !classDesignMenu.isShowing()) {
            if (classDesignMenu == null) {
                classDesignMenu = new OptionPicker(getActivity());
                classDesignMenu.setOnOptionSelectedListener(this);

                List<GroupRelationInfo> ll = groupRelations;
                if (ll != null && !ll.isEmpty()) {
                    for (GroupRelationInfo r : ll) {
                        if (r == null || r.getType() == null || r.getName() == null) {
                            continue;
                        }
                        if ("1069".equals(r.getType()) || "1002".equals(r.getType())) {
                            continue;
                        }
                        int value = Integer.parseInt(r.getType());
                        classDesignMenu.addItem(value, r.getName());
                    }
                }
                classDesignMenu.addItemRes(3, R.string.add_resource_pic_title_short);
                classDesignMenu.addItemRes(4, R.string.add_resource_url_title_short);
                classDesignMenu.addItemRes(5, R.string.cancel);
            }
            classDesignMenu.show();
        }
    }

    /**
     * Drag support for the classroom design grid, with messageListAdapter as the move listener.
     * View types 1 and 2 return no flags and cannot be moved. Every other type can be dragged up,
     * down, left or right, and swiping is off because the swipe flags are 0.
     */
    protected class MessageItemTouchCallback extends DragTouchCallback {

        MessageItemTouchCallback(DragTouchCallback.ItemMoveListener listener) {
            super(listener);
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int t = viewHolder.getItemViewType();
            if (t == 1 || t == 2) {
                return 0;
            }
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                    | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
    }

    /**
     * Returns early when called before onViewCreated has set footerSpace.
     */
    protected void updateFooterVisibility() {
        if (footerSpace == null) {
            return;
        }
        footerSpace.setVisibility(messages != null && !messages.isEmpty() ? View.VISIBLE : View.GONE);
    }


    /**
     * Releases the player and clears the playing tag, path, url and view, so the next
     * playAudioItem call treats any clip as not playing. The previous bubble is reset to its idle
     * look. audioPlayer itself is kept, so a later play reuses it.
     */
    protected void stopAudioPlayback() {
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        playingTag = null;
        playingPath = null;
        playingUrl = null;
        if (playingView != null) {
            ((AudioBubbleView) playingView).resetPlayback();
            playingView = null;
        }
    }

    @Nullable
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.publish_vc_lib_message, container, false);
    }

    /**
     * Runs after onViewCreated, so beforeList, afterList and chapterText already exist here. The
     * shared cache lists are created before the adapters because both ResourceCardAdapter
     * instances take them at construction.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        cachedStrings = new ArrayList<>();
        selectedViews = new ArrayList<>();
        cachedViews = new ArrayList<>();

        beforeList.setAdapter(getMessageAdapter());
        afterList.setAdapter(getResourceAdapter());

        // The cached course info decides resourceType ("1" for item type "28", "2" otherwise) and
        // supplies orgId. Without cached course info, both stay null.
        CourseResp2.CourseItem courseItem = UserPrefsCache.loadCourseInfo(getActivity(), getCurrentUserId(), groupNumber);
        if (courseItem != null) {
            if ("28".equals(courseItem.getType())) {
                resourceType = "1";
                if (courseItem.getId() != null) {
                    String.valueOf(courseItem.getId());
                }
            } else {
                resourceType = "2";
                if (courseItem.getId() != null) {
                    String.valueOf(courseItem.getId());
                }
            }
            orgId = courseItem.getOrgId();
        }
        // Keeps the first GroupApp for each app type, so a later duplicate of a type in the query
        // result is ignored. The same map is given to both resource adapters.
        ArrayList<ContentQueries.GroupApp> groupApps = GroupManager.queryAppList(getActivity(), getCurrentUserId());
        if (groupApps != null && !groupApps.isEmpty()) {
            HashMap<String, ContentQueries.GroupApp> apps = new HashMap<>();
            for (ContentQueries.GroupApp app : groupApps) {
                String t = app.getAppType();
                if (!apps.containsKey(t)) {
                    apps.put(t, app);
                }
            }
            ResourceCardAdapter adapter = getMessageAdapter();
            getResourceAdapter().setItemInfoMap(apps);
            adapter.setItemInfoMap(apps);
        }

        // A chapter passed in the arguments is applied the same way as a chapter picked under
        // request code 103. This happens only for group type "23", the only type whose chapter row
        // is shown and whose chapterText is set.
        if (!StringUtils.isEmpty(chapterInfo) && "23".equals(groupType)) {
            CategoryResp.Category cc = CategoryResp.Category.fromJson(chapterInfo);
            if (cc != null) {
                category = cc;
                if (!StringUtils.isEmpty(String.valueOf(cc.getId()))) {
                    categoryId = String.valueOf(cc.getId());
                }
                chapterText.setText(StringUtils.emptyIfNull(cc.getName()));
            }
        }
        ensureHandler();
        loadClassroomSettings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results that carry data reach handleActivityResult. Cancelled picks, and
        // results without an intent, go to the base class.
        if (resultCode == Activity.RESULT_OK && data != null) {
            handleActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理选择结果, 45058 起的请求码分别对应课前(1)、课堂(2)、课后(3)各资源类型
     */
    protected void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches 101 and 102 break out to the shared redraw of the design grid at the end. Every
        // other branch returns on its own and refreshes its own list where needed.
        switch (requestCode) {
            case 101: {
                //添加图片
                String[] images = data.getStringArrayExtra("selected_paths");
                if (images == null || images.length < 0) {
                    return;
                }
                // Each picked file that still exists becomes a separate design message of type
                // "1100" with one photo media holding only the local path. The path is also queued
                // once in pendingPaths for upload at submit. Picking the same file twice adds two
                // messages but only one queue entry.
                for (String pt : images) {
                    File file = new File(pt);
                    if (file.exists()) {
                        Message am = new Message();
                        am.setType("1100");
                        am.setVcType("2");
                        am.setStatus("1");
                        List<Media> ll = new ArrayList<>();
                        Media m = new Media();
                        m.setType("photo");
                        m.setFileName(file.getName());
                        m.setLocalPath(pt);
                        ll.add(m);
                        am.setMedias(ll);
                        if (messages == null) {
                            messages = new ArrayList<>();
                        }
                        messages.add(am);
                        if (pendingPaths == null) {
                            pendingPaths = new ArrayList<>();
                        }
                        if (!pendingPaths.contains(pt)) {
                            pendingPaths.add(pt);
                        }
                    }
                }
            }
            break;
            case 102: {
                //添加链接
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }

                Message cc = new Message();
                cc.setType("1100");
                cc.setVcType("2");
                cc.setStatus("1");
                List<Media> ll = new ArrayList<>();
                Media m = new Media();
                m.setType("url");
                m.setUrl(path);
                ll.add(m);
                cc.setMedias(ll);
                if (messages == null) {
                    messages = new ArrayList<>();
                }
                messages.add(cc);
            }
            break;
            case 103: {
                //课程章节
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                CategoryResp.Category cc = CategoryResp.Category.fromJson(path);
                if (cc != null) {
                    category = cc;
                    if (!StringUtils.isEmpty(String.valueOf(cc.getId()))) {
                        categoryId = String.valueOf(cc.getId());
                    }
                    chapterText.setText(StringUtils.emptyIfNull(cc.getName()));
                }
                return;
            }
            case 104: {
                //评价
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    evaluation = null;
                    path = getString(R.string.vc_not_open_evaluation);
                } else {
                    evaluation = TemplatePageResp.Template.parse(path);
                    path = evaluation.getTitle();
                }
                evaluateValue.setText(path);
                return;
            }
            case 105: {
                //背景
                String[] paths = data.getStringArrayExtra("selected_paths");
                if (paths == null || paths.length < 0) {
                    return;
                }

                if (paths != null && paths.length > 0) {
                    String path = paths[0];
                    ImageLoaderUtils.displayWhiteImage(bgImage, path, null);
                    bgImagePath = path;
                    uploadBackground();
                }
                return;
            }
            // Results arrive as a JSON array of MessageDetail. The merged list is deduplicated
            // through a LinkedHashSet, which keeps first occurrences in order as judged by
            // MessageDetail equality: existing [A, B] plus picked [B, C] gives [A, B, C].
            case 45058:
            case 45064:
            case 45067:
            case 45070:
            case 45073:
            case 45076:
            case 45079: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }

                List<MessageDetail> mds = new Gson().fromJson(path, new TypeToken<List<MessageDetail>>() {
                }.getType());
                if (mds == null || mds.isEmpty()) {
                    return;
                }
                if (beforeResources == null) {
                    beforeResources = new ArrayList<>();
                }
                beforeResources.addAll(mds);
                if (beforeResources != null && !beforeResources.isEmpty()) {
                    List<MessageDetail> tt = new ArrayList<>(new LinkedHashSet<>(beforeResources));
                    if (!tt.isEmpty()) {
                        beforeResources = tt;
                    }
                }
                refreshDesignList();
                return;
            }
            // Classroom-design resource picks are not kept as MessageDetail cards. Each image,
            // audio and non-slide attachment becomes its own single-media "1100" message appended
            // to messages, so a detail with two images and one audio adds three messages.
            case 45059:
            case 45065:
            case 45068:
            case 45071:
            case 45074: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                List<MessageDetail> mds = new Gson().fromJson(path, new TypeToken<List<MessageDetail>>() {
                }.getType());
                if (mds == null || mds.isEmpty()) {
                    return;
                }
                // A null entry ends the whole handler at once, skipping the remaining details and
                // the redraw below.
                for (MessageDetail m : mds) {
                    if (m == null) {
                        return;
                    }
                    StringBuilder ids = new StringBuilder();
                    ArrayList<ContentQueries.Attachment> images = m.getImages();
                    if (images != null && !images.isEmpty()) {
                        for (ContentQueries.Attachment a : images) {
                            List<Media> medias = new ArrayList<>();
                            Media media = new Media();
                            media.setLocalPath(a.getExtension());
                            media.setUrl(a.getUrl());
                            media.setType(a.getMediaType());
                            media.setFileName(a.getName());
                            media.setThumbnail(a.getThumbnail());
                            media.setDuration(a.getDuration());
                            media.setLocalPath(a.getExtension());
                            media.setStatus("1");
                            media.setSize(a.getSize());
                            medias.add(media);

                            Message msg = new Message();
                            msg.setStatus("1");
                            msg.setType("1100");
                            msg.setVcType("2");
                            msg.setMedias(medias);
                            if (messages == null) {
                                messages = new ArrayList<>();
                            }
                            messages.add(msg);
                        }
                    }
                    ArrayList<ContentQueries.Attachment> audios = m.getAudios();
                    if (audios != null && !audios.isEmpty()) {
                        for (ContentQueries.Attachment a : audios) {
                            List<Media> medias = new ArrayList<>();
                            Media media = new Media();
                            media.setUrl(a.getUrl());
                            media.setType(a.getMediaType());
                            media.setFileName(a.getName());
                            media.setThumbnail(a.getThumbnail());
                            media.setDuration(a.getDuration());
                            media.setLocalPath(a.getExtension());
                            media.setStatus("1");
                            media.setSize(a.getSize());
                            medias.add(media);

                            Message msg = new Message();
                            msg.setStatus("1");
                            msg.setType("1100");
                            msg.setVcType("2");
                            msg.setMedias(medias);
                            if (messages == null) {
                                messages = new ArrayList<>();
                            }
                            messages.add(msg);
                        }
                    }
                    ArrayList<ContentQueries.Attachment> attachments = m.getAttachments();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (ContentQueries.Attachment a : attachments) {
                            // Slide files (ppt or pptx extension) are not added directly. Their
                            // URLs are joined for one picture-list request, whose reply appends
                            // the converted pages.
                            String ext = a.getExtension();
                            if ("ppt".equals(ext) || "pptx".equals(ext)) {
                                // 课件需要先获取转换后的图片
                                ids.append(a.getUrl());
                                ids.append(",");
                            } else {
                                List<Media> medias = new ArrayList<>();
                                Media media = new Media();
                                media.setUrl(a.getUrl());
                                media.setType(a.getMediaType());
                                media.setFileName(a.getName());
                                media.setThumbnail(a.getThumbnail());
                                media.setDuration(a.getDuration());
                                media.setLocalPath(a.getExtension());
                                media.setStatus("1");
                                media.setSize(a.getSize());
                                medias.add(media);

                                Message msg = new Message();
                                msg.setStatus("1");
                                msg.setType("1100");
                                msg.setVcType("2");
                                msg.setMedias(medias);
                                if (messages == null) {
                                    messages = new ArrayList<>();
                                }
                                messages.add(msg);
                            }
                        }
                        // Drops the trailing comma: URLs u1 and u2 build "u1,u2," and are sent as
                        // "u1,u2". The request is made per detail, so two details with slides
                        // issue two requests.
                        if (ids.length() > 0) {
                            ids.deleteCharAt(ids.length() - 1);
                            ensureHandler();
                            showProgress(getString(R.string.loading_data), true);
                            new VcMemberManager(getActivity().getApplicationContext()).loadVcPictureList(getCurrentUserId(), ids.toString(), new WeakRefResponseListener(this));
                            // The remaining picked resources are still processed. The list is
                            // rebound again when the 7430 response has appended the pictures.
                            continue;
                        }
                    }
                }
                updateFooterVisibility();
                messageListAdapter.setMessages(messages);
                messageListAdapter.notifyDataSetChanged();
                return;
            }
            // Same merge and deduplication as the pre-class branch, applied to resources and
            // redrawn through designAdapter.
            case 45060:
            case 45066:
            case 45069:
            case 45072:
            case 45075:
            case 45078:
            case 45081: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }

                List<MessageDetail> mds = new Gson().fromJson(path, new TypeToken<List<MessageDetail>>() {
                }.getType());
                if (mds == null || mds.isEmpty()) {
                    return;
                }
                if (resources == null) {
                    resources = new ArrayList<>();
                }
                resources.addAll(mds);
                if (resources != null && !resources.isEmpty()) {
                    List<MessageDetail> tt = new ArrayList<>(new LinkedHashSet<>(resources));
                    if (!tt.isEmpty()) {
                        resources = tt;
                    }
                }
                refreshResourceList();
                return;
            }
            // A single pre-class question pick arrives as one MessageDetail JSON and is appended
            // without deduplication.
            case 45061: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                MessageDetail md = MessageDetail.parse(path);
                if (md == null) {
                    return;
                }
                if (beforeResources == null) {
                    beforeResources = new ArrayList<>();
                }
                beforeResources.add(md);
                refreshDesignList();
                return;
            }
            // Each picked question becomes a "1047" design message whose content is the question
            // JSON. These are the messages whose points and countdown the practice settings dialog
            // later syncs.
            case 45062: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                PushContent pushContent = PushContent.parse(path);
                if (pushContent == null) {
                    return;
                }
                List<Question> questions = pushContent.getQuestions();
                if (questions == null || questions.isEmpty()) {
                    return;
                }
                if (messages == null) {
                    messages = new ArrayList<>();
                }
                for (Question question : questions) {
                    Message msg = new Message();
                    msg.setStatus("1");
                    msg.setType("1047");
                    msg.setContent(question.toJson());
                    msg.setVcType("2");
                    messages.add(msg);
                }
                updateFooterVisibility();
                messageListAdapter.setMessages(messages);
                messageListAdapter.notifyDataSetChanged();
                return;
            }
            // A single after-class question pick is appended to resources without deduplication.
            case 45063: {
                String path = data.getStringExtra("text");
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                MessageDetail md = MessageDetail.parse(path);
                if (md == null) {
                    return;
                }
                if (resources == null) {
                    resources = new ArrayList<>();
                }
                resources.add(md);
                refreshResourceList();
                return;
            }
            // Unknown request codes go to the base class and skip the redraw.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
        // Shared redraw for the image and link branches: footer visibility first, then the adapter
        // is pointed at messages, which may have been created during this call.
        updateFooterVisibility();
        messageListAdapter.setMessages(messages);
        messageListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResponse(Response response) {
        // Responses can arrive after the fragment is detached. They are dropped here because every
        // branch uses getActivity() or views.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int reqId = request.getRequestId();
        switch (reqId) {
            // Photo upload reply. The request's form-data key is the local path; it is removed
            // from pendingPaths and mapped to the returned view path before the next upload
            // starts. A reply without a view path stops the chain with a toast. A failed code
            // dismisses progress and falls through to showResponseMessage below.
            case 768: {
                FileResp cr = (FileResp) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    FileResp.FileInfo info = cr.getFile();
                    if (info != null && !StringUtils.isEmpty(info.getViewpath())) {
                        String url = info.getViewpath();
                        FileTransferManager.UploadFormData formData = (FileTransferManager.UploadFormData) request.getData();
                        String path = formData.getKey();
                        if (pendingPaths.contains(path)) {
                            pendingPaths.remove(path);
                        }
                        if (uploadedUrls == null) {
                            uploadedUrls = new HashMap<>();
                        }
                        uploadedUrls.put(path, url);
                        uploadNextImage();
                        return;
                    }
                    showShortToast(R.string.action_failed);
                    dismissProgress();
                    return;
                }
                dismissProgress();
            }
            break;
            // Background upload reply. Only uploadedBgUrl is set; pendingPaths and the submission
            // are left untouched.
            case 770: {
                FileResp cr = (FileResp) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    FileResp.FileInfo info = cr.getFile();
                    if (info != null && !StringUtils.isEmpty(info.getViewpath())) {
                        String url = info.getViewpath();
                        ((FileTransferManager.UploadFormData) request.getData()).getKey();
                        uploadedBgUrl = url;
                    } else {
                        showShortToast(R.string.action_failed);
                    }
                    dismissProgress();
                    return;
                }
                dismissProgress();
            }
            break;
            // On success, the refresh broadcast is sent locally and the same intent is handed to
            // setResultAndFinish. On failure, the break leads to showResponseMessage.
            case 1026: {
                dismissProgress();
                BaseResp cr = (MessageResp) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    Intent intent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    setResultAndFinish(intent);
                    return;
                }
            }
            break;
            // Picture-list reply for slide files. Each file mark holds a JSON array of FileItem.
            // An empty mark is skipped and one that fails to parse is logged and skipped, so one
            // bad mark does not drop the others. Every parsed item becomes a design message
            // through addImageMessages, followed by a single redraw.
            case 7430: {
                dismissProgress();
                FileListResp2 cr = (FileListResp2) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    List<FileListResp2.FileMark> marks = cr.getFiles();
                    if (marks == null) {
                        return;
                    }
                    Type type = new TypeToken<ArrayList<FileListResp2.FileItem>>() {
                    }.getType();
                    List<FileListResp2.FileItem> tt;
                    for (FileListResp2.FileMark mark : marks) {
                        String pic = mark.getMark();
                        if (StringUtils.isEmpty(pic)) {
                            continue;
                        }
                        try {
                            tt = GsonUtil.getGson().fromJson(pic, type);
                        } catch (Exception e) {
                            FileLogger.errorWithThrowable("PublishVcLibMessageV1Fragment", "mark fromJson error", e);
                            continue;
                        }
                        if (tt == null || tt.isEmpty()) {
                            continue;
                        }
                        addImageMessages(tt);
                    }
                    updateFooterVisibility();
                    messageListAdapter.setMessages(messages);
                    messageListAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Settings reply, read by position: index 0 is challenger mode and index 1 is the
            // question background. A value equal to the string form of ToggleFlag.ENABLED reveals
            // the row. Rows are never hidden here, so a row already shown from the local cache
            // stays visible.
            case 7433: {
                dismissProgress();
                CategoryResp cr = (CategoryResp) response.getData();
                if (cr != null && cr.getCode() == 1) {
                    List<MetaData> vv = cr.getMetaDataList();
                    if (Utility.isNotEmpty(vv)) {
                        MetaData value = vv.get(0);
                        if (String.valueOf(Constants.ToggleFlag.ENABLED).equals(value.getObj())) {
                            challengerModeSetting.setVisibility(View.VISIBLE);
                        }
                        value = vv.size() > 1 ? vv.get(1) : null;
                        if (value != null && String.valueOf(Constants.ToggleFlag.ENABLED).equals(value.getObj())) {
                            imageSetting.setVisibility(View.VISIBLE);
                        }
                    }
                    return;
                }
            }
            break;
            default:
                super.onResponse(response);
                return;
        }
        // Reached only by branches that break: the failure paths of 768, 770, 1026 and 7433.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    /**
     * Tags the tip and add buttons with R.id.before_class under R.id.tag_id; onClick reads that
     * tag to choose the tip text or the menu. The list is bound to its field here because
     * onActivityCreated sets its adapter.
     */
    protected void initBeforeClassView(View view) {
        int id = R.id.before_class;
        beforeClassView = view.findViewById(R.id.before_class);
        UIAction.setBackgroundKeepPadding(beforeClassView, R.drawable.bg_pref_item_divider_none);

        ((TextView) beforeClassView.findViewById(R.id.title)).setText(R.string.before_class_resource);
        View ctl = beforeClassView.findViewById(R.id.tip);
        ctl.setTag(R.id.tag_id, id);
        ctl.setOnClickListener(this);
        ctl = beforeClassView.findViewById(R.id.add_content);
        ctl.setTag(R.id.tag_id, id);
        ctl.setOnClickListener(this);

        beforeList = (ExtendListView) view.findViewById(R.id.before_list);
        beforeList.setInScrollContainer(true);
    }

    /**
     * The four section headers reuse the same child ids for their tip and add buttons, so each
     * button carries its section id in the R.id.tag_id tag and onClick branches on that tag.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.publish_vc_lib_title);
        UIAction.setSubTitleText(this, StringUtils.emptyIfNull(groupName));
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

        View cl = view.findViewById(R.id.chapter_item);
        // The chapter row is active only for group type "23". Otherwise it is hidden and
        // chapterText stays null, which onBackPressed allows for.
        if ("23".equals(groupType)) {
            cl.setOnClickListener(this);
            chapterText = (TextView) view.findViewById(R.id.chapter_item_value);
        } else {
            cl.setVisibility(View.GONE);
        }

        initBeforeClassView(view);

        View cv = view.findViewById(R.id.class_design);
        UIAction.setBackgroundKeepPadding(cv, R.drawable.bg_pref_item_divider_none);
        ((TextView) cv.findViewById(R.id.title)).setText(R.string.classroom_design);
        View ctl = cv.findViewById(R.id.tip);
        ctl.setTag(R.id.tag_id, R.id.class_design);
        ctl.setOnClickListener(this);

        ctl = cv.findViewById(R.id.add_content);
        ctl.setTag(R.id.tag_id, R.id.class_design);
        ctl.setOnClickListener(this);

        afterClassView = view.findViewById(R.id.after_class);
        footerSpace = view.findViewById(R.id.footer_space);

        UIAction.setBackgroundKeepPadding(afterClassView, R.drawable.bg_pref_item_divider_none);
        ((TextView) afterClassView.findViewById(R.id.title)).setText(R.string.after_class_resource);
        ctl = afterClassView.findViewById(R.id.tip);
        ctl.setTag(R.id.tag_id, R.id.after_class);
        ctl.setOnClickListener(this);
        ctl = afterClassView.findViewById(R.id.add_content);
        ctl.setTag(R.id.tag_id, R.id.after_class);
        ctl.setOnClickListener(this);

        afterList = (ExtendListView) view.findViewById(R.id.after_list);
        afterList.setInScrollContainer(true);

        evaluateItem = view.findViewById(R.id.evaluate_item);
        ((TextView) evaluateItem.findViewById(R.id.title)).setText(R.string.evaluate_class);
        ctl = evaluateItem.findViewById(R.id.tip);
        ctl.setTag(R.id.tag_id, R.id.evaluate);
        ctl.setOnClickListener(this);
        ctl = evaluateItem.findViewById(R.id.add_content);
        ctl.setTag(R.id.tag_id, R.id.evaluate);
        ctl.setOnClickListener(this);

        evaluateValue = (TextView) view.findViewById(R.id.value);
        evaluateItem.setOnClickListener(this);

        imageSetting = view.findViewById(R.id.image_setting);
        imageSetting.findViewById(R.id.add_bg).setOnClickListener(this);
        bgImage = (ImageView) imageSetting.findViewById(R.id.bg_img);
        challengerModeSetting = view.findViewById(R.id.item_challenger_mode_setting);
        // No change listener is attached; the checkbox state is read only at submit time.
        challengerModeCheck = UIAction.setCheckBoxItemWithListener(view, R.id.item_challenger_mode_setting,
                R.string.challenger_mode, false, (CompoundButton.OnCheckedChangeListener) null);

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // setHasFixedSize and the layout manager are applied only on API level GINGERBREAD and
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.setHasFixedSize(true);
        }
        // Two-column grid. ViewTypeSpanLookup decides how many columns each row takes.
        final GridLayoutManager layoutManager = new VcGridLayoutManager(getActivity().getApplicationContext(), 2, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new ViewTypeSpanLookup());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            recyclerView.setLayoutManager(layoutManager);
        }
        // The header and footer are taken out of the inflated layout and given
        // RecyclerView.LayoutParams, because a view can have only one parent and RecyclerView
        // children need its own layout params type. The adapter then places them around the design
        // messages.
        View header = view.findViewById(R.id.header);
        View footer = view.findViewById(R.id.footer);
        ((ViewGroup) header.getParent()).removeView(header);
        header.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) footer.getParent()).removeView(footer);
        footer.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        // The design adapter sends message clicks to messageClickListener, which opens the
        // practice settings, and its item clicks, including delete, to this fragment.
        messageListAdapter = new MessageAdapter(getActivity(), getCurrentUserId(), false, messageClickListener);
        messageListAdapter.setShowDelete(true);
        messageListAdapter.setRecyclable(true);
        messageListAdapter.setItemClickListener(this);
        messageListAdapter.setHeaderView(header);
        messageListAdapter.setFooterView(footer);
        recyclerView.setAdapter(messageListAdapter);

        ItemTouchHelper.Callback callback = new MessageItemTouchCallback(messageListAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Multi-select image picker; the result is handled under 101.
     */
    protected void pickImages() {
        Intent intent = SelectImages.createIntent(getActivity());
        SelectImages.setMultiSelect(intent, true);
        startActivityForResult(intent, 101);
    }

    /**
     * URL input screen; the entered text comes back under 102 as a link.
     */
    protected void pickTextContent() {
        Intent intent = NormalActivity.newUrlInputIntent(getActivity());
        startActivityForResult(intent, 102);
    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(final View v) {
        // One handler serves the title buttons, the section header buttons, the card action and
        // more buttons, and the design adapter's delete button, telling them apart by view id.
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.chapter_item) {
            if ("23".equals(groupType)) {
                Intent intent = NormalActivity.newChapterIntent(getActivity(),
                        groupNumber, groupName, "", messageType, "", "");
                intent.putExtra("group_type", groupType);
                startActivityForResult(intent, 103);
            }
        } else if (id == R.id.add_content) {
            // The section comes from the tag set when the view was built. The evaluation section
            // opens the template picker directly instead of a menu.
            Integer tv = (Integer) v.getTag(R.id.tag_id);
            if (tv == null) {
                return;
            }
            if (R.id.before_class == tv) {
                showBeforeClassMenu();
            } else if (R.id.class_design == tv) {
                showClassDesignMenu();
            } else if (R.id.after_class == tv) {
                showAfterClassMenu();
            } else if (R.id.evaluate == tv) {
                startActivityForResult(SelectTemplateListFragment.newIntent(getActivity(), groupId, groupNumber, messageType), 104);
            }
        } else if (id == R.id.evaluate_item) {
            Intent intent = SelectTemplateListFragment.newIntent(getActivity(), groupId, groupNumber, messageType);
            startActivityForResult(intent, 104);
        } else if (id == R.id.tip) {
            Integer tv = (Integer) v.getTag(R.id.tag_id);
            if (tv == null) {
                return;
            }
            int id1;
            if (R.id.before_class == tv) {
                id1 = R.string.before_class_resource_tip;
            } else if (R.id.class_design == tv) {
                id1 = R.string.classroom_design_tip;
            } else if (R.id.after_class == tv) {
                id1 = R.string.after_class_resource_tip;
            } else if (R.id.evaluate == tv) {
                id1 = R.string.evaluate_resource_tip;
            } else {
                return;
            }
            showTipDialog(getString(id1));
        } else if (id == R.id.action_item) {
            // Only question ("1047") and practice ("1069") cards open a screen. A question card
            // opens the list of those of its questions whose ids are non-null and non-zero; if
            // none qualify, nothing opens.
            MessageDetail data = (MessageDetail) v.getTag();
            if (data == null) {
                return;
            }
            String type = data.getType();
            Intent intent;
            if ("1047".equals(type)) {
                String extString = data.getExtension();
                if (StringUtils.isEmpty(extString)) {
                    return;
                }
                PushContent pushContent = PushContent.parse(extString);
                if (pushContent == null) {
                    return;
                }
                List<Question> questions = pushContent.getQuestions();
                if (questions == null || questions.isEmpty()) {
                    return;
                }

                ArrayList<String> ids = new ArrayList<>();
                for (Question question : questions) {
                    if (question.getId() != null && question.getId() != 0L) {
                        ids.add(String.valueOf(question.getId()));
                    }
                }
                if (!ids.isEmpty()) {
                    intent = NormalActivity.newQuestionListIntent(getActivity(), ids, categoryId, orgId);
                } else {
                    return;
                }
            } else if ("1069".equals(type)) {
                String extString = data.getExtension();
                if (StringUtils.isEmpty(extString)) {
                    return;
                }
                PushContent pushContent = PushContent.parse(extString);
                if (pushContent == null || pushContent.getPraxisId() == null) {
                    return;
                }
                intent = NormalActivity.newPraxisIntent(getActivity(), String.valueOf(pushContent.getPraxisId()), groupNumber, data.getTitle());
                intent.putExtra("from_vc", true);
            } else {
                return;
            }
            startActivity(intent);
        } else if (id == R.id.more) {
            MessageDetail data = (MessageDetail) v.getTag();
            if (data == null) {
                return;
            }
            showMessageMenu(data);
        } else if (id == R.id.delete) {
            // Removes the tagged message. When items remain, only the removed row is animated, at
            // index + 1 to step over the header view placed first in the adapter. When the list is
            // now empty or the message was not found, the adapter is rebound in full.
            Message data = (Message) v.getTag();
            int index = -1;
            if (messages != null) {
                index = messages.indexOf(data);
                messages.remove(data);
            }
            updateFooterVisibility();
            if (index >= 0 && messages != null && !messages.isEmpty()) {
                messageListAdapter.notifyItemRemoved(index + 1);
            } else {
                messageListAdapter.setMessages(messages);
                messageListAdapter.notifyDataSetChanged();
            }
        } else if (id == R.id.title_right_img_btn) {
            submitMessage();
        } else if (id == R.id.add_bg) {
            openBackgroundPicker();
        }
    }

    /**
     * Twin of getMessageAdapter for the after-class list. Both adapters share the same cached
     * lists and listeners.
     */
    protected ResourceCardAdapter getResourceAdapter() {
        if (designAdapter == null) {
            designAdapter = new ResourceCardAdapter(this, getActivity(), this, this, getCurrentUserId(), cachedViews);
            designAdapter.setShowTopPadding(true);
            designAdapter.setFailedUrls(cachedStrings);
            designAdapter.setShowRecommendCount(false);
            designAdapter.setExpandListener(this);
            designAdapter.setAudioPlayListener(this);
            designAdapter.setAudioLongClickListener(this);
            designAdapter.setFooterViews(selectedViews);
            designAdapter.setAttachmentListener(this);
            designAdapter.setTradMode(false);
            designAdapter.setShowStatus(false);
        }
        return designAdapter;
    }

    /**
     * Of the grid's two columns, view types 1 and 2 take both and every other type takes one, so
     * two ordinary design items sit side by side. Before the adapter exists, every position takes
     * one column.
     */
    protected class ViewTypeSpanLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            MessageAdapter adapter = messageListAdapter;
            if (adapter == null) {
                return 1;
            }
            int type = adapter.getItemViewType(position);
            if (type == 1 || type == 2) {
                return 2;
            }
            return 1;
        }
    }

    /**
     * Opens the practice settings dialog for the clicked design message, creating the dialog once
     * per fragment instance. Confirming stores the points flag. It then either copies the
     * confirmed question's points and countdown into every other "1047" message or, when the flag
     * is off, clears them in each.
     */
    protected View.OnClickListener messageClickListener = new View.OnClickListener() {
        protected PraxisSettingDialog dialog;

        @Override
        public void onClick(View v) {
            Message msg = (Message) v.getTag();
            if (msg != null) {
                if (dialog == null) {
                    dialog = new PraxisSettingDialog(getActivity());
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog1) {
                            dialog.resetSync();
                        }
                    });
                    dialog.setConfirmListener(new PraxisSettingDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm(final Message msg, final Question question, final boolean checked) {
                            pointsEnabled = checked;
                            // 把分数和倒计时设置同步到其它习题
                            io.reactivex.Observable.fromIterable(messages).compose(RxSchedulers.IoScheduler.get())
                                    .filter(new io.reactivex.functions.Predicate<Message>() {
                                        @Override
                                        public boolean test(Message message) {
                                            return msg != message && "1047".equals(message.getType());
                                        }
                                    })
                                    .map(new io.reactivex.functions.Function<Message, Message>() {
                                        @Override
                                        public Message apply(Message message) {
                                            String ext = message.getContent();
                                            if (StringUtils.isEmpty(ext)) {
                                                ToastUtils.showToast(getActivity(), R.string.praxis_info_error);
                                                return message;
                                            }
                                            // A message whose content is empty, or does not parse
                                            // to a question with an id, is passed through
                                            // unchanged after a toast.
                                            Question ques = Question.parse(ext);
                                            if (ques == null || ques.getId() == null) {
                                                ToastUtils.showToast(getActivity(), R.string.praxis_info_error);
                                                return message;
                                            }
                                            ques.points = checked ? question.points : null;
                                            ques.countdownTime = checked ? question.countdownTime : null;
                                            message.setContent(ques.toJson());
                                            return message;
                                        }
                                    }).subscribe(new io.reactivex.functions.Consumer<Message>() {
                                @Override
                                public void accept(Message message) throws Exception {
                                }
                            });
                        }
                    });
                }
                dialog.showFor(msg, pointsEnabled);
            }
        }
    };

    /**
     * 显示更多操作菜单
     *
     * @param data 设置的数据
     */
    protected void showMessageMenu(MessageDetail data) {
        // selectedItem is updated even while the menu is already showing, so a delete chosen from
        // the open menu acts on the card tapped last. The menu is rebuilt each time with delete
        // (1) and cancel (5).
        if (data == null) {
            return;
        }

        selectedItem = data;

        if (messageMenu != null && messageMenu.isShowing()) {
            return;
        }

        if (messageMenu == null) {
            messageMenu = new OptionPicker(getActivity());
            messageMenu.setOnOptionSelectedListener(this);
        } else {
            messageMenu.clear();
        }
        messageMenu.addItemRes(1, R.string.delete);
        messageMenu.addItemRes(5, R.string.cancel);
        messageMenu.show();
    }

    /**
     * Creates a new dialog on each call and keeps only the latest in tipDialog, which
     * onDestroyView dismisses.
     */
    protected void showTipDialog(String content) {
        tipDialog = UIAction.createDialog(getActivity());
        tipDialog.setMessage(content);
        tipDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), (DialogInterface.OnClickListener) null);
        tipDialog.show();
    }

    /**
     * Reads the group and message context from the arguments, which must be set; chapter info is
     * optional. Relations are loaded here, before any view exists, because the add menus are built
     * from them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        groupId = bundle.getString("group_id");
        groupNumber = bundle.getString("group_number");
        groupName = bundle.getString("group_name");
        groupType = bundle.getString("group_type");
        messageType = bundle.getString("message_type");
        if (bundle.containsKey("chapter_info_text")) {
            chapterInfo = bundle.getString("chapter_info_text");
        }

        groupRelations = loadGroupRelations();
    }

    /**
     * Dismisses and drops every picker and dialog so they are recreated against the next view. It
     * also clears the shared adapter lists and releases the audio player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (messageMenu != null) {
            if (messageMenu.isShowing()) {
                messageMenu.dismiss();
            }
            messageMenu = null;
        }
        if (copyMenu != null) {
            if (copyMenu.isShowing()) {
                copyMenu.dismiss();
            }
            copyMenu = null;
        }
        if (beforeClassMenu != null) {
            if (beforeClassMenu.isShowing()) {
                beforeClassMenu.dismiss();
            }
            beforeClassMenu = null;
        }
        if (classDesignMenu != null) {
            if (classDesignMenu.isShowing()) {
                classDesignMenu.dismiss();
            }
            classDesignMenu = null;
        }
        if (afterClassMenu != null) {
            if (afterClassMenu.isShowing()) {
                afterClassMenu.dismiss();
            }
            afterClassMenu = null;
        }
        if (cachedViews != null) {
            cachedViews.clear();
        }
        if (cachedStrings != null) {
            cachedStrings.clear();
        }
        if (selectedViews != null) {
            selectedViews.clear();
        }
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        if (tipDialog != null) {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
            tipDialog = null;
        }
        if (exitDialog != null) {
            if (exitDialog.isShowing()) {
                exitDialog.dismiss();
            }
            exitDialog = null;
        }
    }

    /**
     * Does not play anything. It only syncs the given bubble's look with the current playback
     * through updateAudioBubble.
     */
    @Override
    public void onAudioLongClick(MessageAudiosView adapter, View view, View displayView, Object data) {
        updateAudioBubble(displayView, data);
    }

    /**
     * A null attachment stops playback. Otherwise the adapter's R.id.tag_obj tag is passed as the
     * local key, which playAudioItem uses for the cache lookup and as the player tag.
     */
    @Override
    public void onAudioClick(MessageAudiosView adapter, View view, View displayView, Object data) {
        ContentQueries.Attachment attr = (ContentQueries.Attachment) data;
        if (attr == null) {
            stopAudioPlayback();
            return;
        }
        playAudioItem(view, displayView, attr, (String) adapter.getTag(R.id.tag_obj), null);
    }

    /**
     * Opens an attachment by media type. Links go to the in-app web page and videos to the player.
     * Office or text files open through the server's file view page, and any other file opens
     * through FileViewLauncher with its size limit.
     */
    @Override
    public void onItemClick7(AttachmentsView adapter, View displayView, Object data, Object itemData) {

        if (itemData == null) {
            return;
        }
        ContentQueries.Attachment attr = (ContentQueries.Attachment) itemData;
        String mediaTypes = attr.getMediaType();
        if ("url".equals(mediaTypes)) {
            String pp = attr.getUrl();
            if (!StringUtils.isEmpty(pp)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), StringUtils.emptyIfNull(attr.getName()), pp);
                startActivity(intent);
            }
        } else if ("video".equals(mediaTypes)) {
            String downloadTag;
            final int localStatus = attr.getStatus();
            String localPath = attr.getLocalPath();

            // The stored local copy is used only when its status is 100 and the file exists.
            // Otherwise the full remote URL is played.
            if (localStatus != 100 || StringUtils.isEmpty(localPath) || !new File(localPath).exists()) {
                localPath = UrlHelper.ApiUrls.getFullUrl(attr.getUrl());
            }

            downloadTag = attr.getDownloadTag();
            Intent it = VideoPlayer.newIntent(getActivity(), ClassTreeContract.AttaUris.attaUri,
                    null, localPath, attr.getName(), downloadTag, true);
            startActivity(it);

        } else {
            String pp = attr.getUrl();
            String ff = attr.getName();
            if (Utility.isOfficeOrTextFile(ff)) {
                Intent intent = ViewWebPage.newIntent(getActivity(), ff,
                        UrlHelper.ApiUrls.formatUrl("/commons/file/view/%1$s", new Object[]{pp}));
                ViewWebPage.putAttachmentId(intent, attr.getDownloadTag());
                ViewWebPage.putAttachmentUri(intent, ClassTreeContract.AttaUris.attaUri);
                startActivity(intent);
            } else {
                if (!StringUtils.isEmpty(pp)) {
                    pp = UrlHelper.ApiUrls.getFullUrl(pp);
                }
                // A missing or non-numeric size becomes 0 before it is passed to FileViewLauncher.
                long fileMaxSize = 0;
                String size = attr.getSize();
                if (!StringUtils.isEmpty(size)) {
                    try {
                        fileMaxSize = Long.parseLong(size);
                    } catch (Exception e) {
                        fileMaxSize = 0;
                    }
                }
                FileViewLauncher.openFileForResult(this, ClassTreeContract.AttaUris.attaUri, null,
                        pp, null, attr.getName(),
                        fileMaxSize, true, 0);
            }
        }
    }

    /**
     * Both resource adapters are redrawn so the bubble that was playing goes back to idle.
     */
    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController player, String info) {
        stopAudioPlayback();
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        if (designAdapter != null) {
            designAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController player, String path, String info) {
        // A failure for any clip other than the one now selected is ignored, so switching clips
        // during a download does not stop the new one.
        if (!path.equals(playingTag)) {
            return;
        }
        stopAudioPlayback();
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        if (designAdapter != null) {
            designAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController player, String path, String tag, String localPath) {
        // Plays the downloaded file only if it is still the selected clip. path is passed as the
        // key, so playingTag stays the same. No bubble is passed, so playingView becomes null.
        if (!path.equals(playingTag)) {
            return;
        }
        playAudio(localPath, null, tag, path, false, null);
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        if (designAdapter != null) {
            designAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController player, String tag) {
        // After playback ends, state is cleared and both adapters are redrawn, as on a play error.
        stopAudioPlayback();
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
        if (designAdapter != null) {
            designAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Type "1033" cards first try ResourceMessageHelper.showPositions and stop if it handled the
     * tap. Otherwise all of the card's images open read-only, starting from the first.
     */
    @Override
    public void onImageClick(ImagesView images, View iv) {
        MessageDetail messageDetail = (MessageDetail) images.getTag();
        if (messageDetail == null) {
            return;
        }
        if ("1033".equals(messageDetail.getType())) {
            if (ResourceMessageHelper.showPositions(this, getActivity(), messageDetail)) {
                return;
            }
        }
        ArrayList<ViewImage> iis = new ArrayList<>();
        for (ContentQueries.Attachment ii : messageDetail.getImages()) {
            ViewImage viewImage = new ViewImage();
            viewImage.setRemoteUri(ii.getUrl());
            iis.add(viewImage);
        }

        Intent intent = ViewImages.newIntentForImages(getActivity(), iis, 0);
        ViewImages.setReadOnly(intent, true);
        startActivity(intent);
    }

    @Override
    public void onImageItemClick(ImagesView images, AdapterView<?> parent, View view, int position) {
        MessageDetail messageDetail = (MessageDetail) images.getTag();
        if (messageDetail == null) {
            return;
        }
        // Type "1033" cards have an extra leading cell. Position 0 goes to showPositions and later
        // positions are shifted down, so a tap at position 3 opens image 2. If showPositions
        // declines, position 0 opens the first image.
        if ("1033".equals(messageDetail.getType())) {
            if (position == 0) {
                if (ResourceMessageHelper.showPositions(this, getActivity(), messageDetail)) {
                    return;
                }
            } else {
                position = position - 1;
            }
        }

        ArrayList<ViewImage> iis = new ArrayList<>();
        for (ContentQueries.Attachment ii : messageDetail.getImages()) {
            ViewImage viewImage = new ViewImage();
            viewImage.setRemoteUri(ii.getUrl());

            iis.add(viewImage);
        }

        Intent intent = ViewImages.newIntentForImages(getActivity(), iis, position);
        ViewImages.setReadOnly(intent, true);
        ViewImages.putShowIndexBar(intent, true);
        startActivity(intent);
    }

    /**
     * On collapse, the list is repositioned by the height change so the card does not jump. This
     * applies when the same card was the last one expanded, its expanded height is known and its
     * top is above the list's edge. With a measured height of 200, an expanded height of 600 and a
     * top of -300, the first visible row is set at -700. Otherwise the card's position is saved
     * for onAfterToggle. On expand, the card's id and text height are recorded.
     */
    @Override
    public void onBeforeToggle(ExpandTextLayout view, ExpandTextView textView, View ddTv, boolean toExpand) {
        View itemView = (View) view.getTag();
        if (!toExpand) {
            if (itemView == null) {
                return;
            }
            MessageDetail item = (MessageDetail) itemView.getTag(R.id.tag_obj);
            if (item == null) {
                return;
            }
            expandedId = item.getMsgId();
            expandedTop = itemView.getTop();
            ListView listView = beforeList;
            boolean equals = StringUtils.isEqual(expandedId, lastExpandedId);
            if (equals && expandedHeight > 0 && expandedTop < 0) {
                int measuredHeight = textView.getMeasuredHeight();
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                int heightDiff = measuredHeight - expandedHeight;
                listView.setSelectionFromTop(firstVisiblePosition, expandedTop + heightDiff);
                expandedTop = 0;
            } else {
                int index = listView.getPositionForView(itemView);
                expandedPosition = index;
            }
        } else {
            if (itemView == null) {
                return;
            }

            MessageDetail item = (MessageDetail) itemView.getTag(R.id.tag_obj);
            if (item == null) {
                return;
            }
            lastExpandedId = item.getMsgId();
            expandedHeight = textView.getMeasuredHeight();
        }
    }

    /**
     * Scrolls to the saved position only when the collapse branch above has not already adjusted
     * the list; that branch sets expandedTop to 0.
     */
    @Override
    public void onAfterToggle(ExpandTextLayout view, ExpandTextView textView, View ddTv, boolean toExpand) {
        if (!toExpand && expandedTop < 0 && expandedId != null) {
            beforeList.setSelection(expandedPosition);
        }
    }

    @Override
    public void onLongCopy(ExpandTextLayout view, ExpandTextView textView, String text) {
        showCopyMenu(view, text);
    }

    /**
     * 显示复制菜单
     *
     * @param view ListView的子view
     * @param text 需要复制的文本
     */
    protected void showCopyMenu(final ExpandTextLayout view, final String text) {
        // Stores the text in copyText and shows a single Copy item (id 1). Calls are ignored while
        // the menu is already on screen.
        if (copyMenu != null && copyMenu.isShowing()) {
            return;
        }
        if (view != null) {
            KeyboardUtils.hideKeyboard(view);
        }
        copyText = text;
        if (copyMenu == null) {
            copyMenu = new OptionPicker(getActivity());
            copyMenu.setOnOptionSelectedListener(this);
        } else {
            copyMenu.clear();
        }

        copyMenu.addItemRes(1, R.string.copy);
        copyMenu.show();
    }

    /**
     * Pickers are told apart by identity. In the three add menus, each item id is the relation's
     * message type, and the section decides the request code and vcType. For example, 1072 maps to
     * 45058 with vcType "1" before class, to 45059 with "2" in the classroom design, and to 45060
     * with "3" after class. Cancel (5) matches no branch, so nothing is started.
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        int key = item.getId();
        if (picker == copyMenu) {
            if (key == 1) {
                if (copyText == null) {
                    return;
                }
                // Emoji tags are stripped and mentions are turned into display text before the
                // text is copied.
                Utility.copyToClipboard((Context) getActivity(),
                        (CharSequence) MentionUtils.toDisplayText(Utility.removeEmojiTags(copyText)));
            }
        } else if (picker == messageMenu) {
            if (key == 1) {
                if (selectedItem == null) {
                    return;
                }
                // The card is removed from whichever list holds it. The after-class list is
                // checked for membership first; the pre-class list is redrawn whenever it is
                // non-empty.
                if (resources != null && !resources.isEmpty()) {
                    if (resources.contains(selectedItem)) {
                        resources.remove(selectedItem);
                        refreshResourceList();
                    }
                }
                if (beforeResources != null && !beforeResources.isEmpty()) {
                    beforeResources.remove(selectedItem);
                    refreshDesignList();
                }
            }
        } else {
            if (picker == beforeClassMenu) {
                if (key == Integer.parseInt("1072")) {
                    startResourceActivity(45058, "1", "1072");
                } else if (key == Integer.parseInt("1047")) {
                    startQuestionActivity(45061, "1");
                } else if (key == Integer.parseInt("1043")) {
                    startResourceActivity(45064, "1", "1043");
                } else if (key == Integer.parseInt("1156")) {
                    startResourceActivity(45067, "1", "1156");
                } else if (key == Integer.parseInt("1074")) {
                    startResourceActivity(45070, "1", "1074");
                } else if (key == Integer.parseInt("1151")) {
                    startResourceActivity(45073, "1", "1151");
                } else if (key == Integer.parseInt("1002")) {
                    startResourceActivity(45076, "1", "1002");
                } else if (key == Integer.parseInt("1069")) {
                    startResourceActivity(45079, "1", "1069");
                }
            } else if (picker == classDesignMenu) {
                // The classroom design has no 1002 or 1069 entries, matching the items left out of
                // its menu. It adds the picture (3) and link (4) actions instead.
                if (key == Integer.parseInt("1072")) {
                    startResourceActivity(45059, "2", "1072");
                } else if (key == Integer.parseInt("1047")) {
                    startQuestionActivity(45062, "2");
                } else if (key == Integer.parseInt("1043")) {
                    startResourceActivity(45065, "2", "1043");
                } else if (key == Integer.parseInt("1156")) {
                    startResourceActivity(45068, "2", "1156");
                } else if (key == Integer.parseInt("1074")) {
                    startResourceActivity(45071, "2", "1074");
                } else if (key == Integer.parseInt("1151")) {
                    startResourceActivity(45074, "2", "1151");
                } else if (key == 3) {
                    pickImages();
                } else if (key == 4) {
                    pickTextContent();
                }
            } else if (picker == afterClassMenu) {
                if (key == Integer.parseInt("1072")) {
                    startResourceActivity(45060, "3", "1072");
                } else if (key == Integer.parseInt("1047")) {
                    startQuestionActivity(45063, "3");
                } else if (key == Integer.parseInt("1043")) {
                    startResourceActivity(45066, "3", "1043");
                } else if (key == Integer.parseInt("1156")) {
                    startResourceActivity(45069, "3", "1156");
                } else if (key == Integer.parseInt("1074")) {
                    startResourceActivity(45072, "3", "1074");
                } else if (key == Integer.parseInt("1151")) {
                    startResourceActivity(45075, "3", "1151");
                } else if (key == Integer.parseInt("1002")) {
                    startResourceActivity(45078, "3", "1002");
                } else if (key == Integer.parseInt("1069")) {
                    startResourceActivity(45081, "3", "1069");
                }
            }
        }
    }

    /**
     * 打开资源选择页面
     *
     * @param requestCode 请求码
     * @param vcType      1 课前, 2 课堂, 3 课后
     * @param type        资源的消息类型
     */
    protected void startResourceActivity(int requestCode, String vcType, String type) {
        // Course groups (type "23") open the course resource tabs, using resourceType from the
        // cached course info; other groups open the generic resource screen. Both are put in
        // selection mode and given the vcType, so the result returns to handleActivityResult under
        // requestCode.
        Intent intent;
        if ("23".equals(groupType)) {
            FragmentActivity activity = getActivity();
            intent = ResourceMainTab.createCourseIntent(activity, resourceType, type, groupType, groupType, groupNumber, groupName);
            ResourceMainTab.setGroupNumber(intent, groupNumber);
            intent.putExtra("group_name", groupName);
        } else {
            intent = NormalActivity.newResourceIntent(getActivity(), groupId, groupNumber, groupName, groupType, type);
        }
        ResourceMainTab.setSelected(intent, true);
        ResourceMainTab.setVcType(intent, vcType);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 打开习题选择页面
     */
    protected void startQuestionActivity(int requestCode, String vcType) {
        // Course groups open the publishing screen preset to type "1047"; other groups open the
        // resource screen for "1047". The extras set selection mode, the section's vcType, the
        // group name and the from_vc flag.
        boolean isCourse = "23".equals(groupType);
        FragmentActivity activity = getActivity();
        Intent intent;
        if (isCourse) {
            intent = PublishMessage.createIntentWithMessageType(activity, "", groupNumber, "", groupType, "1047");
        } else {
            intent = NormalActivity.newResourceIntent(activity, groupId, groupNumber, groupName, groupType, "1047");
        }
        intent.putExtra("is_selected", true);
        intent.putExtra("vc_type", vcType);
        intent.putExtra("group_name", groupName);
        intent.putExtra("from_vc", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 发送前的检查
     */
    protected boolean checkBeforeSend(Message message) {
        // The base version accepts every message. An override that returns false stops
        // submitMessage before progress is shown and before anything is published.
        return true;
    }

    /**
     * Each converted slide page becomes a type "1101" design message with one photo media,
     * identified by file id, name, size, extension and remark. These media have no local path, so
     * sendAfterUploads never rewrites them.
     */
    protected void addImageMessages(List<FileListResp2.FileItem> items) {
        if (items != null && !items.isEmpty()) {
            for (FileListResp2.FileItem item : items) {
                Message msg = new Message();
                msg.setType("1101");
                msg.setVcType("2");
                msg.setStatus("1");
                Media media = new Media();
                media.setFileId(item.getId());
                media.setFileName(item.getName());
                if (item.getSize() != null) {
                    media.setSize(String.valueOf(item.getSize()));
                }
                media.setExtension(item.getExtension());
                media.setRemark(item.getRemark());
                media.setType("photo");
                List<Media> ll = new ArrayList<>();
                ll.add(media);
                msg.setMedias(ll);
                if (messages == null) {
                    messages = new ArrayList<>();
                }
                messages.add(msg);
            }
        }
    }

    /**
     * Resets the previous bubble, records the new clip as current and starts the shared player,
     * creating it on first use with this fragment as its listener. key becomes playingTag, the
     * value the download callbacks compare against. The bubble animation starts when isLocal is
     * false and is paused when it is true.
     */
    protected void playAudio(String local, String remote, String path, String key, boolean isLocal, View displayView) {
        if (playingView != null) {
            ((AudioBubbleView) playingView).resetPlayback();
        }
        playingTag = key;
        playingPath = local;
        playingUrl = remote;
        playingView = displayView;
        playingLocal = isLocal;

        if (audioPlayer == null) {
            audioPlayer = new AudioBubbleView.AudioPlayController(getActivity(), this);
        }
        String sqLtag = path;
        audioPlayer.play(local, remote, sqLtag, key);
        //update UI state
        if (displayView != null) {
            AudioBubbleView view = (AudioBubbleView) displayView;
            if (isLocal) {
                view.pauseAnimation();
            } else {
                view.startAnimation();
            }
        }
    }

    /**
     * Tapping the current clip stops it; an item counts as playing if its download tag, local path
     * or URL matches the current clip. For a new clip, the first choice is a non-empty local file
     * at the attachment path. Next comes a non-empty cached file mapped from the local key, and
     * last the remote URL, passed with isLocal set to true. With neither a path nor a URL,
     * playback stops.
     */
    protected synchronized void playAudioItem(View view, View displayView, ContentQueries.Attachment attr, String local, String tag) {
        //not playing ?
        final String key = attr.getDownloadTag();
        final String path = attr.getLocalPath();
        final String remote = attr.getUrl();
        boolean notPlaying = !StringUtils.isEqual(key, playingTag)
                && !StringUtils.isEqual(path, playingPath)
                && !StringUtils.isEqual(remote, playingUrl);
        if (notPlaying) {
            if (StringUtils.isEmpty(path) && StringUtils.isEmpty(remote)) {
                stopAudioPlayback();
            } else {
                String sqLtag = tag != null ? tag : local;
                File audio;
                String filePath;
                if (!StringUtils.isEmpty(path) && (audio = new File(path)).exists() && audio.length() > 0) {
                    //play local audio
                    filePath = path;
                } else {
                    if (!StringUtils.isEmpty(remote)) {
                        filePath = audioPlayer != null ? audioPlayer.getMappedId(local) : null;
                        if (StringUtils.isEmpty(filePath) || (audio = new File(filePath)).exists() == false ||
                                audio.length() <= 0) {
                            playAudio(null, remote, sqLtag, key, true, displayView);
                            return;
                        } else {
                            playAudio(filePath, null, sqLtag, key, false, displayView);
                            return;
                        }
                    } else {
                        stopAudioPlayback();
                        return;
                    }
                }
                playAudio(filePath, null, sqLtag, key, false, displayView);

            }
        } else {
            stopAudioPlayback();
        }
    }

    /**
     * Animates the bubble when its attachment matches the current clip by download tag, local path
     * or URL, following playingLocal the same way playAudio does. Any other bubble is reset.
     */
    protected void updateAudioBubble(View view, Object data) {
        if (view == null) {
            return;
        }
        AudioBubbleView abv = (AudioBubbleView) view;
        ContentQueries.Attachment a = (ContentQueries.Attachment) data;
        if (a != null
                && (StringUtils.isEqual(a.getDownloadTag(), playingTag)
                || StringUtils.isEqual(a.getLocalPath(), playingPath)
                || StringUtils.isEqual(a.getUrl(), playingUrl))) {
            if (playingLocal) {
                abv.pauseAnimation();
            } else {
                abv.startAnimation();
            }
        } else {
            abv.resetPlayback();
        }
    }
}
