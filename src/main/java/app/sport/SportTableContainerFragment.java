/*
 * Builds one tab per user returned by BandLogic.getUsersByType and gives each tab a ChartFragment
 * that loads a per-user web page. onActivityCreated sends the request; handleResponse catches
 * request id 12037, turns each user into a tab item with its name and id, calls showTabs, then
 * setFragments with one chart per tab in the same order. Other replies go to the base class. An
 * empty user list leaves both tabs and pages unset.
 */
package app.sport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.soldalix.architecture.reports.ChartFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.endpoint.ApiUrls;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@FragmentName("SportTableContainerFragment")
public class SportTableContainerFragment extends AbstractMutilTabVpFragment {

    public SportTableContainerFragment() {
    }

    public static Intent newIntent(Context content) {
        return TitleBarFragment.newNormalIntent(content, SportTableContainerFragment.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        BandLogic logic = new BandLogic(getActivity().getApplicationContext());
        logic.getUsersByType(getCurrentUserId(),"1213",new WeakRefResponseListener(this));
    }

    @Override
    protected void initViews() {
        showShortToast2(R.string.sport);
    }


    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 12037) {
            super.handleResponse(response);
        } else {
            Object data= response.getData();
            UserBaseInfoResp resp = (UserBaseInfoResp) data;
            // No users means no tabs and no fragments are created.
            if (Utility.isEmpty((Collection) resp.users)) {
                return;
            }

            // Tabs and fragments are built from this one list, so tab i always matches fragment i.
            List<TabListData.TabItem.TempletInfo> tabItems = new ArrayList<>();
            TabListData.TabItem.TempletInfo tabItem;
            for (GroupRelationInfo friend : resp.users) {
                tabItem = new TabListData.TabItem.TempletInfo();
                tabItem.name = friend.name;
                tabItem.id = String.valueOf(friend.id);
                tabItems.add(tabItem);
            }

            showTabs(tabItems);
            List<Fragment> fragments = CollectionFactory.newList(tabItems.size());

            Bundle args;
            Fragment fragment ;
            for (TabListData.TabItem.TempletInfo tab : tabItems) {

                args = new Bundle();
                // The user id fills the first placeholder and "0" fills both point and isArrow;
                // then "&userId=" and the id are appended, so id 42 ends in
                // "&isArrow=0&userId=42".
                String url = ApiUrls.formatUrl("/html5/pages/1218/vbracelet/%1$s?&point=%2$s&isArrow=%3$s",
                        tab.id, "0", "0");
                url = url + "&" + "userId" + "=" + tab.id;
                // ChartFragment receives the page URL, the sport-data title, no header and the
                // from_user_center flag through these arguments.
                args.putString("extra_url", url);
                args.putString("page_title", getString(R.string.sport_data));
                args.putBoolean("need_header", false);
                args.putBoolean("from_user_center", true);

                fragment = new ChartFragment();
                fragment.setArguments(args);
                fragments.add(fragment);
            }
            setFragments(fragments);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ll).setVisibility(View.GONE);
    }
}
