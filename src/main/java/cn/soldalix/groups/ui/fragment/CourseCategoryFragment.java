/*
 * Shows the category list for a group or course and turns a tapped category into the right child
 * screen for the current messageType. onCreate copies the arguments into fields, onViewCreated
 * sets the title bar from them, and onActivityCreated does the first load through loadCategories.
 * loadCategories either reads a cached CategoryResp and sends a CategoryRequestManager request, or
 * hands off to ChapterTabFragment. Child screens are started for result, and their replies go up
 * through forwardResult. The right title button opens a course or version chooser, and its reply
 * changes the fields that drive the next loadCategories call.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.MyCourseList;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.ResourceLibMessage;
import cn.soldalix.groups.ui.SelectPraxisList;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;

/**
 * 课程分类列表
 */
@FragmentName("CourseCategoryCountFragment")
public class CourseCategoryFragment extends ChapterTabFragment implements View.OnClickListener {

    protected String groupNumber;
    public String groupName;
    private String groupType;
    public String messageType;
    /**
     * Starts as "" rather than null. The result of the 24577 request can replace it with whatever
     * group_type comes back.
     */
    private String courseType = "";
    private String courseNumber;
    private String subjectId;
    private String versionName;
    private String subjectName;
    /**
     * Set only after the 24576 chooser returns a new version or subject. From then on,
     * forwardResult adds the version, subject and grade extras to every result it passes up.
     */
    private boolean hasVersionInfo;
    private String gradeId;
    private String gradeName;
    private String groupId;
    private ArrayList<String> selectedIds;
    private ArrayList<String> praxisCountFromComprehensive;
    private String resourceModel;
    /**
     * When not empty, the fragment works as a picker: onItemClick returns the tapped category as
     * JSON and does not open a child screen.
     */
    private String courseUpdataTag;
    private String vcType;
    private String courseName;
    private boolean fromVc;
    private String mediaType;
    private boolean selectPpt;
    private boolean editClass;
    private String msgId;
    /**
     * Boxed so that "not supplied" stays null. Every startCategory branch puts "position" only
     * when the argument was present.
     */
    private Integer position;

    @Override
    protected boolean isSelectable() {
        return true;
    }

    @Override
    protected int getListLayoutId() {
        return R.layout.pref_sub_list_view;
    }

    @Override
    public void onClick(View view) {
        // Two right-button ids share one handler. courseType "23" opens the select-course screen
        // under request 24577, and any other value opens the MyCourseList chooser under 24576.
        switch (view.getId()) {
            case R.id.title_left_img_btn:
                getActivity().onBackPressed();
                break;
            case R.id.title_right_btn:
            case R.id.title_right_img_btn:
                if (!StringUtils.isEmpty(courseType) && "23".equals(courseType)) {
                    Intent intent = NormalActivity.createSelectCourseIntent(getActivity(), groupId, groupNumber, groupName, groupType, "1047");
                    // Marks the select-course screen as opened from here. Its reply is handled in
                    // the 24577 case of onActivityResult.
                    intent.putExtra("from_course_category", true);
                    startActivityForResult(intent, 24577);
                    return;
                }
                registerResourceBroadcast();
                break;
        }
    }

