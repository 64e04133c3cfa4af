/*
 * Shows one course's details and its reply thread, and lets the user reply, resend, copy or delete
 * replies, collect, rate, report, download or open the course file. The course record is read from
 * a local content provider in loadCourseInfo, which fills the list header; a content observer
 * re-runs it through the Handler whenever the course or attachment URIs change. Replies come from
 * a ReplyListLoader (loader id 2). Network requests from CourseManager report back through
 * handleResponse, which moves the loader's since-time forward and sets canLoadMore. onCreate must
 * read the arguments before the view and loader callbacks use msgId, categoryId and replyType.
 */
package cn.soldalix.groups.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.CourseManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.UrlHelper;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ReplyListLoader;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.BaseListAdapter2;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.DetectKeyboardRelativeLayout;
import cn.soldalix.groups.ui.view.EmojiSpanHelper;
import cn.soldalix.groups.ui.view.FaceEditText;
import cn.soldalix.groups.ui.view.GridItemViews;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.ui.view.MentionUtils;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.PanelHolder;
import cn.soldalix.groups.ui.view.ScaleFixedImageView;
import cn.soldalix.groups.ui.view.TipBar;
import cn.soldalix.groups.utils.ChatInputPanel;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.FileViewLauncher;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.HandlerContentObserver;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 课程详情
 */
