/*
 * Shows the result of a message search inside one group as a list. onCreate turns the JSON
 * "options" argument into SearchOptions, and onActivityCreated turns those options into a Message
 * query whose fields depend on the options mode. messageSearcher sends that query with the
 * search-messages content URI, the same URI the MessageListLoader is built on. Answers come back
 * to onResponse, which tells them apart by request id and keeps a list answer only while its
 * serial still equals requestSerial, so a newer keyword search makes older answers drop. The title
 * bar, empty view and list headers are set per mode and message type, the right-hand buttons and
 * bottom menus start the publish or summary screen that fits the type code, and two receivers
 * registered with the view reload the list when messages change.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.soldalix.architecture.comm.adapter.TimeMatrixAdapter;
import cn.soldalix.architecture.comm.navigation.MessageNavigator;
import cn.soldalix.architecture.course.PublishMediationCourseMessageFragment;
import cn.soldalix.architecture.crm.authorize.PublishAuthorizeFragment;
import cn.soldalix.architecture.prize.PrizeSelectUserFragment;
import cn.soldalix.architecture.publishentry.PublishEnterNewFragment;
import cn.soldalix.architecture.sport_measure.PublishSportMeasureFragment;
import cn.soldalix.architecture.viot.VlotsStatusListFragment;
import cn.soldalix.groups.AppConfig;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.MessageRequestManager;
import cn.soldalix.groups.logic.RoleManager;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.UserPrefs;
import cn.soldalix.groups.logic.content.Models;
import cn.soldalix.groups.logic.content.Tables;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.loader.message.MessageListLoader;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.model.MessageItem;
import cn.soldalix.groups.logic.transport.data.AppSettings;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.SchoolResp;
import cn.soldalix.groups.logic.transport.data.TsData;
import cn.soldalix.groups.logic.transport.data.TagCountResp;
import cn.soldalix.groups.logic.transport.data.TableResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.CreateGroup;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.PublishSujectMesurementActivity;
import cn.soldalix.groups.ui.ResourceMainTab;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.MessageListAdapter;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.AudioBubbleView;
import cn.soldalix.groups.ui.view.BottomMenu;
import cn.soldalix.groups.ui.view.MGRelativeLayout;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.ui.view.TagParser;
import cn.soldalix.groups.ui.view.TagText;
import cn.soldalix.groups.ui.view.VcActionBar;
import cn.soldalix.groups.utils.DateUtil;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.KeyboardUtil;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.MessageRenderer;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.ResUtil;
import cn.soldalix.groups.utils.TextUtil;
import cn.soldalix.groups.utils.ToastUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import com.google.gson.JsonObject;

import features.publish.modules.classinfo.ClassReport;
import app.payment.PublishPaymentFragment;
import app.recite.PublishReciteFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 消息搜索
 */