    @Override
    public void forwardResult(Intent intent) {
        // Until a selection has come back from the chooser, the intent passes through unchanged,
        // and may be null. After one has, a null intent is replaced so the extras always have a
        // carrier.
        if (hasVersionInfo) {
            if (intent == null) {
                intent = new Intent();
            }
            intent.putExtra("version_id", versionId);
            intent.putExtra("version_name", versionName);
            intent.putExtra("subject_id", subjectId);
            intent.putExtra("subject_name", subjectName);
            intent.putExtra("grade_id", gradeId);
            intent.putExtra("grade_name", gradeName);
        }
        setResultAndFinish(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String categoryParentId;
        // Unless the group type or the course type is "23", the parent id comes from the cached
        // course info for this user and group. If nothing is cached, or versionId was already
        // supplied, this method loads nothing. Example: no version_id argument and a cached item
        // with id 42 gives versionId "42" and a load under "42".
        if (!"23".equals(groupType) && (StringUtils.isEmpty(courseType) || !"23".equals(courseType))) {
            CourseResp2.CourseItem item = UserPrefsCache.loadCourseInfo(getActivity(), getCurrentUserId(), groupNumber);
            if (item == null || versionId != null) {
                return;
            }
            versionId = String.valueOf(item.getId());
            categoryParentId = versionId;
        } else {
            // In the "23" case the course number is preferred and the group number is the
            // fallback.
            categoryParentId = !StringUtils.isEmpty(courseNumber) ? courseNumber : groupNumber;
        }
        loadCategories(categoryParentId, "");
    }

    @Override
    public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        // Each known messageType maps to one title string. Any other value leaves titleRes at 0,
        // so the title bar keeps whatever it already showed.
        int titleRes;
        if ("1047".equals(messageType)) {
            titleRes = R.string.praxis_tab_title;
        } else if ("1072".equals(messageType)) {
            titleRes = R.string.resource_tab_title;
        } else if ("1074".equals(messageType)) {
            titleRes = R.string.recorded_class_title;
        } else if ("1073".equals(messageType)) {
            titleRes = R.string.vc_lib_title;
        } else if ("1151".equals(messageType)) {
            titleRes = R.string.reading_course_ware_title;
        } else if ("1156".equals(messageType)) {
            titleRes = R.string.file_video;
        } else if ("1043".equals(messageType)) {
            titleRes = R.string.course_teach_design_simple;
        } else if ("1002".equals(messageType)) {
            titleRes = R.string.home_work_tittle;
        } else if ("1069".equals(messageType)) {
            titleRes = R.string.course_reading_assignment;
        } else if ("1181".equals(messageType)) {
            titleRes = R.string.message_type_model_essay;
        } else if ("1186".equals(messageType)) {
            titleRes = R.string.recitation_title;
        } else if ("1208".equals(messageType)) {
            titleRes = R.string.message_type_dictation;
        } else {
            titleRes = 0;
        }
        if (titleRes > 0) {
            UIAction.setTitleRes(this, titleRes);
        }
        // Uses courseName if set, otherwise groupName. nullToEmpty means a missing name shows as
        // an empty subtitle.
        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(StringUtils.isEmpty(courseName) ? groupName : courseName));

