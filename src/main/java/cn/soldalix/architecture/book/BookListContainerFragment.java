/*
 * Builds a tabbed pager of book tables with one tab per school of each linked user. After the
 * activity is created, a user lookup with type "1150" is sent. Its reply (id 12037) gathers every
 * school of every returned user and then sends the book tab request. That reply (id 10514) is
 * crossed with those schools to make the tabs and their BookDetailFragment pages. The schools list
 * is shared state written by the first reply and read by the second, so the second request is sent
 * only once the list exists.
 */
package cn.soldalix.architecture.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.SummaryLogic;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.ReportResp;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@FragmentName("BookListContainerFragment")
public class BookListContainerFragment extends AbstractMutilTabVpFragment {


    /**
     * Schools of all linked users, each stamped with its user's name, avatar and id; null until a
     * 12037 reply with at least one user arrives.
     */
    private List<GroupRelationInfo.School> schools;


    public static Intent newIntent(Context context, String params) {
        Intent intent = TitleBarFragment.newNormalIntent(context, BookListContainerFragment.class);
        ArgumentInjector.injectIntent(intent, BookListContainerFragment.class, params);
        return intent;
    }

    @Override
    protected void initViews() {
        // Hides the date field of the shared tab header, which this screen does not use.
        titleDate.setVisibility(View.GONE);
        UIAction.setTitleRes(this, R.string.book_title);
    }


    /**
     * First request of the chain; its reply is handled as request 12037 in handleResponse.
     */
    protected void loadBookList() {
        ensureHandler();
        new BandLogic(getActivity().getApplicationContext())
                .getUsersByType(getCurrentUserId(), "1150", new WeakRefResponseListener(this));
    }

    @Override
    protected void handleResponse(final Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId) {
            case 10514:
                ReportResp resp=(ReportResp)response.getData();
                final List<ReportResp.TabItem> tabItems=resp.getTabs();
                // Converts each report tab into a TempletInfo holding its name and params,
                // collecting them on the computation scheduler. The school tabs are then built on
                // the main thread, and the subscription is registered through addDisposable.
                addDisposable( Observable.fromIterable(tabItems).collect(new Callable<List<TabListData.TabItem.TempletInfo>>() {
                            @Override
                            public List<TabListData.TabItem.TempletInfo> call() {
                                return new ArrayList<>();
                            }
                        }, new io.reactivex.functions.BiConsumer<List<TabListData.TabItem.TempletInfo>, ReportResp.TabItem>() {
                            @Override
                            public void accept(List<TabListData.TabItem.TempletInfo> tabItemInfos, ReportResp.TabItem reportGroup) {
                                TabListData.TabItem.TempletInfo newTemplet=new TabListData.TabItem.TempletInfo();
                                newTemplet.name=reportGroup.getName();
                                newTemplet.params=reportGroup.getParams();
                                tabItemInfos.add(newTemplet);
                            }
                        }).subscribeOn(Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<List<TabListData.TabItem.TempletInfo>>() {
                            @Override
                            public void accept(List<TabListData.TabItem.TempletInfo> tabItemInfos) {

                             List<TabListData.TabItem.TempletInfo> newTabs= new ArrayList<>();
                                List<TabListData.TabItem.TempletInfo> oldTabs= tabItemInfos;


                                // 每个学校各生成一组标签
                                for(GroupRelationInfo.School school:schools){
                                    // The outer loop runs over schools and the inner one over
                                    // report tabs, so tabs are grouped by school. For example,
                                    // schools A and B with report tabs X, Y, Z give six tabs in
                                    // the order AX, AY, AZ, BX, BY, BZ.
                                    for(TabListData.TabItem.TempletInfo oldTab:oldTabs){
                                        TabListData.TabItem.TempletInfo newTemplet=new TabListData.TabItem.TempletInfo();
                                        // Each tab is labelled with the student name copied into
                                        // the school during reply 12037, so all of one student's
                                        // schools and report tabs share that label.
                                        newTemplet.name=school.extension;
                                        ReportResp.TabItem.TabParams newParam=new ReportResp.TabItem.TabParams();
                                        newTemplet.params=newParam;
                                        // The new params take the school and user from the school
                                        // entry, and the level, query type and type from the
                                        // report tab.
                                        newParam.schoolId=school.groupId;
                                        newParam.level=oldTab.params.level;
                                        newParam.queryType=oldTab.params.queryType;
                                        newParam.type=oldTab.params.type;
                                        newParam.userId=school.userId;
                                        newTabs.add(newTemplet);
                                    }
                                }

                                // Tabs and pages are built from the same list in the same order,
                                // so tab i shows page i.
                                showTabs(newTabs);

                                List<Fragment> fragmentList = CollectionFactory.newList(newTabs
                                        .size());

                                for (TabListData.TabItem.TempletInfo tabItem : newTabs) {

                                    ReportResp.TabItem.TabParams params=tabItem.params;


                                    if(params==null){
                                        continue;
                                    }
                                    // Params are serialised to JSON and become the page's
                                    // queryType argument, which its lazyLoad turns back into
                                    // request parameters.
                                    fragmentList.add(BookDetailFragment.newInstance(
                                            GsonUtil.getGson().toJson(params)));

                                }

                                setFragments(fragmentList);
                            }
                        }));


                break;
            case 12037:
                List<GroupRelationInfo> students =((UserBaseInfoResp)response.getData()).users;
                // With no users the chain ends here: schools stays unset and the tab request is
                // never sent.
                if(Utility.isEmpty(students)){
                    return;
                }
                // A fresh list is made on each reply, so a repeated 12037 reply replaces the
                // schools rather than appending to them.
                schools=new ArrayList<>();
                for(GroupRelationInfo student:students){
                    // Users without schools add nothing and so get no tabs.
                    if(Utility.isEmpty(student.schools)){
                        continue;
                    }
                    List<GroupRelationInfo.School> studentSchools=student.schools;

                    // The school objects from the reply are changed in place before they are
                    // added.
                    for(GroupRelationInfo.School school:studentSchools){
                        school.extension=student.name;
                        school.avatar=student.getAvatar();
                        school.userId=student.id;
                    }

                    schools.addAll(studentSchools);
                }

                // Second request of the chain, sent only after schools is filled; its reply is
                // request 10514.
                new SummaryLogic(getActivity().getApplicationContext())
                        .loadBooksTab(getCurrentUserId(), "1150", new WeakRefResponseListener(this));
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadBookList();
    }



    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }



}