@FragmentName("SearchMessageFragment")
public class SearchMessageFragment extends MessageListFragment
        implements TextView.OnEditorActionListener, SearchBar.OnSearchListener,
        VcActionBar.ActionListener, SearchBar.UserSearchListener, BottomMenu.OnItemClickListener,
        AudioBubbleView.AudioPlayController.PlayListener, OptionPicker.OnOptionSelectedListener,
        MessageLoaderListeners.DataListener, MessageLoaderListeners.GroupListener, MessageLoaderListeners.UserListener {
    /**
     * Request code of every startActivityForResult call made here. onActivityResult refreshes the
     * list when a screen started with it comes back with RESULT_OK and a non-null Intent, and
     * passes every other result on to the parent class.
     */
    private static final int ACTIVITY_REQUEST_CODE = 36865;
    // 团体成员条目的 view id
    private static final int MEMBER_ITEM_ID = 36866;

    /**
     * Right image button of the title bar. It is hidden when the view is made, then shown or
     * hidden by updateRightButton through canPublish, and in mode 5 of group type "23" also by
     * onScroll as the list scrolls.
     */
    protected ImageButton rightBtn;
    protected TextView titleText;
    protected TextView subTitleText;
    protected View titleBar;
    protected ProgressBar progressBar;
    /**
     * Adapter position of the first visible row at the last onScroll call in mode 5; it counts
     * rows, not pixels, and only its comparison with the next position matters.
     */
    protected int lastScrollY;
    /**
     * Owner id of the VcEntry shown in the mode 7, type 1073 header; startPublish and
     * startVcPublish compare it with the current user to decide whether the user publishes as
     * manager.
     */
    protected String vcGroupId;
    /**
     * Parent id from the options of that same header; it is handed on as the "parent_id" extra and
     * to onPerson.
     */
    protected String vcParentId;
    /**
     * Search field of the title bar; onViewCreated sets its IME action to search, and submitSearch
     * reads and trims its text.
     */
    protected EditText keywordEdit;
    /**
     * Parsed from the "options" argument in onCreate. When null, checkOptions leaves the screen
     * and onActivityCreated builds no query; most fill methods read it without a null check, so
     * they may only run after that check passed.
     */
    protected SearchOptions options;
    /**
     * Keyword of the last search sent. changeKeyword compares it exactly while submitSearch
     * ignores case, and onEmptyResult picks the empty text by whether it is empty.
     */
    protected String lastKeyword;
    /**
     * Query built once in onActivityCreated and then reused: keyword changes edit it in place,
     * paging copies it in fillNewerOptions and fillOlderOptions, and isAscending and isGroupByDay
     * read its type. It is null until onActivityCreated has run the fill step.
     */
    protected Message request;
    /** The page the screens that page their own type query asked for last. */
    protected int pageNo;
    /** Whether the last list answer said more pages follow. */
    protected boolean hasMoreData;
    /**
     * Value of the "from_where" argument. When it is empty the empty view is kept hidden and the
     * time-matrix header is added; when it is set, onMessagesLoaded shows the empty view for an
     * empty result.
     */
    protected String fromWhere;

    /**
     * Found in onViewCreated; onResponse hides it when a list answer has messages, and
     * onEmptyResult may show it.
     */
    private volatile View emptyView;
    /**
     * Text field of the header search bar, present only when setupListView added that bar (modes
     * other than 0 and 7); onScrollStateChanged hides the keyboard from it in mode 2.
     */
    private EditText barEdit;
    private TextView emptyText;

    /**
     * Looked up in onViewCreated; setupListView inflates it into vcActionBar only for the owner of
     * the mode 7, type 1073 entry.
     */
    private ViewStub vcActionStub;
    private VcActionBar vcActionBar;

    /**
     * Message type copied from the options in onCreate. normalizeType later maps some six-digit
     * codes and 1161/1163 onto other codes, so after setupListView it may differ from
     * options.getMessageType(); the loader, the in-class menu and fillOverall read this field.
     */
    protected String typeCode;
    /**
     * Set by getLayoutId when mode 7 shows type 1073. It turns on the transparent title bar that
     * onScroll fades in, the extra status-bar view in applyStatusBar and the owner routing in
     * startPublish and startVcPublish.
     */
    private boolean expandLayout;
    /**
     * Title fallback: fillClass sets it to the practice id, fillGeneral to the app entry's name or
     * the options default title, and setupTimeMatrix uses it when the options carry no title.
     */
    private String defaultTitle;

    /**
     * The bottom menus are each built on first show and then reused; onMenuItemClick tells them
     * apart by identity, and onDestroyView dismisses and drops classMenu and inClassMenu.
     */
    private BottomMenu classMenu;
    private BottomMenu inClassMenu;
    private BottomMenu courseMenu;
    /**
     * Built from the child types of a type by showChoiceMenu; its item ids are list positions and
     * 65537 is its cancel item.
     */
    private BottomMenu choiceMenu;
    /**
     * Tip row of the mode 7, type 1073 header; it is hidden once the user taps the tip, which is
     * then remembered per parent id.
     */
    protected View vcTipView;
    /**
     * Apps of a group of type "20", read in fillClass; a non-empty list puts the add button in the
     * title bar.
     */
    private ArrayList<Models.AppEntry> classList;
    /**
     * App entry picked from classMenu; openResourceMain returns without it, and openSelected reads
     * its type for group type "2".
     */
    private Models.AppEntry selectedClass;
    /**
     * Row tapped while its group was unknown locally; openMessage stores it before asking for the
     * group under request id 307, and onResponse opens it once the group arrives.
     */
    private View pendingView;
    /**
     * Value of "is_from_search". When set, fillClass hides row actions and group names,
     * onHeaderClick ignores taps, and the mode 5 publish footer and scroll-driven add button stay
     * off.
     */
    private boolean fromSearch;
    /**
     * Text of "chapter_info_text"; it is handed to the publish footer, and when present in mode 5
     * of group type "23" the add button toggles that footer instead of opening a publish screen.
     */
    private String chapterInfo;
    private ChangeReceiver changeReceiver;
    private MGReceiver refreshReceiver;
    /**
     * Set when checkOptions left the screen; onViewCreated then stops before wiring any views.
     */
    protected boolean finished;
    /**
     * Whether the list is being dragged or flung in mode 5 of group type "23"; onScroll only moves
     * the add button while this is true.
     */
    private boolean scrolling = false;
    /**
     * Members read from the cached group file in fillKeyword; submitSearch matches the keyword
     * against their pinyin and names.
     */
    private List<GroupRelationInfo> groupMembers;
    /**
     * Header that lists matching members. It exists only when fillKeyword found cached members, so
     * its users check it for null.
     */
    private LinearLayout memberContainer;
    /**
     * Formatted tag shown as the title in mode 1; the tag-count answer puts the count next to it.
     */
    private String tagTitle;
    /**
     * Set by ChangeReceiver when messages changed; onResume reloads once and clears it, so several
     * broadcasts while away give one reload.
     */
    protected boolean resumeRefresh = false;
    /**
     * Made on first use by getMessageLogic; read through that method only.
     */
    private GroupManager messageLogic;
    /**
     * Header adapter made in setupTimeMatrix; the TableResp answer in onResponse fills it, so that
     * answer expects setupTimeMatrix to have run.
     */
    private TimeMatrixAdapter timeMatrixAdapter;
    /** Plays the audio of the detail screens' headers and answer cards; made by whichever needs it first. */
    protected AudioBubbleView.AudioPlayController audioPlayController;
    /** The star bar of the score dialog. */
    protected RatingBar ratingBar;
    /**
     * Score dialog built once by showStarRating and reused for later messages.
     */
    private Dialog starRatingDialog;
    /**
     * Message the open score dialog is for; the dialog's single listener reads it at tap time, so
     * each show points the same dialog at a new message.
     */
    private MessageDetail ratingMessage;

    /**
     * Gives the right title button a text for types 1159 and 1189 only; any other type leaves the
     * button as it was. The two checks are separate ifs, but a string equals at most one of them,
     * so at most one title is picked.
     */
    private void setActionTitle(String typeCode) {
        int title = 0;
        if ("1159".equals(typeCode)) {
            title = R.string.search_message_by_praise;
        }
        if ("1189".equals(typeCode)) {
            title = R.string.crux_summary_title;
        }
        if (0 != title) {
            UIAction.setRightTitleButton(getView(), title, this);
        }
    }

    /**
     * Shows a menu of the child types of key and lets the user publish one of them. The menu is
     * built on the first call and kept, so its items reflect the child types at that time; when no
     * child types exist nothing is shown and choiceMenu stays null, so the next call looks them up
     * again. A call while the menu is open does nothing.
     */
    private void showChoiceMenu(String key) {
        if (choiceMenu != null && choiceMenu.isShowing()) {
            return;
        }
        if (choiceMenu == null) {
            List<Models.TypeEntry> list = Models.TypeEntry.queryChildren(getActivity(), getUserId(), key);
            if (list == null || list.isEmpty()) {
                return;
            }
            choiceMenu = new BottomMenu(getActivity());
            choiceMenu.setOnItemClickListener(this);
            int i = 0;
            for (Models.TypeEntry entry : list) {
                // Item ids run 0, 1, 2 and so on in list order; onMenuItemClick uses the TypeEntry
                // carried as data and the id only to spot the cancel item.
                choiceMenu.addItem(i++, entry.getTitle(), entry);
            }
            choiceMenu.addTextItem(65537, R.string.cancel);
        }
        if (choiceMenu != null) {
            choiceMenu.show();
        }
    }

    /**
     * 更新发布按钮的状态
     */
    private void updateRightButton(String type) {
        // The button is shown only when canPublish says the user may publish this type, and hidden
        // otherwise.
        if (ViewUtil.isNotNull(rightBtn)) {
            rightBtn.setVisibility(canPublish(type) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Starts the screen that publishes a message of the given type, tracked by
     * ACTIVITY_REQUEST_CODE. Its second parameter receives the message type its callers pass,
     * while this.groupId is the group's id; group type "23" gets the publish screen for that type
     * and any other group picks from a course.
     */
    private void openPublish(Context context, String groupId) {
        Intent requestIntent = "23".equals(groupType) ? PublishMessage.createIntentWithMessageType(context, this.groupId, groupNumber, groupName, groupType, groupId) :
                NormalActivity.selectFromCourse(context, this.groupId, groupNumber, groupName, groupType, groupId);
        startActivityForResult(requestIntent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Same routing as openPublish, except that group type "23" opens the class recorder.
     */
    private void openSecondary(Context context, String groupId) {
        Intent requestIntent = "23".equals(groupType) ? NormalActivity.createClassRecorder(context, this.groupId, groupNumber, groupName, groupType, groupId) :
                NormalActivity.selectFromCourse(getActivity(), this.groupId, groupNumber, groupName, groupType, groupId);
        startActivityForResult(requestIntent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Copies messageType onto the query only for the listed types; for any other type the query's
     * type stays as it was. fillParent relies on this: "1192" is left out here, so fillParent can
     * send "1193" instead.
     */
    private void setMessageType(String messageType, Message message) {
        if ("1209".equals(messageType) || "1223".equals(messageType)
                || "1073".equals(messageType) || "1090".equals(messageType)
                || "1129".equals(messageType) || "1159".equals(messageType)
                || "1161".equals(messageType) || "1163".equals(messageType)
                || "1206".equals(messageType) || "1132".equals(messageType)
            || "1135".equals(messageType) || "1002".equals(messageType)
                || "1169".equals(messageType) || "1103".equals(messageType)
            || "1232".equals(messageType) || "1241".equals(messageType)
            || "1242".equals(messageType) || "1233".equals(messageType)
            || "1244".equals(messageType) || "125501".equals(messageType)) {
            message.setType(messageType);
        }
    }

    /**
     * 显示团体成员
     */
    private void showGroupMembers(List<GroupRelationInfo> list) {
        // Rebuilds the member header from scratch, so repeated searches do not pile rows up; an
        // empty or null list leaves it empty with no section title.
        memberContainer.removeAllViews();
        if (list == null || list.isEmpty()) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View sectionView = inflater.inflate(R.layout.list_section_item, memberContainer, false);
        TextView titleView = (TextView) sectionView.findViewById(R.id.section_title);
        titleView.setText(R.string.app_contact);
        memberContainer.addView(sectionView);

        for (GroupRelationInfo info : list) {
            View view = inflater.inflate(R.layout.group_member_list_item, memberContainer, false);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView subjects = (TextView) view.findViewById(R.id.subjects);
            TextView mobileNum = (TextView) view.findViewById(R.id.mobile_num);
            TextView headTeacher = (TextView) view.findViewById(R.id.head_teacher);

            // Each row carries MEMBER_ITEM_ID and its GroupRelationInfo as tag, so onClick can
            // open the member's detail.
            view.findViewById(R.id.checkbox).setVisibility(View.GONE);
            view.setId(MEMBER_ITEM_ID);
            view.setTag(info);
            view.setOnClickListener(this);

            if (info != null) {
                ImageLoader.displayAvatar(icon, info.getAvatar());
                name.setText(TextUtil.nullToEmpty(info.getName()));
                mobileNum.setText(TextUtil.nullToEmpty(info.getMobile()));
                // A member of user type "1" shows the relation name, anyone else the subject
                // names.
                subjects.setText(TextUtil.nullToEmpty("1".equals(info.getUserType()) ? info.getRelationName() : info.getSubjectNames()));
                // The role is compared as text with the manager role's number; only a match shows
                // the head-teacher label.
                if (TextUtil.equalsNonNull(String.valueOf(Constants.Role.MANAGER), info.getRole())) {
                    headTeacher.setVisibility(View.VISIBLE);
                } else {
                    headTeacher.setVisibility(View.GONE);
                }
            } else {
                // A null entry still gets a row; cancelling the image load keeps an earlier
                // request from filling its icon.
                ImageLoader.cancel(icon);
                icon.setImageResource(R.drawable.ic_avatar_def_2);
                name.setText("");
                subjects.setText("");
                mobileNum.setText("");
                headTeacher.setVisibility(View.GONE);
            }
            memberContainer.addView(view);
        }
    }

    /**
     * Opens the in-class creation screen for group type "23" or the resource picker for group type
     * "2". For type "2" it reads selectedClass's type, so a class has to be chosen first; any
     * other group type starts nothing.
     */
    private void openSelected(Context context, String groupId) {
        Intent requestIntent = null;
        if ("23".equals(groupType)) {
            requestIntent = NormalActivity.createInClass(context, this.groupId, groupNumber, groupName, groupType, groupId, true);
        } else if ("2".equals(groupType)) {
            requestIntent = NormalActivity.selectResource(context, this.groupId, groupNumber, groupName, groupType, groupId, selectedClass.getType());
        }
        if (requestIntent == null) {
            return;
        }
        startActivityForResult(requestIntent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Fills the query for mode 5. The search mode follows the options type: 1106 groups rows by
     * practice id, 1181 searches by key tag with executor "1", 1079 searches by type, and every
     * other type by category. Practice and subject filters are sent only when no student id is
     * given.
     */
    private void fillClass(Message message) {
        // In a group of type "20" the class apps are read so the add button can lead to them.
        if ("20".equals(groupType)) {
            classList = GroupManager.getApps(getActivity(), groupNumber, "1", getUserId());
            if (classList != null && !classList.isEmpty()) {
                UIAction.setRightImageButton(getView(), R.drawable.ic_add, this);
            }
        }
        View v = getView();
        String source = options.getMessageType();
        if ("1106".equals(source)) {
            // The practice id also becomes the default title here.
            message.setGroupBy("practiceId");
            defaultTitle = options.getPracticeId();
        } else if ("1181".equals(source)) {
            message.setQueryKey(MessageRequestManager.getKeyTag());
            message.setExecutor("1");
            message.setSearchMode("keyTag");
        } else if ("1079".equals(source)) {
            message.setSearchMode("type");
        } else {
            message.setSearchMode("category");
        }
        message.setCategory(options.getCategory());
        message.setType(source);
        message.setKeyword(options.getKeyword());
        String filterId = options.getPracticeId();
        String studentId = options.getStudentId();
        message.setStartDate(options.getStartDate());
        message.setEndDate(options.getEndDate());
        // A student id clears the practice filter; for example practice "p1" with student "s1"
        // sends no practice id.
        if (!TextUtil.isEmpty(filterId) && TextUtil.isEmpty(studentId)) {
            message.setPracticeId(filterId);
        } else {
            message.setPracticeId(null);
        }
        String subjectId = options.getSubjectId();
        // Subject "0" is handled like an empty id and clears the filter; text that is not a number
        // is skipped and leaves the subject as it was.
        if (!TextUtil.isEmpty(subjectId) && TextUtil.isEmpty(studentId) && !subjectId.equals("0")) {
            try {
                message.setSubjectId(Long.parseLong(subjectId));
            } catch (NumberFormatException e) {
                // ignore
            }
        } else {
            message.setSubjectId(null);
        }
        TextView title = (TextView) v.findViewById(R.id.title_text_1);
        // The title is the practice id when there is one, else the options title.
        title.setText(filterId == null ? options.getTitle() : filterId);
        updateSubtitle();
        // In a group of type "23", not opened from search and not read-only, the add button starts
        // visible and the publish footer is set up with the chapter text.
        if (!isReadOnly()) {
            if ("23".equals(groupType) && !fromSearch) {
                if (rightBtn != null && options != null && 5 == options.getMode()) {
                    rightBtn.setVisibility(View.VISIBLE);
                }
                publishFooter.setCatagoryInfo(chapterInfo);
                publishFooter.init(this, "", groupId, groupNumber, groupName, groupType, isInDualPanel(), getUserId());
            }
        }
        // Rows opened from a search show neither actions nor group names.
        if (fromSearch) {
            adapter.setFromSearch(fromSearch);
            adapter.setShowActions(false);
            adapter.setShowGroupName(false);
        }
    }

    /**
     * Opens the message-creation screen for group type "23", else the course picker; the second
     * parameter again carries a message type.
     */
    private void openSummary(Context context, String groupId) {
        Intent requestIntent = "23".equals(groupType) ? NormalActivity.createVcMessage(context, this.groupId, groupNumber, groupName, groupType, groupId) :
                NormalActivity.selectFromCourse(getActivity(), this.groupId, groupNumber, groupName, groupType, groupId);
        startActivityForResult(requestIntent, ACTIVITY_REQUEST_CODE);
    }

    /**
     * Fills the query for mode 17. The search mode is set before the null check, so even without
     * options the query searches by praise.
     */
    private void fillPraise(Message message) {
        message.setSearchMode("praise");
        if (options == null) {
            return;
        }
        String source = options.getMessageType();
        message.setType(source);
        // For types 1159, 1161 and 1163 the options title is shown, centred when there is no
        // subtitle.
        if ("1159".equals(source) || "1161".equals(source) || "1163".equals(source)) {
            View view = getView().findViewById(R.id.title_text_1);
            TextView title = (TextView) view;
            title.setText(TextUtil.nullToEmpty(options.getTitle()));
            if (TextUtil.isEmpty(options.getSubTitle())) {
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
                title.setLayoutParams(lp2);
            }
        }
    }

    /**
     * Group type "2" picks from a course with a tracked result; any other group only shows a tip
     * screen titled with the praxis tab name.
     */
    private void openPraxis(Context context, String source) {
        if ("2".equals(groupType)) {
            startActivityForResult(NormalActivity.selectFromCourse(getActivity(), groupId, groupNumber, groupName, groupType, source), ACTIVITY_REQUEST_CODE);
        } else {
            startActivity(NormalActivity.openTip(context, getString(R.string.praxis_tab_title)));
        }
    }

    /**
     * Fills the query for mode 14. It reads startTime and endTime rather than startDate and
     * endDate; empty values keep what onActivityCreated set, which for the start is that same
     * startTime.
     */
    private void fillApproval(Message message) {
        updateTitle();
        message.setSearchMode("approvel");
        message.setType(options.getMessageType());
        String subjectId = options.getSubjectId();
        // A subject id that is not a number is skipped; an empty one clears the filter.
        if (!TextUtil.isEmpty(subjectId)) {
            try {
                message.setSubjectId(Long.parseLong(subjectId));
            } catch (NumberFormatException e) {
                // ignore
            }
        } else {
            message.setSubjectId(null);
        }
        String executorId = options.getExecutorId();
        if (!TextUtil.isEmpty(executorId)) {
            message.setExecutor(executorId);
        }
        String startDate = options.getStartTime();
        if (!TextUtil.isEmpty(startDate)) {
            message.setStartDate(startDate);
        }

        String endDate = options.getEndTime();
        if (!TextUtil.isEmpty(endDate)) {
            message.setEndDate(endDate);
        }
    }

    /**
     * Fills the query for mode 24. The client id is parsed to a long and printed back, so "007" is
     * sent as "7"; text that is not a number throws NumberFormatException here.
     */
    private void fillAutoRecord(Message message) {
        if (options != null) {
            if (!TextUtil.isEmpty(options.getClientId())){
                message.setClientId(String.valueOf(Long.parseLong(options.getClientId())));
            }
            message.setStartDate(options.getStartDate());
            message.setEndDate(options.getEndDate());
            message.setType(options.getMessageType());
        }
        message.setSearchMode("autoRecord");
    }

    /**
     * Fills the query for mode 20. Long.valueOf needs a numeric user id in the options, and a
     * missing one throws NumberFormatException.
     */
    private void fillCreator(Message message) {
        message.setSearchMode("creator");
        if (options != null) {
            message.setType(options.getMessageType());
            message.setUserId(Long.valueOf(options.getUserId()));
        }
    }

    /**
     * Fills the query for mode 21, with the same numeric user-id rule as fillCreator.
     */
    private void fillExecutor(Message message) {
        message.setSearchMode("executor");
        if (options != null) {
            message.setType(options.getMessageType());
            message.setExecutor(options.getExecutorId());
            message.setUserId(Long.valueOf(options.getUserId()));
        }
    }

    /**
     * Mode 6 lists files: no type filter is set, and the adapter switches to its file rows.
     */
    private void fillFile(Message message) {
        message.setSearchMode("file");
        adapter.setFileMode(true);
        titleText.setText(getString(R.string.main_right_menu_filter_file));
        updateSubtitle();
    }

    /**
     * Fills the query for mode 22 from the group, dates and type of the options; without options
     * only the search mode is set.
     */
    private void fillGroup(Message message) {
        updateTitle();
        message.setSearchMode("groupId");
        if (options != null) {
            message.setGroupNumber(options.getGroupNumber());
            message.setStartDate(options.getStartDate());
            message.setEndDate(options.getEndDate());
            message.setGroupId(options.getGroupId());
            message.setType(options.getMessageType());
        }
    }

    /**
     * Sets up mode 0, where the user types the keyword: the search field and a search button show,
     * and onActivityCreated sends no query until submitSearch. A keyword already in the options is
     * put into the field with the cursor at its end.
     */
    private void fillKeyword(Message message) {
        message.setSearchMode("keyword");
        String source = options.getKeyword();
        if (source != null) {
            message.setKeyword(source);
            keywordEdit.setText(source);
            keywordEdit.setSelection(keywordEdit.length());
        }
        ((View) keywordEdit.getParent()).setVisibility(View.VISIBLE);
        UIAction.setRightTitleButton(getView(), R.string.search, this);
        keywordEdit.setHint(getString(R.string.search_message_hint, TextUtil.nullToEmpty(options.getGroupName())));
        setSoftInputAdjust();
        if (emptyText != null) {
            emptyText.setText(R.string.search_message_empty_results);
        }
        // Inside this branch groupType is "1" or "2", so the cache key is built with
        // "group_members". An empty key, an unreadable file or an empty member list ends setup
        // without a member header.
        if ("2".equals(groupType) || "1".equals(groupType)) {
            String userId = getUserId();
            String type = "5".equals(groupType) ? "school_members" : "group_members";
            String jsonCache = GroupManager.buildGroupFileKey(userId, type, groupNumber, null);
            if (TextUtil.isEmpty(jsonCache)) {
                return;
            }
            GroupResp groupResp = Utility.readCacheFile(getActivity(), userId, jsonCache, GroupResp.class);
            if (groupResp != null) {
                groupMembers = groupResp.getGroupUsers();
            }
            if (groupMembers == null || groupMembers.isEmpty()) {
                return;
            }
            // The member header sits above the result rows and is not selectable; submitSearch
            // fills it.
            memberContainer = new LinearLayout(getActivity());
            memberContainer.setOrientation(LinearLayout.VERTICAL);
            getListView().addHeaderView(memberContainer, null, false);
        }
    }

    /**
     * Adds the time-matrix header: fetchData asks for the type's history, and the adapter's title
     * comes from the options title, then defaultTitle, then the options default title. For example
     * with no options title and defaultTitle "Work", the header is titled "Work".
     */
    private void setupTimeMatrix() {
        //获取公用数据
        fetchData(typeCode, groupNumber);
        //Time Matrix Adapter
        timeMatrixAdapter = new TimeMatrixAdapter(groupType);
        String groupTitle;
        if (options != null) {
            groupTitle = (options.getTitle() == null ? defaultTitle : options.getTitle()) ;
            groupTitle = (groupTitle == null ? options.getDefaultTitle() : groupTitle);
        } else {
            groupTitle = defaultTitle;
        }
        timeMatrixAdapter.setParams(getActivity(), groupName, groupNumber, groupId, typeCode, getUserId(), groupTitle, GroupSessionFacade.isManager(), false);
        View view = timeMatrixAdapter.createHeaderView(getActivity());
        getListView().addHeaderView(view);
    }

    /**
     * Fills the query for mode 18. It tests typeCode, not the options type, and normalizeType may
     * already have mapped 1161 to 1160 and 1163 to 1162 in that field.
     */
    private void fillOverall(Message message) {
        message.setSearchMode("overall");
        if (options == null) {
            return;
        }
        String source = options.getMessageType();
        if ("1160".equals(typeCode) || "1162".equals(typeCode)) {
            message.setType(source);
            View view = getView().findViewById(R.id.title_text_1);
            TextView title = (TextView) view;
            title.setText(TextUtil.nullToEmpty(options.getTitle()));
            updateSubtitle();
            // Without a subtitle or a group name the title is centred and the subtitle row hidden.
            if (TextUtil.isEmpty(options.getSubTitle()) || TextUtil.isEmpty(groupName)) {
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
                title.setLayoutParams(lp2);

                subTitleText.setVisibility(View.GONE);
            }

            if ("1159".equals(source)) {
                UIAction.setRightTitleButton(getView(), R.string.search_message_by_praise, this);
            }
        } else {
            // Other types get the recite-detail title, except that with no message type the
            // options title is used when it is set.
            if (TextUtil.isEmpty(source)) {
                titleText.setText(TextUtil.isEmpty(options.getTitle()) ? getString(R.string.recite_detail) : TextUtil.nullToEmpty(options.getTitle()));
            } else {
                titleText.setText(getString(R.string.recite_detail));
            }
            updateSubtitle();
        }
    }


    /**
     * Maps some six-digit codes in typeCode onto their four-digit forms, and 1163/1161 onto
     * 1162/1160. No result is itself an input, so running it twice gives the same code, for
     * example "120901" becomes "1209" and stays so.
     */
    private void normalizeType() {
        if ("120101".equals(typeCode)) {
            typeCode = "1201";
        } else if ("120901".equals(typeCode)) {
            typeCode = "1209";
        } else if ("104901".equals(typeCode)) {
            typeCode = "1049";
        } else if ("121301".equals(typeCode)) {
            typeCode = "1213";
        } else if ("1163".equals(typeCode)) {
            typeCode = "1162";
        } else if ("1161".equals(typeCode)) {
            typeCode = "1160";
        }
    }

    /**
     * Fills the query for mode 16 and passes the options' JSON params along. Type 1192, and 1002
     * outside group type "23", search by teacher or chapter with dates and subject from the
     * options; every other type reads a filter user id and dates out of the params object instead.
     */
    private void fillType(Message message) {
        updateTitle();
        JsonObject object = options.getParams();
        message.setParams(object);
        message.setSearchMode("type");
        if ("1192".equals(typeCode) || ("1002".equals(typeCode) && !"23".equals(groupType))) {
            if ("1002".equals(typeCode)) {
                message.setSearchMode("chapter");
            } else if ("1192".equals(typeCode)) {
                message.setSearchMode("teacherId");
            }
            message.setType(typeCode);
            String date = options.getStartDate();
            if (!TextUtil.isEmpty(date)) {
                message.setStartDate(date);
            }

            date = options.getEndDate();
            if (!TextUtil.isEmpty(date)) {
                message.setEndDate(date);
            }

            String subjectId = options.getSubjectId();
            if (!TextUtil.isEmpty(subjectId)) {
                // Unlike most fill methods, a subject id that is not a number is not caught here
                // and throws NumberFormatException.
                message.setSubjectId(Long.valueOf(subjectId));
            }
        } else {
            if (object != null) {
                // The local named userId holds, in turn, the user id and the two dates read from
                // the params; each is set only when non-empty.
                if (object.has("userId")) {
                    String userId = object.get("userId").getAsString();
                    if (!TextUtil.isEmpty(userId)) {
                        message.setFilterUserId(Long.valueOf(userId));
                    }
                }
                if (object.has("startDate")) {
                    String userId = object.get("startDate").getAsString();
                    if (!TextUtil.isEmpty(userId)) {
                        message.setStartDate(userId);
                    }
                }

                if (object.has("endDate")) {
                    String userId = object.get("endDate").getAsString();
                    if (!TextUtil.isEmpty(userId)) {
                        message.setEndDate(userId);
                    }
                }
            }
        }
    }

    /**
     * Made on first use with the application context, so it holds no reference to the activity.
     */
    private GroupManager getMessageLogic() {
        if (messageLogic == null) {
            messageLogic = new GroupManager(getActivity().getApplicationContext());
        }
        return messageLogic;
    }

    /**
     * Fills the query for mode 15: start time and subject only, with no end date.
     */
    private void fillHomeworkSummary(Message message) {
        updateTitle();
        message.setSearchMode("homework_summary");
        message.setType(options.getMessageType());
        String startDate = options.getStartTime();
        if (!TextUtil.isEmpty(startDate)) {
            message.setStartDate(startDate);
        }
        String subjectId = options.getSubjectId();
        if (!TextUtil.isEmpty(subjectId)) {
            try {
                message.setSubjectId(Long.parseLong(subjectId));
            } catch (NumberFormatException e) {
                // ignore
            }
        } else {
            message.setSubjectId(null);
        }
    }

    /**
     * Registers both receivers once per view; the null checks make a second call harmless, and
     * unregisterReceivers nulls them so the next view registers again. The change broadcast only
     * marks the list for a reload on resume, while the refresh callback reloads at once.
     */
    private void registerReceivers() {
        if (changeReceiver == null) {
            changeReceiver = new ChangeReceiver();
            IntentFilter filter = new IntentFilter();
            // The action text has to match the one senders broadcast through
            // LocalBroadcastManager; ChangeReceiver checks it again.
            filter.addAction("cn.soldalix.classtree.action.SEARCH_MESSAGE_CHANGE");
            final LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbc.registerReceiver(changeReceiver, filter);
        }
        if (refreshReceiver == null) {
            refreshReceiver = new MGReceiver(this, new MGReceiver.ReceiveCallback() {
                @Override
                public void onIntentReceived(Intent intent, int requestCode) {
                    SearchMessageFragment.this.refresh();
                }
            }, "action_refrsh");
        }
    }

    /**
     * Fills the query for mode 1: the keyword is the tag, shown formatted as the title while the
     * tag count is asked for. The TagCountResp answer, handled under request id 1048, puts the
     * count next to tagTitle.
     */
    private void fillTagging(Message message) {
        message.setSearchMode("tagging");
        message.setKeyword(options.getKeyword());
        String tag = message.getKeyword();
        if (!TextUtil.isEmpty(tag)) {
            TagParser.parse(tag, false);
            tag = TagText.format(tag);
        }
        titleText.setText(TextUtil.nullToEmpty(tag));
        updateSubtitle();
        showLoading();
        MessageManager.getInstance(getActivity()).getGroupTaggentCount2(groupNumber, options.getKeyword(), getUserId(), new WeakRefResponseListener(this));
        tagTitle = tag;
    }

    /**
     * Sets title and subtitle from the options when they are non-empty, then runs updateSubtitle,
     * which prefers the custom subtitle, then the subtitle, then the group name. So a custom
     * subtitle "A" replaces a subtitle "B" set a moment before.
     */
    private void updateTitle() {
        final View view = getView();
        final String filterId = options.getTitle();
        if (!TextUtil.isEmpty(filterId)) {
            final TextView title = (TextView) view.findViewById(R.id.title_text_1);
            title.setText(filterId);
        }
        final String subFilterId = options.getSubTitle();
        if (!TextUtil.isEmpty(subFilterId)) {
            UIAction.setSubTitleText(this, subFilterId);
        }
        updateSubtitle();
    }

    /**
     * Fills the query for mode 2. The search mode is the options category or "type"; type 1111
     * turns it into a creator search over the start and end times, and a few types add a parent or
     * contract id.
     */
    private void fillGeneral(Message message) {
        String catagory = options.getCategory();
        message.setSearchMode(!TextUtil.isEmpty(catagory) ? options.getCategory() : "type");
        String source = options.getMessageType();
        message.setType(source);
        if ("1159".equals(source)) {
            if (adapter != null) {
                adapter.setOnActionClickListener((View.OnClickListener) this);
            }
        }
        if ("1111".equals(source)) {
            message.setStartDate(options.getStartTime());
            message.setEndDate(options.getEndTime());
            message.setSearchMode("creator");
            message.setSenderId(null);
        } else if ("1085".equals(source) || "1081".equals(source) || "1102".equals(source) || "106501".equals(source)) {
            if (options.getParentId() != null) {
                // A parent id that is set but not numeric throws NumberFormatException.
                message.setParentId(Long.parseLong(options.getParentId()));
            }
        } else if ("108501".equals(source)) {
            if (TextUtil.isNumber(options.getContractId())) {
                message.setContractId(Long.valueOf(options.getContractId()));
            }
        }

        // In the "history" category, type 1005 searches by the user given as parent id, within the
        // group and time range.
        if (!TextUtil.isEmpty(options.getCategory()) && "history".equals(options.getCategory())) {
            if ("1005".equals(source)) {
                message.setUserId(Long.valueOf(options.getParentId()));
                message.setGroupNumber(groupNumber);
                message.setStartDate(options.getStartTime());
                message.setEndDate(options.getEndTime());
            }
        }

        // The group's app entry for the type supplies the default title and, when summaries are
        // enabled, the right title button, which stays hidden unless Utility.isVShowType accepts
        // the type.
        Models.AppEntry item = GroupManager.getApp(getActivity(), groupNumber, source, getUserId());
        if (item != null) {
            item.getCategory();
            defaultTitle = item.getName();
            if (isSummaryEnabled()) {
                if (Utility.isVShowType(source)) {
                    UIAction.setRightTitleButton(getView(), R.string.v_show_person, this);
                } else {
                    UIAction.setRightTitleButton(getView(), R.string.search_message_summary, this).setVisibility(View.GONE);
                }
            }
        }
        // Order matters: applyTitleFor and setActionTitle run first, and the defaultTitle set
        // below, when not null, overwrites the title they wrote.
        updateSubtitle();
        applyTitleFor(source);
        setActionTitle(source);
        if (TextUtil.isEmpty(defaultTitle)) {
            defaultTitle = options.getDefaultTitle();
        }
        if (defaultTitle != null) {
            titleText.setText(defaultTitle);
        }

        updateRightButton(options.getMessageType());
    }

    /**
     * Uses the user's link colour for the title text; no colour or exactly "#FFFFFF" gives the
     * text_color_yd resource instead. The check is case-sensitive, so "#ffffff" goes to
     * Color.parseColor, which throws IllegalArgumentException on text it cannot read.
     */
    private void applyTitleColor() {
        UserInfo ui = UserInfo.getInstance();
        String color = "#FFFFFF";
        if (ui != null && !TextUtil.isEmpty(ui.getLinkColor())) {
            color = ui.getLinkColor();
        }
        if (titleText != null) {
            titleText.setTextColor("#FFFFFF".equals(color) ? getResources().getColor(R.color.text_color_yd) : Color.parseColor(color));
        }
    }

    /**
     * Fills the query for mode 12 with type, student, user and subject filters, and sets title,
     * subtitle and right button from the options.
     */
    private void fillVshow(Message message) {
        message.setSearchMode("vshow");
        if (!TextUtil.isEmpty(options.getMessageType())) {
            message.setType(options.getMessageType());
        }
        if (!TextUtil.isEmpty(options.getStudentId())) {
            message.setSenderId(options.getStudentId());
        }
        if (!TextUtil.isEmpty(options.getUserId())) {
            message.setUserId(Long.parseLong(options.getUserId()));
        }
        View view = getView();
        final String name = options.getTitle();
        if (!TextUtil.isEmpty(name)) {
            TextView title = (TextView) view.findViewById(R.id.title_text_1);
            if (TextUtil.isEmpty(options.getSubTitle())) {
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
                title.setLayoutParams(lp2);
            }
            title.setText(name);
        }

        String subTitle = options.getSubTitle();
        if (!TextUtil.isEmpty(subTitle)) {
            // A subtitle without a user id hides the subtitle row instead of showing it.
            if (TextUtil.isEmpty(options.getUserId())) {
                view.findViewById(R.id.sub_title_text).setVisibility(View.GONE);
            } else {
                UIAction.setSubTitleText(this, TextUtil.nullToEmpty(subTitle));
            }
        }

        String id = options.getSubjectId();
        if (!TextUtil.isEmpty(id)) {
            try {
                message.setSubjectId(Long.parseLong(id));
            } catch (NumberFormatException e) {
                // ignore
            }
        } else {
            message.setSubjectId(null);
        }
        String source = options.getMessageType();
        // A type accepted by Utility.isVShowType gets the v_show_person button; with no type, a
        // user id in group type "22" gets the v_show_pool button.
        if (!TextUtil.isEmpty(source)) {
            if (Utility.isVShowType(source)) {
                UIAction.setRightTitleButton(getView(), R.string.v_show_person, this);
            }
        } else {
            if (!TextUtil.isEmpty(options.getUserId()) && "22".equals(groupType)) {
                UIAction.setRightTitleButton(getView(), R.string.v_show_pool, this);
            }
        }
        String date = options.getEndTime();
        if (!TextUtil.isEmpty(date)) {
            message.setEndDate(date);
        }
    }

    /**
     * Search results load nothing from the top of the list.
     */
    @Override
    protected boolean shouldLoadTop() {
        return false;
    }

    /**
     * Items 0 and 1 lead in onMenuItemClick to the course message screen with "1" or "2".
     */
    private void showCourseMenu() {
        if (courseMenu != null && courseMenu.isShowing()) {
            return;
        }
        if (courseMenu == null) {
            courseMenu = new BottomMenu(getActivity());
            courseMenu.setOnItemClickListener(this);
            courseMenu.addTextItem(0, R.string.create_adjust_class);
            courseMenu.addTextItem(1, R.string.create_replace_class);
        }
        courseMenu.show();
    }

    /**
     * Types 1161, 1163, 1177 and 1058 list oldest first; any other type, or no query yet, asks the
     * parent.
     */
    @Override
    protected boolean isAscending() {
        if (request != null) {
            final String mType = request.getType();
            if ("1161".equals(mType) || "1163".equals(mType) ||
                    "1177".equals(mType) || "1058".equals(mType)) {
                return true;
            }
        }
        return super.isAscending();
    }

    @Override
    protected boolean isSearchable() {
        return true;
    }

    /**
     * Only type 1058 groups rows by day here.
     */
    @Override
    protected boolean isGroupByDay() {
        if (request != null && "1058".equals(request.getType())) {
            return true;
        }
        return super.isGroupByDay();
    }

    /**
     * Item 0 creates for the current typeCode and item 1 picks from a course; onMenuItemClick
     * picks the screen from typeCode.
     */
    private void showInClassMenu() {
        if (inClassMenu != null && inClassMenu.isShowing()) {
            return;
        }
        if (inClassMenu == null) {
            inClassMenu = new BottomMenu(getActivity());
            inClassMenu.setOnItemClickListener(this);
            inClassMenu.addTextItem(0, R.string.create_in_class);
            inClassMenu.addTextItem(1, R.string.select_from_course);
        }
        inClassMenu.show();
    }

    /**
     * Types 1160 to 1163 use the style row layout; bindAdapter then lets a screen set the rest.
     */
    @Override
    protected void onAdapterCreated() {
        super.onAdapterCreated();
        if (options != null) {
            final String type = options.getMessageType();
            if ("1162".equals(type) || "1160".equals(type) ||
                    "1163".equals(type) || "1161".equals(type)) {
                adapter.setItemLayout(R.layout.style_message_item);
            }
        }
        bindAdapter(adapter);
    }

    /** Sets what the screen's rows need on the adapter once it is made. */
    protected void bindAdapter(MessageListAdapter adapter) {
    }

    /**
     * With no footer, onViewCreated calls hideFooter.
     */
    @Override
    protected boolean isFooterEnabled() {
        return false;
    }

    /**
     * Harmless when nothing is registered; it also nulls both fields so registerReceivers can
     * register anew.
     */
    private void unregisterReceivers() {
        if (changeReceiver != null) {
            final LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getActivity().getApplicationContext());
            lbc.unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
        if (refreshReceiver != null) {
            refreshReceiver.unregister();
            refreshReceiver = null;
        }
    }

    /**
     * Opens the resource screen for the chosen class. In a group of type "20" the group number is
     * the class and the given type is used; elsewhere the school saved for the group decides. A
     * school of type "28" sends resource type "1" with its id as school id, any other school sends
     * resource type "2" with its id as class number, and without a saved school the given type is
     * used and all ids are empty.
     */
    private void openResourceMain(String type) {
        if (selectedClass == null) return;
        boolean isClassGroup = "20".equals(groupType);
        String names = "";
        String resourceType;
        String classNumber;
        String schoolId;
        if (isClassGroup) {
            classNumber = groupNumber;
            resourceType = type;
            schoolId = "";
        } else {
            SchoolResp.Item school = UserPrefs.getSchool(getActivity(), getUserId(), groupNumber);
            String schoolName;
            String className;
            if (school != null) {
                if ("28".equals(school.getType())) {
                    schoolId = school.getId() == null ? null : String.valueOf(school.getId());
                    schoolName = school.getName();
                    resourceType = "1";
                    className = "";
                    classNumber = "";
                } else {
                    classNumber = school.getId() == null ? null : String.valueOf(school.getId());
                    className = school.getName();
                    resourceType = "2";
                    schoolName = "";
                    schoolId = "";
                }
            } else {
                resourceType = type;
                className = "";
                schoolName = "";
                classNumber = "";
                schoolId = "";
            }
            // In each branch at most one of schoolName and className is non-empty, so names ends
            // up as that one name or stays empty.
            StringBuilder sb = new StringBuilder();
            if (!TextUtil.isEmpty("")) {
                sb.append("");
            }
            if (!TextUtil.isEmpty(schoolName)) {
                sb.append(schoolName);
            }
            if (!TextUtil.isEmpty(className)) {
                sb.append(className);
            }
            if (sb.length() > 0) {
                names = sb.toString();
            }
        }
        Intent intent = ResourceMainTab.createIntent(getActivity(), resourceType, selectedClass.getType(), groupType);
        ResourceMainTab.setResourceModel(intent, resourceType);
        ResourceMainTab.setClassInfo(intent, classNumber, schoolId, names);
        ResourceMainTab.setGroupInfo(intent, groupId, groupNumber, groupName, groupType, selectedClass.getType());
        startActivity(intent);
    }

    /**
     * Walks up the type tree from key and returns the type of the first entry whose parent is
     * empty, "0" or its own type. With A whose parent is B, and B whose parent is "0", the result
     * is B; a missing entry anywhere gives null.
     */
    private String resolveDescription(String key) {
        String type = null;
        Models.TypeEntry bean = Models.TypeEntry.query(getActivity(), getUserId(), key);
        if (bean == null) {
            return null;
        }
        if (TextUtil.isEmpty(bean.getParentType()) || "0".equals(bean.getParentType())) {
            type = bean.getType();
        } else {
            if (TextUtil.equals(bean.getType(), bean.getParentType())) {
                type = bean.getType();
            } else {
                type = resolveDescription(bean.getParentType());
            }
        }
        return type;
    }

    /**
     * The first load reuses the stored query, so a restart asks for the same search again.
     */
    @Override
    protected void onStartLoad() {
        super.onStartLoad();
        loadLocalMessages();
    }

    /** The list is the search's result: once the first search was sent, it is asked for again. */
    @Override
    protected void loadLocalMessages() {
        // Nothing happens before the query exists. The pre-increment makes this the newest serial,
        // so answers of earlier calls are dropped in onResponse.
        if (request != null && messageSearcher != null) {
            searchCall = messageSearcher.queryMessages(request, getUserId(), ++requestSerial, getListType(), getContentUri(), null, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void onAddHeaders() {
        // A screen with its own headers skips the search bar, type headers and time matrix.
        if (hasCustomHeader()) {
            return;
        }
        setupListView();
    }

    /** Whether the screen adds its own list headers instead of the search bar and type headers. */
    protected boolean hasCustomHeader() {
        return false;
    }

    /** Whether the rows show the name of their group. */
    protected boolean isShowGroupName() {
        return AppSettings.isShowGroupName();
    }

    /**
     * Adds the list headers for the mode: none of its own in mode 0, where the title bar holds the
     * field; the library header for mode 7 type 1073; a search bar with a summary link in the
     * other modes; a spacer without options. The early returns in the 1073 branch also skip
     * addDefaultHeaders, normalizeType and the time matrix.
     */
    protected void setupListView() {
        View view;
        if (options != null) {
            int t = options.getMode();
            if (t == 0) {
            } else if (t != 7) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.search_bar_with_summary, getListView(), false);
                SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
                searchBar.setOnSearchListener(this);
                searchBar.setUserSearchListener(this);
                barEdit = searchBar.getEditText();
                getListView().addHeaderView(view);
                // The summary link goes through onClick, which asks for the summary id.
                view.findViewById(R.id.summary).setOnClickListener(this);
            } else {
                final String lid = options.getParentId();
                final String source = options.getMessageType();
                if ("1073".equals(source)) {
                    Models.VcEntry vcEntry = Models.VcEntry.query(getActivity(),
                            MessageRequestManager.toVcNumber(groupNumber), lid, getUserId());
                    // An unknown library entry leaves the list with no header and skips every step
                    // below.
                    if (vcEntry == null) {
                        return;
                    }

                    final String linkId = vcEntry.getOwnerId();
                    final String avatar = vcEntry.getAvatar();
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.vc_message_header_view, getListView(), false);
                    final TextView name = (TextView) view.findViewById(R.id.name);
                    final TextView vcName = (TextView) view.findViewById(R.id.vc_name);
                    final ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    name.setText(TextUtil.nullToEmpty(vcEntry.getName()));
                    ImageLoader.displayAvatar(icon, avatar);
                    vcGroupId = linkId;
                    vcParentId = lid;
                    vcName.setText(TextUtil.nullToEmpty(options.getTitle()));
                    getListView().addHeaderView(view, getListView(), false);

                    // Everyone starts as member; startPublish raises the owner to manager when
                    // publishing.
                    RoleManager.setRole(getActivity(), Constants.Role.MEMBER.intValue());
                    // Only the owner of the entry gets the action bar and the tip.
                    if (!TextUtil.equals(vcEntry.getOwnerId(), getUserId())) {
                        return;
                    }

                    if (vcActionStub != null) {
                        View v = vcActionStub.inflate();
                        vcActionBar = (VcActionBar) v.findViewById(R.id.action_bar);
                        vcActionBar.setActionListener(this);
                        vcActionBar.setActionPraxis(false);
                    }

                    // The tip shows once per parent id; tapping it marks it shown.
                    if (UserPrefs.isTipShown(getActivity(), getUserId(), lid)) {
                        return;
                    }
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.vc_message_tip, getListView(), false);
                    vcTipView = view.findViewById(R.id.vc_message_item);
                    vcTipView.setVisibility(View.VISIBLE);
                    final TextView tip = (TextView) view.findViewById(R.id.vc_message_tip);
                    tip.setTag(lid);
                    tip.setOnClickListener(this);
                    getListView().addHeaderView(view, getListView(), false);
                    view = new View(getActivity());
                    view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height));
                    getListView().addHeaderView(view, null, false);
                }
            }
        } else {
            view = new View(getActivity());
            view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.card_message_list_divider_height));
            getListView().addHeaderView(view, null, false);
        }
        addDefaultHeaders();
        normalizeType();
        // The time matrix is added when there is no "from_where" or the type is 123701;
        // normalizeType has run just before and leaves 123701 unchanged.
        if (TextUtil.isEmpty(fromWhere) || "123701".equals(typeCode)) {
            setupTimeMatrix();
        }
    }

    /**
     * Without options or a group number the screen leaves at once, and finished makes
     * onViewCreated stop early.
     */
    protected void checkOptions() {
        if (options == null || TextUtil.isEmpty(groupNumber)) {
            goBack();
            finished = true;
        }
    }

    /**
     * Fills the query for mode 7, searching under the parent message. Only types 1090, 125501,
     * 129001 and 1192 reach the final setType; 1192 sends "1193" when a parent id is set and no
     * type of its own otherwise. Every other type keeps what setMessageType copied and returns
     * early.
     */
    protected void fillParent(Message message) {
        message.setSearchMode("parentId");
        // The id is checked as a number first; a value Long.valueOf still rejects is logged and
        // skipped.
        if (TextUtil.isNumber(options.getParentId())) {
            try {
                message.setParentId(Long.valueOf(options.getParentId()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String source = options.getMessageType();
        setMessageType(source, message);
        updateTitleForType(source);
        applyTitleFor(source);
        setActionTitle(source);
        if ("1159".equals(source)){
            if (adapter != null) {
                adapter.setOnActionClickListener((View.OnClickListener) this);
            }
        }
        // Type 129001 is not in setMessageType's list, so its type is set only by the last line.
        if ("1090".equals(source) || "125501".equals(source) || "129001".equals(source)) {
            if (!TextUtil.isEmpty(options.getUserId())) {
                message.setUserId(Long.parseLong(options.getUserId()));
            }
        } else if ("1192".equals(source)) {
            if (!TextUtil.isEmpty(options.getParentId())) {
                source = "1193";
            } else {
                return;
            }
        } else if ("1135".equals(source)) {
            updateRightButton(source);
            return;
        } else if ("1244".equals(source)) {
            // Type 1244 needs a numeric subject id; a missing or non-numeric one throws here.
            message.setSubjectId(Long.valueOf(options.getSubjectId()));
            UIAction.setRightImageButton(getView(), R.drawable.bg_warn_selector, this);
            return;
        } else {
            return;
        }
        message.setType(source);
    }

    /**
     * In mode 1 tapping a type label does nothing.
     */
    @Override
    public void onTypeClick(String type, View v) {
        if (options.getMode() == 1) {
            return;
        }
        super.onTypeClick(type, v);
    }

    /**
     * Rows of types 1161 and 1163 open the message list of their own group at that message; an
     * unknown group returns false without opening anything.
     */
    @Override
    protected boolean openDetail(MessageItem item) {
        String source = item.getType();
        if ("1161".equals(source) || "1163".equals(source)) {
            String id = item.getGroupNumber();
            Models.GroupEntry info = getGroupEntry(id, item);
            if (info == null) {
                return false;
            }
            String entryGroupType = info.getType();
            String localId = info.getId();
            String entryGroupName = info.getName();
            startActivity(NormalActivity.openMessageList(getActivity(), localId, id, entryGroupType, entryGroupName, item.getMessageId(), true, getContentUri(), styleType));
            return true;
        }
        return super.openDetail(item);
    }

    /**
     * Besides picking the layout, it sets expandLayout for mode 7 type 1073; onViewCreated,
     * onScroll, applyStatusBar and the publish methods read that flag.
     */
    @Override
    protected int getLayoutId() {
        if (options != null && options.getMode() == 7) {
            final String type = options.getMessageType();
            if ("1073".equals(type)) {
                expandLayout = true;
                return R.layout.expand_search_message;
            }
        }
        return R.layout.search_message;
    }

    /**
     * parseOptions also stores the bundle's group number, which the options then overwrite.
     * fromWhere is read only when options exist, and checkOptions may leave the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = parseOptions();
        if (options != null) {
            fromWhere = getArguments().getString("from_where");
            groupId = options.getGroupId();
            groupNumber = options.getGroupNumber();
            groupType = options.getGroupType();
            groupName = options.getGroupName();
            typeCode = options.getMessageType();
        }
        checkOptions();
    }

    /**
     * Builds the query once the activity exists: common fields first, then the fill step picked by
     * mode, then the first search. Without options or group number nothing is built.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (options == null || TextUtil.isEmpty(groupNumber)) {
            return;
        }
        messageRenderer = new MessageRenderer(new MessageListHelper.TextStyle());
        initAdapter();
        updateManagerFlag();

        adapter.setShowGroupName(isShowGroupName());
        final Message message = new Message();
        message.setGroupNumber(options.getGroupNumber());
        message.setDirection("down");
        // The options startTime is the starting date for every mode; some fill methods overwrite
        // it.
        if (!TextUtil.isEmpty(options.getStartTime())) {
            message.setStartDate(options.getStartTime());
        }
        if (!TextUtil.isEmpty(options.getUserId())) {
            // A user id that is not a number throws NumberFormatException.
            message.setUserId(Long.parseLong(options.getUserId()));
        }
        if (!TextUtil.isEmpty(options.getStudentId())) {
            message.setSenderId(options.getStudentId());
        }
        boolean isLoadMsg = true;
        // Modes 3, 4, 19 and any other unlisted value fall to default and send only the common
        // fields.
        switch (options.getMode()) {
            case 0: {
                fillKeyword(message);
                // Mode 0 waits for the user's keyword, so no query is sent now.
                isLoadMsg = false;
                break;
            }

            case 1: {
                fillTagging(message);
                break;
            }

            case 2: {
                fillGeneral(message);
                break;
            }

            case 5: {
                fillClass(message);
                break;
            }

            case 6: {
                fillFile(message);
                break;
            }

            case 7: {
                fillParent(message);
                break;
            }

            case 8: {
                message.setSearchMode("clientId");
                // As in fillAutoRecord, the client id goes through a long, so it must be numeric.
                message.setClientId(String.valueOf(Long.parseLong(options.getClientId())));
                message.setType(options.getMessageType());
                updateTitle();
                break;
            }

            case 9: {
                updateTitle();
                message.setSearchMode("agent");
                // Mode 9 needs a numeric parent id; otherwise Long.parseLong throws.
                message.setParentId(Long.parseLong(options.getParentId()));
                message.setType(options.getMessageType());
                break;
            }

            case 10: {
                updateTitle();
                message.setSearchMode("crm_summary");
                message.setType(options.getMessageType());
                break;
            }

            case 11: {
                message.setSearchMode("crm_contract");
                String id = options.getContractId();
                // Mode 11 needs a numeric contract id.
                message.setContractId(Long.parseLong(id));
                message.setType(options.getMessageType());
                final View view = getView();
                final String filterId = options.getTitle();
                if (!TextUtil.isEmpty(filterId)) {
                    final TextView title = (TextView) view.findViewById(R.id.title_text_1);
                    title.setText(options.getTitle());
                }
                updateSubtitle();
                break;
            }

            case 12: {
                fillVshow(message);
                break;
            }

            case 13: {
                updateTitle();
                message.setSearchMode("workorder_summary");
                message.setType(options.getMessageType());
                break;
            }

            case 14: {
                fillApproval(message);
                break;
            }

            case 15: {
                fillHomeworkSummary(message);
                break;
            }

            case 16: {
                fillType(message);
                break;
            }

            case 17: {
                fillPraise(message);
                break;
            }

            case 18: {
                fillOverall(message);
                break;
            }

            case 20: {
                fillCreator(message);
                break;
            }

            case 21: {
                fillExecutor(message);
                break;
            }

            case 22: {
                fillGroup(message);
                break;
            }

            case 23: {
                updateTitle();
                String id = options.getProjectId();
                // Mode 23 sends the project id in the contract field, and only when it is numeric.
                if (TextUtil.isNumber(id)) {
                    message.setContractId(Long.valueOf(id));
                }
                message.setType(options.getMessageType());
                message.setSearchMode("crm_project_visit");
                break;
            }

            case 24: {
                updateTitle();
                fillAutoRecord(message);
                break;
            }

            default:
                break;
        }
        // Assigned only after the fill step, so isAscending and isGroupByDay, which read request,
        // still see null during it on the first run.
        request = message;
        showLoading();

        if (isLoadMsg) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The search table is wiped before the first query so rows of a previous search do not
            // show, and onMessageReady lets a screen edit the query. This call passes serial 0
            // instead of bumping requestSerial, and onResponse keeps an answer only when its
            // serial equals requestSerial.
            clearCache();
            onMessageReady(message);
            searchCall = messageSearcher.queryMessages(message, getUserId(), 0, getListType(), getContentUri(), null, new WeakRefResponseListener(this));
        }
    }

    /**
     * Hook to change the query before the first search; does nothing here.
     */
    protected void onMessageReady(Message message) {
    }

    @Override
    protected String[] getExcludedTypes() {
        // Types the loader leaves out of the search list.
        return new String[]{"1035", "1023", "1024", "1025", "1026", "1027", "1041", "8000", "1091",
        "1184", "1108", "1189", "1187", "121602"};
    }

    protected void clearCache() {
        // Deletes every row of the search table, with no selection.
        getActivity().getContentResolver().delete(getContentUri(), null, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A detached fragment ignores results. A tracked screen returning RESULT_OK with data
        // reloads the list; any other combination goes to the parent.
        if (!isAdded()) {
            return;
        }
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_REQUEST_CODE: {
                    if (data != null) {
                        refresh();
                    }
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setupEmptyView(View view) {
        // Sets the empty view's icon and text by mode. Mode 7 falls through into default, so its
        // 1098 text is replaced when the app entry has a name. Default returns early for an empty
        // type, which also skips the final hide; otherwise an empty fromWhere hides the empty
        // view.
        if (options == null || TextUtil.isEmpty(groupNumber)) {
        } else {
            switch (options.getMode()) {
                case 6: {
                    UIAction.setEmptyIcon(view, R.drawable.ico_file);
                    UIAction.setEmptyTextRes(view, R.string.empty_text_file);
                    break;
                }

                case 7: {
                    if ("1098".equals(options.getMessageType())) {
                        UIAction.setEmptyText(view, getString(R.string.empty_text_visi));
                    }
                }
                // fall through
                default: {
                    String source = options.getMessageType();
                    if (TextUtil.isEmpty(source)) {
                        return;
                    }
                    Models.AppEntry item = GroupManager.getApp(getActivity(), groupNumber, source, getUserId());
                    if (item != null && !TextUtil.isEmpty(item.getName())) {
                        UIAction.setEmptyText(view, getString(R.string.empty_text_fmt, item.getName()));
                    }
                    break;
                }

                // Case 2 comes after default in the text, but a switch matches labels, so mode 2
                // lands here.
                case 2: {
                    int resId;
                    String stypes = options.getMessageType();
                    if ("1001".equals(stypes)) {
                        resId = R.drawable.ico_approval;
                    } else if ("1006".equals(stypes) || "1016".equals(stypes)) {
                        resId = R.drawable.ico_empty_notice;
                    } else if ("1002".equals(stypes)) {
                        resId = R.drawable.ico_work;
                    } else if ("1004".equals(stypes)) {
                        resId = R.drawable.ico_attendance;
                    } else if ("1005".equals(stypes)) {
                        resId = R.drawable.ico_evaluation;
                    } else if ("1039".equals(stypes)) {
                        resId = R.drawable.ico_order;
                    } else if ("1040".equals(stypes)) {
                        resId = R.drawable.ico_meeting;
                    } else if ("1033".equals(stypes)) {
                        resId = R.drawable.ico_empty_location;
                    } else if ("1007".equals(stypes) || "1042".equals(stypes)) {
                        resId = R.drawable.ico_questionnaire;
                    } else if ("1020".equals(stypes)) {
                        resId = R.drawable.ico_activity;
                    } else if ("1003".equals(stypes)) {
                        resId = R.drawable.ico_achievement;
                    } else if ("1021".equals(stypes)) {
                        resId = R.drawable.ico_live;
                    } else if ("1034".equals(stypes)) {
                        resId = R.drawable.ico_report;
                    } else if ("1018".equals(stypes) || "1047".equals(stypes) || "1013".equals(stypes)) {
                        resId = R.drawable.ico_exercise;
                    } else {
                        resId = R.drawable.ico_share;
                    }
                    String emptyText = null;
                    Models.AppEntry item = GroupManager.getApp(getActivity(), groupNumber, stypes, getUserId());
                    if (item != null && !TextUtil.isEmpty(item.getName())) {
                        emptyText = getString(R.string.empty_text_fmt, item.getName());
                    }
                    // Without an app name the screen's own empty text is used.
                    if (emptyText == null) {
                        emptyText = getEmptyListText();
                    }

                    UIAction.setEmptyIcon(view, resId);
                    UIAction.setEmptyText(view, emptyText);
                    break;
                }
            }
            if (TextUtil.isEmpty(fromWhere)) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Options of one search, passed as JSON under the "options" argument. Gson maps the fields by
     * name, so renaming a field changes the JSON it reads and writes. Several setters are aliases:
     * every int setter except setType(int) and setScope(int) writes mode, and setType(String),
     * setMsgType and setMsgId write messageType or parentId.
     */
    public static class SearchOptions {

        private String endDate;
        private String customSubTitle;
        /**
         * 分类
         */
        private int mode;
        private String messageType;
        private String keyword;
        private String defaultTitle;
        private String parentId;
        private String projectId;
        /**
         * 标题
         */
        private String title;
        private String startTime;
        private String studentId;
        private String clientId;
        private String contractId;
        /**
         * 副标题
         */
        private String subTitle;
        private String endTime;
        private String executorId;
        private JsonObject params;
        private String category;
        private String extra;
        private String practiceId;
        private String startDate;
        private String groupId;
        private String groupNumber;
        private String groupType;
        private String groupName;
        private String userId;
        private String subjectId;
        private String tag;

        public SearchOptions() {

        }

        /**
         * 构造函数
         */
        public SearchOptions(String groupId, String groupNumber, String groupType, String groupName) {
            this.groupId = groupId;
            this.groupNumber = groupNumber;
            this.groupType = groupType;
            this.groupName = groupName;
        }

        /**
         * 构造函数
         */
        public SearchOptions(String groupId, String groupNumber, String groupType, String groupName, String userId) {
            this.groupId = groupId;
            this.groupNumber = groupNumber;
            this.groupType = groupType;
            this.groupName = groupName;
            this.userId = userId;
        }

        /**
         * 构造函数
         */
        public SearchOptions(String groupId, String groupNumber, String groupType, String groupName, String practiceId, String subjectId) {
            this.subjectId = subjectId;
            this.groupId = groupId;
            this.groupNumber = groupNumber;
            this.groupType = groupType;
            this.groupName = groupName;
            this.practiceId = practiceId;
        }

        public static SearchOptions fromJson(String json) {
            // Any parse failure returns null, and the screen then leaves through checkOptions.
            try {
                return GsonUtil.getGson().fromJson(json, SearchOptions.class);
            } catch (Exception e) {
                return null;
            }
        }

        public String getUserId() {
            return userId;
        }

        public String getCustomSubTitle() {
            return customSubTitle;
        }

        public String toJson() {
            // Writes every field by name, including the ones only some screens read.
            return GsonUtil.getGson().toJson(this);
        }

        public String getSubjectId() {
            return subjectId;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setParams(JsonObject params) {
            this.params = params;
        }

        public void setSubjectId(String subjectId) {
            this.subjectId = subjectId;
        }

        public String getClientId() {
            return clientId;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public String getKeyword() {
            return keyword;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        public String getContractId() {
            return contractId;
        }

        public void setContractId(String contractId) {
            this.contractId = contractId;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        /**
         * Callers pass the numeric mode under this name as well.
         */
        public void setCategory(int mode) {
            // setCategory(5) writes the mode while setCategory("5") writes the category text; the
            // argument type alone picks the overload.
            this.mode = mode;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public String getGroupNumber() {
            return groupNumber;
        }

        public void setGroupNumber(String groupNumber) {
            this.groupNumber = groupNumber;
        }

        public String getGroupType() {
            return groupType;
        }

        public void setGroupType(String groupType) {
            this.groupType = groupType;
        }

        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        public String getMessageType() {
            return messageType;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public String getDefaultTitle() {
            return defaultTitle;
        }

        public void setDefaultTitle(String defaultTitle) {
            this.defaultTitle = defaultTitle;
        }

        public String getStudentId() {
            return studentId;
        }

        public void setStudentId(String studentId) {
            this.studentId = studentId;
        }

        public JsonObject getParams() {
            return params;
        }

        public void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getParentId() {
            return parentId;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getExtra() {
            return extra;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public int getMode() {
            return mode;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getStartDate() {
            return startDate;
        }

        public void setExecutorId(String executorId) {
            this.executorId = executorId;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getExecutorId() {
            return executorId;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setPracticeId(String practiceId) {
            this.practiceId = practiceId;
        }

        public String getTitle() {
            return title;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getPracticeId() {
            return practiceId;
        }

        public void setCustomSubTitle(String customSubTitle) {
            this.customSubTitle = customSubTitle;
        }

        // The fields below carry what the other lists and summaries hand to the search.
        private String messageId;
        private String remark;
        private String sourceId;
        private String tipText;
        private String summary;
        private String subCategory;
        private String classId;
        private String appType;
        private String appTypeName;
        private String approver;
        private String categoryId;
        private String categoryName;
        private String classGroupNumber;
        private String className;
        private String contactId;
        private String extension;
        private String extraId;
        private String filterStartDate;
        private String filterEndDate;
        private String filterId;
        private String fragmentType;
        private String gradeName;
        private String msgJson;
        private String order;
        private String orgId;
        private String recordId;
        private String relatedMsgId;
        private String relatedName;
        private String roleType;
        private String scope;
        private String showName;
        private String source;
        private String sourceGroupType;
        private String sourceName;
        private String status;
        private String subType;
        private String subtitleText;
        private String timeType;
        private String userName;
        private String visitId;
        private String optionValue;
        /**
         * Separate from messageType: setType(int) writes this field, while setType(String) writes
         * messageType.
         */
        private int type;

        public String getMessageId() {
            return messageId;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public String getRemark() {
            return remark;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public String getSourceId() {
            return sourceId;
        }

        public void setSourceId(String sourceId) {
            this.sourceId = sourceId;
        }

        public String getTipText() {
            return tipText;
        }

        public void setTipText(String tipText) {
            this.tipText = tipText;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setSubCategory(String subCategory) {
            this.subCategory = subCategory;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public String getClassId() {
            return classId;
        }

        public void setAppType(String appType) {
            this.appType = appType;
        }

        public void setAppTypeName(String appTypeName) {
            this.appTypeName = appTypeName;
        }

        public String getApprover() {
            return approver;
        }

        public void setApprover(String approver) {
            this.approver = approver;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public void setCategoryName(String categoryName) {
            this.categoryName = categoryName;
        }

        public void setClassGroupNumber(String classGroupNumber) {
            this.classGroupNumber = classGroupNumber;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        public void setContactId(String contactId) {
            this.contactId = contactId;
        }

        public void setExtension(String extension) {
            this.extension = extension;
        }

        public void setExtraId(String extraId) {
            this.extraId = extraId;
        }

        public void setFilterStartDate(String filterStartDate) {
            this.filterStartDate = filterStartDate;
        }

        public void setFilterEndDate(String filterEndDate) {
            this.filterEndDate = filterEndDate;
        }

        public void setFilterId(String filterId) {
            this.filterId = filterId;
        }

        public void setFragmentType(String fragmentType) {
            this.fragmentType = fragmentType;
        }

        public void setGradeName(String gradeName) {
            this.gradeName = gradeName;
        }

        public void setMsgJson(String msgJson) {
            this.msgJson = msgJson;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public String getOrgId() {
            return orgId;
        }

        public void setOrgId(String orgId) {
            this.orgId = orgId;
        }

        /** The search mode ("history", "type"), which the search reads as the category. */
        public void setQueryKey(String queryKey) {
            setCategory(queryKey);
        }

        public String getRecordId() {
            return recordId;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public void setRelatedMsgId(String relatedMsgId) {
            this.relatedMsgId = relatedMsgId;
        }

        public void setRelatedName(String relatedName) {
            this.relatedName = relatedName;
        }

        public void setRoleType(String roleType) {
            this.roleType = roleType;
        }

        public void setScope(String scope) {
            this.scope = scope;
        }

        public void setShowName(String showName) {
            this.showName = showName;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public void setSourceGroupType(String sourceGroupType) {
            this.sourceGroupType = sourceGroupType;
        }

        public void setSourceName(String sourceName) {
            this.sourceName = sourceName;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setSubType(String subType) {
            this.subType = subType;
        }

        public void setSubtitleText(String subtitleText) {
            this.subtitleText = subtitleText;
        }

        public void setTimeType(String timeType) {
            this.timeType = timeType;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public void setVisitId(String visitId) {
            this.visitId = visitId;
        }

        public String getOptionValue() {
            return optionValue;
        }

        public void setOptionValue(String optionValue) {
            this.optionValue = optionValue;
        }

        /** The message searched under: every caller's screen reads it as {@link #getParentId()}. */
        public void setMsgId(String msgId) {
            this.parentId = msgId;
        }

        /** Same as {@link #setMessageType(String)}. */
        public void setMsgType(String msgType) {
            setMessageType(msgType);
        }

        /** The message type, as the message lists call it. */
        public void setType(String type) {
            setMessageType(type);
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setScope(int scope) {
            // Stored as decimal text, so setScope(3) and setScope("3") give the same value.
            this.scope = String.valueOf(scope);
        }

        /** The kind of search; the same as {@link #setMode(int)}. */
        public void setSearchType(int searchType) {
            setMode(searchType);
        }

        public void setSearchMode(int searchMode) {
            setMode(searchMode);
        }

        public void setDisplayMode(int displayMode) {
            setMode(displayMode);
        }

        public void setFilterType(int filterType) {
            setMode(filterType);
        }

        public void addFlag(int flag) {
            // Overwrites mode like the other aliases rather than combining values, so addFlag(2)
            // after setMode(5) leaves mode 2.
            setMode(flag);
        }

        /** Same as {@link #toJson()}. */
        public String toJson59() {
            return toJson();
        }

        public String serialize() {
            // Same JSON as toJson.
            return toJson();
        }
    }

    protected SearchOptions getOptions() {
        // Options of this screen for subclasses; null when the arguments carried none.
        return options;
    }

    /** The options of the notification entry put above the list; none here. */
    protected SearchOptions addNotifyEntryHeader() {
        return null;
    }

    /** Moves views clear of a display notch; nothing to move here. */
    protected void adjustNotchMargin() {
    }

    /**
     * 解析可选参数
     * @return 可选参数
     */
    protected SearchOptions parseOptions() {
        // The group number is read even when no options follow, and the chapter text only when its
        // key is present. A missing or empty "options" string gives null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupNumber = bundle.getString("group_number");
            if (bundle.containsKey("chapter_info_text")) {
                chapterInfo = bundle.getString("chapter_info_text");
            }
            fromSearch = bundle.getBoolean("is_from_search", false);
            String jsonOptions = bundle.getString("options");
            if (jsonOptions != null && jsonOptions.length() > 0) {
                return SearchOptions.fromJson(jsonOptions);
            }
        }
        return null;
    }

    /**
     * 设置为软键盘调整窗口
     */
    protected void setSoftInputAdjust() {
        // The window resizes when the keyboard opens and asks for the keyboard to show.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Routes taps by view id: back, the right title button, the add button, the summary link,
        // member rows, the library tip and row actions; any other id goes to the parent.
        final int id = v.getId();
        switch (id) {
            case R.id.title_left_img_btn:
                // The keyboard is hidden before going back.
                KeyboardUtil.hide(getActivity(), keywordEdit);
                goBack();
                break;
            case R.id.title_right_btn: {
                // The right title button acts per type; when no branch returns, or there are no
                // options, control goes on to submitSearch. The 1001 and 1159 branches do not
                // return either, so submitSearch runs after them and sends nothing when the field
                // is empty.
                if (options != null) {
                    String source = options.getMessageType();
                    if ("1047".equals(source) ||
                            "1072".equals(source)) {
                        UserPrefs.markViewed(getActivity(), getUserId(), getSchoolId(), source, true);
                        final Intent intent = NormalActivity.openSummaryList(getActivity(), options.getGroupId(), options.getGroupNumber(),
                                options.getGroupName(), options.getGroupType(), source);
                        startActivity(intent);
                        return;
                    } else if ("1039".equals(source)) {
                        String url = ApiUrls.buildUrl("/rest/webpage/index?u=94&path=summary-order&name=index");
                        String title = getString(R.string.work_summary_title);
                        final Intent intent = ViewWebPage.newIntent(getActivity(), title, url);
                        ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, source);
                        startActivity(intent);
                        return;
                    } else if ("1001".equals(source)) {
                        if (options == null)
                            return;
                        UserPrefs.markViewed(getActivity(), getUserId(), getSchoolId(), source, true);
                        final Intent intent = NormalActivity.openApprovalSummary(getActivity(), options.getGroupId(), options.getGroupNumber(),
                                options.getGroupName(), options.getGroupType(), source);
                        startActivity(intent);
                    } else if (Utility.isVShowType(source)) {
                        Intent i = NormalActivity.openVShowPerson(getActivity(), source, options.getSubjectId(), options.getTitle());
                        startActivity(i);
                        return;
                    } else if ("22".equals(groupType) && !TextUtil.isEmpty(options.getUserId())) {
                        Intent i = NormalActivity.openVShowPool(getActivity(), groupId, groupNumber, groupName, groupType, options.getUserId(), options.getTitle());
                        startActivity(i);
                        return;
                    } else if ("1159".equals(source)) {
                        // Opens a praise search in mode 17 with the current subtitle. It carries
                        // "from_where" "1159"; when that reaches fromWhere, the new screen shows
                        // its empty view on an empty result and, since 1159 is not 123701, skips
                        // the time matrix.
                        SearchOptions option = new SearchOptions(groupId, groupNumber, groupType, groupName);
                        option.setMode(17);
                        option.setTitle(getString(R.string.search_message_by_praise));
                        option.setSubTitle(subTitleText.getText().toString());
                        option.setMessageType(source);
                        Utility.releaseResources(getActivity());
                        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), option);
                        intent.putExtra("from_where", "1159");
                        startActivity(intent);
                    } else if ("1189".equals(source)) {
                        Intent i = NormalActivity.createCruxSummary(getActivity(), groupId, groupNumber, groupName, groupType);
                        startActivityForResult(i, ACTIVITY_REQUEST_CODE);
                        return;
                    } else if (!TextUtil.isEmpty(source)) {
                        if (!TextUtil.isEmpty(source)) {
                            String url = Models.TypeEntry.getCreateUrl(getActivity(), source, getUserId());
                            if (!TextUtil.isEmpty(url)) {
                                String urlCreate = ApiUrls.buildUrl(url);
                                final Intent intent = ViewWebPage.newIntent(getActivity(), "", urlCreate);
                                ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, source);
                                startActivity(intent);
                                return;
                            }
                        }

                        if (request == null) {
                            return;
                        }
                        showLoading();
                        MessageManager.getInstance(getActivity().getApplicationContext())
                                .getMessageMid2(groupNumber, getUserId(), request.getType(), new WeakRefResponseListener(this));
                        return;
                    }
                }

                // The keyboard is hidden and focus moved only when a search was sent.
                if (submitSearch()) {
                    clearSearchFocus();
                    KeyboardUtil.hide(getActivity(), keywordEdit);
                }
                break;
            }

            case R.id.new_msg:
            case R.id.title_right_img_btn: {
                // The add button publishes a message of the query's type. In mode 5 of group type
                // "23" with chapter text, and for a query with no type, it toggles the publish
                // footer instead.
                if (request == null) {
                    return;
                }
                if ("23".equals(groupType) && options != null && 5 == options.getMode()
                        && !TextUtil.isEmpty(chapterInfo)) {
                    if (publishFooter != null) {
                        publishFooter.toggle();
                    }
                    return;
                }
                if (request.getType() == null) {
                    if (publishFooter != null) {
                        publishFooter.toggle();
                    }
                    return;
                }
                final String source = request.getType();
                final FragmentActivity activity = getActivity();
                if ("1047".equals(source)) {
                    openPraxis(getActivity(), source);
                } else if ("1072".equals(source)) {
                    // Several types in group type "2" offer the in-class menu instead of opening a
                    // screen straight away.
                    if ("2".equals(groupType)) {
                        showInClassMenu();
                        return;
                    }
                    openSelected(getActivity(), source);
                } else if ("1073".equals(source)) {
                    if ("2".equals(groupType)) {
                        showInClassMenu();
                        return;
                    }
                    openSummary(getActivity(), source);
                } else if ("1181".equals(source)) {
                    if ("2".equals(groupType)) {
                        showInClassMenu();
                        return;
                    }
                    Intent i = NormalActivity.createModelEssay(activity, groupId, groupNumber, groupName, groupType, source);
                    startActivity(i);
                } else if ("1186".equals(source)) {
                    if ("2".equals(groupType)) {
                        showInClassMenu();
                        return;
                    }
                    Intent i = PublishReciteFragment.createIntent(activity, groupId, groupNumber, groupName, groupType, source);
                    startActivity(i);
                } else if ("1208".equals(source)) {
                    if ("2".equals(groupType)) {
                        showInClassMenu();
                        return;
                    }
                    Intent i = NormalActivity.createInClassActivity(getActivity(), groupId, groupNumber, groupName, groupType, source);
                    startActivity(i);
                } else if ("1192".equals(source)) {
                    Intent i = NormalActivity.createSummaryEvaluation(activity, groupId, groupNumber, groupName, groupType, source);
                    startActivity(i);
                } else {
                    Intent intent = null;
                    // The remaining types pick an intent; the ones that start their own screen or
                    // menu return, and an intent left set is started at the end with
                    // ACTIVITY_REQUEST_CODE.
                    if ("1080".equals(source) || "1087".equals(source)) {
                        intent = NormalActivity.createNotice(activity, groupNumber, groupName, source);
                    } else if ("1079".equals(source)) {
                        intent = NormalActivity.createMaterial(activity, groupId, groupNumber, groupName, groupType);
                    } else if ("1069".equals(source) || "1075".equals(source)) {
                        if ("1075".equals(source)) {
                            intent = NormalActivity.createVoice(activity, groupNumber, source);
                        } else if ("23".equals(groupType)) {
                            Intent i = NormalActivity.openTip(getActivity(), getString(R.string.course_reading_assignment));
                            startActivity(i);
                        } else {
                            if ("1069".equals(source)) {
                                intent = NormalActivity.selectFromCourse(getActivity(), groupId, groupNumber, groupName, groupType, source);
                            }
                        }
                    } else if ("106501".equals(source)) {
                        intent = NormalActivity.createSubTask(activity, groupId, groupNumber, groupType, groupName);
                    } else if ("1093".equals(source)) {
                        intent = NormalActivity.createQuestion(activity, groupId, groupNumber, groupName, groupType, source);
                    } else if ("1135".equals(source)) {
                        intent = NormalActivity.openTemplates(activity, groupNumber, null, "78", "");
                    } else if ("1141".equals(source)) {
                        intent = PrizeSelectUserFragment.createIntent(activity, groupNumber, groupName);
                    } else if ("1109".equals(source)) {
                        // The month report covers last month until the 15th: on 10 March it shows
                        // February, on 20 March it shows March.
                        Date date = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        if (cal.get(Calendar.DAY_OF_MONTH) < 15) {
                            cal.add(Calendar.MONTH, -1);
                        }
                        String dateText = DateUtil.formatMonth(getActivity(), cal.getTime());
                        Intent i = NormalActivity.openMonthReport(getActivity(), dateText, groupNumber);
                        startActivity(i);
                        return;
                    } else if ("1074".equals(source)) {
                        // JELLY_BEAN_MR2 is API level 18; older systems only get a toast.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            showShortToast(R.string.class_recorder_min_os_version_18);
                            return;
                        }
                        if ("2".equals(groupType) || "25".equals(groupType)) {
                            showInClassMenu();
                        } else {
                            openSecondary(getActivity(), source);
                        }
                        return;
                    } else if ("1126".equals(source)) {
                        intent = NormalActivity.createTask(activity, groupId, groupNumber, groupName, groupType, source);
                    } else if ("1120".equals(source)) {
                        intent = NormalActivity.createVote(activity, groupId, groupNumber, groupName, groupType, source);
                    } else if ("1062".equals(source)) {
                        intent = CreateGroup.newIntent(activity);
                        CreateGroup.putParentExtras(intent, Long.parseLong(groupId), groupName);
                        CreateGroup.putParentGroupNumber(intent, groupNumber);
                    } else if ("1102".equals(source)) {
                        intent = NormalActivity.createFeedback(activity, groupId, groupNumber, groupName, groupType, source);
                    } else if ("1103".equals(source)) {
                        showChoiceMenu(source);
                        return;
                    } else if ("1151".equals(source) || "1043".equals(source) || "1156".equals(source)) {
                        if ("2".equals(groupType)) {
                            showInClassMenu();
                        } else {
                            openPublish(activity, source);
                        }
                        return;
                    } else if ("1266".equals(source)) {
                        intent = PublishAuthorizeFragment.newIntent(activity, groupNumber, groupId, groupName);
                    } else if ("1055".equals(source)) {
                        intent = PublishEnterNewFragment.createIntent(activity, groupId, groupNumber, groupName, groupType, true);
                    } else if ("1265".equals(source)) {
                        intent = PublishPaymentFragment.newIntent(activity, groupId, groupNumber, groupName, groupType, true);
                    } else if ("1228".equals(source)) {
                        // A restricted member, or a chosen class whose role is not manager, gets a
                        // toast. Each break here leaves the whole switch with intent null, so
                        // nothing is started.
                        if (Models.MemberEntry.isRestricted(activity, groupNumber, getUserId(), getUserId())
                                || (selectedClass != null && Constants.Role.MANAGER.intValue() != selectedClass.getRole())) {
                            ToastUtil.show(activity, ResUtil.getString(R.string.permission_denied_not_manager));
                            break;
                        }
                        Models.GroupEntry entry = Models.GroupEntry.query(activity, Tables.Groups.CONTENT_URI, groupNumber, getUserId());
                        if (entry == null) {
                            break;
                        }
                        final String classId = entry.getParentNumber();
                        if (TextUtil.isEmpty(classId)) {
                            break;
                        }
                        final String classNo = entry.getType();
                        if (TextUtil.isEmpty(classNo)) {
                            break;
                        }
                        intent = ClassReport.createIntent(activity, groupId, classNo, groupNumber, classId);
                    } else if ("1152".equals(source)) {
                        intent = PublishSujectMesurementActivity.createIntent(activity, groupName, 2, groupNumber);
                    } else if ("1252".equals(source)) {
                        Models.GroupEntry entry = Models.GroupEntry.query(getActivity(), Tables.Groups.CONTENT_URI, groupNumber, getUserId());
                        if (entry != null) {
                            final String classId = entry.getParentNumber();
                            if (TextUtil.isEmpty(classId)) {
                                return;
                            }
                            PublishSportMeasureFragment.start(getActivity(), null, groupNumber);
                        }
                        return;
                    } else if ("1234".equals(source)) {
                        showCourseMenu();
                        return;
                    } else if ("1207".equals(source)) {
                        VlotsStatusListFragment.startByGroup(hostContext, groupId, groupName);
                        return;
                    } else if ("131501".equals(source) || "131601".equals(source)) {
                        // 131501 reads the title of type 1315 and 131601 that of 1316.
                        String type = "131501".equals(source) ? "1315":"1316";
                        Models.TypeEntry bean = Models.TypeEntry.find(getActivity(), getUserId(), type);
                        String title = bean != null ? bean.getTitle() : "";

                        intent = SelectOnLinePlaceListFragment.newIntent(getActivity(), groupNumber, type, null, title, groupName);
                    } else if ("1347".equals(source)) {
                        String url = String.format("/create/%s/1347", groupNumber);
                        String urlCreate = ApiUrls.buildUrl(url);
                        intent = ViewWebPage.newIntent(getActivity(), "", urlCreate);
                    } else {
                        // Other types publish through PublishMessage. The codes 104901, 123701,
                        // 128101 and 128401 publish under their four-digit forms, and an
                        // unavailable module stops here.
                        String key = source;
                        if ("104901".equals(source)) {
                            key = "1049";
                        } else if ("123701".equals(source)) {
                            key = "1237";
                        } else if ("128101".equals(source)) {
                            key = "1281";
                        } else if ("128401".equals(source)) {
                            key = "1284";
                        }
                        if (!Utility.checkModuleAvailable(activity, key, true, this)) {
                            return;
                        }
                        intent = PublishMessage.createIntentWithMessageType(activity, groupId, groupNumber, groupName, groupType, key);
                        // Type 1005 for members of role "3" or "4" opens batch evaluation instead.
                        if ("1005".equals(key)) {
                            String role = Models.MemberEntry.getRole(activity, groupNumber, getUserId(), getUserId());
                            if ("3".equals(role) || "4".equals(role)) {
                                intent = NormalActivity.createBatchEvaluation(activity, groupId, groupName, groupNumber, key);
                            }
                        }
                    }
                    if (intent != null) {
                        startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
                    }
                }
                break;
            }

            case R.id.summary: {
                // Asks for the summary id of the query's type; the request id 1045 answer opens
                // the report.
                if (request == null) {
                    return;
                }
                showLoading();
                MessageManager.getInstance(getActivity().getApplicationContext())
                        .getMessageMid2(groupNumber, getUserId(), request.getType(), new WeakRefResponseListener(this));
                break;
            }

            case MEMBER_ITEM_ID: {
                // A member row without its tag is ignored.
                GroupRelationInfo info = (GroupRelationInfo) v.getTag();
                if (info == null) {
                    return;
                }
                startActivity(NormalActivity.openMemberDetail(getActivity(), info.getUserId(), groupNumber, info.getName(), false));
                break;
            }

            case R.id.vc_message_tip: {
                // Marks the tip shown for its parent id and hides it; a tip without a tag is
                // ignored.
                String pId = (String) v.getTag();
                if (TextUtil.isEmpty(pId)) {
                    return;
                }
                if (vcTipView != null) {
                    UserPrefs.setTipShown(getActivity(), getUserId(), pId);
                    vcTipView.setVisibility(View.GONE);
                }
                break;
            }

            // Column taps are consumed so the parent does not handle them.
            case R.id.column_item: {
                break;
            }

            case R.id.action_item: {
                // Row action buttons carry their MessageDetail as tag and go to onItemClicked.
                MessageDetail md = (MessageDetail) v.getTag();
                if (md == null) {
                    return;
                }
                onItemClicked(md);
                break;
            }

            default:
                super.onClick(v);
        }
    }

    /** The action item (the score) of a reply row was tapped. */
    protected void onItemClicked(MessageDetail item) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows of a detail loader are MessageDetail objects and go to handleMessage; other rows go
        // to the parent.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof MessageDetail) {
            handleMessage((MessageDetail) item);
            return;
        }
        super.onItemClick(parent, view, position, id);
    }

    /** A row of a detail list was tapped: its message is shown. */
    protected void handleMessage(MessageDetail message) {
        openMessageDetail(message);
    }

    /**
     * Asks for a star score for the message. The dialog is built once; OK hands the whole star
     * count to {@link #submitStarRating}.
     */
    protected void showStarRating(MessageDetail message) {
        // Keeping the message in a field lets the single listener of the reused dialog score the
        // message of the latest call.
        ratingMessage = message;
        if (starRatingDialog == null) {
            starRatingDialog = new Dialog(getActivity(), R.style.dialog);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.evaluate_course, null);
            ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.ok) {
                        submitStarRating(ratingMessage, (int) ratingBar.getRating());
                    }
                    // Both OK and cancel close the dialog; only OK submits.
                    starRatingDialog.dismiss();
                }
            };
            view.findViewById(R.id.ok).setOnClickListener(listener);
            view.findViewById(R.id.cancel).setOnClickListener(listener);
            starRatingDialog.setContentView(view);
        }
        // Reset on every show, so an earlier score is not carried over. With step size 1 the
        // rating is whole, and the int cast turns 3.0 into 3.
        ratingBar.setRating(0.00f);
        starRatingDialog.show();
    }

    /** Sends the star score chosen in {@link #showStarRating}. */
    protected void submitStarRating(MessageDetail message, int rating) {
    }

    /** Hides the footer of a screen that has none enabled. */
    protected void hideFooter() {
    }

    /** The answer to the query of the screen's message by id: handed on to the screen's handleResponse. */
    protected void handleMessageResponse(Response response) {
        super.onResponse(response);
    }

    /** A choice of one of the screen's option pickers; the screens that show one handle it. */
    @Override
    public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item) {
    }

    /**
     * Audio playback callbacks need no work on this screen.
     */
    @Override
    public void onPlayComplete(AudioBubbleView.AudioPlayController playCtrl, String filePath) {
    }

    @Override
    public void onPlayError(AudioBubbleView.AudioPlayController playCtrl, String filePath) {
    }

    @Override
    public void onDownloadFailed(AudioBubbleView.AudioPlayController playCtrl, String accountId, String msgId) {
    }

    @Override
    public void onDownloadSucceeded(AudioBubbleView.AudioPlayController playCtrl, String accountId, String msgId, String localPath) {
    }

    @Override
    public void onSearchTextChanged(SearchBar view, String query) {
        // Every text change goes through search; changeKeyword drops a text equal to the last one.
        search(query);
    }

    @Override
    public void onUserSearch(SearchBar view, String query) {

    }

    @Override
    public void onSearchCleared(SearchBar view) {
        // Clearing the bar searches by type again and removes the member rows.
        search(null);
        if (memberContainer != null) {
            memberContainer.removeAllViews();
        }
    }

    protected void search(String keyword) {
        // Needs the query from onActivityCreated, since changeKeyword writes into it.
        if (!changeKeyword(keyword)) {
            return;
        }

        // The serial is bumped here as well as in changeKeyword, so one change moves it twice:
        // from 4 to 5 there and to 6 here, and only the answer marked 6 is kept.
        searchCall = messageSearcher.queryMessages(request, getUserId(), ++requestSerial, getListType(), getContentUri(), null, new WeakRefResponseListener(this));
        onSearchStarted();
    }

    protected boolean changeKeyword(String keyword) {
        // Compares exactly, so a change of case counts as a new keyword here, unlike submitSearch.
        if (TextUtil.equals(lastKeyword, keyword)) {
            return false;
        }
        // Before the new query the serial moves on, the running call is cancelled, the list and
        // search table are cleared and the progress bar shows, so no rows of the old keyword stay.
        requestSerial++;
        if (searchCall != null) {
            searchCall.cancel();
        }
        if (adapter != null) {
            adapter.setCursor(null);
            adapter.notifyDataSetChanged();
        }
        resetList();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        getActivity().getContentResolver().delete(getContentUri(), null, null);

        lastKeyword = keyword;
        // An empty or null keyword drops back to a type search.
        if (!TextUtil.isEmpty(keyword)) {
            request.setKeyword(keyword);
            request.setSearchMode("keyword");
        } else {
            request.setKeyword(null);
            request.setSearchMode("type");
        }
        return true;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader reads the search table through getContentUri and reports to this fragment's
        // three loader listeners.
        MessageListLoader loader = new MessageListLoader(getActivity(),
                groupId, groupNumber, getUserId(), isGroupByDay(), isAscending(), isShowAll(), isUnreadOnly(),
                getContentUri());
        loader.setLoadTop(shouldLoadTop());

        loader.setDataListener((MessageLoaderListeners.DataListener) this);
        loader.setGroupListener((MessageLoaderListeners.GroupListener) this);
        loader.setUserListener((MessageLoaderListeners.UserListener) this);
        loader.setPageSize(getPageSize());
        loader.setExcludedTypes(getExcludedTypes());
        loader.setAutoRefresh(autoRefresh);
        loader.setTypeCode(typeCode);

        // A screen that is not refreshable turns auto refresh off after it was set from
        // autoRefresh.
        if (!isRefreshable()) {
            loader.setAutoRefresh(false);
        }

        // Mode 2 with type 1057, and mode 17, ask for a flat list.
        if (options != null) {
            int type = options.getMode();
            if (type == 2) {
                final String mType = options.getMessageType();
                if ("1057".equals(mType)) {
                    loader.setFlatList(true);
                }
            } else if (type == 17) {
                loader.setFlatList(true);
            }
        }

        return loader;
    }

    /**
     * The rows of a detail loader replace the list's rows; the screen then sees the list and its
     * empty view in onListLoaded.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader instanceof MessageListLoader2) {
            final ArrayList<MessageDetail> old;
            // The list is swapped under itemsLock; the adapter gets the new list before
            // onItemsReplaced sees the old one.
            synchronized (itemsLock) {
                old = messageItems;
                messageItems = (ArrayList<MessageDetail>) data;
            }
            adapter.setData(messageItems);
            adapter.setAppMap(appMap);
            adapter.notifyDataSetChanged();
            onItemsReplaced(old);
            onListLoaded(messageItems, listView.getRefreshableView().getEmptyView());
            return;
        }
        super.onLoadFinished(loader, data);
    }

    protected boolean isRefreshable() {
        return true;
    }

    protected String getEmptyListText() {
        return getString(R.string.empty_list);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the running search, dismisses and drops the menus so a new view rebuilds them,
        // unregisters the receivers and releases the audio player.
        if (searchCall != null) {
            searchCall.cancel();
        }
        if (classMenu != null) {
            if (classMenu.isShowing()) {
                classMenu.dismiss();
            }
            classMenu = null;
        }
        /**
         * 消息变动监听
         */
        unregisterReceivers();
        if (inClassMenu != null) {
            if (inClassMenu.isShowing()) {
                inClassMenu.dismiss();
            }
            inClassMenu = null;
        }
        if (audioPlayController != null) {
            audioPlayController.release();
        }
        Utility.releaseResources(getActivity());
    }

    @Override
    protected void onHeaderClick(View view) {
        // Header taps do nothing when the screen was opened from a search.
        if (fromSearch) {
            return;
        }
        super.onHeaderClick(view);
    }

    public void fetchData(String taskType, String number) {
        // The response returns through onResponse, where the time-matrix data fills the adapter.
        // A list of no message type (a group's files) has no type history to ask for.
        if (TextUtil.isEmpty(taskType)) {
            return;
        }
        // A SummaryLogic is made per call with the application context.
        SummaryLogic repo = new SummaryLogic(getActivity().getApplicationContext());
        repo.loadSummaryHistory(taskType, number, new WeakRefResponseListener(this));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action of the keyword field is handled; returning true consumes it.
        if ((v == keywordEdit) && (actionId == EditorInfo.IME_ACTION_SEARCH)) {
            submitSearch();
            KeyboardUtil.hide(getActivity(), v);
            return true;
        }
        return false;
    }

    @Override
    protected int getListType() {
        // List type 3 is passed to every query and to the navigator.
        return 3;
    }

    protected boolean submitSearch() {
        // The member filter runs before the length check, so clearing the field also clears the
        // member rows.
        final String keyword = keywordEdit.getText().toString().trim();
        if (memberContainer != null && groupMembers != null) {
            if (TextUtil.isEmpty(keyword)) {
                memberContainer.removeAllViews();
            } else {
                List<GroupRelationInfo> list = new ArrayList<>();
                for (GroupRelationInfo info : groupMembers) {
                    // A member matches when its pinyin or name contains the keyword,
                    // case-sensitive; each && pair binds before the ||.
                    if (!TextUtil.isEmpty(info.getPinyin()) && info.getPinyin().contains(keyword)
                            || (!TextUtil.isEmpty(info.getName()) && info.getName().contains(keyword))) {
                        list.add(info);
                    }
                }
                showGroupMembers(list);
            }
        }
        // An empty keyword sends nothing and returns false.
        if (keyword.length() < 1) {
            return false;
        }

        // A keyword that differs from the last one, ignoring case, resets the list, table and
        // running call first; "Math" after "math" keeps the list but still sends a new query with
        // a new serial.
        if (!keyword.equalsIgnoreCase(lastKeyword)) {
            requestSerial++;
            if (searchCall != null) {
                searchCall.cancel();
            }
            if (adapter != null) {
                adapter.setCursor(null);// 重置掉当前列表
                adapter.notifyDataSetChanged();
            }
            resetList();
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            getActivity().getContentResolver().delete(getContentUri(), null, null);
        }

        lastKeyword = keyword;
        request.setKeyword(keyword);

        searchCall = messageSearcher.queryMessages(request, getUserId(), ++requestSerial, getListType(), getContentUri(), null, new WeakRefResponseListener(this));
        onSearchStarted();
        return true;
    }

    @Override
    protected boolean isHistoryMode() {
        // Type 1061 with a start time counts as history mode.
        if (options != null) {
            if ("1061".equals(options.getMessageType())) {
                if (!TextUtil.isEmpty(options.getStartTime())) {
                    return true;
                }
            }
        }
        return super.isHistoryMode();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        vcActionStub = (ViewStub) view.findViewById(R.id.vc_action_bar);
        super.onViewCreated(view, savedInstanceState);
        messageRenderer = new MessageRenderer(new MessageListHelper.TextStyle());
        // A screen that is already leaving skips the rest of the view setup.
        if (finished) {
            return;
        }

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // The add button is set up and hidden at once; updateRightButton or fillClass shows it
        // later.
        UIAction.setRightImageButton(view, R.drawable.btn_footer_add, this);
        rightBtn = (ImageButton) view.findViewById(R.id.title_right_img_btn);
        ViewUtil.setGone(rightBtn);

        keywordEdit = (EditText) view.findViewById(R.id.search_layout).findViewById(R.id.text);
        keywordEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keywordEdit.setOnEditorActionListener(this);

        emptyView = view.findViewById(R.id.empty_view);
        emptyText = (TextView) view.findViewById(R.id.empty_text);
        progressBar = (ProgressBar) view.findViewById(R.id.search_progress);

        titleBar = view.findViewById(R.id.title_bar);
        titleText = (TextView) view.findViewById(R.id.title_text_1);
        subTitleText = (TextView) view.findViewById(R.id.sub_title_text);
        if (isTitleBarHidden()) {
            titleBar.setVisibility(View.GONE);
        } else {
            // In the expanded layout the title bar starts fully transparent, and onScroll fades it
            // in.
            if (expandLayout) {
                titleBar.getBackground().setAlpha(0);
                titleText.setAlpha(0);
                subTitleText.setAlpha(0);
            }
        }
        registerReceivers();
        if (!isFooterEnabled()) {
            hideFooter();
        }
        // Title colour and watermark changes apply only with a custom theme.
        if (!AppConfig.Options.isCustomTheme()) {
            return;
        }

        applyTitleColor();

        final String role = UserInfo.getInstance().getRoleType();
        // Users whose role is neither "3" nor "4" see no watermark on types 1232 and 1233.
        if (!"4".equals(role) && !"3".equals(role)) {
            if ("1233".equals(typeCode) || "1232".equals(typeCode)) {
                watermarkView.clear();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // In modes 0 and 2 any scrolling hides the keyboard, from the title field in mode 0 and
        // from the header bar in mode 2.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE && options != null &&
                (options.getMode() == 0 || options.getMode() == 2)) {
            // Hide soft keyboard
            KeyboardUtil.hide(getActivity(), options.getMode() == 0 ? keywordEdit : barEdit);
        }
        // In mode 5 of group type "23" the scroll state is tracked so onScroll moves the add
        // button only while the user scrolls.
        if (!isReadOnly() && "23".equals(groupType) && options != null && 5 == options.getMode()
                && !fromSearch) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                    scrolling = false;
                    break;
                }
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                    scrolling = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // In the expanded layout the title bar fades in as the row at position 1 scrolls away. At
        // position 1 the alpha is the hidden share of that row: top -60 and height 200 give 0.3,
        // or background alpha 76; past position 1 the bar is opaque and at position 0 transparent.
        if (expandLayout) {
            float temp;
            if (firstVisibleItem == 1) {
                View firstView = view.getChildAt(0);
                if (firstView != null) {
                    temp = (float) -firstView.getTop() / firstView.getHeight();
                    titleBar.getBackground().setAlpha((int) (temp * 255));
                    titleBar.invalidate();
                    titleText.setAlpha(temp);
                    subTitleText.setAlpha(temp);
                }
            } else if (firstVisibleItem > 1) {
                titleBar.getBackground().setAlpha(255);
                titleText.setAlpha(1.0f);
                subTitleText.setAlpha(1.0f);
            } else {
                titleBar.getBackground().setAlpha(0);
                titleText.setAlpha(0.0f);
                subTitleText.setAlpha(0.0f);
            }
        }
        if (!isReadOnly() && "23".equals(groupType) && options != null && scrolling && 5 == options.getMode()
                && !fromSearch) {
            // Scrolling down hides the add button and scrolling up shows it; an equal position
            // changes nothing.
            if (firstVisibleItem > lastScrollY) {
                if (rightBtn != null) {
                    rightBtn.setVisibility(View.GONE);
                }
            } else if (firstVisibleItem < lastScrollY) {
                if (rightBtn != null) {
                    rightBtn.setVisibility(View.VISIBLE);
                }
            }
            lastScrollY = firstVisibleItem;
        }


        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onPerson() {
        // Opens the library with the parent and owner ids taken from the 1073 header.
        Utility.openVcLibrary(getActivity(), groupNumber, vcParentId, vcGroupId, getUserId(), false);
    }

    @Override
    public void onScreen() {
        // The action bar is hidden while the screen is captured and shown again afterwards, so it
        // is not in the image.
        if (vcActionBar != null) {
            vcActionBar.setVisibility(View.GONE);
        }
        final String text = Utility.captureScreenBase64(getActivity());
        if (vcActionBar != null) {
            vcActionBar.setVisibility(View.VISIBLE);
        }
        TextUtil.isEmpty(text);
    }

    @Override
    public void onPraxis() {

    }

    @Override
    protected void onItemSelected(MessageItem item) {
        // Types 1161 and 1163 open through openDetail; others go to the parent.
        final String source = item.getType();
        if ("1163".equals(source) || "1161".equals(source)) {
            openDetail(item);
        } else {
            super.onItemSelected(item);
        }
    }

    /**
     * 消息变动监听器
     */
    private class ChangeReceiver extends BroadcastReceiver {
        /**
         * 构造函数
         */
        ChangeReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast arriving after the fragment is detached is ignored.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if ("cn.soldalix.classtree.action.SEARCH_MESSAGE_CHANGE".equals(action)) {
                // Only marks the reload for onResume and calls the onMessageChanged hook.
                resumeRefresh = true;
                onMessageChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared after the reload, so one reload follows however many broadcasts
        // came.
        if (resumeRefresh) {
            onResumeRefresh();
            resumeRefresh = false;
        }
    }

    /** The list changed while the screen was away: the search table is wiped and loaded again. */
    protected void onResumeRefresh() {
        getActivity().getContentResolver().delete(getContentUri(), null, null);
        refresh();
    }

    /** Works out whether the user manages the list's messages and tells the adapter. */
    protected void updateManagerFlag() {
    }

    /** Whether messages of the type are left out of the list. */
    protected boolean shouldFilter(String type, String messageType) {
        // A type is filtered out exactly when isTypeEnabled rejects it; messageType is not used.
        return !isTypeEnabled(type);
    }

    /**
     * Hook called on a change broadcast; does nothing here.
     */
    protected void onMessageChanged() {
    }

    /**
     * Gives the title a fixed text for nine types. Otherwise, when the options have a title or
     * there is no type, the options title is shown, centred when there is no subtitle in the
     * options or on screen; options are read without a null check.
     */
    protected void applyTitleFor(String source) {
        int title = 0;
        if ("1073".equals(source)) {
            title = R.string.vc_lib_message_action_detail;
        } else if ("1075".equals(source)) {
            title = R.string.voice_detail_title;
        } else if ("1033".equals(source)) {
            title = R.string.view_visit_content;
        } else if ("1129".equals(source)) {
            title = R.string.read_task_title;
        } else if ("1169".equals(source)) {
            title = R.string.site_message_list_title;
        } else if ("1186".equals(source)) {
            title = R.string.recitation_detial_title;
        } else if ("1181".equals(source)) {
            title = R.string.default_model_essay_detial_tittle;
        } else if ("1192".equals(source)) {
            title = R.string.summary_evaluation;
        } else if ("1002".equals(source)){
            title = R.string.recite_detail;
        }

        if (0 != title) {
            titleText.setText(title);
        } else if (!TextUtil.isEmpty(options.getTitle()) || TextUtil.isEmpty(source)) {
            if (TextUtil.isEmpty(options.getSubTitle()) && TextUtil.isEmpty(subTitleText.getText().toString())) {
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
                titleText.setLayoutParams(lp2);
            }
            titleText.setText(TextUtil.nullToEmpty(options.getTitle()));
        }
    }

    private void updateTitleForType(String source) {
        // Types of the first list and any unlisted type show the subtitle from updateSubtitle;
        // types 1073, 1159, 1161, 1163, 1206 and 1132 show the options title as subtitle instead.
        if ("1209".equals(source) || "1223".equals(source)
                || "1075".equals(source) || "1033".equals(source)
                || "1129".equals(source) || "1186".equals(source)
                || "1192".equals(source) || "1181".equals(source)
                || "1135".equals(source) || "1002".equals(source)
                || "1103".equals(source) || "125501".equals(source)) {
            updateSubtitle();
        } else if (!TextUtil.isEmpty(source) && ("1073".equals(source) || "1159".equals(source)
                || "1161".equals(source) || "1163".equals(source) || "1206".equals(source)
                || "1132".equals(source))) {
            UIAction.setSubTitleText(this, options.getTitle());
        } else {
            updateSubtitle();
        }
    }

    protected void clearSearchFocus() {
        // Focus moves to the title_text view, which is made focusable first, and then the field
        // clears its own focus.
        View v = getView();
        if (v == null) return;
        v = v.findViewById(R.id.title_text);
        v.setFocusableInTouchMode(true);
        v.requestFocusFromTouch();
        keywordEdit.clearFocus();
    }

    @Override
    protected boolean handlesBack() {
        // Back is handled by this screen in every case.
        getActivity();
        return true;
    }

    protected void updateSubtitle() {
        // Picks the first non-empty of custom subtitle and subtitle, then the group name. An empty
        // group name is not null, so it is set as an empty subtitle; only a null name hides the
        // row. For example subtitle "B" and group "G" show "B".
        String filterId = options.getCustomSubTitle();

        if (!TextUtil.isEmpty(filterId)) {
        } else {
            filterId = options.getSubTitle();
            if (!TextUtil.isEmpty(filterId)) {
            } else {
                filterId = groupName;
                if (filterId != null) {
                } else {
                    subTitleText.setVisibility(View.GONE);
                    return;
                }
            }
        }
        UIAction.setSubTitleText(this, filterId);
    }

    @Override
    protected void startPublish(Intent intent) {
        // The owner of the expanded library publishes as manager with the parent id and a
        // "from_vc" flag, started without a tracked result; everyone else goes to the parent's
        // publish flow.
        if (expandLayout && TextUtil.equalsNonNull(vcGroupId, getUserId()) && !TextUtil.isEmpty(vcParentId)) {
            RoleManager.setRole(getActivity(), Constants.Role.MANAGER.intValue());
            intent.putExtra("parent_id", vcParentId);
            intent.putExtra("from_vc", true);
            intent.putExtra("group_number", groupNumber);
            startActivity(intent);
            return;
        }
        super.startPublish(intent);
    }

    @Override
    protected boolean isTypeEditable(String type) {
        // Type 1244 lists are never editable here.
        if ("1244".equals(typeCode)) {
            return false;
        }
        return super.isTypeEditable(type);
    }

    protected boolean isSummaryEnabled() {
        // Whether fillGeneral adds the summary button; true here.
        return true;
    }

    @Override
    protected void startVcPublish(Intent intent) {
        // Only the library owner in the expanded layout gets a screen; otherwise nothing is
        // started.
        if (expandLayout && TextUtil.equalsNonNull(vcGroupId, getUserId()) && !TextUtil.isEmpty(vcParentId)) {
            RoleManager.setRole(getActivity(), Constants.Role.MANAGER.intValue());
            intent.putExtra("from_vc", true);
            intent.putExtra("parent_id", vcParentId);
            intent.putExtra("role", Constants.Role.MANAGER);
            startActivity(intent);
        }
    }

    @Override
    public boolean isListVisible() {
        // Read into a local once, so the null check and the visibility read use the same view.
        final MGSwipeRefreshListView listView = refreshListView;
        return listView != null && listView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected boolean applyStatusBar(View view, int statusBar) {
        // In the expanded layout a view of status-bar height is put at index 0 of the root, with
        // the "status" view below it, and given the title bar background. A later call only
        // resizes it; a root without a "status" view returns false.
        if (expandLayout) {
            if (view instanceof RelativeLayout) {
                View statusTop = view.findViewById(R.id.status_view);
                if (statusTop == null) {
                    View status = view.findViewById(R.id.status);
                    if (status == null) {
                        return false;
                    }

                    statusTop = new View(view.getContext());
                    statusTop.setId(R.id.status_view);
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBar);
                    ((RelativeLayout) view).addView(statusTop, 0, lp2);

                    RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) status.getLayoutParams();
                    lp1.addRule(RelativeLayout.BELOW, R.id.status_view);
                } else {
                    ViewGroup.LayoutParams lp1 = statusTop.getLayoutParams();
                    lp1.height = statusBar;
                }
                statusTop.setBackgroundDrawable(view.getResources().getDrawable(R.drawable.bg_title_bar));
                if (view instanceof MGRelativeLayout) {
                    MGRelativeLayout mgRelativeLayout = (MGRelativeLayout)view;
                    mgRelativeLayout.setTranslucentStatus(statusBar);
                }
                return true;
            }
        }
        return super.applyStatusBar(view, statusBar);
    }

    @Override
    protected Uri getContentUri() {
        // The search table used for clearing, queries and the loader.
        return Tables.SearchMessages.CONTENT_URI;
    }

    protected boolean canPublish(String type) {
        // No type entry means no publishing, and types 121201, 1159, 1093 and 1221 return false
        // here. Any other child type is checked under its root type from resolveDescription,
        // except 1005, which is checked as itself.
        Models.TypeEntry bean = Models.TypeEntry.find(getActivity(), getUserId(), type);
        if (bean == null) {
            return false;
        }
        if (!"121201".equals(type) && !"1159".equals(type)
                && !"1093".equals(type) && !"1221".equals(type)) {
            final String key = bean.getParentType();
            if (!TextUtil.isEmpty(key) && !"0".equals(key)) {
                if (!"1005".equals(type)) {
                    type = resolveDescription(key);
                }
            }
            // The permission check passes "1" as its last argument; a root that cannot be resolved
            // gives false.
            return type != null &&
                    Models.AppEntry.hasPermission(getActivity(), groupNumber, type, getUserId(), "1");
        }
        return false;
    }

    @Override
    public void onMenuItemClick(BottomMenu menu, BottomMenu.Item dataItem) {
        // Menus are told apart by identity; 65537 is the cancel item of classMenu and choiceMenu.
        if (menu == classMenu) {
            int id = dataItem.getId();
            if (id == 65537) {
                return;
            }
            Models.AppEntry bean = (Models.AppEntry) dataItem.getData();
            if (bean == null) {
                return;
            }
            selectedClass = bean;
            final String classGid = selectedClass.getType();
            // The chosen app's type decides: 1072 opens resources of type "2", 1073 the message
            // screen, 1047 praxis; other types do nothing.
            if ("1072".equals(classGid)) {
                openResourceMain("2");
            } else if ("1073".equals(classGid)) {
                openSummary(getActivity(), classGid);
            } else if ("1047".equals(classGid)) {
                openPraxis(getActivity(), classGid);
            }
            return;
        } else if (menu == choiceMenu) {
            if (dataItem.getId() == 65537) {
                return;
            }
            Models.TypeEntry bean = (Models.TypeEntry) dataItem.getData();
            if (bean == null) {
                return;
            }
            // The chosen type publishes after the module check, with a tracked result.
            if (!Utility.checkModuleAvailable(getActivity(), bean.getType(), true, this)) {
                return;
            }
            final Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, bean.getType());
            startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        } else if (inClassMenu == menu) {
            final Intent intent;
            int id = dataItem.getId();
            // Item 0 creates and item 1 picks, both for typeCode; a type without a screen for that
            // item returns without starting anything.
            switch (id) {
                case 0:
                    if ("1072".equals(typeCode)) {
                        intent = NormalActivity.createInClass(getActivity(), groupId, groupNumber, groupName, groupType, typeCode, true);
                    } else if ("1074".equals(typeCode)) {
                        intent = NormalActivity.createClassRecorder(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else if ("1151".equals(typeCode) || "1043".equals(typeCode)
                            || "1156".equals(typeCode)) {
                        intent = PublishMessage.createIntentWithMessageType(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else if ("1073".equals(typeCode)) {
                        intent = NormalActivity.createVcMessage(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else if ("1181".equals(typeCode)) {
                        intent = NormalActivity.createModelEssay(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else if ("1208".equals(typeCode)) {
                        intent = NormalActivity.createInClassActivity(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else if ("1186".equals(typeCode)) {
                        intent = PublishReciteFragment.createIntent(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else {
                        return;
                    }
                    break;
                case 1:
                    if ("1072".equals(typeCode)) {
                        intent = NormalActivity.selectResource(getActivity(), groupId, groupNumber, groupName, groupType, "2", typeCode);
                    } else if ("1074".equals(typeCode) || "1151".equals(typeCode)
                            || "1043".equals(typeCode) || "1156".equals(typeCode)
                            || "1073".equals(typeCode) || "1181".equals(typeCode)
                            || "1186".equals(typeCode) || "1208".equals(typeCode)) {
                        intent = NormalActivity.selectFromCourse(getActivity(), groupId, groupNumber, groupName, groupType, typeCode);
                    } else {
                        return;
                    }
                    break;

                default:
                    return;
            }

            startActivity(intent);
        } else if (courseMenu == menu) {
            final int id = dataItem.getId();
            Intent intent;
            // Items 0 and 1 send "1" or "2" to the course message screen; other ids start nothing.
            switch (id) {
                case 0:
                    intent = PublishMediationCourseMessageFragment.createIntent(getActivity(), groupId, groupNumber, groupName, "1");
                    break;

                case 1:
                    intent = PublishMediationCourseMessageFragment.createIntent(getActivity(), groupId, groupNumber, groupName, "2");
                    break;

                default:
                    return;
            }
            startActivity(intent);
        } else {
            super.onMenuItemClick(menu, dataItem);
        }
    }

    @Override
    protected void onMessagesLoaded(ArrayList<MessageItem> list, View view) {
        // After the parent's handling, the empty view shows only for an empty list when fromWhere
        // is set, and is hidden otherwise.
        super.onMessagesLoaded(list, view);
        if (view == null) {
            return;
        }
        view.setVisibility((list == null || list.isEmpty()) && !TextUtil.isEmpty(fromWhere) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void openMessage(View view, boolean expand) {
        // Taps are ignored while clicks are locked.
        if (isClickLocked()) {
            return;
        }
        Object tag = view.getTag();
        String itemGroupNumber;
        String itemGroupName;
        String itemGroupId;
        String itemGroupType;
        if (tag instanceof MessageItem) {
            MessageItem item = (MessageItem) tag;
            String type = item.getType();
            // Rows of type 1033 and 1040 are kept in visitItem and meetingItem.
            if ("1033".equals(type)) {
                visitItem = item;
            } else if ("1040".equals(type)) {
                meetingItem = item;
            }
            Models.GroupEntry entry = getGroupEntry(item.getGroupNumber(), item);
            // A group missing locally is fetched first under request id 307; the view waits in
            // pendingView and onResponse opens it.
            if (entry == null) {
                pendingView = view;
                showProgressDialog(R.string.please_wait, false);
                getMessageLogic().findGroupByGroupId(getUserId(), item.getGroupNumber(), 307, new WeakRefResponseListener(this));
                return;
            }
            itemGroupNumber = entry.getNumber();
            itemGroupId = entry.getId();
            itemGroupType = entry.getType();
            itemGroupName = entry.getName();
        } else {
            // A tag that is not a MessageItem opens with no group info.
            itemGroupId = null;
            itemGroupNumber = null;
            itemGroupName = null;
            itemGroupType = null;
        }
        MessageNavigator.getInstance().attach(this);
        MessageNavigator.getInstance()
                .open(this, getActivity(), view, getUserId(), itemGroupId, itemGroupNumber, itemGroupName, itemGroupType,
                        entryType, styleType, appType, expand, getContentUri(), getListType());
    }

    @Override
    public void onResponse(Response response) {
        // Answers after the fragment is detached are dropped. The others are told apart by request
        // id; list answers 1024 and 1085 and all unknown ids reach the parent.
        if (!isAdded()) {
            return;
        }
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        if (requestId == 307) {
            hideProgressDialog();
            GroupResp groupResp = (GroupResp) response.getData();
            // A failed group lookup shows the server message and drops the pending open.
            if (groupResp == null || groupResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            GroupInfo info = groupResp.getGroup();
            if (info != null) {
                MessageNavigator.getInstance().attach(this);
                MessageNavigator.getInstance()
                        .open(this, getActivity(), pendingView, getUserId(), String.valueOf(info.getId()), info.getNumber(),
                                info.groupName, info.getType(), entryType, styleType, appType, isHistoryMode(),
                                getContentUri(), getListType());
            }
            return;
        }
        if (requestId == 1034) {
            // Answers of 1034 go to handleMessageResponse.
            handleMessageResponse(response);
            return;
        }
        if (requestId == 1045) {
            TsData summaryResp = (TsData) response.getData();
            // A good answer with an id opens the report page for it, with group info only for
            // types 1039 and 1002; a failed answer shows its message.
            if (summaryResp != null && summaryResp.getCode() == 1) {
                if (summaryResp.getTs() == null) {
                    return;
                }
                if (request == null) {
                    return;
                }
                String type = request.getType();
                String url = ApiUrls.formatUrl("/rest/message/report?userId=%1$s&mid=%2$s",
                        getUserId(), String.valueOf(summaryResp.getTs()));
                Intent intent = ViewWebPage.newIntent(getActivity(),
                        getString(R.string.search_message_summary), url);
                if ("1039".equals(type) || "1002".equals(type)) {
                    ViewWebPage.putGroupInfo(intent, groupId, groupNumber, groupName, groupType, type);
                }
                startActivity(intent);
                return;
            }
            UIAction.showResponseMessage(this, getActivity(), response, 0);
            return;
        }
        if (requestId == 1048) {
            TagCountResp countResp = (TagCountResp) response.getData();
            if (countResp != null && countResp.getCode() == 1) {
                int count;
                // A missing count counts as 0; with a count above 0 the title reads tag plus
                // count, otherwise just the tag.
                if (countResp.getCount() == null) {
                    count = 0;
                } else {
                    count = countResp.getCount();
                }
                TextView view = (TextView) getView().findViewById(R.id.title_text_1);
                if (view == null) {
                    return;
                }
                view.setText(count > 0
                        ? getString(R.string.message_tag_count_fmt, TextUtil.nullToEmpty(tagTitle), Integer.valueOf(count))
                        : TextUtil.nullToEmpty(tagTitle));
            }
            return;
        }
        if (requestId == 10497) {
            TableResp matrixResp = (TableResp) response.getData();
            if (matrixResp != null && matrixResp.getCode() == 1) {
                TableResp.TableData data = matrixResp.getTable();
                if (data == null) {
                    return;
                }
                List<TableResp.TableData.TableItem> list = data.getItems();
                // An empty item list still reaches the adapter but adds no spacer.
                if (Utility.isEmpty(list)) {
                    timeMatrixAdapter.setItems(list);
                    return;
                }
                timeMatrixAdapter.setItems(list);
                View view = LayoutInflater.from(getActivity())
                        .inflate(R.layout.list_section_item, getListView(), false);
                // Each good answer with items adds an 8 dp spacer header below the matrix.
                view.getLayoutParams().height = getResources().getDimensionPixelOffset(R.dimen.dp_8);
                getListView().addHeaderView(view);
            }
            return;
        }
        if (requestId == 1024 || requestId == 1085) {
            LoaderManager loaderManager = getLoaderManager();
            // The list loader with id 1 starts on the first list answer and is reused afterwards.
            if (loaderManager.getLoader(1) == null) {
                loaderManager.initLoader(1, null, this);
            }
            // The MessageBundle count carries the serial the query was sent with; an answer of an
            // older query returns here, before the parent sees it.
            if (((MessageManager.MessageBundle) requestInfo.getData()).getCount() != requestSerial) {
                return;
            }
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            MessageResp resp = (MessageResp) response.getData();
            // More pages follow only when hasNextPage is present and non-zero.
            hasMoreData = resp != null && resp.getHasNextPage() != null && resp.getHasNextPage() != 0;
            // A good answer without messages clears the watermark and shows the empty result,
            // unless the empty view already shows; any other answer hides the empty view.
            if (resp != null && resp.getCode() == 1 && Utility.isEmpty(resp.getMessages())) {
                if (ViewUtil.isNotNull(watermarkView)) {
                    watermarkView.clear();
                }
                if (emptyView != null && emptyView.getVisibility() != View.VISIBLE) {
                    onEmptyResult();
                }
            } else if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
        super.onResponse(response);
    }

    protected void onEmptyResult() {
        // Without fromWhere the empty text depends on whether a keyword was searched; with it the
        // empty view is shown as laid out.
        if (TextUtil.isEmpty(fromWhere)) {
            if (TextUtil.isEmpty(lastKeyword)) {
                showEmptyResult(emptyText.getText());
            } else {
                showEmptyResultRes(R.string.search_message_empty_results);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected Models.GroupEntry getMessageGroupEntry(String clientId, Message entry) {
        return super.getMessageGroupEntry(clientId, entry);
    }

    @Override
    protected void fillNewerOptions(GetMessageListOptions gm) {
        // Paging asks with the same filters as the query, and request must already exist. A sender
        // id replaces the practice and executor filters.
        if (options != null) {
            gm.setGroupNumber(options.getGroupNumber());
        }
        gm.setSearchMode(request.getSearchMode());
        gm.setKeyword(request.getKeyword());
        gm.setType(request.getType());
        if (TextUtil.isEmpty(request.getSenderId())) {
            gm.setPracticeId(request.getPracticeId());
            gm.setExecutor(request.getExecutor());
        } else {
            gm.setSenderId(request.getSenderId());
        }
        gm.setStartDate(request.getStartDate());
        gm.setUserId(request.getUserId());
        gm.setParentId(request.getParentId());
        gm.setSubjectId(request.getSubjectId());
        gm.setGroupId(request.getGroupId());
        gm.setStartDate(request.getStartDate());
        gm.setEndDate(request.getEndDate());
    }

    @Override
    protected void fillOlderOptions(GetMessageListOptions gm) {
        // Same copy as fillNewerOptions, so older and newer pages use one filter.
        if (options != null) {
            gm.setGroupNumber(options.getGroupNumber());
        }
        gm.setSearchMode(request.getSearchMode());
        gm.setKeyword(request.getKeyword());
        gm.setType(request.getType());
        if (TextUtil.isEmpty(request.getSenderId())) {
            gm.setPracticeId(request.getPracticeId());
            gm.setExecutor(request.getExecutor());
        } else {
            gm.setSenderId(request.getSenderId());
        }
        gm.setStartDate(request.getStartDate());
        gm.setUserId(request.getUserId());
        gm.setParentId(request.getParentId());
        gm.setSubjectId(request.getSubjectId());
        gm.setGroupId(request.getGroupId());
        gm.setStartDate(request.getStartDate());
        gm.setEndDate(request.getEndDate());
    }

    /**
     * The loader's data, group and user callbacks need no work here.
     */
    @Override
    public void onMessagesLoaded(ArrayList<MessageItem> items) {}

    @Override
    public void onGroupsLoaded(ArrayList<String> groupNumbers) {}

    @Override
    public void onUsersLoaded(ArrayList<String> userIds) {}
}