@FragmentName("CourseInfoFragment")
public class CourseInfoFragment extends BaseFragment implements View.OnClickListener, Handler.Callback,
        PanelHolder.PanelCallback, DialogInterface.OnDismissListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, OptionPicker.OnOptionSelectedListener, LoaderManager.LoaderCallbacks,
        MGSwipeRefreshListView.RefreshListener, AbsListView.OnScrollListener {

    /**
     * Root layout handed to the input panel in onViewCreated, which uses it for keyboard
     * detection.
     */
    private DetectKeyboardRelativeLayout keyboardLayout;
    private TipBar tipView;
    private ChatInputPanel footerPanel;
    private FaceEditText editText;
    /**
     * Unsent reply text keyed by reply target ("replyId:userId"); created on the first save and
     * only touched by setReplyTarget.
     */
    private HashMap<String, String> replyDrafts;
    /**
     * Key of the reply target whose text is currently in editText; null until the first target is
     * chosen.
     */
    private String currentReplyTarget;
    private MGSwipeRefreshListView listView;

    private PanelHolder menuPopup;
    /**
     * actionDialog is the long-press menu for one reply; actionSheet is the title-bar menu for the
     * course; onOptionSelected tells them apart by identity.
     */
    private OptionPicker actionDialog, actionSheet;
    /**
     * Despite its name this holds the long-pressed reply's id (set from getRId), which option 2
     * passes to toggleCollect.
     */
    private String selectedUserName;
    private String selectedContent;
    private Dialog evaluateDialog;
    private RatingBar evaluateBar;

    private ScaleFixedImageView iconWrapper;
    private ImageView icon;
    private TextView fromUserName;
    private TextView schoolName;
    private TextView reviewCount;
    private TextView lookCount;
    private TextView collectCount;
    private RatingBar ratingBar;
    private TextView fileType;
    private TextView sectionTitle;
    private TextView evaluateView;

    private ReplyAdapter replyAdapter;
    private ReplyListLoader replyLoader;
    /**
     * Handler.Callback is this fragment, so messages posted by the content observer end up in
     * handleMessage.
     */
    private Handler handler = new Handler(this);
    /**
     * Shared between handleResponse, which sets it from the page size, and onLoadFinished, which
     * passes it to the adapter for the last-item divider.
     */
    private boolean canLoadMore = true;

    /**
     * Reply chosen by long press; used by the resend option and cleared after a resend.
     */
    private ContentQueries.ReplyRecord selectedReply;
    private String title;
    /**
     * Reply-to user id and name set when another user's reply is tapped, cleared when an own reply
     * is tapped, and read by sendReply.
     */
    private String replyToId;
    private String replyToName;
    private String msgId;
    private String categoryId;
    private int replyType;
    /**
     * Course record loaded in loadCourseInfo; courseItem is its first attachment, or stays unset
     * when it has none.
     */
    private ContentQueries.MessageRecord courseInfo;
    private ContentQueries.Attachment courseItem;
    private HandlerContentObserver contentObserver;
    private CourseManager courseService;

    /**
     * Returns empty here, so sendReply, resendReply and toggleCollect add no extension unless a
     * subclass overrides this.
     */
    protected String getFromUserId() {
        return "";
    }

    /**
     * Lazily creates the manager with the application context, so it does not hold the activity.
     */
    private CourseManager getCourseService() {
        if (courseService == null) {
            courseService = new CourseManager(getActivity().getApplicationContext());
        }
        return courseService;
    }

    /**
     * 发送回复
     */
    private void sendReply() {
        if (editText == null) {
            return;
        }
        // Content is trimmed first, so a message of only spaces is dropped without sending.
        String content = editText.getText().toString().trim();
        if (content.length() < 1) {
            return;
        }

        String groupNumber = getCurrentUserId();
        Reply reply = new Reply();
        reply.setContent(content);
        Utility.fillReplySender(reply);
        ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
        if (userProfile != null) {
            reply.setFromUserName(userProfile.getName());
            reply.setFromUserAvatar(userProfile.getAvatar());
        }

        // msgId must be a numeric string; Long.parseLong throws NumberFormatException otherwise,
        // for example when onCreate returned early with no msg_id.
        reply.setParentId(Long.parseLong(msgId));
        if (!StringUtils.isEmpty(getFromUserId())) {
            reply.setExtension(getFromUserId());
        }

        // The reply is stored locally before sending. The server request goes out, and the input
        // is cleared, only when that local save returned a record. The reply-to user is set on the
        // Reply before the save, so the local record and the sent copy both carry it.
        if (replyToId != null) {
            reply.setUserId(Long.parseLong(replyToId));
            if (replyToName != null) {
                reply.setUserName(replyToName);
            }
        }
        // On failure the text stays in the box so the user can try again, but the hint below is
        // still reset.
        ContentQueries.ReplyRecord localReply = MessageManager.saveLocalReply(
                getActivity(), reply, groupNumber, getReplyUri());
        if (localReply != null) {
            editText.setText("");
            KeyboardUtils.hideKeyboard(editText);
            getCourseService().reply(reply, groupNumber, getReplyUri(), null);
        }

        // Runs whether or not the save worked, dropping any "reply to" hint; replyToId and
        // replyToName are left as they were.
        if (editText != null) {
            editText.setHint(R.string.reply_footer_panel_hint_text);
        }
    }

    /**
     * Builds the title-bar menu again on each call. Item ids: 1 collect, 2 un-collect, 3 download,
     * 4 open, 5 report; collect and report only appear in detail mode and when the course owner is
     * not the current user.
     */
    private void showActionMenu() {
        if (courseInfo == null) {
            return;
        }
        if (actionSheet == null) {
            actionSheet = new OptionPicker(getActivity());
            actionSheet.setListener(this);
        } else {
            actionSheet.clearItems();
        }

        String fuId = courseInfo.getFuId();
        if (isDetailMode() && !StringUtils.isEqual(fuId, getCurrentUserId())) {
            // getIsc equal to ENABLED means already collected, so the opposite action is offered.
            if (Constants.ToggleFlag.ENABLED.intValue() == courseInfo.getIsc()) {
                actionSheet.addItem(2, R.string.un_collect_course);
            } else {
                actionSheet.addItem(1, R.string.collect_course);
            }
        }
        if (courseItem != null) {
            // 100: 文件已下载到本地
            if (100 == courseItem.getLocalStatus()) {
                actionSheet.addItem(4, R.string.open_course);
            } else {
                actionSheet.addItem(3, R.string.down_course);
            }
        }
        if (isDetailMode() && !StringUtils.isEqual(fuId, getCurrentUserId())) {
            actionSheet.addItem(5, R.string.report);
        }
        actionSheet.show();
    }

    /**
     * The dialog and its rating bar are created once and reused; the bar starts at 0 stars with
     * whole-star steps, and the OK handler refuses a rating of 0.
     */
    private void showEvaluateDialog() {
        if (evaluateDialog == null) {
            evaluateDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_course, null);
            evaluateBar = (RatingBar) view.findViewById(R.id.rating_bar);
            evaluateBar.setNumStars(5);
            evaluateBar.setRating(0);
            evaluateBar.setStepSize(1f);
            view.findViewById(R.id.cancel).setOnClickListener(this);
            view.findViewById(R.id.ok).setOnClickListener(this);
            evaluateDialog.setContentView(view);
            evaluateDialog.setOnDismissListener(this);
        }
        evaluateDialog.show();
    }

    /**
     * 重发留言回复
     */
    private void resendReply(ContentQueries.ReplyRecord selectedReply) {
        final String groupNumber = getCurrentUserId();
        Reply reply = new Reply();
        reply.setContent(selectedReply.getContent());
        Utility.fillReplySender(reply);
        ContentQueries.UserProfile userProfile = ContentQueries.UserProfile.findByUserId(getActivity(), getCurrentUserId());
        if (userProfile != null) {
            reply.setFromUserName(userProfile.getName());
            reply.setFromUserAvatar(userProfile.getAvatar());
        }
        reply.setParentId(Long.parseLong(msgId));
        reply.setRefId(selectedReply.getRId());
        if (!StringUtils.isEmpty(selectedReply.getTuId())) {
            reply.setUserId(Long.parseLong(selectedReply.getTuId()));
        }
        if (!StringUtils.isEmpty(selectedReply.getTuName())) {
            reply.setUserName(selectedReply.getTuName());
        }
        if (!StringUtils.isEmpty(getFromUserId())) {
            reply.setExtension(getFromUserId());
        }

        getCourseService().reply(reply, groupNumber, getReplyUri(), null);
        this.selectedReply = null;
    }

    /**
     * 切换回复内容会话目标
     *
     * @param sessionTarget 回复内容回话目标
     */
    private void setReplyTarget(String sessionTarget) {
        if (footerPanel == null) {
            return;
        }

        // Returns at once when the panel is already visible for the same target, so tapping the
        // same reply twice keeps the typed text and focus.
        if (footerPanel.getVisibility() != View.VISIBLE
                || !StringUtils.isEqual(sessionTarget, currentReplyTarget)) {
            footerPanel.setVisibility(View.VISIBLE);
            footerPanel.hidePanel();
            footerPanel.requestInputFocus();
        } else {
            return;
        }
        // Reached with an equal target only when the panel was hidden; then the draft swap is
        // skipped and the current text stays.
        if (!sessionTarget.equals(currentReplyTarget)) {
            if (currentReplyTarget != null) {
                if (editText.length() > 0) {
                    if (replyDrafts == null) {
                        replyDrafts = new HashMap<>();
                    }
                    replyDrafts.put(currentReplyTarget, editText.getText().toString());
                } else {
                    if (replyDrafts != null) {
                        replyDrafts.remove(currentReplyTarget);
                    }
                }
            }

            // Handle current target
            String sessionText = null;
            if (replyDrafts != null) {
                sessionText = replyDrafts.get(sessionTarget);
            }
            if (sessionText != null && sessionText.length() > 0) {
                CharSequence span = EmojiSpanHelper.getInstance(getActivity())
                        .parse(sessionText, 0, EmojiSpanHelper.FaceParserFactory.create(getActivity()));
                editText.setText(span);
                editText.setSelection(sessionText.length());
            } else {
                editText.setText("");
            }

            currentReplyTarget = sessionTarget;
        }
    }

    /**
     * Hands the first attachment to FileViewLauncher. The second remote URI is the default file
     * path, but remoteUri wins when it names a file that exists on disk. The size string falls
     * back to 0 when empty or not a number, e.g. "abc" gives 0.
     */
    private void downloadFile(boolean open) {
        if (courseItem == null) {
            return;
        }
        String fromUserId = courseInfo.getFuId();
        String fileUri = courseItem.getRemoteUri2();
        String attachId = courseItem.getAttachId();
        String remoteUri = courseItem.getRemoteUri();
        int localStatus = courseItem.getLocalStatus();
        if (!StringUtils.isEmpty(remoteUri)) {
            File file = new File(remoteUri);
            if (file.exists()) {
                fileUri = remoteUri;
            }
        }
        String fileName = courseItem.getName();
        String uriStr = courseItem.getSize();
        long fileSize;
        if (StringUtils.isEmpty(uriStr)) {
            fileSize = 0L;
        } else {
            try {
                fileSize = Long.parseLong(uriStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                fileSize = 0L;
            }
        }
        // The last flag is true only when open is requested and the file is not at local status
        // 100; a tap on the icon passes open=false, so it is always false there.
        FileViewLauncher.openMedia(this, getFinishUri(), attachId,
                UrlHelper.ApiUrls.getFullUrl(remoteUri), fileUri, fileName, fileSize,
                !StringUtils.isEqual(fromUserId, getCurrentUserId()), popFragment(), true,
                open && 100 != localStatus, 0);
    }

    protected String popFragment() {
        return "1014";
    }

    protected int getHeaderLayoutId() {
        return R.layout.course_info_header_view;
    }

    /**
     * Inflates the header into the list. Fields for uploader, school, counts, rating and evaluate
     * are looked up only in detail mode, so loadCourseInfo must only touch them under
     * isDetailMode(). The header is added as not selectable, which shifts item positions by the
     * header count.
     */
    private void initHeaderView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(getHeaderLayoutId(),
                listView.getRefreshableView(), false);
        iconWrapper = (ScaleFixedImageView) headerView.findViewById(R.id.icon_wrapper);
        icon = (ImageView) headerView.findViewById(R.id.icon);
        icon.setOnClickListener(this);
        fileType = (TextView) headerView.findViewById(R.id.file_type);
        if (isDetailMode()) {
            fromUserName = (TextView) headerView.findViewById(R.id.from_user_name);
            schoolName = (TextView) headerView.findViewById(R.id.school_name);
            ratingBar = (RatingBar) headerView.findViewById(R.id.rating_bar);
            reviewCount = (TextView) headerView.findViewById(R.id.review_count);
            lookCount = (TextView) headerView.findViewById(R.id.look_count);
            collectCount = (TextView) headerView.findViewById(R.id.collect_count);
            evaluateView = (TextView) headerView.findViewById(R.id.evaluate);
            evaluateView.setOnClickListener(this);
        }
        sectionTitle = (TextView) headerView.findViewById(R.id.section_title);
        // Called before setAdapter in onViewCreated; older ListView versions refuse headers added
        // after an adapter is set.
        listView.getRefreshableView().addHeaderView(headerView, null, false);
    }

    /**
     * Pages by time: the creation time of the last loaded reply is sent as sinceTime, or 0 when
     * the list is empty, which asks for the first page.
     */
    @Override
    public void onLoadMore(MGSwipeRefreshListView view) {
        long sinceTime = 0;
        List<ContentQueries.ReplyRecord> data = getReplyAdapter().getItems();
        if (data != null && !data.isEmpty()) {
            ContentQueries.ReplyRecord record = data.get(data.size() - 1);
            if (record != null) {
                sinceTime = record.getCTime();
            }
        }
        ensureHandler();
        getCourseService().queryReplies(msgId, sinceTime,
                getCurrentUserId(), getReplyUri(), new WeakRefResponseListener(this));
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView view) {

    }

    /**
     * actionDialog ids: 0 resend, 1 copy text, 2 delete through toggleCollect. actionSheet ids: 1
     * and 2 collect or un-collect, 3 and 4 both open the file through downloadFile(true), 5 opens
     * the report screen with type "2".
     */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
        if (picker == actionDialog) {
            switch (item.getId()) {
                case 0: {
                    if (selectedReply != null) {
                        resendReply(selectedReply);
                    }
                    break;
                }
                case 1: {
                    if (selectedContent != null) {
                        Utility.copyToClipboard(getActivity(), selectedContent);
                    }
                    break;
                }
                case 2: {
                    if (selectedUserName != null && msgId != null) {
                        toggleCollect(selectedUserName, msgId);
                    }
                    break;
                }
            }
        } else if (picker == actionSheet) {
            if (courseInfo == null) {
                return;
            }
            switch (item.getId()) {
                case 1: {
                    getCourseService().collectCourse(getCurrentUserId(), categoryId, replyType,
                            msgId, Constants.ToggleFlag.ENABLED.intValue(), new WeakRefResponseListener(this));
                    break;
                }
                case 2: {
                    getCourseService().collectCourse(getCurrentUserId(), categoryId, replyType,
                            msgId, Constants.ToggleFlag.DISABLED.intValue(), new WeakRefResponseListener(this));
                    break;
                }
                case 3:
                case 4: {
                    downloadFile(true);
                    break;
                }
                case 5: {
                    startActivity(NormalActivity.createReportIntent(getActivity(),
                            msgId, "2"));
                    break;
                }
            }
        }
    }

    /**
     * Responses after the fragment is detached are ignored. Any request id other than the reply
     * list goes to the base class.
     */
    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        // 2823: 课程回复列表请求
        if (response.getRequestInfo().getRequestId() != 2823) {
            super.handleResponse(response);
        } else {
            // Stops the load-more spinner first, even when the body is null or the code is not 1.
            listView.onRefreshComplete();
            ReplyListResp data = (ReplyListResp) response.getData();
            if (data != null) {
                int code = data.getCode();
                if (code == 1) {
                    List<Reply> list = data.getReplys();
                    if (list != null && !list.isEmpty()) {
                        // The last reply's creation time becomes the loader's since-time and the
                        // loader reloads; an unparseable time gives 0, which leaves the loader
                        // alone.
                        Reply reply = list.get(list.size() - 1);
                        Date date = TimeFormatUtil.parseDate(getActivity(), reply.getCreateTime());
                        long time;
                        if (date != null) {
                            time = date.getTime();
                        } else {
                            time = 0L;
                        }
                        if (replyLoader != null && time > 0L) {
                            replyLoader.setSinceTime(time);
                            replyLoader.onContentChanged();
                        }
                    }
                    // A page of 20 or more replies means more may exist; e.g. 20 keeps paging on,
                    // 7 turns it off. A null list also turns it off.
                    canLoadMore = list != null && list.size() >= 20;
                    listView.setCanLoadMore(canLoadMore);
                }
            }
        }
    }

    /**
     * Returns true here; subclasses returning false get a header without the uploader, counts and
     * evaluate button.
     */
    protected boolean isDetailMode() {
        return true;
    }

    @SuppressLint("StringFormatInvalid")
    protected void setReplyCount(int replyCount) {
        sectionTitle.setText(getString(R.string.course_reply_count_fmt, replyCount));
        sectionTitle.setVisibility(View.VISIBLE);
    }

    protected Uri getReplyUri() {
        return ClassTreeContract.RUris.crUri;
    }

    protected Uri getFinishUri() {
        return ClassTreeContract.AttaUris.cattaUri;
    }

    /**
     * Reads the course through a content URI built from the category id, filtered by message id,
     * reply type and current user.
     */
    protected ContentQueries.MessageRecord queryCourseInfo(String msgId, String categoryId) {
        Uri uri = buildCourseUri(categoryId);
        return ContentQueries.MessageRecord.query4(getActivity(), uri, msgId, replyType, getCurrentUserId());
    }

    /**
     * what 1 is the code given to the HandlerContentObserver in onActivityCreated, so each course
     * or attachment change reloads the header. Returns false once detached.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!isAdded()) {
            return false;
        }
        switch (msg.what) {
            case 1: {
                loadCourseInfo();
                break;
            }
        }
        return true;
    }

    protected Uri buildCourseUri(String categoryId) {
        return CourseManager.buildCourseUri(categoryId);
    }

    /**
     * Decides from the reply's local status: any status other than -10, -11 or -15 only removes
     * the local row; for those three the row is flagged "d" locally and a delete request goes to
     * the server.
     */
    protected void toggleCollect(String replyId, String messageId) {
        Uri uri = getReplyUri();
        String userId = getCurrentUserId();
        int status = ContentQueries.ReplyRecord.queryLocalStatus(getActivity(), uri, replyId, messageId, userId);
        if (status != -10 && status != -11 && status != -15) {
            ContentQueries.ReplyRecord.deleteLocal(getActivity(), uri, replyId, messageId, userId);
        } else {
            Reply reply = new Reply();
            reply.setId(Long.parseLong(replyId));
            Utility.fillReplySender(reply);
            if (!StringUtils.isEmpty(getFromUserId())) {
                reply.setExtension(getFromUserId());
            }
            ContentQueries.ReplyRecord.updateLocalFlag(getActivity(), getReplyUri(), replyId, getCurrentUserId(), "d");
            getCourseService().deleteReply(reply, userId, getReplyUri(), new WeakRefResponseListener(this));
        }
    }

    /**
     * Closes the screen when the course is no longer found, which also happens when a change
     * notification comes after the course was removed.
     */
    protected void loadCourseInfo() {
        courseInfo = queryCourseInfo(msgId, categoryId);
        if (courseInfo == null) {
            finishCurrent();
            return;
        }
        setReplyCount(courseInfo.getRepC());
        // Passes a height scale of 1/1.6, i.e. 0.625, to the header image wrapper.
        iconWrapper.setHeightScale(1 / 1.6f);
        if (isDetailMode()) {
            fromUserName.setText(StringUtils.nullToEmpty(courseInfo.getFun()));
            schoolName.setText(StringUtils.nullToEmpty(courseInfo.getSenderName()));
            ratingBar.setRating(courseInfo.getScore());
            reviewCount.setText(getString(R.string.review_count_fmt, formatCount(courseInfo.getRevC())));
            lookCount.setText(getString(R.string.look_count_fmt, formatCount(courseInfo.getLc())));
            collectCount.setText(getString(R.string.collect_count_fmt, formatCount(courseInfo.getCoC())));
            // The evaluate button shows while getIss is not ENABLED and hides once it is.
            if (Constants.ToggleFlag.ENABLED.intValue() != courseInfo.getIss()) {
                evaluateView.setVisibility(View.VISIBLE);
            } else {
                evaluateView.setVisibility(View.GONE);
            }
        }
        // Only the first attachment is shown and used by the menu and downloads.
        ArrayList<ContentQueries.Attachment> children = courseInfo.getChildren();
        if (children != null && !children.isEmpty()) {
            int color = 0;
            courseItem = children.get(0);
            ContentQueries.Attachment c = courseItem;
            if (c == null) {
                return;
            }
            // The extension is compared as returned and only upper-cased for display; e.g.
            // "notes.pdf" shows "PDF" and gets the ppt color.
            String extension = Utility.getFileExtension(c.getName());
            fileType.setText(StringUtils.isEmpty(extension) ? "" : extension.toUpperCase());
            // Video is detected by type "video" or a 3gp/mp4 extension; those get a play overlay
            // and a cover image from the attachment's remark instead of a colored tile.
            if ("video".equals(c.getType())
                    || "3gp".equals(extension)
                    || "mp4".equals(extension)) {
                icon.setBackgroundResource(R.drawable.bg_play);
                ImageLoaderUtils.displayVideoCover(iconWrapper, c.getRemark());
            } else {
                if ("doc".equals(extension)
                        || "docx".equals(extension)) {
                    color = R.color.bg_course_doc;
                } else if ("pdf".equals(extension)
                        || "avi".equals(extension)
                        || "ppt".equals(extension)){
                    color = R.color.bg_course_ppt;
                } else if ("xlsx".equals(extension)
                        || "amr".equals(extension)
                        || "aac".equals(extension)){
                    color = R.color.bg_course_aac;
                } else if ("jpeg".equals(extension)
                        || "jpg".equals(extension)
                        || "txt".equals(extension)
                        || "png".equals(extension)
                        || "gif".equals(extension)){
                    color = R.color.bg_course_jpg;
                } else if ("zip".equals(extension)
                        || "apk".equals(extension)
                        || "rar".equals(extension)
                        || "zip".equals(extension)){
                    color = R.color.bg_course_zip;
                } else {
                    color = R.color.bg_course_other;
                }

                iconWrapper.setBackgroundResource(color);
                // Local status 100 marks a downloaded file and gets the done icon; any other value
                // gets the download icon.
                if (c.getLocalStatus() == 100) {
                    icon.setBackgroundResource(R.drawable.bg_down_ok);
                } else {
                    icon.setBackgroundResource(R.drawable.bg_down);
                }
            }
        }
    }

    /**
     * Shortens large counts with whole-number division: 1500 gives count_k_fmt with 1, 25000 gives
     * count_w_fmt with 2, and 999 or less is printed as is.
     */
    protected String formatCount(int count) {
        if (count > 999 && count < 10000) {
            return getString(R.string.count_k_fmt, count / 1000);
        } else if (count >= 10000) {
            return getString(R.string.count_w_fmt, count / 10000);
        }
        return String.valueOf(count);
    }

    @Override
    @Nullable
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.course_info, container, false);
    }

    /**
     * loadCourseInfo runs once here to fill the header; when it finds no course it has already
     * called finishCurrent, so the rest is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadCourseInfo();
        if (courseInfo == null) {
            return;
        }
        // The null check keeps the observer registered once; both the course URI and the
        // attachment URI are watched with descendants so any change below them triggers a reload.
        if (contentObserver == null) {
            contentObserver = new HandlerContentObserver(handler, 1);
            Uri uri = buildCourseUri(categoryId);
            getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
            uri = getFinishUri();
            getActivity().getContentResolver().registerContentObserver(uri, true, contentObserver);
            // A view is sent only in detail mode and only when the record says this user has not
            // viewed the course yet.
            if (isDetailMode() && Constants.ToggleFlag.DISABLED.intValue() == courseInfo.getIsl()) {
                getCourseService().lookCourse(getCurrentUserId(), categoryId, replyType,
                        msgId, Constants.ToggleFlag.ENABLED.intValue(), new WeakRefResponseListener(this));
            }

            ensureHandler();
            // Asks for replies from time 0, the first page; the result comes back through
            // handleResponse.
            getCourseService().queryReplies(msgId, 0, getCurrentUserId(), getReplyUri(),
                    new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        } else if (id == R.id.title_right_img_btn) {
            showActionMenu();
        } else if (id == R.id.btn_ok) {
            sendReply();
        } else if (id == R.id.evaluate) {
            showEvaluateDialog();
        } else if (id == R.id.cancel) {
            if (evaluateDialog != null && evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
        } else if (id == R.id.ok) {
            if (evaluateBar == null) {
                return;
            }
            // A rating of 0 means no star was picked; the toast is shown and the dialog stays
            // open.
            float rating = evaluateBar.getRating();
            if (rating == 0) {
                showShortToast(R.string.evaluate_score_empty_toast);
                return;
            }
            getCourseService().scoreCourse(getCurrentUserId(), categoryId, replyType,
                    msgId, rating, new WeakRefResponseListener(this));
            if (evaluateDialog != null && evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
        } else if (id == R.id.icon) {
            downloadFile(false);
        }
    }

    /**
     * Without a category id the host activity is finished and no other argument is read, so msgId,
     * title and replyType stay unset.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        categoryId = args.getString("category_id");
        if (StringUtils.isEmpty(categoryId)) {
            getActivity().finish();
            return;
        }
        replyType = args.getInt("type", 0);
        msgId = args.getString("msg_id");
        title = args.getString("title");
    }

    /**
     * Only id 2 is served. A second request for it reuses the existing loader and tells it the
     * content changed instead of making a new one.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            default:
                return null;
            case 2: {
                if (replyLoader == null) {
                    replyLoader = new ReplyListLoader(getActivity(), msgId, getCurrentUserId(), getReplyUri());
                } else {
                    replyLoader.onContentChanged();
                }
                return replyLoader;
            }
        }
    }

    /**
     * Releases view-bound resources: observer, dialogs, menus and the reply loader. Each reference
     * is nulled so a new view creates them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (tipView != null) {
            tipView.dismiss();
            tipView = null;
        }
        if (contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
            contentObserver = null;
        }

        if (evaluateDialog != null) {
            if (evaluateDialog.isShowing()) {
                evaluateDialog.dismiss();
            }
            evaluateDialog = null;
        }

        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        LoaderManager lm = getLoaderManager();
        lm.destroyLoader(2);

        if (menuPopup != null) {
            menuPopup.dismiss();
            menuPopup = null;
        }
        if (actionSheet != null) {
            actionSheet.dismiss();
            actionSheet = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * Positions below the header count are header rows and are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int hCount = listView.getHeaderViewsCount();
            if (position - hCount < 0) { // 排除点击头部项
                return;
            }
        }

        ContentQueries.ReplyRecord record = (ContentQueries.ReplyRecord) parent.getItemAtPosition(position);
        if (record == null) {
            return;
        }
        // 自己的回复内容不能回复
        String fuId = record.getFuId();
        // Tapping your own reply clears the reply-to user and opens the same menu as a long press,
        // instead of starting a reply to yourself.
        if (StringUtils.isEqual(fuId, getCurrentUserId())) {
            // 如果是自己，在指定的地方回复, 长按也弹出删除对话框
            replyToId = null;
            replyToName = null;
            if (editText != null) {
                editText.setHint(R.string.reply_footer_panel_hint_text);
            }

            // 长按事件
            onItemLongClick(parent, view, position, id);
        } else {
            String fun = record.getFun();
            replyToId = fuId;
            replyToName = fun;
            // Target key is "replyId:userId", e.g. reply 42 from user 1001 gives "42:1001", so
            // each reply keeps its own draft.
            setReplyTarget(String.format("%s:%s", record.getRId(), fuId));
            if (editText != null) {
                editText.setHint(getString(R.string.reply_footer_panel_hint_reply_to, fun));
            }
        }
    }

    /**
     * Returns false, leaving the press unhandled, for header rows, null items, or while the menu
     * is already showing. Own replies get resend (only at local status -14), copy and delete;
     * others get copy only.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            int hCount = listView.getHeaderViewsCount();
            if (position - hCount < 0) { // 排除点击头部项
                return false;
            }
        }

        selectedReply = (ContentQueries.ReplyRecord) parent.getItemAtPosition(position);
        if (selectedReply == null) {
            return false;
        }

        if (actionDialog != null && actionDialog.isShowing()) {
            return false;
        }
        selectedUserName = selectedReply.getRId();
        if (actionDialog == null) {
            actionDialog = new OptionPicker(getActivity());
            actionDialog.setListener(this);
        } else {
            actionDialog.clearItems();
        }
        selectedContent = selectedReply.getContent();
        if (StringUtils.isEqual(selectedReply.getFuId(), getCurrentUserId())) {
            if (selectedReply.getLs() == -14) {
                actionDialog.addItem(0, R.string.resend);
            }
            actionDialog.addItem(1, R.string.copy);
            actionDialog.addItem(2, R.string.delete);
        } else {
            actionDialog.addItem(1, R.string.copy);
        }
        actionDialog.show();
        // Returns true once the menu is shown, so the list treats the press as handled.
        return true;// true: consumed event
    }

    /**
     * hasMore is set before the data so the divider of the last row is chosen from the latest
     * canLoadMore.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 2) {
            ReplyAdapter adapter = getReplyAdapter();
            adapter.setHasMore(canLoadMore);
            adapter.setData((ArrayList<ContentQueries.ReplyRecord>) data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Any scroll that is not idle hides the keyboard.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (footerPanel != null) {
                KeyboardUtils.hideKeyboard(editText);
            }
        }
    }

    private ReplyAdapter getReplyAdapter() {
        if (replyAdapter == null) {
            replyAdapter = new ReplyAdapter(getActivity());
        }
        return replyAdapter;
    }

    /**
     * Wires the list first, adds the header before the adapter, then sets up the title bar and
     * input panel, and starts loader 2 last so its callbacks find the adapter and views in place.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (MGSwipeRefreshListView) view.findViewById(R.id.pull_list);
        listView.setOnItemClickListener(this);
        listView.getRefreshableView().setOnItemLongClickListener(this);
        listView.setCanLoadMore(true);
        listView.setCanRefresh(false);
        listView.setOnRefreshListener(this);
        listView.setCallPullUpWhileScrollTo(4);
        listView.setOnScrollListener(this);
        initHeaderView();
        listView.setAdapter(getReplyAdapter());

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setTitleText(this, StringUtils.nullToEmpty(title));
        UIAction.setRightImageButton(view, R.drawable.ic_more, this);

        keyboardLayout = (DetectKeyboardRelativeLayout) view.findViewById(R.id.window);
        footerPanel = (ChatInputPanel) view.findViewById(R.id.footer_panel_stub);
        footerPanel.init();
        footerPanel.setDetectKeyboardRelativeLayout(keyboardLayout);
        editText = footerPanel.getEditText();
        editText.addWatcher();
        // Limits reply input to 1000 characters.
        editText.setMaxLength(1000);
        // Button 事件
        View pv = footerPanel.getOkBtn();
        pv.setOnClickListener(this);
        footerPanel.startRecording();
        getLoaderManager().initLoader(2, null, this);
    }

    /**
     * Binds ReplyRecord rows into notify_list_item views, reusing a view holder kept in the row's
     * tag.
     */
    public class ReplyAdapter extends BaseListAdapter2<ContentQueries.ReplyRecord> {

        private LayoutInflater inflater;
        private Resources r;
        /**
         * Emoji size computed once in the constructor and used for every row.
         */
        private int faceSize;
        /**
         * When false, the last row drops its divider background.
         */
        private boolean hasMore;

        public ReplyAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
            r = context.getResources();
            faceSize = EmojiSpanHelper.FaceParserFactory.getFaceSize(context);
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            ReplyViewHolder holder;
            View view;
            if (convertView == null) {
                holder = new ReplyViewHolder();
                view = inflater.inflate(R.layout.notify_list_item, parent, false);
                holder.bindViews(view, context);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ReplyViewHolder) convertView.getTag();
            }

            ContentQueries.ReplyRecord info = getItem(position);

            UIAction.setBackgroundKeepPadding(holder.itemView, getDividerDrawable(position));

            String avatar = info.getFua();
            ImageLoaderUtils.displayAvatar(holder.avatarView, avatar);
            holder.nameView.setText(StringUtils.nullToEmpty(info.getFun()));

            // Local status -14 shows a send-failed label in red in place of the time; the
            // long-press menu offers resend for the same status.
            if (-14 == info.getLs()) {
                holder.timeView.setText(R.string.send_failed);
                holder.timeView.setTextColor(r.getColor(R.color.send_fail_color));
            } else {
                long time = info.getCTime();
                holder.timeView.setText(TimeFormatUtil.formatRelativeDate(context, time));
                holder.timeView.setTextColor(r.getColor(R.color.second_text_color));
            }

            String content = info.getContent();
            CharSequence txt;
            if (StringUtils.isEmpty(content)) {
                txt = "";
            } else {
                // Without a reply-to name the content is shown as it is. With one it becomes
                // prefix + name + "：" + content and only the name is colored.
                String tuName = info.getTuName();
                if (StringUtils.isEmpty(tuName)) {
                    content = MentionUtils.toDisplayText(content);
                    txt = EmojiSpanHelper.getInstance(context).parse(content, 0, faceSize);
                } else {
                    // The link color comes from resources and is replaced by the user's color when
                    // a UserInfo instance exists.
                    int color = r.getColor(R.color.link_text);
                    UserInfo userInfo = UserInfo.getInstance();
                    if (userInfo != null) {
                        color = userInfo.resolveLinkColor(getContext());
                    }

                    content = MentionUtils.toDisplayText(content);
                    String mainInfo = getString(R.string.reply_list_reply_who) + tuName + "："+ content;
                    SpannableStringBuilder span = new SpannableStringBuilder(mainInfo);
                    // The span starts right after the prefix; e.g. a prefix of length 2 and the
                    // name "Ann" color characters 2 to 5, end excluded.
                    int pos = getString(R.string.reply_list_reply_who).length();
                    span.setSpan(new ForegroundColorSpan(color), pos, pos + tuName.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Emoji parsing runs on the colored builder so the name span stays in the
                    // text.
                    txt = EmojiSpanHelper.getInstance(context).parse(span, 0, faceSize);
                }
            }
            holder.contentView.setText(txt);

            return view;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        /**
         * Example: with 5 rows and hasMore false, position 4 returns the no-divider background;
         * every other row, or any row while more pages exist, gets the normal item background.
         */
        protected int getDividerDrawable(int position) {
            if (!hasMore && getCount() == position + 1) {
                return R.drawable.bg_pref_item_divider_none;
            }
            return R.drawable.bg_notify_list_item;
        }

        class ReplyViewHolder extends GridItemViews.BaseViewHolder2 {

            View itemView;

            /**
             * Sets a full-width, wrap-content layout on the item view and adds bottom padding
             * under the content text.
             */
            public void bindViews(View view, Context context) {
                super.bindView(view);
                itemView = view.findViewById(R.id.item);
                AbsListView.LayoutParams p = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                itemView.setLayoutParams(p);
                contentView.setPadding(0, 0, 0, context.getResources().getDimensionPixelOffset(R.dimen.reply_content_bottom));
            }
        }
    }
}
