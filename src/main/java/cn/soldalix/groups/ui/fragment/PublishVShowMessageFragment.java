/*
 * Drives a publish form for a timed show message. The user picks a student, a category item, a
 * duration from eight fixed minute stops and optionally a location, and the base template builds
 * and sends the message. publishType, the current user's member type read in onCreate, decides how
 * the student is chosen: type "4" fixes it to the current user, type "3" loads child groups, and
 * other types load class members. The chosen category and student are cached per user, group and
 * message type (the student also per category id) through UserPrefsCache. They are restored in
 * onActivityCreated, and picker results come back through onActivityResult using the request codes
 * set in onClick.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.GroupSelection;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Position;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.regionclass.ClassGroupLogic;
import cn.soldalix.groups.ui.BaseSearchLocation;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.TemplateFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoaderUtils;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

@FragmentName("PublishVShowMessageFragment")
public class PublishVShowMessageFragment extends TemplateFragment {
    private TextView studentValueView;
    private TextView categoryValueView;
    private ImageView categoryImageView;
    private TextView positionValueView;
    private View positionItem;

    private Position position;
    private GroupRelationInfo student;
    private CategoryResp.Category category;

    /**
     * Duration choices in minutes, one for each stop on the timeline; selectedIndex points into
     * this array and buildMessage sends the chosen value as the message score.
     */
    private int[] minuteValues = {15, 30, 45, 60, 90, 120, 150, 180};

    /**
     * Views of the eight stops in layout order; minuteLines holds only the seven connectors
     * between stops, so it is one shorter than the other two lists.
     */
    private ArrayList<TextView> minuteTexts;
    private ArrayList<ImageView> minuteImages;
    private ArrayList<ImageView> minuteLines;

    /**
     * Labels from the show_time_values resource, read by the same index as minuteTexts, so it
     * needs an entry for every selectable stop.
     */
    private String[] timeValues;

    /**
     * Index of the chosen stop, 0 to 7; it starts at 0, the 15-minute stop.
     */
    private int selectedIndex;

    /**
     * Set when a location result arrives and reset in onResume.
     */
    private boolean hasLocationResult;

    private void updateMinuteSelection() {
        int textIndex = 0;
        for (TextView text : minuteTexts) {
            if (textIndex == selectedIndex) {
                text.setText(timeValues[textIndex]);
            } else {
                text.setText("");
            }
            textIndex++;
        }

        int imageIndex = 0;
        for (ImageView image : minuteImages) {
            if (imageIndex <= selectedIndex) {
                image.setSelected(true);
            } else {
                image.setSelected(false);
            }
            imageIndex++;
        }

        int lineIndex = 0;
        for (ImageView line : minuteLines) {
            if (lineIndex <= selectedIndex - 1) {
                line.setSelected(true);
            } else {
                line.setSelected(false);
            }
            lineIndex++;
        }
    }

    /**
     * Titles the screen with the category name. With no category yet it falls back to the app
     * entry for this message type and stores that name in categoryName, which onClick passes to
     * the category picker.
     */
    @Override
    protected String getTitle() {
        if (category != null) {
            return getString(R.string.v_show_title_fmt, category.getName());
        } else {
            ContentQueries.AppEntry entry = ContentQueries.AppEntry.queryByType(getActivity(), getCurrentUserId(), getMessageType());
            if (entry != null) {
                categoryName = entry.getName();
                return getString(R.string.v_show_title_fmt, entry.getName());
            }
        }
        return super.getTitle();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.publish_v_show_message;
    }

    /**
     * Handles responses with request id 283 or 2054, which carry a member list; all other ids go
     * to the base class. The isAdded check drops responses that arrive after the fragment is
     * detached, when getActivity() and the views are no longer usable.
     */
    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId == 283 ||
                requestId == 2054) {
            final GroupResp resp = (GroupResp) response.getData();
            // A failed or non-success response, or an empty list, leaves the current student
            // unchanged.
            if (resp == null || resp.getCode() != 1) {
                return;
            }

            List<GroupRelationInfo> infos = resp.getRelations();
            if (infos == null || infos.isEmpty()) {
                return;
            }

            if (student != null) {
                // refresh the selected student; keep the current one when it is not in the list
                for (GroupRelationInfo i : infos) {
                    if (student.getUserId().equals(i.getUserId())) {
                        student = i;
                        break;
                    }
                }
            } else {
                // With no student chosen yet, the first member in the list becomes the default.
                student = infos.get(0);
            }
            if (student == null) {
                return;
            }

            studentValueView.setText(StringUtils.fromHtml(student.getName()));
            // The refreshed student is written back to the person cache under the category id, or
            // under an empty key when no category is set, so onActivityCreated can restore it
            // later.
            GroupSelection selection = new GroupSelection();
            List<GroupRelationInfo> tempInfo = new ArrayList<>();
            tempInfo.add(student);
            selection.setInfos(tempInfo);

            UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), getGroupNumber(),
                    getMessageType(), "to", category != null && category.getId() != null ? String.valueOf(category.getId()) : "", selection);
        } else {
            super.onRequestResponse(response);
        }
    }

    /**
     * Counts a chosen category, student or position as entered content in addition to whatever the
     * base template checks.
     */
    @Override
    protected boolean hasContent() {
        return category != null || student != null || position != null || super.hasContent();
    }

    @Override
    protected boolean hasChapterInfo() {
        return true;
    }

    /**
     * When both student and category are known, the message shows the student's name as the sender
     * and the category's value, the image shown for the category, as the avatar; otherwise the
     * base template fills these.
     */
    @Override
    protected void fillMessageInfo(Message message) {
        if (message == null) {
            return;
        }

        if (student != null && category != null) {
            message.setFromUserName(student.getName());
            message.setFromUserAvatar(category.getValue());
        } else {
            super.fillMessageInfo(message);
        }
    }

    /**
     * Restores the duration from a message's score. A score that matches one of minuteValues, e.g.
     * 90, sets selectedIndex to 4 and redraws; a missing or unmatched score leaves the selection
     * as it is.
     */
    @Override
    protected void submitMessage(@NonNull Message msg) {
        Integer score = msg.getScore();
        if (score == null) {
            return;
        }

        int index = 0;
        for (int i : minuteValues) {
            if (score.equals(i)) {
                selectedIndex = index;
                updateMinuteSelection();
                return;
            }
            index++;
        }
    }

    /**
     * With check set, a missing student or category shows a toast and returns null before the base
     * template builds anything. Without check these fields are just left off the message.
     */
    @Override
    protected Message buildMessage(boolean check) {
        if (check) {
            if (student == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.v_show_student));
                return null;
            }
            if (category == null) {
                showShortToast(getStringWithArg(R.string.please_select_fmt_toast, R.string.v_show_item));
                return null;
            }
        }

        Message msg = super.buildMessage(check);
        if (msg == null) {
            return null;
        }

        if (position != null) {
            List<Position> ps = new ArrayList<>();
            ps.add(position);
            msg.setPositions(ps);
        }

        // Score is the chosen duration in minutes, e.g. selectedIndex 5 gives 120.
        msg.setScore(minuteValues[selectedIndex]);

        if (student != null) {
            // The student travels as a user id inside the message's JSON payload.
            ActivityData activityData = new ActivityData();
            activityData.setUserId(student.getUserId());
            msg.setMsgJson(activityData.toJson());
        }

        if (category != null) {
            msg.setCategoryId(category.getId());
            msg.setCategoryName(category.getName());
        }

        return msg;
    }

    @Override
    protected int getHintRes() {
        return R.string.v_show_tip;
    }

    @Override
    protected int getEmptyContentErrorRes() {
        return R.string.v_show_tip;
    }

    @Override
    protected boolean isAdjustResize() {
        return false;
    }

    /**
     * User type of the current member in this group, set in onCreate before the view and activity
     * callbacks read it.
     */
    private String publishType;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // For type "4" the student row is not clickable and its arrow is hidden, because
        // onActivityCreated fixes the student to the current user.
        if (!"4".equals(publishType)) {
            view.findViewById(R.id.student_item).setOnClickListener(this);
        } else {
            view.findViewById(R.id.student_item).findViewById(R.id.arrow).setVisibility(View.GONE);
        }
        studentValueView = (TextView) view.findViewById(R.id.show_student_value);

        view.findViewById(R.id.category_type_view).setOnClickListener(this);
        categoryImageView = (ImageView) view.findViewById(R.id.category_img);

        positionItem = view.findViewById(R.id.position_item);
        positionItem.setOnClickListener(this);
        // The position row stays hidden until a location is picked; onActivityResult shows it.
        positionItem.setVisibility(View.GONE);

        positionValueView = (TextView) view.findViewById(R.id.position_value);
        categoryValueView = (TextView) view.findViewById(R.id.category_value);

        minuteTexts = new ArrayList<>();
        minuteImages = new ArrayList<>();
        minuteLines = new ArrayList<>();

        minuteTexts.add((TextView) view.findViewById(R.id.min_15_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_30_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_45_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_1h_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_90_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_2h_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_150_text));
        minuteTexts.add((TextView) view.findViewById(R.id.min_3h_text));

        minuteImages.add((ImageView) view.findViewById(R.id.min_15_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_30_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_45_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_1h_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_90_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_2h_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_150_img));
        minuteImages.add((ImageView) view.findViewById(R.id.min_3h_img));

        // Only seven connectors are added, one between each pair of the eight stops.
        minuteLines.add((ImageView) view.findViewById(R.id.min_15_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_30_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_45_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_1h_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_90_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_2h_line));
        minuteLines.add((ImageView) view.findViewById(R.id.min_150_line));

        // Each stop's clickable item is mapped in onClick to its index in minuteValues.
        view.findViewById(R.id.min_15_item).setOnClickListener(this);
        view.findViewById(R.id.min_30_item).setOnClickListener(this);
        view.findViewById(R.id.min_45_item).setOnClickListener(this);
        view.findViewById(R.id.min_1h_item).setOnClickListener(this);
        view.findViewById(R.id.min_90_item).setOnClickListener(this);
        view.findViewById(R.id.min_2h_item).setOnClickListener(this);
        view.findViewById(R.id.min_150_item).setOnClickListener(this);
        view.findViewById(R.id.min_3h_item).setOnClickListener(this);

        // Of the toolbar actions only the location button is shown; the at, visual range and
        // record controls are hidden here.
        view.findViewById(R.id.location).setVisibility(View.VISIBLE);
        view.findViewById(R.id.location).setOnClickListener(this);
        view.findViewById(R.id.at).setVisibility(View.GONE);
        view.findViewById(R.id.visual_range).setVisibility(View.GONE);
        view.findViewById(R.id.record).setVisibility(View.GONE);

        // Labels must be loaded before the first updateMinuteSelection call below, which indexes
        // this array.
        timeValues = getResources().getStringArray(R.array.show_time_values);

        updateMinuteSelection();
    }

    /**
     * Picker rows start another screen that returns through onActivityResult with code 402
     * (student), 403 (category) or 32769 (location). The eight duration stops only change
     * selectedIndex and redraw without starting anything, and any other view goes to the base
     * class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        int code;
        // The current student, if any, is passed as the preselected id so the member picker opens
        // with it marked.
        ArrayList<String> selectedIds = null;
        if (id == R.id.student_item) {
            if (student != null) {
                selectedIds = new ArrayList<>();
                selectedIds.add(String.valueOf(student.getUserId()));
            }

            intent = GroupMembers.newPickerIntent(getActivity(), getGroupId(), getGroupNumber(), getGroupName(), false, null, selectedIds);
            // The picker's select type depends on publishType: 4 for type "3", 13 for all others.
            if ("3".equals(publishType)) {
                GroupMembers.putSelectType(intent, 4);
            } else {
                GroupMembers.putSelectType(intent, 13);
            }
            code = 402;
        }  else if(id == R.id.category_type_view){
            intent = NormalActivity.newCategoryIntent(getActivity(),
                    groupNumber, getMessageType(),
                    "78", categoryName);
            code = 403;
        } else if (id == R.id.position_item || id == R.id.location) {
            intent = BaseSearchLocation.newIntent(getActivity());
            intent.putExtra("title", getString(R.string.v_show_position));
            code = 32769;
        } else if(id == R.id.min_15_item){
            selectedIndex = 0;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_30_item){
            selectedIndex = 1;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_45_item){
            selectedIndex = 2;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_1h_item){
            selectedIndex = 3;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_90_item){
            selectedIndex = 4;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_2h_item){
            selectedIndex = 5;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_150_item){
            selectedIndex = 6;
            updateMinuteSelection();
            return;
        } else if(id == R.id.min_3h_item){
            selectedIndex = 7;
            updateMinuteSelection();
            return;
        } else {
            super.onClick(v);
            return;
        }
        startActivityForResult(intent, code);
    }

    /**
     * Restores the form once views exist: first the category from the arguments or the cache, then
     * the cached student for that category, and then the member list is fetched to refresh it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // Without a category from the arguments or a saved one this returns early, so no student is
        // restored or loaded.
        CategoryResp.Category category = this.category != null ? this.category
                : UserPrefsCache.loadCategory(getActivity(), userId, getGroupNumber(), getMessageType());
        if (category == null) {
            return;
        }
        this.category = category;
        String img = category.getValue();
        ImageLoaderUtils.displayImage(categoryImageView, img);
        categoryValueView.setText(StringUtils.fromHtml(category.getName()));

        // The cached selection is keyed by category id, so each category keeps its own student.
        GroupSelection selection = UserPrefsCache.loadPerson(
                getActivity(), userId, groupNumber, getMessageType(),
                "to", String.valueOf(category.getId()));// 如果存在说明已经选择了

        if (selection == null) {
            // Type "4" has no picker: the current user's own member record becomes the student and
            // is cached. Without such a record the screen closes.
            if ("4".equals(publishType)) {
                ContentQueries.GroupMember selfMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, userId, userId);
                if (selfMember != null) {
                    selection = new GroupSelection();
                    GroupRelationInfo info = new GroupRelationInfo();
                    info.setUserId(selfMember.getPersonId());
                    info.setName(selfMember.getName());
                    info.setAvatar(selfMember.getAvatar());
                    info.setUserType(selfMember.getUserType());
                    List<GroupRelationInfo> infos = new ArrayList<>();
                    infos.add(info);
                    selection.setInfos(infos);

                    UserPrefsCache.savePerson(getActivity(), userId, groupNumber, getMessageType(),
                            "to", String.valueOf(category.getId()), selection);
                } else {
                    finishCurrent();
                    return;
                }
            } else {
                // Other types with nothing cached fetch the member list, and the response handler
                // takes the first member because no student is set yet.
                loadStudentData();
            }
        }
        if (selection != null) {
            List<GroupRelationInfo> infos = selection.getInfos();
            if (infos != null && !infos.isEmpty()) {
                student = infos.get(0);
                studentValueView.setText(StringUtils.fromHtml(student.getName()));
            }
        }
        // Refreshes the student from the server; for type "4" loadStudentData returns at once.
        loadStudentData();
    }
    /**
     * Shows a progress dialog and requests the member list that onRequestResponse handles. Type
     * "3" asks for child groups, and other types ask for class members of type "4". For
     * publishType "4" it does nothing.
     */
    private void loadStudentData() {
        if ("4".equals(publishType)) {
            return;
        }
        showProgressDialog();
        if ("3".equals(publishType)) {
            GroupManager groupManager = new GroupManager(getActivity());
            groupManager.getChildGroups(getCurrentUserId(), groupNumber, "group_child", false, 0L, new WeakRefResponseListener(this));
        } else {
            ClassGroupLogic classGroupLogic = new ClassGroupLogic(getActivity().getApplicationContext());
            classGroupLogic.queryClassMembersByType(groupNumber, "4", groupId, 0L, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    /**
     * Reads an optional category from the "json" argument before any view exists; a non-empty
     * value that fails to parse closes the screen. publishType is read here so that onViewCreated
     * and onActivityCreated can use it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras.containsKey("json")) {
            String json = extras.getString("json");
            if (!StringUtils.isEmpty(json)) {
                CategoryResp.Category category = CategoryResp.Category.fromJson(json);
                if (category == null) {
                    finishCurrent();
                    return;
                }
                this.category = category;
            }
        }
        String userId = getCurrentUserId();
        publishType = ContentQueries.GroupMember.getLatestUserType(getActivity(), groupNumber, userId, userId);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (hasLocationResult) {
            hasLocationResult = false;
        }
    }
    private String categoryName;
    /**
     * Results that are not RESULT_OK go to the base class. A location result overwrites the single
     * position, reusing the Position object if one exists, and makes the position row visible.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (requestCode == 32769) {
            hasLocationResult = true;
            if (data != null) {
                // Missing coordinates default to 0.0, and both are stored on Position as strings.
                double longitude = data.getDoubleExtra("longitude", 0.0);
                double latitude = data.getDoubleExtra("latitude", 0.0);
                String address = data.getStringExtra("address");
                positionValueView.setText(StringUtils.fromHtml(address));

                if (position == null) {
                    position = new Position();
                }
                position.setLongitude(String.valueOf(longitude));
                position.setLatitude(String.valueOf(latitude));
                position.setName(address);
                positionItem.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == 402) {
            if (data == null) {
                return;
            }

            String content = data.getStringExtra("text");
            if (StringUtils.isEmpty(content)) {
                return;
            }
            // Student JSON that fails to parse clears the label and caches an empty selection.
            student = GroupRelationInfo.fromJson(content);
            if(student == null){
                studentValueView.setText("");
            }else {
                studentValueView.setText(StringUtils.fromHtml(student.getName()));
            }
            List<GroupRelationInfo> lst = new ArrayList<>();
            if(student != null){
                lst.add(student);
            }
            GroupSelection selection = new GroupSelection();
            selection.setInfos(lst);
            UserPrefsCache.savePerson(getActivity(), getCurrentUserId(), groupNumber, getMessageType(), "to",
                    category == null ? "" : category.getId() == null ? "" : String.valueOf(category.getId()), selection);
        } else if (requestCode == 403) {
            if (data == null) {
                return;
            }
            String content = data.getStringExtra("text");
            if (StringUtils.isEmpty(content)) {
                return;
            }

            // A new category updates the row and is cached for this user, group and message type,
            // so onActivityCreated restores it next time.
            CategoryResp.Category category = CategoryResp.Category.fromJson(content);
            if(category == null){
                return;
            }

            String img = category.getValue();
            ImageLoaderUtils.displayImage(categoryImageView, img);
            categoryValueView.setText(StringUtils.fromHtml(category.getName()));

            this.category = category;

            UserPrefsCache.saveCategory(getActivity(), getCurrentUserId(), getGroupNumber(), getMessageType(), category);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
