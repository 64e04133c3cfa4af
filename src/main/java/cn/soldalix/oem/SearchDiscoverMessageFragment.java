/*
 * Runs a keyword search over course-tag messages on top of the discover message list it extends.
 * The search bar, or the title's right button, calls doSearch. doSearch deletes the rows stored
 * under the group URI, cancels any pending call, rebuilds and restarts loader 1 on that URI, and
 * then calls refreshMessages. requestMessages sends the keyword with a freshly incremented
 * pendingRequestId. onResponse handles request id 1090 itself and ignores replies whose bundle
 * count is not the latest pendingRequestId. For current replies it sets the list's load-more and
 * no-more state from the page data and the hasNextPage flag.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.EditText;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ClassTreeContract.McUris;
import cn.soldalix.groups.logic.loader.MessageListLoader2;
import cn.soldalix.groups.logic.transport.data.GetMessageListOptions;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

@FragmentName("SearchDiscoverMessageFragment")
public class SearchDiscoverMessageFragment extends DiscoverMessageFragment implements SearchBar.OnUserSearchListener {

    private EditText keywordInput;

    /**
     * Keyword of the last search, stored trimmed; null until the first search, so the first search
     * always runs.
     */
    private String keyword;

    @Override
    protected int getLayoutId() {
        return R.layout.search_by_keyword_frag;
    }

    @Override
    protected void onAdapterCreated() {
        super.onAdapterCreated();
        // Pull-to-refresh is off here, so results change only through a new search or by loading
        // more.
        listView.setCanRefresh(false);
    }

    @Override
    protected void requestMessages(GetMessageListOptions options, Integer listMode) {
        // The pre-increment gives each request a new id, which onResponse checks against the
        // reply's bundle count. For example, two quick searches send ids 4 and 5, and the reply
        // for 4 is then dropped.
        getMessageManager().searchCourseTagMessages(options, keyword, listMode,
                getCurrentUserId(), ++pendingRequestId, new WeakRefResponseListener(this));
    }

    @Override
    public void onUserSearch(SearchBar v, String keyword) {
        // The keyword argument is not used; doSearch reads the text straight from keywordInput.
        doSearch();
    }

    protected void onRightButtonClick(View view, int resId) {
        doSearch();
    }

    @Override
    public void onResponse(Response response) {
        // After the fragment is detached, the progress dialog and listView must not be touched, so
        // the reply is discarded.
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        // Replies other than 1090 belong to the parent list logic.
        if (request.getRequestId() != 1090) {
            super.onResponse(response);
            return;
        }
        dismissProgress();

        MessageManager.MessageBundle bundle = (MessageManager.MessageBundle) request.getData();
        // A reply to an older request is ignored, and it no longer resets the list state.
        if (bundle.getCount() != pendingRequestId) {
            return;
        }

        MessageResp resp = (MessageResp) response.getData();
        String direction = bundle.getMessage().getExtensionType();
        if (resp != null && resp.getCode() == 1) {
            // A missing current page counts as 0, and that value becomes totalCount.
            int count = resp.getCurrentPage() == null ? 0 : resp.getCurrentPage();
            totalCount = count;
            listMode = resp.getHasNextPage();
            if (response.getBusinessCode() == 1 && !handleListResponse(bundle, resp)) {
                // More pages are assumed when messages came back and the hasNextPage flag is not
                // DISABLED; a null flag also counts as more.
                if (!Utility.isEmpty(resp.getMessages()) && (listMode == null || !listMode.equals(Constants.ToggleFlag.DISABLED))) {
                    listView.setCanLoadMore(true);
                    return;
                }
                listView.setCanLoadMore(false);

                boolean isDown = "down".equals(direction);
                // An empty page in the "down" direction returns here without setting the no-more
                // footer.
                if (isDown && (resp.getMessages() == null || resp.getMessages().isEmpty())) {
                    return;
                }
                listView.setNoMore(null);
                return;
            }
        }
        // This path runs when the reply failed, the business code was not 1, or handleListResponse
        // returned true. It stops the refresh indicator for the request's direction, then applies
        // the same load-more test.
        boolean isDown = "down".equals(direction);
        stopRefreshing(isDown);
        if (resp != null && !Utility.isEmpty(resp.getMessages()) && (listMode == null || !listMode.equals(Constants.ToggleFlag.DISABLED))) {
            listView.setCanLoadMore(true);
            return;
        }
        listView.setCanLoadMore(false);
        listView.setNoMore(null);
    }

    @Override
    public Uri getGroupUri() {
        return McUris.mcSUri;
    }

    @Override
    protected boolean isCacheEnabled() {
        return true;
    }

    /**
     * Deletes every row under the search URI through the content resolver, so the loader shows
     * nothing from a previous search.
     */
    protected void isCacheOnly() {
        getActivity().getContentResolver().delete(getGroupUri(), null, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 is the same id that doSearch restarts.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.title_left_img_btn) {
            goBack();
        } else if (id == R.id.title_right_btn) {
            onRightButtonClick(view, id);
        } else {
            super.onClick(view);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The cast relies on the parent creating a ForcedMessageListLoader; pointing it at the
        // search URI keeps these rows apart from the normal discover list.
        MessageListLoader2.ForcedMessageListLoader loader = (MessageListLoader2.ForcedMessageListLoader) super.onCreateLoader(id, args);
        loader.setUri(getGroupUri());
        return loader;
    }

    public static final Intent createIntent(Context context) {
        return NormalActivity.newIntent(context, SearchDiscoverMessageFragment.class);
    }

    private void doSearch() {
        String key = keywordInput.getText().toString().trim();
        // A search with the same trimmed text as the last one does nothing. Because keyword is
        // stored before the empty check, a second empty search also returns here, without the
        // toast.
        if (this.keyword != null && StringUtils.isEqual(key, keyword)) {
            return;
        }
        this.keyword = key;
        if (StringUtils.isEmpty(keyword)) {
            showShortToast(R.string.content_must_not_null);
            return;
        }
        // Stored rows are cleared before the loader reloads, so the list starts empty.
        isCacheOnly();

        if (pendingCall != null) {
            pendingCall.cancel();
        }

        listView.setCanLoadMore(false);
        listView.resetLoadMore();
        categoryLoader = null;
        // loadInBackground is called directly on this thread to seed the new loader with the
        // now-empty data.
        categoryLoader = (MessageListLoader2.ForcedMessageListLoader) onCreateLoader(1, null);
        categoryLoader.setMessages(categoryLoader.loadInBackground());
        // Restarting id 1 makes the LoaderManager deliver the cleared data to the list.
        getLoaderManager().restartLoader(1, null, this);
        listView.getRefreshableView().setSelection(0);

        showLoadingRes(R.string.loading_data);
        // Sends the first page for the new keyword through requestMessages.
        refreshMessages();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        SearchBar search_bar = (SearchBar) view.findViewById(R.id.search_bar);
        search_bar.setUserSearchListener(this);
        keywordInput = (EditText) view.findViewById(R.id.text);
        keywordInput.setHint(R.string.input_key_word);
    }

    @Override
    protected int getListMode() {
        return 3;
    }
}
