/*
 * A visitor registration form: the user picks an interviewee, types the visitors, picks an
 * appointment time and an intention category, and the fragment turns these into a Message.
 * Categories come first from a cache file and then from a network request, and both paths fill the
 * same list. The picker callbacks (onActivityResult, onConfirm and the option listener) write the
 * interviewee, time and category fields, and buildMessage reads them. onViewCreated binds the
 * views and the date picker before onActivityCreated writes the default interviewee into them.
 * After sending, onMessageDone deletes the draft and returns the message as JSON.
 */
package publish.visitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.ActivityData;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.PraiseInfo;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.GroupMembers;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.BaseContentFragment;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.ui.view.picker.DatePicker;
import cn.soldalix.groups.ui.view.picker.PickerBase;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 来访登记
 */
@FragmentName("PublishVisitorFragment")
public class PublishVisitorFragment extends BaseContentFragment implements PickerBase.PickerEventListener {

    /**
     * Wraps NormalActivity's intent with the group extras and adds a boolean under the key
     * "is_from_search".
     */
    public static Intent newIntent(Context mContext, String mGroupId, String mGroupName, String mNumber, String json, boolean isFromSearch){
        Intent i = NormalActivity.createIntent(mContext, PublishVisitorFragment.class);
        NormalActivity.putGroupExtras(i, mGroupId, mGroupName, mNumber, json);
        i.putExtra("is_from_search", isFromSearch);
        return i;
    }

    private TextView appointmentTimeText;//预约时间
    private OptionPicker categoryPicker;
    private TextView intentionText;//来访意向
    private EditText visitorsEdit;//来访人员
    private TextView intervieweeText;//被访者
    /**
     * Holds the chosen recipient. It starts as the latest member record found in
     * onActivityCreated, and the member picker result can replace or clear it. While it is null,
     * buildMessage refuses to build.
     */
    private GroupRelationInfo interviewee;
    /**
     * Set only by the option picker listener. buildMessage copies its id and name into the
     * message.
     */
    private CategoryResp.Category selectedCategory;
    /**
     * Filled from the cache and then from request 1280. A later replacement does not change a
     * picker that is already built.
     */
    private ArrayList<CategoryResp.Category> categories;
    private DatePicker datePicker;
    /**
     * Written in onConfirm from the date picker. It is sent as formatted text.
     */
    private Date appointmentTime;

    @Override
    protected int getTitleRes(){
        return R.string.new_visitor;
    }

    @Override
    protected int getLayoutRes(){
        return R.layout.publish_visitor_fragment;
    }

    @Override
    protected String getMessageType(){
        // The same type string labels the built message and keys the draft deleted in
        // onMessageDone.
        return "1142";
    }

    @Override
    protected boolean hasChapterInfo(){
        return true;
    }

    /**
     * 加载动作->选择意向
     */
    private void clearGridDeleteMode(){
        // Until categories arrive from the cache or the request, opening the intention item only
        // shows a loading toast.
        if (Utility.isEmpty(categories)){
            showShortToast(R.string.loading_data);
            return;
        }
        // The picker is built lazily on first open. Its items are fixed from the categories held
        // at that moment.
        if (categoryPicker == null){
            categoryPicker = new OptionPicker(getActivity());
            // Item ids run from 0 upward in list order, so three categories get ids 0, 1 and 2.
            // The Category object itself is the item data and is cast back in the listener.
            int i = 0;
            for (CategoryResp.Category category : categories){
                categoryPicker.addItem(i++, category.getName(), category);//data is object
            }
            categoryPicker.setOnOptionSelectedListener(new OptionPicker.OnOptionSelectedListener(){
                @Override
                public void onOptionSelected(OptionPicker picker, OptionPicker.OptionItem item){
                    selectedCategory = (CategoryResp.Category) item.getData();
                    intentionText.setText(selectedCategory.getName());
                }
            });
        }
        categoryPicker.show();
    }

    @Override
    public void onConfirm(){
        appointmentTime = datePicker.getDate();
        // A time earlier than now shows a toast and returns before hide(), so the picker stays
        // open and the displayed text is unchanged.
        if (appointmentTime.before(new Date())){
            showShortToast(R.string.notice_board_expiration_time_toast);
            return;
        }
        if (appointmentTime != null){
            appointmentTimeText.setText(TimeFormatUtil.formatDate(getActivity(), appointmentTime));
        }
        datePicker.hide();
    }

    public void handleCategoryResponse(CategoryResp response){//call on activity created
        // A null response or any code other than 1 leaves the current list untouched. With a
        // missing cache, the list stays unset until the request answers.
        if (response == null || response.getCode() != 1){
            return;
        }
        categories = response.getCategorys();
    }

    @Override
    protected void onMessageDone(Message msg){//发送后清除MessageBoxs
        exitConfirmed = true;
        // The draft is deleted with the same group number, type and user id used as its key.
        MessageManager.deleteDraft(getActivity(), groupNumber, getMessageType(), getCurrentUserId());
        String jsonString = msg.toJsonString();
        Intent intent = new Intent();
        // The caller receives the sent message as a JSON string under "json_string".
        intent.putExtra("json_string", jsonString);
        setResultAndFinish(intent);
    }

    @Override
    public void onKeyboardShown(int keyboardHeight){//关闭日期选择器
        super.onKeyboardShown(keyboardHeight);
        // The keyboard and the date picker compete for the screen, so the picker is closed
        // whenever the keyboard opens.
        if (datePicker != null){
            datePicker.close();
        }
    }

