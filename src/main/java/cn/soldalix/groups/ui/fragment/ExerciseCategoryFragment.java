/*
 * Lists the practice categories of one version and lets the user subscribe to or unsubscribe from
 * the practice. After the activity is created, a cached category reply is shown if present, and
 * its timestamp, or 0, is sent with a fresh query whose reply (8707) replaces the list. The right
 * title button sends the opposite of the current subscription state (8711) and, on success, closes
 * with an OK result. Tapping a category opens its exercise list.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.PracticeApi;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.PracticeResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.CategoryListAdapter;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

/**
 * 练习类别列表页面
 */
@FragmentName("ExerciseCategoryFragment")
public class ExerciseCategoryFragment extends PrefListFragment {

    private CategoryListAdapter categoryAdapter;
    private String versionId;
    private String versionName;
    private String groupNumber;
    private String practiceId;
    /**
     * Parsed from the "text" argument; the subscription state it holds sets both the button label
     * and the value sent.
     */
    private PracticeResp.PracticeItem answer;

    private CategoryListAdapter getCategoryAdapter() {
        if (categoryAdapter == null) {
            categoryAdapter = new CategoryListAdapter(getActivity());
            categoryAdapter.setShowArrow(true);
            categoryAdapter.setShowCount(false);
            categoryAdapter.setShowExtension(true);
        }
        return categoryAdapter;
    }

    private void submitAnswer() {
        PracticeResp.PracticeItem item = new PracticeResp.PracticeItem();
        // practice_id must be a numeric string, or parseLong throws.
        item.setId(Long.parseLong(practiceId));
        item.setGroupId(groupNumber);
        // Sends ENABLED unless the item passed in is already ENABLED, in which case it sends
        // DISABLED. A missing item or state counts as not subscribed.
        item.setIsSubscribe(answer == null || answer.getIsSubscribe() == null
                || !Constants.ToggleFlag.ENABLED.equals(answer.getIsSubscribe()) ? Constants.ToggleFlag.ENABLED : Constants.ToggleFlag.DISABLED);
        PracticeResp resp = new PracticeResp();
        resp.setPractice(item);

        ensureHandler();
        showLoadingWithId(R.string.submitting_data, false);
        new PracticeApi(getActivity().getApplicationContext()).subscribePractice(getCurrentUserId(), resp, new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            submitAnswer();
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        versionId = args.getString("version_id");
        versionName = args.getString("version_name");
        groupNumber = args.getString("group_number");
        practiceId = args.getString("practice_id");
        // Without a non-empty "text" argument, answer stays null and the fragment treats the
        // practice as unsubscribed.
        if (args.containsKey("text")) {
            String data = args.getString("text");

            if (!StringUtils.isEmpty(data)) {
                answer = PracticeResp.PracticeItem.parse(data);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent instanceof ListView && position - ((ListView) parent).getHeaderViewsCount() < 0) {
            return;
        }
        CategoryResp.Category c = (CategoryResp.Category) parent.getItemAtPosition(position);
        // Rows without a category or category id do nothing.
        if (c == null || c.getId() == null) {
            return;
        }
        startActivity(NormalActivity.exerciseListIntent(getActivity(), String.valueOf(c.getId()), c.getName(), practiceId));
    }

    @Override
    public void onResponse(Response response) {
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            // A successful category reply replaces the list. A failed one falls through to the
            // message below.
            case 8707: {
                CategoryResp resp = (CategoryResp) response.getData();
                if (resp != null && resp.getCode() == 1) {
                    showCategories(resp);
                    return;
                }
                break;
            }
            case 8711: {
                // Progress is dismissed before the code check, so it also closes on failure.
                dismissProgress();
                BaseResp r = (BaseResp) response.getData();
                if (r != null && r.getCode() == 1) {
                    setResultAndFinish(new Intent());
                    return;
                }
                break;
            }
            // Unhandled request ids go to the base class and skip the message below.
            default:
                super.onResponse(response);
                return;
        }

        // Reached only when an 8707 or 8711 reply fails or is empty.
        UIAction.showResponseMessage(this, getActivity(), response, 0);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String userId = getCurrentUserId();
        // The cache file is keyed on the same user, practice and version values as the query
        // below, so cached data shows first and its timestamp is sent with the request.
        String fileName = PracticeApi.buildPracticeFileName(userId, "10", null, practiceId, versionId, null, null);
        CategoryResp data = Utility.readCacheFile(getActivity(), userId, fileName, CategoryResp.class);
        long ts = 0;
        if (data != null && data.getCode() == 1) {
            if (data.getTs() != null) {
                ts = data.getTs();
            }
            showCategories(data);
        }
        ensureHandler();
        new PracticeApi(getActivity().getApplicationContext())
                .queryPracticeCategories(versionId, userId, "10",
                        practiceId, true, ts, new WeakRefResponseListener(this));
    }

    private void showCategories(CategoryResp data) {
        CategoryListAdapter categoryAdapter = getCategoryAdapter();
        categoryAdapter.setItems(data.getCategorys());
        categoryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setTitleText(ExerciseCategoryFragment.this, StringUtils.nullToEmpty(versionName));
        // The label follows the same test as submitAnswer: when subscribed it offers cancel,
        // otherwise subscribe.
        UIAction.setRightTitleButton(view, answer != null && answer.getIsSubscribe() != null
                        && Constants.ToggleFlag.ENABLED.equals(answer.getIsSubscribe())
                        ? R.string.subscriber_cancel : R.string.subscriber_practice_title,
                ExerciseCategoryFragment.this);
        listView.setAdapter(getCategoryAdapter());
    }

}
