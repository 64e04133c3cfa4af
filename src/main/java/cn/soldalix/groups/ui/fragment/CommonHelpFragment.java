/*
 * Shows a searchable list of frequently asked questions. onActivityCreated sends the FAQ list
 * request, and handleResponse answers request 2307 by copying the returned entries into faqs and
 * handing them to the adapter. Each change to the search text stores it in keyword and reruns
 * filterFaqs, which replaces the adapter data with the entries whose key contains that text.
 * Clearing the search puts faqs back. Tapping a row opens ViewWebPage with that row's key and url.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.transport.data.MessageResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.ViewWebPage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Predicate;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 常见问题
 */
@FragmentName("CommonHelpFragment")
public class CommonHelpFragment extends BaseListFragment<IMManager.MessageKeyed> implements SearchBar.OnSearchListener {

    /**
     * Stays null until a response carries a non-empty FAQ list. filterFaqs does nothing while it
     * is null or empty.
     */
    List<IMManager.MessageKeyed> faqs;//所有的问题

    /**
     * Holds the result of the latest filter. Each search replaces it and never merges into it.
     */
    List<IMManager.MessageKeyed> filteredFaqs;//根据关键字筛选过的问题

    private SearchBar searchBar;


    /**
     * Set on each text change just before filterFaqs reads it in the predicate.
     */
    private String keyword;
    /**
     * Holds the running filter subscription, so that a new search can dispose of it before it
     * starts its own.
     */
    private Disposable searchDisposable;

    public static Intent newIntent(Context context) {
        return TitleBarFragment.newNormalIntent(context, CommonHelpFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.common_help_item;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, IMManager.MessageKeyed itemData) {
        super.convertItem(holder, itemData);
        // Numbers rows by adapter position plus one, so the first visible row reads 1. After a
        // filter, the matching entries are numbered again from 1.
        holder.setText(R.id.key,getString(R.string.comm_help_fmt, holder.getAdapterPosition() + 1, StringUtils.nullToEmpty(itemData.getKey())));
        holder.setText(R.id.value,StringUtils.nullToEmpty(itemData.getDescription()));
    }

    @Override
    protected int popFragment() {
        return R.layout.search_recycler_view_layout;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.all_question);
        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Reads the item from this fragment's adapter field, so position refers to the list
        // currently shown, whether full or filtered.
        startActivity(ViewWebPage.newIntent(getActivity(), StringUtils.nullToEmpty(this.adapter.getItem(position).getKey()), this.adapter.getItem(position).getUrl()));
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Shows the whole list again without filtering. If no FAQ data has arrived, faqs is null
        // and that null is passed on.
        setData2(faqs);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String newText) {
        this.keyword = newText;
        filterFaqs();
    }


    /**
     * 根据关键字过滤问题
     */
    private void filterFaqs() {
        if (Utility.isEmpty(faqs)) {
            return;
        }
        // Disposing of the earlier subscription keeps a superseded search from writing its result
        // after a newer one.
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
            searchDisposable = null;
        }
        // No scheduler is given, so the filter runs on the calling thread and the callback
        // finishes before subscribe returns.
        searchDisposable = Observable.fromIterable(faqs)
                .filter(new Predicate<IMManager.MessageKeyed>() {
                    @Override
                    public boolean test(IMManager.MessageKeyed itemData) throws Exception {
                        // Keeps items whose key, with null treated as empty, contains the keyword.
                        // String.contains is case-sensitive, so "pay" matches "How to pay" but not
                        // "Payment".
                        return StringUtils.nullToEmpty(itemData.getKey()).contains(keyword);
                    }
                })
                .collect(new Callable<List<IMManager.MessageKeyed>>() {
                    @Override
                    public List<IMManager.MessageKeyed> call() throws Exception {
                        // Each search gathers into a fresh list, so an earlier filteredFaqs is
                        // never changed in place.
                        return new ArrayList<>();
                    }
                }, new BiConsumer<List<IMManager.MessageKeyed>, IMManager.MessageKeyed>() {
                    @Override
                    public void accept(List<IMManager.MessageKeyed> list, IMManager.MessageKeyed messageKeyed) throws Exception {
                        list.add(messageKeyed);
                    }
                })
                .subscribe(new BiConsumer<List<IMManager.MessageKeyed>, Throwable>() {
                    @Override
                    public void accept(List<IMManager.MessageKeyed> keyeds, Throwable throwable) throws Exception {
                        // On success keyeds holds the matches and throwable is null. On failure
                        // keyeds is null, and that null is what gets stored and shown.
                        filteredFaqs = keyeds;
                        setData2(filteredFaqs);
                    }
                });
    }

    @Override
    protected void handleResponse(Response response) {
        // A response that arrives after the fragment is detached is dropped, so no views or
        // resources are touched.
        if (!isAdded()) {
            return;
        }
        switch (response.getRequestInfo().getRequestId()) {
            case 2307:
                MessageResp ret = (MessageResp) response.getData();
                dismissProgress();
                // An empty faq list leaves the previous data in place.
                if (Utility.isNotEmpty(ret.faqs)) {
                    // Copies the entries into a new list, so faqs does not share the response's
                    // list object. The full list then goes straight to the adapter.
                    faqs = new ArrayList<>();
                    faqs.addAll(ret.faqs);
                    adapter.setNewData(faqs);
                }
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler must exist before the request is sent so the response can be delivered. The
        // loading indicator shown next is dismissed in the 2307 branch.
        ensureHandler();
        showLoadingRes(R.string.loading_data);
        IMManager.getInstance(getAppContext()).requestFaqList(false, new WeakRefResponseListener(this));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the keyboard through the search field's window token when the view is torn down.
        KeyboardUtils.hideSoftInput(getActivity(), searchBar.getEditText().getWindowToken());
    }
}
