/*
 * Lists the group's app categories, lets the user filter them by name, and returns the chosen one
 * to the caller. newIntent passes the group number, and onActivityCreated requests the list. The
 * 1314 reply fills the adapter and keeps the full list in categories for searching. Typing filters
 * that copy with a name substring test, and clearing the search restores it. Tapping a row returns
 * the category as Gson JSON under the "text" extra.
 */
package cn.soldalix.groups.ui.demandwork.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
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

@FragmentName("SelectAppsFragment")
public class SelectAppsFragment extends BaseListFragment<CategoryResp.Category> implements SearchBar.OnSearchListener{

    public String groupNumber;
    /**
     * Holds the running filter stream so that a newer keystroke can cancel the previous one before
     * starting its own.
     */
    private Disposable searchDisposable;
    /**
     * Full, unfiltered list. It stays null until a non-empty reply arrives, and search does
     * nothing before then.
     */
    private ArrayList<CategoryResp.Category>  categories;
    private SearchBar searchBar;


    public static final Intent newIntent(Context context,String groupNumber){

        Intent i = TitleBarFragment.newNormalIntent(context, SelectAppsFragment.class);
        i.putExtra("group_number", groupNumber);
        return i;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here, or this line throws.
        groupNumber = getArguments().getString("group_number");
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showShortToast2(R.string.crm_contract_product_section);
        searchBar=(SearchBar)view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.pref_item_app_des;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder, item);
        holder.setText(R.id.key,StringUtils.nullToEmpty(item.getName()));
        holder.setText(R.id.des,StringUtils.nullToEmpty(item.getDescription()));
    }

    @Override
    protected int popFragment() {
        return R.layout.select_apps_fragment;
    }

    @Override
    protected void onRequestResponse(Response response) {
        if (!isAdded()) {
            return;
        }

        Request request = response.getRequestInfo();
        // Only a non-empty list with code 1 replaces the adapter data and categories. Any other
        // reply leaves both unchanged.
        if (request.getRequestId()==1314){ //获取app分类
            dismissProgress();
            CategoryResp categoryResp=(CategoryResp)response.getData();
            if (categoryResp!=null&&categoryResp.getCode()==1){
                ArrayList<CategoryResp.Category> data=categoryResp.getCategorys();
                if (data!=null&&!data.isEmpty()) {
                    categories=categoryResp.getCategorys();
                    getAdapter().setNewData(categories);
                }
            }
        }else {
            super.onRequestResponse(response);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoadingRes(R.string.loading_data);
        ensureHandler();
        CategoryRequestManager manager = new CategoryRequestManager(getAppContext());
        manager.getAppCategoryList(getCurrentUserId(),groupNumber,null,null,false, new WeakRefResponseListener(this));
    }
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // The item is read from the adapter rather than from categories, because the adapter may
        // be showing a filtered list whose positions differ.
        CategoryResp.Category category=this.adapter.getItem(position);

        Intent data = new Intent();
        data.putExtra("text", GsonUtil.getGson().toJson(category));
        setResultAndFinish(data);
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Restores the full list. If no list has arrived yet, this sets null data.
        adapter.setNewData(categories);
    }

    @Override
    public void onSearchTextChanged(final SearchBar searchBar, final String newText) {
        // The filter is case-sensitive, and empty text matches every item. With no scheduler set,
        // the stream runs synchronously on the calling thread, and the adapter gets the collected
        // list. On error the list argument is null.
        if (Utility.isNotEmpty(categories)) {

            if (searchDisposable != null && !searchDisposable.isDisposed()) {
                searchDisposable.dispose();
                searchDisposable = null;
            }
            searchDisposable = Observable.fromIterable(categories)
                    .filter(new Predicate<CategoryResp.Category>() {
                        @Override
                        public boolean test(CategoryResp.Category category) {
                            return StringUtils.nullToEmpty(category.getName()).contains(newText);
                        }
                    })
                    .collect(new Callable<List<CategoryResp.Category>>() {
                        @Override
                        public List<CategoryResp.Category> call() {
                            return new ArrayList<CategoryResp.Category>();
                        }
                    }, new BiConsumer<List<CategoryResp.Category>,CategoryResp.Category>() {
                        @Override
                        public void accept(List<CategoryResp.Category> friendsInfos, CategoryResp.Category friendsInfo) {
                            friendsInfos.add(friendsInfo);
                        }
                    })
                    .subscribe(new BiConsumer<List<CategoryResp.Category>, Throwable>() {
                        @Override
                        public void accept(List<CategoryResp.Category> friendsInfos, Throwable throwable) {
                            adapter.setNewData(friendsInfos);
                        }
                    });
        }
    }

}
