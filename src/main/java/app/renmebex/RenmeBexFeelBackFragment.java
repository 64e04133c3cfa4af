/*
 * Lets the current user post a feedback reply to a message and shows earlier replies below the
 * form. It extends SearchMessageFragment, so the list holds search results for the options passed
 * in, while a header view carries the text box, the user's own name and a progress row. Progress
 * is chosen through SelectCategoryFragment under request code 300. The title check button
 * validates text and progress, builds a Message of type "129001" under the options' parent id and
 * saves it through MessageManager; once the reply with request id 1026 arrives, the progress
 * dialog closes and the screen finishes.
 */
package app.renmebex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.ui.fragment.SelectCategoryFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 重点工作 反馈
 */
@FragmentName("RenmeBexFeelBackFragment")
public class RenmeBexFeelBackFragment extends SearchMessageFragment {

    private TextView dutyPersonView;
    private TextView progressView;
    private EditText contentEdit;
    /**
     * Null until a progress choice returns; submitting is refused while it stays null.
     */
    private CategoryResp.Category selectedCategory2;
    /**
     * Section title above earlier replies; hidden at first and shown by onListLoaded only when the
     * loaded list is non-empty.
     */
    private View sectionView;

    /**
     * Starts the activity itself as well as returning the intent, with the options carried as
     * JSON.
     */
    public static final Intent newIntent(Context context, SearchOptions options) {
        Intent intent = NormalActivity.newIntent(context, RenmeBexFeelBackFragment.class);
        intent.putExtra("options", options.toJson());
        context.startActivity(intent);
        return intent;
    }

    @Override
    protected void onListLoaded(ArrayList<MessageDetail> all, View emptyView) {
        super.onListLoaded(all, emptyView);

        // Recomputed on every load, so the section title follows whether any replies exist.
        sectionView.setVisibility(Utility.isNotEmpty(all)? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies to other requests go to the base class.
        if (response.getRequestInfo().getRequestId() != 1026) {
            super.handleResponse(response);
            return;
        }
        dismissProgress();
        finishCurrent();
    }

    protected void fillCategoryParams(Message message) {
        // Looks up the latest group member record for the current user in this group; when none
        // exists, the message's job id and name stay unset.
        ContentQueries.GroupMember latestMember = ContentQueries.GroupMember.findLatestMember(getActivity(), groupNumber, getUserId(), getUserId());
        if (latestMember != null) {
            message.setJobId(latestMember.getJobId());
            message.setJobName(latestMember.getJobName());
        }
    }

    @Override
    protected void initHeaderView() {
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.important_task_feel_back_header_view, null);

        contentEdit = (EditText) headerView.findViewById(R.id.text);
        contentEdit.setHint(R.string.input_content_please);

        // A null listener makes this row display-only; it shows the current user's latest name in
        // the group, right aligned in black.
        dutyPersonView = UIAction.bindRequiredValueItem(headerView, R.id.duty_person_item, R.string.crm_plan_managers, null, false);
        dutyPersonView.setTextColor(AppResources.getColor(R.color.black));
        dutyPersonView.setGravity(Gravity.RIGHT);
        progressView = UIAction.bindRequiredValueItem(headerView, R.id.task_progress_item, R.string.execute_progress, this, false);

        String name = ContentQueries.GroupMember.getLatestName(getActivity(), groupNumber, getUserId(), getUserId());
        dutyPersonView.setText(name);

        sectionView = headerView.findViewById(R.id.section_item);
        sectionView.setVisibility(View.GONE);
        UIAction.setChildSectionTitleRes(headerView, R.id.section_item, R.string.important_task_feel_back_section);

        // Added as not selectable, so the form scrolls with the replies but takes no item clicks.
        getListView().addHeaderView(headerView, getListView(), false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleRes(this, R.string.immediately_fellback);
        UIAction.setRightImageButton(view, R.drawable.ic_ok, this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the subtitle after the base class has finished its own setup.
        UIAction.setSubTitleText(this, "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_img_btn) {

            // Text is checked before progress, so a form missing both shows only the text prompt.
            String text = contentEdit.getText().toString();
            if (StringUtils.isEmpty(text)){
                showShortToast(R.string.reply_footer_panel_hint_text);
                return;
            }

            if (selectedCategory2 == null) {
                showShortToast(R.string.please_select_progress);
                return;
            }

            Message message = new Message();
            // The chosen progress goes out as the message category id.
            message.setCategoryId(selectedCategory2.getId());
            message.setContent(text);
            message.setGroupNumber(groupNumber);
            message.setType("129001");
            // Long.valueOf throws NumberFormatException when the options' parent id is null or not
            // a number.
            message.setParentId(Long.valueOf(options.getParentId()));
            Utility.fillSenderInfo(message);
            fillCategoryParams(message);

            // A random local id and the loading dialog are set before saving; handleResponse
            // dismisses the dialog for request 1026.
            message.setLocalId(MessageManager.randomId());
            ensureHandler();
            showLoadingRes(R.string.submitting_data);
            MessageManager.getInstance(getActivity()).saveMessage(message, getUserId(), new WeakRefResponseListener(this));
        }else if (id == R.id.task_progress_item) {
            // Opens the progress list with category id "223" and select type 0; the choice returns
            // under request code 300.
            startActivityForResult(SelectCategoryFragment.newIntent(getActivity(), "223", 0, getString(R.string.execute_progress),null),300);
        } else {

            super.onClick(v);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results arriving after detach are ignored, since the header views may no longer be
        // usable.
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 300:{
                String jsonPersons = data.getStringExtra("json_string");
                if (StringUtils.isNotEmpty(jsonPersons)) {
                    List<CategoryResp.Category> persons = Utility.parseArrayList(jsonPersons, CategoryResp.Category.class);
                    if (Utility.isNotEmpty(persons)) {
                        // Only the first parsed entry is kept; a missing or empty extra leaves the
                        // earlier choice in place.
                        selectedCategory2 = persons.get(0);
                        progressView.setText(StringUtils.nullToEmpty(selectedCategory2.getName()));
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
