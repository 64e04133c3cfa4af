package cn.soldalix.groups.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.appraisal.TeacherAnalyzeTableFragment;
import app.pushdetail.PushMessageDetailFragment;
import app.syvilia.CommitReplyFragment;
import cn.soldalix.architecture.comm.SchoolInfoFragment;
import cn.soldalix.architecture.crm.AddCrmContactFragment;
import cn.soldalix.architecture.crm.SelectCrmClientFragment;
import cn.soldalix.architecture.crm.project.CrmProjectDetailFragment;
import cn.soldalix.architecture.crm.project.ModifyProjectFragment;
import cn.soldalix.architecture.scan.ScanCaptureFragment;
import cn.soldalix.architecture.scancode.ScanIsBnBookInfoFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.extend.school.ui.joinclass.SelectAreaFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.base.MGBaseFragmentActivity;
import cn.soldalix.groups.ui.fragment.AddCourseColumnFragment;
import cn.soldalix.groups.ui.fragment.AddEssayQuestionFragment;
import cn.soldalix.groups.ui.fragment.AddReadCourseListFragment;
import cn.soldalix.groups.ui.fragment.AddScoreQuestionFragment;
import cn.soldalix.groups.ui.fragment.AnswerResultFragment;
import cn.soldalix.groups.ui.fragment.ApprovalPersonFragment2;
import cn.soldalix.groups.ui.fragment.ChannelSelectFragment;
import cn.soldalix.groups.ui.fragment.ClassSendWordFragment;
import cn.soldalix.groups.ui.fragment.CourseTagFragment;
import cn.soldalix.groups.ui.fragment.EditIdCardFragment;
import cn.soldalix.groups.ui.fragment.EditSingleTextFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeEditFragment;
import cn.soldalix.groups.ui.fragment.ExamGradeSettingDetailFragment;
import cn.soldalix.groups.ui.fragment.ExchangeRecordFragment;
import cn.soldalix.groups.ui.fragment.GraduateClassFragment;
import cn.soldalix.groups.ui.fragment.GroupInfoFragment;
import cn.soldalix.groups.ui.fragment.GroupManagersFragment;
import cn.soldalix.groups.ui.fragment.GroupMembersFragment;
import cn.soldalix.groups.ui.fragment.GroupMessageListFragment;
import cn.soldalix.groups.ui.fragment.GroupSwitchFragment2;
import cn.soldalix.groups.ui.fragment.GroupSwitchFragment;
import cn.soldalix.groups.ui.fragment.GroupUnActiveMemberFragment;
import cn.soldalix.groups.ui.fragment.ImportFromLocalContactsFragment;
import cn.soldalix.groups.ui.fragment.MessageVisualRangeFragment;
import cn.soldalix.groups.ui.fragment.PersonInfoFragment;
import cn.soldalix.groups.ui.fragment.PraxisQuestionDetailFragment;
import cn.soldalix.groups.ui.fragment.PreviewImagesFragment;
import cn.soldalix.groups.ui.fragment.ProjectMoneyPredictDetailFragment;
import cn.soldalix.groups.ui.fragment.PublishBookCommentFragment;
import cn.soldalix.groups.ui.fragment.PublishReadTaskFragment;
import cn.soldalix.groups.ui.fragment.ReadCourseListDetailFragment;
import cn.soldalix.groups.ui.fragment.SchoolAppCenterFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectLocalContactsGroupFragment;
import cn.soldalix.groups.ui.fragment.ShowMessageDetailFragment;
import cn.soldalix.groups.ui.fragment.StaticsQuestionFragment;
import cn.soldalix.groups.ui.fragment.SubscriberDetailFragment;
import cn.soldalix.groups.ui.fragment.TopicListFragment;
import cn.soldalix.groups.ui.fragment.ViewMessageFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.BackPressHandler;
import cn.soldalix.groups.utils.Cancelable;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.NewFragmentUtil;

import java.util.ArrayList;