        // Comes after the messageType title on purpose, so PPT-selection mode always overrides it.
        if (selectPpt) {
            UIAction.setTitleRes(this, R.string.add_ppt_file);
        }
        // Groups of type "23" get no change-course image button.
        if (!"23".equals(groupType)) {
            UIAction.setRightImageButton(view, R.drawable.bg_change_course, this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required, because a null bundle would throw on the first containsKey call.
        // Each field is set only when its key is present, so fields keep their declared defaults
        // otherwise.
        Bundle data = getArguments();
        if (data.containsKey("message_type")) {
            messageType = data.getString("message_type");
        }
        if (data.containsKey("resource_model")) {
            resourceModel = data.getString("resource_model");
        }
        if (data.containsKey("group_number")) {
            groupNumber = data.getString("group_number");
        }
        if (data.containsKey("group_id")) {
            groupId = data.getString("group_id");
        }
        if (data.containsKey("group_name")) {
            groupName = data.getString("group_name");
        }
        if (data.containsKey("group_type")) {
            groupType = data.getString("group_type");
        }
        if (data.containsKey("version_id")) {
            versionId = data.getString("version_id");
        }
        if (data.containsKey("subject_id")) {
            subjectId = data.getString("subject_id");
        }
        if (data.containsKey("selected_ids_in")) {
            selectedIds = data.getStringArrayList("selected_ids_in");
        }
        if (data.containsKey("praxis_count_from_comprehensive")) {
            praxisCountFromComprehensive = data.getStringArrayList("praxis_count_from_comprehensive");
        }
        if (data.containsKey("course_updata_tag")) {
            courseUpdataTag = data.getString("course_updata_tag");
        }
        if (data.containsKey("course_updata_tag")) {
            courseUpdataTag = data.getString("course_updata_tag");
        }
        if (data.containsKey("course_type")) {
            courseType = data.getString("course_type");
        }
        if (data.containsKey("course_number")) {
            courseNumber = data.getString("course_number");
        }
        if (data.containsKey("course_name")) {
            courseName = data.getString("course_name");
        }
        // These two are read without a containsKey check, so an absent key leaves them null.
        // startCategory handles that with null or empty checks.
        vcType = data.getString("vc_type");
        mediaType = data.getString("media_type");
        if (data.containsKey("from_vc")) {
            fromVc = data.getBoolean("from_vc", false);
        }
        if (data.containsKey("is_selcet_ppt")){
            selectPpt = data.getBoolean("is_selcet_ppt" , false);
        }
        if (data.containsKey("is_edit_class")){
            editClass = data.getBoolean("is_edit_class" , false);
        }
        if (data.containsKey("msg_id")){
            msgId = data.getString("msg_id");
        }
        if (data.containsKey("position")){
            // getInt is boxed into the Integer field only when the key exists, which keeps null
            // meaning "not supplied".
            position = data.getInt("position");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView) {
            ListView listView = (ListView) parent;
            // A position below the header count means a header row was tapped, and headers hold no
            // Category. Example: with one header, position 0 gives -1 and is ignored.
            if (position - listView.getHeaderViewsCount() < 0) {
                return;
            }
        }
        CategoryResp.Category category = (CategoryResp.Category) parent.getItemAtPosition(position);
        if (category != null) {
            // Categories without an id cannot be opened or returned, so the tap is dropped.
            if (category.getId() == null) {
                return;
            }
            // In picker mode the category goes back to the caller as JSON under "text", and the
            // fragment finishes.
            if (!StringUtils.isEmpty(courseUpdataTag)) {
                Intent intent = new Intent();
                intent.putExtra("text", category.toJson());
                setResultAndFinish(intent);
                return;
            }
            // type, mSelected, parentId and parentType come from ChapterTabFragment. type holds
            // the value set by the last loadCategories call here.
            startCategory(category, type, mSelected, parentId, parentType);
        }
    }

    private void startCategory(CategoryResp.Category category, String chapterType, boolean selected, String parentId, String parentType) {
        if (category == null || category.getId() == null) {
            return;
        }
        Intent intent;
        // Branch order matters. A "1047" category with an empty flag matches none of the
        // messageType branches and falls through to SelectPraxisList at the end.
        if (!StringUtils.isEmpty(category.getFlag()) && "1047".equals(messageType)) {

            // Opens the praxis chapter screen. It copies the group and course numbers and the
            // selection lists only when they are non-empty, and always marks the screen as
            // selected.
            intent = NormalActivity.createPraxisChapterIntent(getActivity(), groupId, groupNumber, groupName, groupType, courseType, courseNumber, courseName, String.valueOf(category.getId()), category.getName(), messageType);
            if (!StringUtils.isEmpty(groupNumber)) {
                ResourceLibMessage.setGroupNumber(intent, groupNumber);
            }

            if (!StringUtils.isEmpty(courseNumber)) {
                ResourceLibMessage.setCourseNumber(intent, courseNumber);
            }

            if (selectedIds != null && !selectedIds.isEmpty()) {
                intent.putExtra("selected_ids_in", selectedIds);
            }

            if (praxisCountFromComprehensive != null && !praxisCountFromComprehensive.isEmpty()) {
                intent.putExtra("praxis_count_from_comprehensive", praxisCountFromComprehensive);
            }

            intent.putExtra("is_selected", true);
            startActivityForResult(intent, 40961);
            return;
        } else if ("1073".equals(messageType)) {
            // For "1073" the vc chapter screen gets only the group and course fields and the
            // category, with no selection or edit extras.
            intent = NormalActivity.createVcChapterIntent(getActivity(), groupId, groupNumber, groupName, groupType, messageType, courseType, courseNumber, courseName, String.valueOf(category.getId()), category.getName());
            startActivityForResult(intent, 40961);
            return;
        } else if ("1072".equals(messageType)) {

            intent = ResourceLibMessage.createIntent(getActivity(), String.valueOf(category.getId()), category.getName(), chapterType);
            ResourceLibMessage.setGroupType(intent, groupType);
            if (!StringUtils.isEmpty(groupNumber)) {
                ResourceLibMessage.setGroupNumber(intent, groupNumber);
            }
            if (!StringUtils.isEmpty(vcType)) {
                ResourceLibMessage.setVcType(intent, vcType);
            }
            if (mediaType != null) {
                intent.putExtra("media_type", mediaType);
            }
            // The PPT flag is always forwarded here, even when it is false.
            intent.putExtra("is_selcet_ppt",selectPpt);
            // The same edit-class block appears in three branches. position and msg_id are added
            // only while editing, and only when they were supplied.
            if (editClass) {
                intent.putExtra("is_edit_class",editClass);
                if (position != null) {
                    intent.putExtra("position", position);
                }

                if (!StringUtils.isEmpty(msgId)){
                    intent.putExtra("msg_id", msgId);
                }
            }
            // Selected mode uses request 45056 and non-selected mode uses 40961. onActivityResult
            // forwards both the same way. Parent info is attached only when both id and type are
            // non-empty.
            if (selected) {
                ResourceLibMessage.setSelected(intent, true);
                startActivityForResult(intent, 45056);
            } else {
                if (!StringUtils.isEmpty(parentId) && !StringUtils.isEmpty(parentType)){
                    ResourceLibMessage.setParentInfo(intent,parentId,parentType);
                }
                startActivityForResult(intent, 40961);
            }
            return;
        }else if ("1151".equals(messageType) || "1043".equals(messageType) || "1156".equals(messageType) || "1074".equals(messageType) || "1002".equals(messageType)
                || "1069".equals(messageType) || "1181".equals(messageType) || "1186".equals(messageType) || "1208".equals(messageType)) {
            // All these message types share one chapter screen, and messageType tells it which
            // kind to show. Unlike the "1072" branch, selected mode keeps request 40961 here.
            intent = NormalActivity.createMessageChapterIntent(getActivity(), groupId, groupNumber, groupName, groupType, courseType, courseNumber, courseName, String.valueOf(category.getId()), category.getName(), messageType);
            if (!StringUtils.isEmpty(groupNumber)) {
                ResourceLibMessage.setGroupNumber(intent, groupNumber);
            }
            if (!StringUtils.isEmpty(courseNumber)) {
                ResourceLibMessage.setCourseNumber(intent, courseNumber);
            }
            if (!StringUtils.isEmpty(vcType)) {
                ResourceLibMessage.setVcType(intent, vcType);
            }
            if (selected) {
                ResourceLibMessage.setSelected(intent, true);
            }
            if (editClass) {
                intent.putExtra("is_edit_class",editClass);
                if (position != null) {
                    intent.putExtra("position", position);
                }

                if (!StringUtils.isEmpty(msgId)){
                    intent.putExtra("msg_id", msgId);
                }
            }
            startActivityForResult(intent, 40961);
            return;
        }
        // The fallback for any other messageType. It is also reached by "1047" categories with an
        // empty flag. It always passes course_number and from_vc, and uses chapterType as the list
        // type.
        intent = SelectPraxisList.createIntent(getActivity(), String.valueOf(category.getId()), category.getName(), groupNumber, selectedIds);
        intent.putExtra("course_number", courseNumber);
        intent.putExtra("from_vc", fromVc);
        if (editClass) {
            intent.putExtra("is_edit_class",editClass);
            if (position != null) {
                intent.putExtra("position", position);
            }

            if (!StringUtils.isEmpty(msgId)){
                intent.putExtra("msg_id", msgId);
            }
        }

        SelectPraxisList.setType(intent, chapterType);
        startActivityForResult(intent, 40961);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the fragment is detached are ignored, since later steps use
        // the activity and the title bar.
        if (!isAdded()) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 24576:
                    if (data == null) {
                        return;
                    } else if (!data.hasExtra("text")) {
                        return;
                    } else {
                        String text = data.getStringExtra("text");
                        if (StringUtils.isEmpty(text)) {
                            return;
                        }
                        // An empty or unparsable "text" leaves the current selection unchanged. So
                        // does an id equal to the current version or subject id, which avoids
                        // reloading the same list.
                        CourseResp2.CourseItem item = CourseResp2.CourseItem.parseJson(text);
                        if (item == null) {
                            return;
                        }

                        String itemType = item.getType();
                        String id = item.getId() == null ? "" : String.valueOf(item.getId());
                        if (StringUtils.isSame(id, versionId) || StringUtils.isSame(id, subjectId)) {
                            return;
                        }

                        // Type "28" is stored as a subject: the version is cleared and
                        // resourceModel becomes "1". Any other type is stored as a version with
                        // resourceModel "2". Example: type "28" with id 7 gives subjectId "7" and
                        // versionId "".
                        if ("28".equals(itemType)) {
                            this.versionId = "";
                            this.versionName = "";
                            this.resourceModel = "1";
                            this.subjectId = item.getId() == null ? "" : String.valueOf(item.getId());

                            this.subjectName = item.getName();
                        } else {
                            this.versionId = item.getId() == null ? "" : String.valueOf(item.getId());
                            this.versionName = item.getName();
                            this.resourceModel = "2";
                            this.subjectId = "";
                            this.subjectName = "";
                        }
                        hasVersionInfo = true;
                        // The subtitle joins grade, subject and version names with no separator
                        // and skips the empty ones. Example: subject "Math" with no grade or
                        // version shows "Math".
                        StringBuilder builder = new StringBuilder();
                        if (!StringUtils.isEmpty(gradeName))
                            builder.append(gradeName);
                        if (!StringUtils.isEmpty(subjectName))
                            builder.append(subjectName);
                        if (!StringUtils.isEmpty(versionName))
                            builder.append(versionName);
                        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(builder.toString()));

                        // Passes the subject id as parentType. In the type "28" example this calls
                        // loadCategories("", "7").
                        applySelection(versionId, subjectId, resourceModel);
                    }

                    break;
                case 40961:
                case 45056:
                    // Child results are returned through forwardResult, so the chosen version,
                    // subject and grade extras are attached on this path.
                    if (data != null) {
                        forwardResult(data);
                    }
                    break;
                case 24577: {
                    // Empty numbers are ignored. So is a number equal to the current courseNumber,
                    // which avoids reloading the same course.
                    String name = data.getStringExtra("group_name");
                    String number = data.getStringExtra("group_number");
                    String courseTypeExtra = data.getStringExtra("group_type");
                    if (StringUtils.isEmpty(number)){
                        return;
                    }

                    if (StringUtils.isEqual(number , courseNumber)){
                        return;
                    }
                    this.courseType = courseTypeExtra;
                    this.courseNumber = number;
                    this.courseName = name;
                    UIAction.setSubTitleText(this, courseName);

                    // number was checked non-empty above, so this reload always runs under the new
                    // course number.
                    loadCategories(StringUtils.isEmpty(courseNumber) ? groupNumber : courseNumber, "");
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            if (requestCode == 24576) {
                // Cancelling the chooser closes this fragment when the selection still lacks an id
                // for the active model, or when both ids are empty. Example: resourceModel "2"
                // with versionId empty finishes the screen.
                if ((StringUtils.isEmpty(versionId) && "2".equals(resourceModel)) || (StringUtils.isEmpty(subjectId) && "1".equals(resourceModel)) || (StringUtils.isEmpty(versionId) && StringUtils.isEmpty(subjectId))) {
                    finishCurrent();
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void loadCategories(String parentId, String parentType) {

        // For groups of type "23", type defaults to "11", and messageType picks another value only
        // when mSelected is set. PPT selection forces "15" in both group branches.
        if ("23".equals(groupType)) {
            if (!selectPpt) {
                type = "11";
                if (mSelected) {
                    if ("1047".equals(messageType)) {
                        type = "8";
                    } else if ("1072".equals(messageType)) {
                        type = "9";
                    } else if ("1073".equals(messageType)) {
                        type = "13";
                    } else if ("1074".equals(messageType)) {
                        type = "12";
                    } else if ("1151".equals(messageType)) {
                        type = "14";
                    } else if ("1156".equals(messageType)) {
                        type = "16";
                    } else if ("1043".equals(messageType)) {
                        type = "17";
                    } else if ("1002".equals(messageType)) {
                        type = "19";
                    } else if ("1069".equals(messageType)) {
                        type = "18";
                    } else if ("1181".equals(messageType)) {
                        type = "20";
                    } else if ("1186".equals(messageType)) {
                        type = "21";
                    } else if ("1208".equals(messageType)) {
                        type = "22";
                    }
                }
            } else {
                type = "15";
            }
        } else {
            // Outside "23" groups, a messageType not listed here leaves type as it was before this
            // call.
            if (!selectPpt) {
                if ("1047".equals(messageType)) {
                    type = "8";
                } else if ("1072".equals(messageType)) {
                    type = "9";
                } else if ("1073".equals(messageType)) {
                    type = "13";
                } else if ("1074".equals(messageType)) {
                    type = "12";
                } else if ("1151".equals(messageType)) {
                    type = "14";
                } else if ("1156".equals(messageType)) {
                    type = "16";
                } else if ("1043".equals(messageType)) {
                    type = "17";
                } else if ("1002".equals(messageType)) {
                    type = "19";
                } else if ("1069".equals(messageType)) {
                    type = "18";
                } else if ("1181".equals(messageType)) {
                    type = "20";
                } else if ("1186".equals(messageType)) {
                    type = "21";
                } else if ("1208".equals(messageType)) {
                    type = "22";
                }
            } else {
                type = "15";
            }

        }
        // These group and course types use the cache-then-network path here. The other types go to
        // ChapterTabFragment. parentType is not used on this path.
        if ("20".equals(groupType) || "23".equals(groupType) || "23".equals(courseType)) {
            String fileName = CategoryRequestManager.buildFileName(getCurrentUserId(), parentId, parentId, "", type, "", "", messageType);
            CategoryResp categoryResp = Utility.readCacheFile(getActivity(), getCurrentUserId(), fileName, CategoryResp.class);
            // Only a cached response with code 1 is shown. This gives an immediate list before the
            // network reply arrives.
            if (categoryResp != null && categoryResp.getCode() == 1) {
                ArrayList<CategoryResp.Category> categories = categoryResp.getCategorys();
                setCategories(categories == null ? null : categories);
            }

            // With no parent id, only cached data can be shown, so no request is sent.
            if (StringUtils.isEmpty(parentId)) {
                return;
            }

            showLoading();

            // uptimeMillis serves as the request id. The reply goes to this fragment through a
            // WeakRefResponseListener.
            long id = SystemClock.uptimeMillis();
            CategoryRequestManager manager = new CategoryRequestManager(getActivity().getApplicationContext());
            manager.getChapterList(getCurrentUserId(), parentId, id, parentId, isSelectable(), type, true, messageType, fromVc,
                     new WeakRefResponseListener(this));
            return;
        }
        super.loadCategories(parentId, parentType);
    }

    /**
     * 打开课程列表选择课程
     */
    private void registerResourceBroadcast() {
        // Opens the MyCourseList chooser for result under request 24576. The 24576 case in
        // onActivityResult applies the reply, and cancelling it may close this fragment.
        Intent intent = MyCourseList.createIntent(getActivity(), groupNumber,
                groupName, getCurrentUserId(), "2", "");
        startActivityForResult(intent, 24576);

    }

    /**
     * 在一组选择条件发生变化时, 重新加载资源分类
     */
    private void applySelection(String parentId, String resourceType, String resourceModel) {
        // The fields are stored before the isAdded check, so a detached fragment still keeps the
        // new selection. Only the reload is skipped.
        this.resourceModel = resourceModel;
        this.versionId = parentId;
        this.subjectId = resourceType;

        if (!isAdded()) {
            return;
        }

        // Here subjectId is passed as parentType. Example: versionId "42" with subjectId "" loads
        // categories under "42".
        loadCategories(versionId, subjectId);
    }

}
