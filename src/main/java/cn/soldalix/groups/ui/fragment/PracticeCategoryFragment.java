/*
 * Lists the categories of one practice item and lets the user cancel the subscription to it.
 * onCreate copies the group and practice ids from the arguments. onViewCreated sets the practice
 * name as title, adds a cancel-subscription button and attaches the category adapter.
 * onActivityCreated shows a cached list first, then requests a fresh one, and a response with id
 * 8706 replaces the items. Confirming the cancel dialog sends a subscribe request with the
 * disabled flag, and a successful 8711 reply closes the screen. A category tap opens its detail
 * with request code 1, and an OK result from it closes this screen as well.
 */
package cn.soldalix.groups.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MessageDialog;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.List;

/**
 * 练一练内容
 */
@FragmentName("MyExerciseCategoryFragment")
public class PracticeCategoryFragment extends PrefListFragment {

    /**
     * Created lazily by getCategoryAdapter. Both onViewCreated and updateList use this one
     * instance.
     */
    private CategoryListAdapter categoryAdapter;
    private String messageType;
    private String groupId;
    private String groupNumber;
    private String groupName;
    private String groupType;
    private String practiceId;
    private String practiceName;

    /**
     * Created on the first cancel tap and reused afterwards. onDestroyView dismisses it and clears
     * it so it cannot outlive the view.
     */
    private MessageDialog cancelSubscribeDialog;

    /**
     * 获取分类的Adapter
     *
     * @return 分类的Adapter
     */
    private CategoryListAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryListAdapter(getActivity());
            // Rows show the extension and an arrow but no count.
            categoryAdapter.setShowCount(false);
            categoryAdapter.setShowExtension(true);
            categoryAdapter.setShowArrow(true);
        }
        return categoryAdapter;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            showCancelDialog();
        } else {
            super.onClick(v);
        }
    }

    private void showCancelDialog() {
        // A second tap while the dialog is open does nothing, so only one confirmation can be
        // pending.
        if (cancelSubscribeDialog != null && cancelSubscribeDialog.isShowing()) {
            return;
        }
        if (cancelSubscribeDialog == null) {
            cancelSubscribeDialog = UIAction.createCommonDialog(getActivity());
            cancelSubscribeDialog.setMaxProgress(R.string.practice_cancel_subscriber);
            cancelSubscribeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                    null);
            cancelSubscribeDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelSubscribe();

                        }
                    });
        }
        cancelSubscribeDialog.show();
    }

    private void cancelSubscribe() {
        //不再订阅
        PracticeResp resp = new PracticeResp();
        PracticeResp.PracticeItem item = new PracticeResp.PracticeItem();
        // practiceId must be a numeric string. A null or non-numeric value throws
        // NumberFormatException here, before any request is sent.
        item.setId(Long.parseLong(practiceId));
        item.setGroupId(groupNumber);
        // The disabled flag marks this subscribe request as an unsubscribe.
        item.setIsSubscribe(Constants.ToggleFlag.DISABLED);
        resp.setPractice(item);

        ensureHandler();
        // The progress shown here is dismissed when the 8711 response arrives, whatever its
        // outcome.
        showLoadingWithId(R.string.submitting_data,false);
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        api.subscribePractice(getCurrentUserId(), resp, new WeakRefResponseListener(this));
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed here so a dialog that is still showing doesn't leak the destroyed view's
        // window.
        if (cancelSubscribeDialog != null) {
            if (cancelSubscribeDialog.isShowing()) {
                cancelSubscribeDialog.dismiss();
            }
            cancelSubscribeDialog = null;
        }
    }

    private void updateList(PracticeResp.PracticeItem item) {
        // A null item passes null categories to the adapter.
        List<CategoryResp.Category> categories = null;
        if (item != null) {
            categories = item.getCategorys();
        }
        CategoryListAdapter adapter = getCategoryAdapter();
        adapter.setItems(categories);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void handleResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        // 8706 carries the category list. A failure falls through to the error message at the end.
        if (requestId == 8706) {
            PracticeResp data = (PracticeResp) response.getData();
            if (data != null && data.getCode() == 1) {
                updateList(data.getPractice());
                return;
            }
        }else if(requestId == 8711){
            dismissProgress();
            BaseResp data = (BaseResp) response.getData();
            if (data != null && data.getCode() == 1) {
                // Once the unsubscribe succeeds, this screen has nothing left to show and closes.
                finishCurrent();
                return;
            }
        }else {
            super.handleResponse(response);
            return;
        }

        // Reached only for a missing or failed 8706 or 8711 response.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String userId = getCurrentUserId();
        // The cache name is built from the same user, group, practice id and "practice_push_list"
        // tag as the request below, so it holds the last result of that request.
        String fileName = PracticeApi.buildPracticeFileName(userId, "practice_push_list", groupNumber, practiceId, null, null, null);
        PracticeResp cache = Utility.readCacheFile(getActivity(), userId, fileName, PracticeResp.class);
        // Only a cached response with code 1 and a practice item is shown. The network result then
        // replaces it.
        if (cache != null && cache.getCode() == 1) {
            PracticeResp.PracticeItem item = cache.getPractice();
            if (item != null) {
                updateList(cache.getPractice());
            }
        }

        ensureHandler();
        PracticeApi api = new PracticeApi(getActivity().getApplicationContext());
        api.loadPracticePushList(userId, groupNumber, practiceId, "practice_push_list", true, new WeakRefResponseListener(this));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (parent instanceof ListView) {
            // Positions below the header count belong to headers. With one header, position 0
            // gives i = -1 and is ignored, while position 1 is the first category.
            // getItemAtPosition still takes the raw position, because the list accounts for
            // headers itself.
            int headerIndex = ((ListView) parent).getHeaderViewsCount();
            int i = position - headerIndex;
            if (i < 0) {
                return;
            }
        }
        Object item = parent.getItemAtPosition(position);
        CategoryResp.Category category = (CategoryResp.Category) item;
        // Rows without a category or an id cannot build the detail intent and are ignored.
        if (category == null || category.getId() == null) {
            return;
        }
        Intent intent = NormalActivity.createPracticeCategoryIntent(getActivity()
                , String.valueOf(category.getId())
                , category.getName()
                , groupId, groupNumber, groupName, groupType, messageType, practiceId);
        // The title extra is a string resource id, not text.
        intent.putExtra("title", R.string.read_course_detail_title);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isAdded()) {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            case 1:
                // An OK result from the category screen closes this screen too, passing an empty
                // Intent to setResultAndFinish.
                setResultAndFinish(new Intent());
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are assumed present. A null bundle would throw a NullPointerException at the
        // first getString.
        Bundle args = this.getArguments();
        messageType = args.getString("message_type");
        groupId = args.getString("group_id");
        groupNumber = args.getString("group_number");
        groupName = args.getString("group_name");
        groupType = args.getString("group_type");
        practiceId = args.getString("practice_id");
        practiceName = args.getString("practice_name");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing practice name shows an empty title rather than "null".
        UIAction.setTitleText(this, StringUtils.nullToEmpty(practiceName));
        UIAction.setRightTitleButton(view, R.string.subscriber_cancel, this);

        // The category adapter is attached here, before onActivityCreated fills it from the cache.
        listView.setAdapter(getCategoryAdapter());
    }
}