/**
 * 通用的Fragment容器Activity。要显示的Fragment的类名放在Intent的"na_zz"里，Intent的extras作为
 * Fragment的arguments（Fragment里@SimpleAutowire的字段由ArgumentInjector按key取值）。
 * "na_sim"给出窗口的softInputMode。返回键先交给实现了BackPressHandler或Cancelable的Fragment处理。
 */
public class NormalActivity extends MGBaseFragmentActivity {

    /** the fragment's class name */
    public static final String EXTRA_FRAGMENT = "na_zz";
    /** the window's soft input mode */
    public static final String EXTRA_SOFT_INPUT_MODE = "na_sim";

    /**
     * 得到显示{@code fragmentClass}的Intent
     *
     * @param context       上下文
     * @param fragmentClass Fragment类
     * @return 新的{@link Intent}
     */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        return intent;
    }

    /** The intent for a screen of this app known by class (the named factories below). */
    private static Intent intentFor(Context context, Class<?> fragmentClass) {
        Intent intent = new Intent(context, NormalActivity.class);
        intent.putExtra(EXTRA_FRAGMENT, fragmentClass.getName());
        return intent;
    }

    public static Intent newIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent createFragmentIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent newNormalIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent buildIntent(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    public static Intent a(Context context, Class<? extends Fragment> fragmentClass) {
        return createIntent(context, fragmentClass);
    }

    /**
     * The intent for {@code fragmentClass} with {@code args} put under the keys of its generated
     * Autowire class, in order (see {@link ArgumentInjector#injectIntent}).
     */
    public static Intent createIntentWithArgs(Context context, Class<? extends Fragment> fragmentClass, Object... args) {
        return ArgumentInjector.injectIntent(createIntent(context, fragmentClass), fragmentClass, args);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4);
    }

    public static Intent newFragmentIntent(Context context, String a1, String a2, String a3, String a4,
                                           String a5, String a6, Class<? extends Fragment> fragmentClass) {
        return createIntentWithArgs(context, fragmentClass, a1, a2, a3, a4, a5, a6);
    }

    /** A group screen given by class: the group id and number go in as its arguments. */
    public static Intent createGroupFragmentIntent(Context context, String groupId, String groupNumber,
                                                   Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** A group's home: its message list (GroupMessageListFragment), with the group's extras. */
    public static Intent newGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String groupType) {
        return putGroupExtras(intentFor(context, GroupMessageListFragment.class), groupId, groupNumber,
                groupName, groupType);
    }

    /** A group's home, opened from a contact list (see {@link #newGroupIntent}). */
    public static Intent createGroupIntent(Context context, String groupId, String groupNumber, String groupName,
                                           String groupType) {
        return newGroupIntent(context, groupId, groupNumber, groupName, groupType);
    }

    /**
     * A member's page in a group (PersonInfoFragment).
     *
     * @param fromPersonSpace opened from the member's space, so the page does not link back to it
     */
    public static Intent memberInfo(Context context, String userId, String groupNumber, String name,
                                    boolean fromPersonSpace) {
        Intent intent = intentFor(context, PersonInfoFragment.class);
        intent.putExtra("contact_id", userId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("title", name);
        intent.putExtra("from_person_space", fromPersonSpace);
        return intent;
    }

    public static Intent newMemberDetailIntent(Context context, String userId, String groupNumber, String name,
                                               boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent createMemberDetailIntent(Context context, String userId, String groupNumber, String name,
                                                  boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent createUserDetailIntent(Context context, String userId, String groupNumber, String name,
                                                boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    public static Intent getMemberInfoIntent(Context context, String userId, String groupNumber, String name,
                                             boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    /** A group's info page (GroupInfoFragment). */
    public static Intent newGroupInfoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, GroupInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    public static Intent newGroupInfoIntent(Context context, String groupId) {
        return newGroupInfoIntent(context, groupId, null);
    }

    /** The message search screen with the given options (SearchMessageFragment). */
    public static Intent createSearchMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        Intent intent = intentFor(context, SearchMessageFragment.class);
        if (options != null) {
            intent.putExtra("options", options.toJson());
            intent.putExtra("group_number", options.getGroupNumber());
        }
        return intent;
    }

    public static Intent getSearchMessageIntent(Context context, SearchMessageFragment.SearchOptions options) {
        return createSearchMessageIntent(context, options);
    }

    /** The code scanner (ScanCaptureFragment); the caller says what the scan is for. */
    public static Intent newScanIntent(Context context) {
        return intentFor(context, ScanCaptureFragment.class);
    }

    public static Intent createScanIntent(Context context) {
        return newScanIntent(context);
    }

    /** The members of a group who have not activated their accounts yet (GroupUnActiveMemberFragment). */
    public static Intent unSignMembers(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, GroupUnActiveMemberFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent createUnSignMembersIntent(Context context, String groupNumber, String groupName, String groupType) {
        return unSignMembers(context, groupNumber, groupName, groupType);
    }

    /** A subscription account's page (SubscriberDetailFragment). */
    public static Intent createSubscriberInfoIntent(Context context, String groupId, String groupNumber) {
        Intent intent = intentFor(context, SubscriberDetailFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The answers to one question (and option) of an appraisal, as a table (TeacherAnalyzeTableFragment). */
    public static Intent createAnalyzeTableIntent(Context context, Long questionId, Long optionId, String msgId,
                                                  String fromUserId, String groupNumber) {
        Intent intent = intentFor(context, TeacherAnalyzeTableFragment.class);
        if (questionId != null) {
            intent.putExtra("question_id", questionId.longValue());
        }
        if (optionId != null) {
            intent.putExtra("option_id", optionId.longValue());
        }
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Adding read courses to a class (AddReadCourseListFragment). */
    public static Intent createAddReadCourseIntent(Context context, String groupNumber, String messageType) {
        Intent intent = intentFor(context, AddReadCourseListFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * The approvers of one approval category (ApprovalPersonFragment2): the category's name is the
     * subtitle.
     */
    public static Intent createApprovalPersonIntent(Context context, String groupId, String groupNumber, String groupName,
                                                    String groupType, String categoryId, String categoryName,
                                                    String actionType, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, ApprovalPersonFragment2.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("sub_title", categoryName);
        intent.putExtra("type", actionType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Editing a course's columns (AddCourseColumnFragment); the caller adds the current columns. */
    public static Intent courseColumnIntent(Context context) {
        return intentFor(context, AddCourseColumnFragment.class);
    }

    /** Choosing a course's tags (CourseTagFragment). */
    public static Intent courseTagIntent(Context context) {
        return intentFor(context, CourseTagFragment.class);
    }

    /** A student's point exchanges (ExchangeRecordFragment). */
    public static Intent createExchangeRecordIntent(Context context, String contactId, String groupId, String groupNumber) {
        Intent intent = intentFor(context, ExchangeRecordFragment.class);
        intent.putExtra("contact_id", contactId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The managers of a group's app (GroupManagersFragment). */
    public static Intent createGroupManagersIntent(Context context, String groupId, String groupNumber, String groupName,
                                                   String groupType, String parentGroupName, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, GroupManagersFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("parent_group_name", parentGroupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Switching an app on or off for the grades of a group (GroupSwitchFragment). */
    public static Intent createGroupSwitchIntent(Context context, String groupId, String groupNumber, String gradeName,
                                                 String messageType) {
        Intent intent = intentFor(context, GroupSwitchFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** A school's info page (SchoolInfoFragment). */
    public static Intent createSchoolInfoIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, SchoolInfoFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    public static Intent createGroupInfoIntent(Context context, String groupId, String groupNumber) {
        return newGroupInfoIntent(context, groupId, groupNumber);
    }

    /** Picking a client (SelectCrmClientFragment). */
    public static Intent createSelectClientIntent(Context context, String groupNumber, String groupName) {
        Intent intent = intentFor(context, SelectCrmClientFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Picking a channel (ChannelSelectFragment); see its "type" for what is listed. */
    public static Intent createSelectChannelIntent(Context context, String groupNumber, int type) {
        Intent intent = intentFor(context, ChannelSelectFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("type", type);
        return intent;
    }

    /** A read course's content (ReadCourseListDetailFragment). */
    public static Intent createReadCourseDetailIntent(Context context, String courseId, String courseName, String groupNumber) {
        Intent intent = intentFor(context, ReadCourseListDetailFragment.class);
        intent.putExtra("course_id", courseId);
        intent.putExtra("course_name", courseName);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** Previewing the picked images (PreviewImagesFragment). */
    public static Intent createPreviewIntent(Context context, ArrayList<String> selectedPaths, boolean selectOriginal,
                                             boolean originalEnable, int maxCount) {
        Intent intent = intentFor(context, PreviewImagesFragment.class);
        intent.putExtra("selected_paths", selectedPaths == null ? new String[0]
                : selectedPaths.toArray(new String[selectedPaths.size()]));
        intent.putExtra("select_original", selectOriginal);
        intent.putExtra("original_enable", originalEnable);
        intent.putExtra("max_count", maxCount);
        return intent;
    }

    /** A project's predicted money (ProjectMoneyPredictDetailFragment). */
    public static Intent createProjectMoneyIntent(Context context, String msgId) {
        Intent intent = intentFor(context, ProjectMoneyPredictDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    /** A praxis question given as JSON (PraxisQuestionDetailFragment). */
    public static Intent createPraxisQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, PraxisQuestionDetailFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** Adding (or, with its JSON, editing) a score question (AddScoreQuestionFragment). */
    public static Intent createScoreQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, AddScoreQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** Adding (or, with its JSON, editing) an essay question (AddEssayQuestionFragment). */
    public static Intent createEssayQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, AddEssayQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    /** A school's graduated classes (GraduateClassFragment). */
    public static Intent createGraduateIntent(Context context, String schoolGroupNumber) {
        Intent intent = intentFor(context, GraduateClassFragment.class);
        intent.putExtra("parent_group_number", schoolGroupNumber);
        return intent;
    }

    /** Replying to a message (CommitReplyFragment). */
    public static Intent createReplyIntent(Context context, String groupId, String groupNumber, String groupType,
                                           String groupName, String msgId) {
        Intent intent = putGroupExtras(intentFor(context, CommitReplyFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        return intent;
    }

    public static Intent createMessageReplyIntent(Context context, String groupId, String groupNumber, String groupType,
                                                  String groupName, String msgId) {
        return createReplyIntent(context, groupId, groupNumber, groupType, groupName, msgId);
    }

    /** A group's messages of one app type (GroupMessageListFragment). */
    public static Intent createGroupMessageIntent(Context context, String groupId, String groupNumber, String groupName,
                                                  String groupType, String messageType) {
        Intent intent = newGroupIntent(context, groupId, groupNumber, groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Importing the phone's contacts of one contact group into a group (ImportFromLocalContactsFragment). */
    public static Intent getImportLocalContactsIntent(Context context, String groupNumber, String groupName, String groupType,
                                                      String title, long localGroupId) {
        Intent intent = intentFor(context, ImportFromLocalContactsFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        intent.putExtra("title", title);
        intent.putExtra("local_contacts_group_id", localGroupId);
        return intent;
    }

    /** Choosing a contact group of the phone to import from (SelectLocalContactsGroupFragment). */
    public static Intent newContactsIntent(Context context, String groupNumber, String groupName, String groupType) {
        Intent intent = intentFor(context, SelectLocalContactsGroupFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** Commenting on a book (PublishBookCommentFragment). */
    public static Intent getPublishBookCommentIntent(Context context, String bookId, String bookName, String groupId,
                                                     String groupNumber, String groupName, String groupType) {
        Intent intent = putGroupExtras(intentFor(context, PublishBookCommentFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("book_name", bookName);
        return intent;
    }

    /** Giving a reading task on a book (PublishReadTaskFragment). */
    public static Intent getPublishReadTaskIntent(Context context, String groupId, String groupNumber, String groupName,
                                                  String groupType, String bookId, String messageType, String bookJson) {
        Intent intent = putGroupExtras(intentFor(context, PublishReadTaskFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("book_id", bookId);
        intent.putExtra("message_type", messageType);
        intent.putExtra("text", bookJson);
        return intent;
    }

    /** A group's members (GroupMembersFragment). */
    public static Intent newGroupMembersIntent(Context context, String groupId, String groupNumber, String groupType) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    public static Intent getMembersIntent(Context context, String groupId, String groupNumber) {
        return newGroupMembersIntent(context, groupId, groupNumber, null);
    }

    /** Switching apps on or off for a group (GroupSwitchFragment2). */
    public static Intent newGroupSwitchIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType) {
        Intent intent = intentFor(context, GroupSwitchFragment2.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", groupType);
        return intent;
    }

    /** One message (ViewMessageFragment). */
    public static Intent newMessageIntent(Context context, String msgId, String groupId) {
        Intent intent = intentFor(context, ViewMessageFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    public static Intent newClientIntent(Context context, String groupNumber, String groupName) {
        return createSelectClientIntent(context, groupNumber, groupName);
    }

    public static Intent newClientSelectIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = createSelectClientIntent(context, groupNumber, groupName);
        intent.putExtra("group_id", groupId);
        return intent;
    }

    /** An amount screen given by class, with its data as text. */
    public static Intent newCountAmountIntent(Context context, String text, String groupId, String type,
                                              Class<? extends Fragment> fragmentClass) {
        Intent intent = createIntent(context, fragmentClass);
        intent.putExtra("text", text);
        intent.putExtra("group_id", groupId);
        intent.putExtra("type", type);
        return intent;
    }

    /** Changing a project (ModifyProjectFragment). */
    public static Intent modifyProjectIntent(Context context, String groupName, String groupNumber, String msgId,
                                             String fromUserId, String groupType) {
        Intent intent = putGroupExtras(intentFor(context, ModifyProjectFragment.class), null, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("messaeg_from_user_id", fromUserId);
        return intent;
    }

    /** A project (CrmProjectDetailFragment). */
    public static Intent getProjectDetailIntent(Context context, String groupNumber, String projectId) {
        Intent intent = intentFor(context, CrmProjectDetailFragment.class);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("msg_id", projectId);
        return intent;
    }

    public static Intent newEssayQuestionIntent(Context context, String questionJson) {
        return createEssayQuestionIntent(context, questionJson);
    }

    public static Intent newGraduateIntent(Context context, String schoolGroupNumber) {
        return createGraduateIntent(context, schoolGroupNumber);
    }

    /** A pushed message's detail (PushMessageDetailFragment). */
    public static Intent newPushDetailIntent(Context context, String msgId, String messageType, String groupId,
                                             String groupNumber, String groupName, String itemType) {
        Intent intent = PushMessageDetailFragment.createIntent(context, msgId, groupNumber, messageType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    public static Intent newPushDetailIntent(Context context, String groupNumber, String msgId, String messageType) {
        return PushMessageDetailFragment.createIntent(context, msgId, groupNumber, messageType);
    }

    /** A group's topics (TopicListFragment). */
    public static Intent newTopicIntent(Context context, String groupId, String groupNumber, String groupName,
                                        String userRole) {
        Intent intent = intentFor(context, TopicListFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A school's app center (SchoolAppCenterFragment). */
    public static Intent newSchoolAppCenterIntent(Context context, String groupId, String groupNumber, String userRole,
                                                  String groupName) {
        Intent intent = intentFor(context, SchoolAppCenterFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** A class's message to its members (ClassSendWordFragment). */
    public static Intent sendWordIntent(Context context, String groupId, String groupNumber, String groupName) {
        Intent intent = intentFor(context, ClassSendWordFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    /** Adding a contact to a client (AddCrmContactFragment). */
    public static Intent addCrmContact(Context context, String groupNumber) {
        Intent intent = intentFor(context, AddCrmContactFragment.class);
        intent.putExtra("group_number", groupNumber);
        return intent;
    }

    /** The results of a dictation or answer task (AnswerResultFragment). */
    public static Intent createAnswerResultIntent(Context context, String msgId, String groupNumber, String groupName,
                                                  String messageType) {
        Intent intent = intentFor(context, AnswerResultFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Picking a province, city or district (SelectAreaFragment).
     *
     * @param type         "1" provinces, "2" the cities of a province, "3" the districts of a city
     * @param parentAreaId the province or city whose parts are listed; null for provinces
     * @param title        the screen's title
     */
    public static Intent createRegionIntent(Context context, String type, String parentAreaId, String title) {
        Intent intent = intentFor(context, SelectAreaFragment.class);
        intent.putExtra("type", type);
        if (parentAreaId != null) {
            intent.putExtra("area_id", parentAreaId);
        }
        intent.putExtra("area_name", title);
        return intent;
    }

    public static Intent newRegionPickerIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent createAreaPickerIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent newSelectAreaIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent getRegionSelectIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent buildSelectRegionIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    public static Intent createRegionSelectIntent(Context context, String type, String parentAreaId, String title) {
        return createRegionIntent(context, type, parentAreaId, title);
    }

    /** A statistics question given as JSON (StaticsQuestionFragment). */
    public static Intent newStaticsQuestionIntent(Context context, String questionJson) {
        Intent intent = intentFor(context, StaticsQuestionFragment.class);
        intent.putExtra("text", questionJson);
        return intent;
    }

    public static Intent newScoreQuestionIntent(Context context, String questionJson) {
        return createScoreQuestionIntent(context, questionJson);
    }

    /**
     * A message with its replies (ShowMessageDetailFragment).
     *
     * @param forceReload load the message from the server even when it is stored
     * @param contentUri  where the group's messages are stored
     * @param groupOnline whether the group is an online one
     */
    public static Intent newMessageDetailIntent(Context context, String groupId, String groupNumber, String groupType,
                                                String groupName, String msgId, boolean forceReload, Uri contentUri,
                                                boolean groupOnline) {
        Intent intent = putGroupExtras(intentFor(context, ShowMessageDetailFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("force_reload", forceReload);
        intent.putExtra("content_uri", contentUri);
        intent.putExtra("group_online", groupOnline);
        return intent;
    }

    public static Intent newUserInfoIntent(Context context, String userId, String groupNumber, String name,
                                           boolean fromPersonSpace) {
        return memberInfo(context, userId, groupNumber, name, fromPersonSpace);
    }

    /** A group's messages of one app type (see {@link #createGroupMessageIntent}). */
    public static Intent newTypedMessageIntent(Context context, String groupId, String groupNumber, String groupName,
                                               String groupType, String messageType) {
        return createGroupMessageIntent(context, groupId, groupNumber, groupName, groupType, messageType);
    }

    public static Intent newAppMessageListIntent(Context context, String groupId, String groupNumber, String groupName,
                                                 String groupType, String messageType) {
        return createGroupMessageIntent(context, groupId, groupNumber, groupName, groupType, messageType);
    }

    /** A school's members (GroupMembersFragment). */
    public static Intent getSchoolMembersIntent(Context context, String groupId, String groupName) {
        Intent intent = intentFor(context, GroupMembersFragment.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("group_type", "5");
        return intent;
    }

    /** The score bands of one grade (ExamGradeSettingDetailFragment). */
    public static Intent createExamGradeIntent(Context context, String gradeName, String gradeId, String groupNumber,
                                               String messageType) {
        Intent intent = intentFor(context, ExamGradeSettingDetailFragment.class);
        intent.putExtra("grade_name", gradeName);
        intent.putExtra("grade_id", gradeId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /**
     * Editing one score band, given as JSON (ExamGradeEditFragment).
     *
     * @param addNew a new band is added instead
     */
    public static Intent createExamGradeIntent(Context context, String bandJson, boolean addNew) {
        Intent intent = intentFor(context, ExamGradeEditFragment.class);
        intent.putExtra("text", bandJson);
        intent.putExtra("exam_add_new_grade", addNew);
        return intent;
    }

    /** A scanned book's info (ScanIsBnBookInfoFragment). */
    public static Intent newScanBookInfoIntent(Context context, String bookJson, String groupId, String groupNumber,
                                               String groupName, String messageType) {
        Intent intent = intentFor(context, ScanIsBnBookInfoFragment.class);
        intent.putExtra("text", bookJson);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_name", groupName);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    /** Who may see a message being published (MessageVisualRangeFragment). */
    public static Intent newVisualRangeIntent(Context context, String groupId, String groupNumber, String groupName,
                                              String groupType, String messageType) {
        Intent intent = putGroupExtras(intentFor(context, MessageVisualRangeFragment.class), groupId, groupNumber,
                groupName, groupType);
        intent.putExtra("message_type", messageType);
        return intent;
    }

    public static Intent newCrmClientPickerIntent(Context context, String groupNumber, String groupName) {
        return createSelectClientIntent(context, groupNumber, groupName);
    }

    /** The single-line text editor; the caller adds the texts with EditSingleText.putTextExtras. */
    public static Intent createEditTextIntent(Context context) {
        return intentFor(context, EditSingleTextFragment.class);
    }

    /**
     * The text editor; for an identity card number the editor that checks the number
     * (EditIdCardFragment).
     */
    public static Intent createEditTextIntent(Context context, boolean idCard) {
        return intentFor(context, idCard ? EditIdCardFragment.class : EditSingleTextFragment.class);
    }

    /** Whether the fragment is shown somewhere other than in a NormalActivity. */
    public static boolean isNotNormal(BaseFragment fragment) {
        return !(fragment.getActivity() instanceof NormalActivity);
    }

    // ---- extras ----

    public static Intent putGroupExtras(Intent intent, String groupId, String groupNumber, String groupName, String groupType) {
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        if (groupName != null) {
            intent.putExtra("group_name", groupName);
        }
        if (groupType != null) {
            intent.putExtra("group_type", groupType);
        }
        return intent;
    }

    public static void setParentId(Intent intent, String parentId) {
        intent.putExtra("parent_id", parentId);
    }

    public static void setFromVc(Intent intent, boolean fromVc) {
        intent.putExtra("from_vc", fromVc);
    }

    public static void setGroupNumber(Intent intent, String groupNumber) {
        intent.putExtra("group_number", groupNumber);
    }

    public static void setPraxisId(Intent intent, String praxisId) {
        intent.putExtra("praxis_id", praxisId);
    }

    public static void putText(Intent intent, String text) {
        intent.putExtra("text", text);
    }

    public static void putJsonExtra(Intent intent, String json) {
        intent.putExtra("json", json);
    }

    // ---- the activity ----

    @Override
    protected Fragment createDefaultFragment() {
        Intent intent = getIntent();
        String className = intent.getStringExtra(EXTRA_FRAGMENT);
        if (className == null) {
            FileLogger.error("NormalActivity", "no fragment given");
            finish();
            return null;
        }
        Class<? extends Fragment> fragmentClass;
        try {
            fragmentClass = Class.forName(className).asSubclass(Fragment.class);
        } catch (ClassNotFoundException e) {
            FileLogger.error("NormalActivity", "fragment class not found: " + className);
            finish();
            return null;
        }
        Bundle args = intent.getExtras();
        return NewFragmentUtil.newFragment(fragmentClass, args != null ? args : new Bundle());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra(EXTRA_SOFT_INPUT_MODE)) {
            getWindow().setSoftInputMode(getIntent().getIntExtra(EXTRA_SOFT_INPUT_MODE, 0));
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof BackPressHandler && ((BackPressHandler) f).handleBackPressed()) {
            return;
        }
        if (f instanceof Cancelable && ((Cancelable) f).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