    @Override
    protected void onRequestResponse(Response response){//由于要category
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            case 1280:{
                CategoryResp data = (CategoryResp) response.getData();
                // On failure the server message is shown and any cached categories stay in use.
                if (data == null || data.getCode() != 1){
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                categories = data.getCategorys();
            }
            break;
            default:
                // All other request ids go to the base class.
                super.onRequestResponse(response);
        }
    }

    @Override
    protected Message buildMessage(boolean isDraft){
        // The checks run in the order interviewee, visitors, time, category. The first missing one
        // shows its error and returns null, so nothing is built.
        if (interviewee == null){
            showSelectError(R.string.interviewee);
            return null;
        }
        String visitors = visitorsEdit.getText().toString();
        if (StringUtils.isEmpty(visitors)){
            showInputError(R.string.visitors);
            return null;
        }
        if (appointmentTime == null){
            showSelectError(R.string.appointment_time);
            return null;
        }
        if (selectedCategory == null){
            showSelectError(R.string.intention);
            return null;
        }
        Message msg = createMessage();
        msg.setType(getMessageType());
        msg.setMsgType("3");
        msg.setCategoryId(selectedCategory.getId());
        msg.setCategoryName(selectedCategory.getName());

        // The list returned by setToUsers is the one filled, and it holds the single selected
        // interviewee marked "to".
        List<PraiseInfo> ListInfo = msg.setToUsers(new ArrayList<PraiseInfo>(1));
        PraiseInfo.addPraise(interviewee, "to", ListInfo);

        // The visitor text is stored as the name of an ActivityData and serialized into the
        // message JSON.
        ActivityData activityData = new ActivityData();
        activityData.setName(visitors);

        msg.setMsgJson(activityData.toJson());
        // The appointment time travels as formatted text in the extension type field.
        msg.setExtensionType(TimeFormatUtil.formatDate(getActivity(), appointmentTime));
        return msg;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Despite its name, gNumber holds the current user id, which is used both as the cache
        // owner and in the request.
        String gNumber = getCurrentUserId();
        String url = Utility.getMediaUrl(getActivity(), getCurrentUserId(), groupNumber);
        // The cache name is built from the same user id, url and type value as the request below,
        // so the cached response matches that request.
        String cacheFile = CategoryRequestManager.buildFileName(gNumber, url, null
                , "112", null, null, null, null);
        CategoryResp cacheResponse = Utility.readCacheFile(getActivity(), gNumber, cacheFile, CategoryResp.class);
        // Reading the cache first lets the intention picker open before the network answers.
        handleCategoryResponse(cacheResponse);//缓存的分类

        showLoading();
        // The response comes back through onRequestResponse as request 1280.
        new CategoryRequestManager(getAppContext())
                .getCategoryNewListByType(gNumber, 0L,
                        true, "112", url, this);

        // The default interviewee is the latest member record for the current user.
        // intervieweeText is already bound because onViewCreated runs before onActivityCreated.
        interviewee = GroupRelationInfo.fromContentItem(ContentQueries.GroupMember.findLatestMember(getActivity(), getGroupNumber(), gNumber, gNumber));
        intervieweeText.setText(interviewee.getName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results arriving after the fragment is detached are ignored, so views are not touched.
        if (!isAdded()){
            return;
        }
        if (resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 1:{
                    String json = data.getStringExtra("text");
                    // An empty result clears the selection and restores the hint. Unparsable JSON
                    // also falls back to the hint.
                    if (StringUtils.isEmpty(json)){
                        interviewee = null;
                        intervieweeText.setText(R.string.hint_should);
                    } else{
                        interviewee = GroupRelationInfo.fromJson(json);
                        if (interviewee != null){
                            intervieweeText.setText(interviewee.getName());
                        } else{
                            intervieweeText.setText(R.string.hint_should);
                        }
                    }
                    break;
                }
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }else{
            // Results that are not OK still reach the base class, which may handle its own request
            // codes.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel(){
        // Cancelling only hides the picker and leaves any earlier time unchanged.
        datePicker.hide();
    }

    @Override
    public void onClick(View v){
        int id = v.getId();
        if (R.id.interviewee_item == id) {
            Intent intent;
            // The member picker allows one member and excludes the user. It is started with
            // request code 1, the code that onActivityResult handles.
            intent = GroupMembers.newPickerIntent(getActivity(), groupId, groupNumber, groupName
                    , false, null, null);
            GroupMembers.putSelectType(intent, 6);
            GroupMembers.setMultiSelect(intent, false);
            GroupMembers.setIncludeSelf(intent, false);
            startActivityForResult(intent, 1);
        }else if (R.id.appointment_time_item == id){
            datePicker.show();
        }else if (R.id.intention_item == id){
            // Opens the intention picker.
            clearGridDeleteMode();
        }else{
            super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // The same false flag is passed to every item binding.
        Boolean required = false;
        intervieweeText = UIAction.bindRequiredValueItem(view, R.id.interviewee_item, R.string.interviewee, this, required);
        visitorsEdit = (EditText) UIAction.bindRequiredItem(view, R.id.visitors_item, R.string.visitors, required);
        appointmentTimeText = UIAction.bindRequiredValueItem(view, R.id.appointment_time_item, R.string.appointment_time, this, required);
        intentionText = UIAction.bindRequiredValueItem(view, R.id.intention_item, R.string.intention, this, required);

        datePicker = (DatePicker) view.findViewById(R.id.date_picker);
        // The picker opens at the current time, and this fragment receives its onConfirm and
        // onCancel calls.
        datePicker.setDate(new Date());
        datePicker.setPickerEventListener(this);
    }

}
