/*
 * Lists article messages for one category and user, loaded page by page through MessageManager
 * into the list's content URI. newIntent packs the title, category_id and userId as extras, and
 * onCreate reads them back under the same keys. onActivityCreated clears the stored rows and loads
 * the first page.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

@FragmentName("ResearchMessageListFragment")
public class ResearchMessageListFragment extends SearchMessageFragment {
    private String title;
    private String categoryId;
    private String userId;

    public static Intent newIntent(Context context, String title, String categoryId, String userId) {
        Intent intent = NormalActivity.createFragmentIntent(context, ResearchMessageListFragment.class);
        intent.putExtra("title", title);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("userId", userId);
        return intent;
    }

    /**
     * Loading on create is off because onActivityCreated starts the first load itself, after
     * clearing the stored rows.
     */
    @Override
    protected boolean shouldLoadOnCreate() {
        return false;
    }

    @Override
    protected void loadMoreMessages() {
        super.loadMoreMessages();
    }

    @Override
    protected void adjustNotchMargin() {

    }

    @Override
    protected void onLoadData() {
        // pageNo++ sends the current page and then advances the counter, so the next call asks for
        // the following page.
        MessageManager.getInstance(getActivity().getApplicationContext()).getArticleMessageList(this.categoryId, this.userId, getListType(), pageNo++, getContentUri(), new WeakRefResponseListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UIAction.setTitleText(this, title);
        resetList();
        // Deleting every row under the content URI means the list shows only what this load
        // returns.
        getActivity().getContentResolver().delete(getContentUri(), null, null);
        onLoadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.title = bundle.getString("title");
        this.categoryId = bundle.getString("category_id");
        this.userId = bundle.getString("userId");
    }
}
