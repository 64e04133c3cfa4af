/*
 * Shows consumption records in tabs, one tab for each school of each related user, and can add a
 * title button that opens card payment. When the activity is created it asks BandLogic for the
 * users of type "1240". Response 12037 turns every user's schools into tab items and gives each
 * tab its own ConsumptionRecordFragment. onTabSelected stores the current tab, and the right title
 * button uses it to request a card list. Response 9474 then either opens PayFragment for the first
 * card or shows a toast.
 */
package cn.soldalix.architecture.user_base_info;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import app.card.PayFragment;

import cn.soldalix.groups.AppConfig2;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BandLogic;
import cn.soldalix.groups.logic.CardPayLogic;
import cn.soldalix.groups.logic.transport.data.CardInfoResp;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.data.TabListData;
import cn.soldalix.groups.logic.transport.data.UserBaseInfoResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.AbstractMutilTabVpFragment;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.utils.CollectionFactory;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.List;

@FragmentName("ConsumptionTableFragment")
public class ConsumptionTableFragment extends AbstractMutilTabVpFragment{
    /**
     * Tab last passed to onTabSelected. It stays null until a tab is selected, and while it is
     * null the right title button does nothing.
     */
    private TabListData.TabItem.TempletInfo selectedSchool;

    public static Intent newIntent(Context context) {
        return newNormalIntent(context, ConsumptionTableFragment.class);
    }

    @Override
    protected void initViews() {
        UIAction.setTitleRes(this, R.string.consume);
    }

    @Override
    protected void onTabSelected(TabListData.TabItem.TempletInfo templet) {
        this.selectedSchool = templet;
    }

    @Override
    protected void handleResponse(Response response) {
        int requestId = response.getRequestInfo().getRequestId();
        switch (requestId){
            // Reply to the card list request sent from onClick, so the loading indicator shown
            // there is dismissed first.
            case 9474:
                dismissProgress();
                CardInfoResp cardData = (CardInfoResp) response.getData();
                // Only code 1 counts as success. A null body or any other code goes to
                // handleError.
                if (cardData != null && cardData.getCode() == 1){
                    List<CardInfoResp.CardDetail> vcards = cardData.getVcards();
                    if (vcards != null && !vcards.isEmpty()){
                        // Only the first card is used. Status "2" shows the locked toast instead
                        // of opening the payment screen.
                        CardInfoResp.CardDetail bindResultBean = vcards.get(0);
                        if ("2".equals(bindResultBean.status) ) {
                            showShortToast(R.string.smart_terminal_vcard_locked);
                        }else {
                            Intent intent = PayFragment.newIntent(getActivity(), bindResultBean.getCardId());
                            startActivity(intent);
                        }
                    }else {
                        showShortToast(R.string.v_card_empty_tip);
                    }
                }else{
                    handleError(response);
                }
                break;
            case 12037:
                List<GroupRelationInfo> users = ((UserBaseInfoResp) response.getData()).users;
                // With no users the method returns early, so no tabs or fragments are set.
                if (Utility.isEmpty(users)){
                    return;
                }
                List<GroupRelationInfo.School> data = new ArrayList<>();
                for (GroupRelationInfo user : users) {
                    List<GroupRelationInfo.School> schools = user.schools;
                    if (Utility.isEmpty(schools)){
                        continue;
                    }
                    for (GroupRelationInfo.School school : schools) {
                        // Copies the owner's name, avatar and id onto each school, so the tab
                        // built below still knows which user it belongs to.
                        school.extension = user.name;
                        school.avatar = user.getAvatar();
                        school.userId = user.id;
                    }

                    data.addAll(schools);
                }

                List<TabListData.TabItem.TempletInfo> items = new ArrayList<>();
                TabListData.TabItem.TempletInfo allTemplet;
                for (GroupRelationInfo.School school : data) {
                    allTemplet = new TabListData.TabItem.TempletInfo();
                    // Example: user name "A" with id 42 and school "B" with id 7 gives a tab named
                    // "AB" with groupId "7" and id "42".
                    allTemplet.name = school.extension + school.name;
                    allTemplet.groupId = String.valueOf(school.id);
                    allTemplet.id = String.valueOf(school.userId);
                    items.add(allTemplet);
                }
                // Tabs and fragments come from the same list in the same order, so tab i lines up
                // with fragment i.
                showTabs(items);
                List<Fragment> list = CollectionFactory.newList(items.size());
                for (TabListData.TabItem.TempletInfo templetInfo : items) {
                    // id holds the user id as a string (see above) and is parsed back to a long
                    // for the record fragment.
                    list.add(ConsumptionRecordFragment.newInstance(templetInfo.name, Long.parseLong(templetInfo.id), templetInfo.groupId));
                }
                setFragments(list);
                break;
            default:
                super.handleResponse(response);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ensureHandler();
        BandLogic helper = new BandLogic(this.getActivity().getApplicationContext());
        helper.getUsersByType(getCurrentUserId(), "1240", new WeakRefResponseListener(this));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.title_right_btn: {
                TabListData.TabItem.TempletInfo selectedSchool = this.selectedSchool;
                // Returns without any request when no tab has been selected yet.
                if (selectedSchool == null)return;
                String groupId = selectedSchool.groupId;
                String studentNumber = selectedSchool.id;
                // Both the school id and the user id are needed. If either is empty the click is
                // silently ignored.
                if (StringUtil.isEmpty(groupId) || StringUtil.isEmpty(studentNumber)) return;
                showLoadingRes(R.string.loading_data);
                // The user id is passed as studentNumber. The loading indicator shown just above
                // is dismissed in the 9474 branch of handleResponse.
                new CardPayLogic(getActivity().getApplicationContext()).getCardList(studentNumber, groupId, "card_list", false, getWeakListener());

            }break;
            default:super.onClick(v);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.ll).setVisibility(View.GONE);
        // The payment button is added only when the feature flag check passes. Without it, the
        // title_right_btn branch of onClick has nothing to trigger it.
        if (AppConfig2.FeatureFlags.isEnabled(this.getActivity(), this)) {
            UIAction.setRightTitleButton(view, R.string.v_card_money, this);
        }
    }
}
