/*
 * Shows a key-value list of research categories with their counts for one user. onActivityCreated
 * requests the counts for mUserId from TeacherManager, and handleResponse takes the reply with
 * request id 9746 and passes its categories to the list through setData2. convertItem draws each
 * category's name and count. The title and user id arrive as autowired arguments packed by
 * createIntent. Tapping a category opens ResearchMessageListFragment for that category and the
 * same user.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.TeacherManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

/**
 * 教研列表页面
 */
@FragmentName("ResearchCountFragment")
public class ResearchCountFragment extends KvRecycleViewFragment<CategoryResp.Category> {
    @SimpleAutowire("title")
    private String mTitle;
    @SimpleAutowire("userId")
    private String mUserId;

    public static Intent createIntent(Context context, String title, String userId) {
        Intent intent = TitleBarFragment.newNormalIntent(context, ResearchCountFragment.class);
        ArgumentInjector.injectIntent(intent, ResearchCountFragment.class, title,userId);
        return intent;
    }

    private void handleCategories(CategoryResp response) {
        setData2(response.getCategories());
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category category) {
        super.convertItem(holder, category);
        holder.setText(R.id.key, StringUtils.nullToEmpty(category.getName()));
        // A null count is shown as "0" rather than the text "null".
        holder.setText(R.id.value, String.valueOf(category.getCount() == null ? 0 : category.getCount()));
    }


    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 9746: {
                CategoryResp resp = (CategoryResp) response.getData();
                // A missing body or any code other than 1 counts as failure: only the response
                // message is shown, and the list keeps whatever data it already had.
                if (resp == null || resp.getCode() != 1) {
                    UIAction.showResponseMessage(this, getActivity(), response, 0);
                } else {
                    handleCategories(resp);
                }
            }
            break;
            default:
                super.handleResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        // The request is sent each time the activity is created, and its reply is expected in
        // handleResponse.
        new TeacherManager(getActivity().getApplicationContext()).requestResearchCount(mUserId,
                new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        CategoryResp.Category category = (CategoryResp.Category) adapter.getItem(position);
        // Categories without an id are skipped, because the id is passed as text to the next page
        // and would otherwise become "null".
        if (category == null || category.getId() == null){
            return;
        }
        // A null name is passed as an empty string, and the same user id is carried over.
        startActivity(ResearchMessageListFragment.newIntent(getActivity(),
                StringUtils.nullToEmpty(category.getName()),String.valueOf(category.getId()),mUserId));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the title passed in through createIntent.
        UIAction.setTitleText(this, mTitle);
    }
}
