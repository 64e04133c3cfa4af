/*
 * Lists one chapter's course resources with paging and, in selection mode, lets the user pick
 * items and hand them back. refreshList and loadMore build a Message query from chapterId,
 * courseNumber, the last item's id and a "down" or "up" direction. Depending on messageType they
 * send it through queryCourseWares2 or queryCategoryMessages, and onResponse turns the reply into
 * pageCursor, pageCount and the list's load-more state. In selection mode toggleSelection updates
 * selectedIds, selectedItems, the adapter highlight and the title count together. popFragment and
 * sendToGroup then either pass the items to the submit helpers or return them as JSON in the
 * result intent.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.data.MessageWrapper;
import cn.soldalix.groups.logic.transport.data.PushContent;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.PublishMessage;
import cn.soldalix.groups.ui.adapter.ResourceCardAdapter;
import cn.soldalix.groups.ui.view.MGSwipeRefreshListView;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.Selectable;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

@FragmentName("CourseRecordedClassMessageFragment")
public class CourseResourceMessageFragment extends ResourceLibMessageFragment implements Selectable {
    private String courseName;
    private String courseNumber;
    /**
     * Read from the PublishMessage result; in edit-class mode sendToGroup uses it to choose
     * submitItems over showSubmitMenu.
     */
    private boolean createHomeWork;
    // 多选模式 start
    private ArrayList<String> selectedIds;
    private List<MessageDetail> selectedItems;
    /**
     * Confirmation dialog shown when leaving with a non-empty selection; onDestroyView dismisses
     * it.
     */
    private MessageDialog pickerDialog;
    private Button selectButton;
    // 多选模式 end
    // incremented per paged request; responses of older requests are ignored
    private int requestCounter;

    @Override
    protected int getLayoutId() {
        return R.layout.course_resource_lib_message;
    }

    @Override
    public boolean onBackPressed() {
        // Returning true consumes the back press so the cancel-edit dialog appears instead of
        // leaving while items are selected.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            pickerDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
            pickerDialog.show();
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh(MGSwipeRefreshListView listView) {
        refreshList();
    }

    @Override
    public void onLoadMore(MGSwipeRefreshListView listView) {
        loadMore();
    }

    @Override
    protected boolean shouldUseCategory() {
        // Returns true only for the seven listed message types; any other or null messageType
        // gives false.
        return "1151".equals(messageType) || "1043".equals(messageType)
                || "1156".equals(messageType) || "1181".equals(messageType)
                || "1074".equals(messageType) || "1208".equals(messageType)
                || "1186".equals(messageType);
    }

    @Override
    protected void refreshList() {
        // Set before the request so the base class can treat the coming reply as a refresh.
        refreshing = true;
        ensureHandler();
        Message paramsMessage = new Message();
        paramsMessage.setType("down");
        // Long.parseLong throws if chapterId is null or not numeric, before any request is made.
        paramsMessage.setCategoryId(Long.parseLong(chapterId));
        paramsMessage.setGroupId(courseNumber);
        // The last loaded item's message id is sent as the cursor, for example a last msgId of
        // "205" sends id 205; an empty list sends no id.
        if (items != null && !items.isEmpty()) {
            MessageDetail detail = items.get(items.size() - 1);
            paramsMessage.setId(Long.parseLong(detail.getMsgId()));
        }
        if (!StringUtils.isEmpty(messageType)) {
            paramsMessage.setExtensionType(messageType);
        }

        // The first three types use queryCourseWares2 with pageCursor. The next six reuse the same
        // Message, but type and extensionType swap roles: type becomes messageType and
        // extensionType carries the "down" direction. Any other type sends no request.
        if ("1151".equals(messageType) || "1043".equals(messageType)
                || "1156".equals(messageType)) {
            MessageManager.getInstance(getActivity().getApplicationContext()).queryCourseWares2(getCurrentUserId(),
                    pageCursor, paramsMessage, new WeakRefResponseListener(this));
        } else if ("1002".equals(messageType) || "1069".equals(messageType)
                || "1181".equals(messageType) || "1186".equals(messageType)
                || "1208".equals(messageType) || "1074".equals(messageType)) {
            paramsMessage.setExtensionType("down");
            paramsMessage.setType(messageType);
            paramsMessage.setCategoryId(Long.parseLong(chapterId));
            paramsMessage.setGroupId(courseNumber);
            paramsMessage.setExtension("category");
            // A refresh sends count 0 and no cursor. onResponse only updates paging state when the
            // bundle count equals requestCounter, so a refresh reply matches only while no
            // loadMore has been issued.
            MessageManager.getInstance(getActivity().getApplicationContext()).queryCategoryMessages(1072, paramsMessage, getCurrentUserId(), 0, null, new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void loadMore() {
        ensureHandler();
        Message paramsMessage = new Message();
        paramsMessage.setType("up");
        paramsMessage.setCategoryId(Long.parseLong(chapterId));
        paramsMessage.setGroupId(courseNumber);
        if (items != null && !items.isEmpty()) {
            MessageDetail detail = items.get(items.size() - 1);
            paramsMessage.setId(Long.parseLong(detail.getMsgId()));
        }
        if (!StringUtils.isEmpty(messageType)) {
            paramsMessage.setExtensionType(messageType);
        }

        if ("1151".equals(messageType) || "1043".equals(messageType)
                || "1156".equals(messageType)) {
            MessageManager.getInstance(getActivity().getApplicationContext()).queryCourseWares2(getCurrentUserId(),
                    pageCursor, paramsMessage, new WeakRefResponseListener(this));
        } else if ("1002".equals(messageType) || "1069".equals(messageType)
                || "1181".equals(messageType) || "1186".equals(messageType)
                || "1208".equals(messageType) || "1074".equals(messageType)) {
            paramsMessage.setExtensionType("up");
            paramsMessage.setType(messageType);
            paramsMessage.setCategoryId(Long.parseLong(chapterId));
            paramsMessage.setGroupId(courseNumber);
            paramsMessage.setExtension("category");
            // Pre-incrementing gives each page request a new count. For example, after two
            // loadMore calls requestCounter is 2, and a late reply carrying count 1 no longer
            // updates the paging state.
            MessageManager.getInstance(getActivity().getApplicationContext()).queryCategoryMessages(1072, paramsMessage, getCurrentUserId(), ++requestCounter, pageCursor, new WeakRefResponseListener(this));
        }
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int requestId = request.getRequestId();
        if (requestId == 1072) {
            // The base class handles the reply first; the code below only adjusts paging and
            // load-more state.
            super.onResponse(response);
            MessageManager.MessageBundle bundle = (MessageManager.MessageBundle) request.getData();
            // The bundle sent with the request carries the count and the query Message, so the
            // direction comes from the request rather than the reply.
            if (bundle.getCount() == requestCounter) {
                MessageResp mr = (MessageResp) response.getData();
                String type = bundle.getMessage().getExtensionType();
                if (mr != null && mr.getCode() == 1) {
                    // A null current page resets the cursor to 0; getHasNextPage is compared with
                    // ToggleFlag.DISABLED to detect the last page.
                    pageCursor = mr.getCurrentPage() == null ? 0 : mr.getCurrentPage();
                    pageCount = mr.getHasNextPage();
                    // With business code 1 every path returns here without resetLoadMore. Other
                    // successful codes and failures fall through to the reset and the same
                    // last-page check below.
                    if (response.getBusinessCode() == 1) {
                        if (pageCount != null && pageCount.equals(Constants.ToggleFlag.DISABLED)) {
                            listView.setCanLoadMore(false);
                            // An empty "down" reply on the last page only disables load-more and
                            // shows no "no more" footer.
                            if ("down".equals(type) && (mr.getMessages() == null || mr.getMessages().isEmpty())) {
                                return;
                            }
                            listView.setNoMore(null);
                            return;
                        }
                        listView.setCanLoadMore(true);
                        return;
                    }
                } else {
                    // On failure the message is shown, and the last-page check below uses the
                    // pageCount left from the previous reply.
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                }
                listView.resetLoadMore();
                if (pageCount != null && pageCount.equals(Constants.ToggleFlag.DISABLED)) {
                    listView.setCanLoadMore(false);
                    listView.setNoMore(null);
                    return;
                }
                listView.setCanLoadMore(true);
            }
        } else if (requestId == 7426) {
            dismissProgress();
            MessageResp messageResp = (MessageResp) response.getData();
            if (messageResp == null || messageResp.getCode() != 1) {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
                return;
            }
            // A successful 7426 reply broadcasts the refresh-resource action locally so other
            // lists can reload, then finishes with an empty result intent.
            Intent notificationIntent = new Intent("cn.soldalix.classtree.action.REFRESH_RESOURCE_LIST");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(notificationIntent);
            setResultAndFinish(new Intent());
        } else {
            super.onResponse(response);
        }
    }

    @Override
    protected void onActionItem(View view) {
        // The action view's tag holds its MessageDetail; views without one are ignored.
        MessageDetail detail = (MessageDetail) view.getTag();
        if (detail == null) {
            return;
        }
        String type = detail.getType();
        if ("1069".equals(type)) {
            if (StringUtils.isEmpty(detail.getExtensionType())) {
                return;
            }
            // For type 1069 the extension text is parsed as PushContent, and the reading
            // assignment opens only when a push id is present, with from_vc set.
            PushContent pushContent = PushContent.parse(detail.getExtensionType());
            if (pushContent == null || pushContent.getId() == null) {
                return;
            }
            Intent intent = NormalActivity.createReadingAssignmentIntent(getActivity(), String.valueOf(pushContent.getId()), groupNumber, detail.getTitle());
            intent.putExtra("from_vc", true);
            startActivity(intent);
        } else if ("1208".equals(type)) {
            // Type 1208 passes the raw extension text to the dictation screen; other types do
            // nothing.
            Intent intent = NormalActivity.createDictationIntent(getActivity(), courseName, detail.getExtensionType());
            startActivity(intent);
        }
    }

    @Override
    protected void onMoreAction(MessageDetail detail) {
        if (detail == null) {
            return;
        }
        Message message = new Message();
        // The detail's refId is reused when present; otherwise a random id is generated so the
        // message still has one.
        String refId = StringUtils.isEmpty(detail.getRefId()) ? MessageManager.randomId() : detail.getRefId();
        message.setRefId(refId);
        Utility.fillUserInfo(getActivity(), message, groupNumber, getCurrentUserId());
        Utility.fillSenderInfo(message);
        message.setGroupId(groupNumber);
        // Long.valueOf throws if msgId is not numeric. The message goes out with status "1", and
        // the reply arrives through onResponse.
        message.setId(Long.valueOf(detail.getMsgId()));
        message.setStatus("1");

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, true);
        MessageWrapper messageWrapper = new MessageWrapper();
        messageWrapper.setMessage(message);
        MessageManager.getInstance(getActivity().getApplicationContext()).publishCourseWare(getCurrentUserId(),
                groupNumber, messageWrapper, new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageDetail detail = (MessageDetail) parent.getItemAtPosition(position);
        if (detail == null) {
            return;
        }
        // In selection mode a tap toggles the item instead of opening it.
        if (isSelected) {
            toggleSelection(detail);
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    protected void initTitle(View view) {
        if (isSelected) {
            // selectButton exists only in selection mode, and updateSelectButton depends on it.
            selectButton = UIAction.setRightTitleButton(view, R.string.select_count_title, this);
        }

        // Each known type gets its own title. Unknown, null or empty types reach the same subtitle
        // and hidden type selector as the rest, so every path ends with the chapter name as
        // subtitle.
        if (!StringUtils.isEmpty(messageType)) {
            if ("1074".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.recorded_class_title);
            } else if ("1151".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.reading_course_ware_title);
            } else if ("1156".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.file_video);
            } else if ("1043".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.course_teach_design_simple);
            } else if ("1002".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.home_work_tittle);
            } else if ("1069".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.course_reading_assignment);
            } else if ("1181".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.message_type_model_essay);
            } else if ("1186".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.recitation_title);
            } else if ("1208".equals(messageType)) {
                UIAction.setTitleRes(this, R.string.message_type_dictation);
            } else {
                UIAction.setSubTitleText(this, StringUtils.nullToEmpty(chapterName));
                view.findViewById(R.id.resource_type_select).setVisibility(View.GONE);
                return;
            }
        }

        UIAction.setSubTitleText(this, StringUtils.nullToEmpty(chapterName));
        view.findViewById(R.id.resource_type_select).setVisibility(View.GONE);
    }

    protected void sendToGroup(String isSend) {
        // An empty selection does nothing. The isSend argument is not read.
        if (selectedItems == null || selectedItems.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        if (isEditClass) {
            // In edit-class mode the selection goes to submitItems when it came with a created
            // homework, otherwise to the submit menu.
            if(createHomeWork){
                submitItems(selectedItems);
            }else{
                showSubmitMenu(selectedItems);
            }
        } else {
            for (MessageDetail detail : selectedItems) {
                // Gson omits null fields by default, so clearing the parsed content keeps it out
                // of the "text" JSON; every returned item is marked status "1".
                detail.setParsedContent(null);
                detail.setStatus("1");
            }
            intent.putExtra("text", new Gson().toJson(selectedItems));
            setResultAndFinish(intent);
        }
    }

    @Override
    protected void popFragment() {
        // vcType "1" or "3" sends only while selecting. vcType "2" or any media type returns the
        // items directly, and in edit-class mode always opens the submit menu whatever
        // createHomeWork holds. Other combinations do nothing.
        if ("1".equals(vcType) || "3".equals(vcType)) {
            if (isSelected) sendToGroup("1");
        } else if ("2".equals(vcType) || !StringUtils.isEmpty(mediaType)) {
            if (selectedItems == null || selectedItems.isEmpty()) {
                return;
            }
            if (isEditClass) {
                showSubmitMenu(selectedItems);
                return;
            }
            Intent intent = new Intent();
            for (MessageDetail detail : selectedItems) {
                detail.setParsedContent(null);
                detail.setStatus("1");
            }
            intent.putExtra("text", new Gson().toJson(selectedItems));
            setResultAndFinish(intent);
        }
    }


    @Override
    protected boolean needsClassInfo() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Selection mode handles back, per-item more, confirm and create here; all other clicks,
        // and every click outside selection mode, go to the base class.
        if (isSelected) {
            if (viewId == R.id.title_left_img_btn) {
                // Back with nothing selected leaves at once; otherwise the cancel-edit dialog asks
                // first.
                if (selectedIds == null || selectedIds.isEmpty()) {
                    getActivity().onBackPressed();
                } else {
                    pickerDialog = UIAction.createCancelEditDialogFor(getActivity(), this);
                    pickerDialog.show();
                }
                return;
            } else if (viewId == R.id.more) {
                MessageDetail detail = (MessageDetail) v.getTag();
                if (detail == null) {
                    return;
                }
                toggleSelection(detail);
                return;
            } else if (viewId == R.id.title_right_btn) {
                // Confirm is ignored until at least one item is selected.
                if (selectedIds != null && !selectedIds.isEmpty()) {
                    popFragment();
                }
                return;
            } else if (viewId == R.id.create_btn) {
                // Opens the publish screen for a new item in this chapter with request code 6;
                // onActivityResult adds its result to the selection.
                Intent intent = PublishMessage.createIntentWithMessageType(getActivity(), "", groupNumber, courseName, groupType, messageType);
                PublishMessage.putChapterInfo(intent, chapterId, chapterName, true);
                startActivityForResult(intent, 6);
                return;
            }
        }
        super.onClick(v);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The create button appears only when selecting items of type 1002.
        if (isSelected&&"1002".equals(messageType)){
            // The button is shown here with its click listener.
            view.findViewById(R.id.create_btn).setVisibility(View.VISIBLE);
            view.findViewById(R.id.create_btn).setOnClickListener(this);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Keys that are absent leave the fields null.
        if (data.containsKey("course_name")) {
            courseName = data.getString("course_name");
        }
        if (data.containsKey("course_number")) {
            courseNumber = data.getString("course_number");
        }

    }

    private void updateSelectButton() {
        if (selectedIds == null || selectedIds.isEmpty()) {
            // Called only from toggleSelection, which runs only in selection mode, where
            // initTitle created selectButton.
            selectButton.setText(R.string.select_count_title);
        } else {
            selectButton.setText(getString(R.string.select_count_title_fmt, selectedIds.size()));
        }
    }

    private void toggleSelection(MessageDetail detail) {
        // With vcType "2" an item without media cannot be selected, and a toast explains why.
        if ("2".equals(vcType) && detail.getMedias() == null) {
            showShortToast(R.string.vc_design_selecet_no_attachment_tip);
            return;
        }

        if (selectedIds == null) {
            selectedIds = new ArrayList<>();
        }

        if (selectedItems == null) {
            selectedItems = new ArrayList<>();
        }

        String id = String.valueOf(detail.getMsgId());
        // Tapping an item twice adds it and then removes it. For example, ids ["12"] become
        // ["12","31"] after tapping item 31, and go back to ["12"] after tapping it again.
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
            selectedItems.remove(detail);
        } else {
            selectedIds.add(id);
            selectedItems.add(detail);
        }

        // The adapter returned by getAdapter is given the current selection to redraw.
        ResourceCardAdapter adapter = getAdapter();
        adapter.setSelectedIds(selectedIds);
        adapter.notifyDataSetChanged();
        updateSelectButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results or results without data are left to the base class.
        if (resultCode != Activity.RESULT_OK || data == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (data == null) {
            return;
        }

        switch (requestCode) {

            case 6: {
                // The created item arrives as text in the "text" extra; blank text or a failed
                // parse adds nothing.
                String id = data.getStringExtra("text");
                if (StringUtils.isEmpty(id)) {
                    return;
                }
                createHomeWork = data.getBooleanExtra("vc_lib_create_home_work", false);
                MessageDetail detail = MessageDetail.parse(id);
                if (detail != null) {
                    if (selectedItems == null) selectedItems = new ArrayList<>();
                    // The new item is appended to selectedItems only, not to selectedIds, and
                    // popFragment runs at once to hand the selection on.
                    selectedItems.add(detail);
                    popFragment();
                }
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here keeps the dialog from outliving the view's window; the reference is
        // cleared for the next view.
        if (pickerDialog != null) {
            if (pickerDialog.isShowing()) {
                pickerDialog.dismiss();
            }
            pickerDialog = null;
        }
    }
}
