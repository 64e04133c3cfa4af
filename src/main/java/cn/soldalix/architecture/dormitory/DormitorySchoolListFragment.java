/*
 * Builds one tab and one DormitoryDetailFragment page per school from a DormitoryData school list.
 * onPostActivityCreated sets requestParam to the session parent id and shows a cached copy, looked
 * up by user, the string "36865" and that parent id. onActivityCreated requests the school list
 * with requestParam and rebuilds everything when it arrives. loadDormitoryPlaces runs two
 * independent RxJava collections, one for tab titles and one for pages. Each is built on the io
 * scheduler, delivered on the main thread, and registered through addDisposable.
 */
package cn.soldalix.architecture.dormitory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.DormitoryManager;
import cn.soldalix.groups.logic.transport.data.DormitoryData;
import cn.soldalix.groups.logic.transport.data.GroupSessionFacade;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ArgumentInjector;

import com.soldalix.SimpleAutowire;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@FragmentName("DormitorySchoolListFragment")
public class DormitorySchoolListFragment extends AbstractMutilTabVpFragment {

    /**
     * Initialized to 1 and forwarded to every detail page, where 1 routes room taps to attendance.
     */
    @SimpleAutowire("action_type")
    int type = 1;

    /**
     * Set in onPostActivityCreated and used both as part of the cache key and as the request
     * parameter.
     */
    private String requestParam;
    private DormitoryManager requestManager;

    public static Intent newIntent(Context context, int actionType) {
        Intent intent = TitleBarFragment.newNormalIntent(context, DormitorySchoolListFragment.class);
        ArgumentInjector.injectIntent(intent, DormitorySchoolListFragment.class, actionType);
        return intent;
    }

    private void loadDormitoryPlaces(DormitoryData data) {
        List<DormitoryData.DormitoryPlace> list = data.dormitoryPlaceList;
        // An empty or null school list changes neither tabs nor pages.
        if (Utility.isNotEmpty(list)) {
            // one tab title per school
            addDisposable(Observable.fromIterable(list)
                    .collect(new Callable<List<TabListData.TabItem.TempletInfo>>() {
                        @Override
                        public List<TabListData.TabItem.TempletInfo> call() {
                            return new ArrayList<>();
                        }
                    }, new io.reactivex.functions.BiConsumer<List<TabListData.TabItem.TempletInfo>, DormitoryData.DormitoryPlace>() {
                        @Override
                        public void accept(List<TabListData.TabItem.TempletInfo> objects, DormitoryData.DormitoryPlace item) {
                            TabListData.TabItem.TempletInfo templet = new TabListData.TabItem.TempletInfo();
                            templet.name = item.name;
                            objects.add(templet);
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<TabListData.TabItem.TempletInfo>>() {
                        @Override
                        public void accept(List<TabListData.TabItem.TempletInfo> tabItems) {
                            showTabs(tabItems);
                        }
                    }));

            // one detail page per school
            addDisposable(Observable.fromIterable(list)
                    .collect(new Callable<List<Fragment>>() {
                        @Override
                        public List<Fragment> call() {
                            return new ArrayList<>();
                        }
                    }, new io.reactivex.functions.BiConsumer<List<Fragment>, DormitoryData.DormitoryPlace>() {
                        @Override
                        public void accept(List<Fragment> objects, DormitoryData.DormitoryPlace item) {
                            // Each page receives its school's placeList serialized to JSON, which
                            // it parses back in onActivityCreated, plus the school's cId and the
                            // action type.
                            objects.add(DormitoryDetailFragment.newInstance(
                                    GsonUtil.getGson().toJson(item.placeList), item.cId, type));
                        }
                    }).subscribeOn(Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<List<Fragment>>() {
                        @Override
                        public void accept(List<Fragment> fragments) {
                            setFragments(fragments);
                        }
                    }));
        }
    }

    @Override
    protected void initViews() {
        // The title date is hidden and only the dormitory title is shown.
        titleDate.setVisibility(View.GONE);
        UIAction.setTitleRes(this, R.string.dormitory_title);
    }

    @Override
    protected void handleResponse(Response response) {
        switch (response.getRequestInfo().getRequestId()) {
            case 36865: {
                // A fresh response rebuilds both tabs and pages through the same path as the
                // cached data.
                DormitoryData data = (DormitoryData) response.getData();
                loadDormitoryPlaces(data);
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
        // The manager is created with the application context.
        requestManager = DormitoryManager.create(getActivity().
                getApplicationContext());
        requestManager.getSchoolList(getCurrentUserId(), requestParam, new WeakRefResponseListener(this));
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    protected void onPostActivityCreated() {
        super.onPostActivityCreated();
        requestParam = GroupSessionFacade.getParentId();
        DormitoryData data = obtainHelper(DormitoryData.class, getCurrentUserId(),
                String.valueOf(36865), requestParam);
        // Without cached data, the screen waits for the network response.
        if (data == null) {
            return;
        }
        loadDormitoryPlaces(data);
    }
}
