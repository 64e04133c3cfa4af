/*
 * Hosts up to three selection pages for group members, a name list, a number list and a seat grid,
 * switched by a ViewPager and a RadioGroup kept in step. Pages are built in onViewCreated from the
 * option read in onCreate, and once every page reports it was created, cached member data is
 * applied and a fresh member list is requested. handleResponse applies the reply through
 * applyRelationData, which filters by role, marks earlier picks and feeds each page. All pages
 * share selectedSet, and a change confirmed on one page makes the others update their check marks
 * and refresh. The shown page index is saved per user and restored next time.
 */
package cn.soldalix.groups.ui.userselect.fragment2;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.UserPrefsCache;
import cn.soldalix.groups.logic.transport.data.GroupRelationData;
import cn.soldalix.groups.logic.transport.data.GroupRelationInfo;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.userselect.child.NumberSelectFragment;
import cn.soldalix.groups.ui.userselect.child.SeatSelectFragment;
import cn.soldalix.groups.ui.userselect.child.UserListSelectFragment;
import cn.soldalix.groups.ui.userselect.listener.ItemClickHandler;
import cn.soldalix.groups.ui.userselect.listener.OnSelectionChangedListener;
import cn.soldalix.groups.ui.userselect.util.SelectionUtils;
import cn.soldalix.groups.ui.userselect.util.UserSelectOption;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * onItemSelected and onSearchKeyword do nothing here, so selection by item and keyword search take
 * effect only where a subclass overrides them.
 */
public abstract class UserSelectTabFragment extends TitleBarFragment implements RadioGroup.OnCheckedChangeListener, ViewPager.OnPageChangeListener,ItemClickHandler,OnSelectionChangedListener {

    /**
     * Read from the "option" argument in onCreate; the fragment finishes when it is missing.
     */
    protected UserSelectOption option;

    /**
     * Shared by all pages; membership goes through GroupRelationInfo equals and hashCode, so an
     * entry picked twice is kept once.
     */
    protected Set<GroupRelationInfo> selectedSet=new HashSet<>();

    public Set<GroupRelationInfo> getSelectedSet() {
        return selectedSet;
    }

    public UserSelectOption getOption() {
        return option;
    }

    /**
     * Copied into the list page's arguments as "user_voice_input".
     */
    private boolean voiceInput;

    public boolean isVoiceListEnabled(){
        return listFragment.isSelectAllChecked();
    }

    private ViewPager viewPager;
    private RadioGroup radioGroup;
    /**
     * Pages in display order; its indexes are the ViewPager positions used by onCheckedChanged and
     * onPageSelected.
     */
    public ArrayList<BaseSelectFragment> pageFragments;
    /**
     * Gets one entry per page whose OnCreatedListener fired; loading starts when its size reaches
     * the page count.
     */
    public ArrayList<Boolean> pageReady;
    private TabPagerAdapter pagerAdapter;
    /**
     * Role-filtered members from the last applyRelationData, used to mark earlier picks.
     */
    private List<GroupRelationInfo> mergedList;
    private List<GroupRelationInfo> nameList;
    private List<GroupRelationInfo> teacherList;
    private List<GroupRelationInfo> classList;
    private List<GroupRelationInfo> otherList;

    private NumberSelectFragment numberFragment;
    private SeatSelectFragment seatFragment;
    private UserListSelectFragment listFragment;
    protected void resetListState(){
        listFragment.setShowValue(false);
    }
    protected void showNumberLoading(){
        numberFragment.setShowValue(true);
    }

    @Override
    protected int popFragment() {
        return R.layout.student_select_root;
    }

    public  ArrayList<String> getFilterTypes(){
        return option.roleTypes;
    }


    /**
     * False when the role types include the student role; then the number and seat pages are not
     * added and the student list is not handed to them.
     */
    public boolean canSelectByName() {

        return !SelectionUtils.containsStudentRole(getFilterTypes());
    }

    @Override
    public void onItemSelected(GroupRelationInfo item, BaseSelectFragment fragment, int position) {

    }

    /**
     * Can run twice per load, first with cached data and then with the server reply; each run
     * rebuilds mergedList from the four lists, skipping a list when its role check matches or it
     * is empty.
     */
    public void applyRelationData(GroupRelationData data){
        mergedList=new ArrayList<>();
        nameList=data.getStudents();
        teacherList=data.getGroups();
        classList=data.getRelations();
        otherList=data.getParents();
        if(!SelectionUtils.containsParentRole(getFilterTypes())&&  Utility.isNotEmpty(teacherList)) {
            mergedList.addAll(teacherList);
        }
        if(!SelectionUtils.containsManagerRole(getFilterTypes()) && Utility.isNotEmpty(classList) ){
            mergedList.addAll(classList);
        }

        if(!SelectionUtils.containsTeacherRole(getFilterTypes()) && Utility.isNotEmpty(otherList)){
            mergedList.addAll(otherList);
        }
        if(!SelectionUtils.containsStudentRole(getFilterTypes())&&  Utility.isNotEmpty(nameList)){
            mergedList.addAll(nameList);
        }
        // mark the previously chosen members as selected, each one only once
        List<GroupRelationInfo> oldInfos=getOption().getMembers();
        if(Utility.isNotEmpty(oldInfos)){
            // The copy lets matches be removed without touching the option's own member list.
            oldInfos=new ArrayList<>(oldInfos);
            for(GroupRelationInfo infot:mergedList){
                if(oldInfos.isEmpty()){
                    break;
                }
                for(Iterator<GroupRelationInfo> iterator=oldInfos.iterator();iterator.hasNext();){
                    GroupRelationInfo oldInfo= iterator.next();
                    // A match on user id or id selects the old entry and flags the merged one;
                    // removing it pairs each old member with at most one merged entry. Example:
                    // old [A, B] against merged [A, B, C] flags the first two and breaks before C.
                    if(infot.getUserId().equals(oldInfo.getUserId())||infot.getId().equals(oldInfo.getId())){
                        addSelected(oldInfo);
                        infot.setIsSelect(true);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        if(!SelectionUtils.containsStudentRole(getFilterTypes()) && Utility.isNotEmpty(nameList)) {
            if (getOption().showFriends) {
                // The seat grid gets its size before its data, because setSeatDatas lays out the
                // grid with that size.
                seatFragment.setSeatPosition(data.maxRow, data.maxColumn);
                seatFragment.setSeatDatas(nameList);
            }
            if (numberFragment != null) {
                numberFragment.refreshUsers(nameList);
            }
        }
        // The list page filters the four lists itself with the same role rules.
        if(listFragment!=null){
           listFragment.filterLists(getFilterTypes(),teacherList,classList,otherList,nameList);

        }
    }
    /**
     * Marks the confirmed entries selected and adds them to the shared set, has every other page
     * update its check marks, then refreshes all pages.
     */
    @Override
    public void onSelectionsConfirmed(List<GroupRelationInfo> data, BaseSelectFragment currentFragment) {
        SelectionUtils.setAllSelected(data,true);

        addAllSelected(data);
        for(BaseSelectFragment baseSelectFragment:pageFragments){
            if(baseSelectFragment==currentFragment){
                continue;
            }else{
                baseSelectFragment.updateCheckState();
            }
        }
        resetOtherPages(null);

    }
    /**
     * Acts only when isSelected is true: the entries are unmarked and removed from the set, the
     * other pages update their check marks and all pages refresh; with false nothing happens.
     */
    @Override
    public void onSelectionsChanged(List<GroupRelationInfo> data, boolean isSelected, BaseSelectFragment currentFragment) {
        if(isSelected){
            SelectionUtils.setAllSelected(data,false);
            removeAllSelected(data);
            for(BaseSelectFragment baseSelectFragment:pageFragments){
                if(baseSelectFragment==currentFragment){
                    continue;
                }else{
                    baseSelectFragment.updateCheckState();
                }
            }
            resetOtherPages(null);
        }
    }


    /**
     * A null sender refreshes every page; otherwise the sender is skipped.
     */
    public void resetOtherPages(BaseSelectFragment sender){
        for(BaseSelectFragment target:pageFragments){
            if(sender!=null &&target==sender){
                continue;
            }else{
                target.refreshList();
            }
        }
    }
    /**
     * Every page, the sender included, refreshes the one item.
     */
    public void addToOtherPages(BaseSelectFragment sender, GroupRelationInfo info){
        for(BaseSelectFragment target:pageFragments){
            target.refreshItem(info);
        }
    }
    public void addSelected(GroupRelationInfo groupRelationInfo){
        selectedSet.add(groupRelationInfo);
    }
    public void addAllSelected(List<GroupRelationInfo> datas){
        selectedSet.addAll(datas);
    }

    public void removeSelected(GroupRelationInfo groupRelationInfo){
        selectedSet.remove(groupRelationInfo);
    }
    public void removeAllSelected(List<GroupRelationInfo> datas){
        selectedSet.removeAll(datas);
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies that arrive after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        Request requestInfo = response.getRequestInfo();
        int requestId = requestInfo.getRequestId();
        // 333 carries the member list; on a failed reply only the progress closes, leaving any
        // cached data already applied. Other request ids are not handled here.
        if(requestId==333) {
            GroupRelationData data = (GroupRelationData) response.getData();
            if(data==null||data.getCode()!=1){
                dismissProgress();
                return;
            }

            applyRelationData(data);
            dismissProgress();
        }

    }

    /**
     * The list page calls this after a voice match selects users.
     */
    public void onSearchKeyword(String keyword) {

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String ownerId = getOption().ownerId;
        if (StringUtils.isNotEmpty(ownerId)) {
            UIAction.setTitleText(this, ownerId);
        }

        String extraId = getOption().extraId;
        if (StringUtils.isNotEmpty(extraId)) {
            UIAction.setSubTitleText(this, extraId);
        }

        // Keeps the keyboard hidden on entry and resizes the window when it shows.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The progress is closed in handleResponse when the member list reply arrives.
        showLoadingWithId(R.string.loading_data, true);
    }

    /**
     * Maps the checked button to its page; the guard ends the round trip with onPageSelected,
     * which checks the button again for the page already shown.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Indexes follow the position of each page in pageFragments.
        int index;
        if (checkedId == R.id.rb_name) {
            index = pageFragments.indexOf(listFragment);
        } else if (checkedId == R.id.rb_number) {
            index = pageFragments.indexOf(numberFragment);
        }  else {
            index = pageFragments.indexOf(seatFragment);
        }
        if (viewPager.getCurrentItem() != index) {
            viewPager.setCurrentItem(index);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            option = bundle.getParcelable("option");
            voiceInput=bundle.getBoolean("user_voice_input",false);
            // Without an option the pages cannot be built, so the screen closes.
            if (option == null) {
                finishCurrent();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the buttons in step with swipes and saves the position for the current user, which
     * onViewCreated restores.
     */
    @Override
    public void onPageSelected(int position) {
        int buttonId;
        if (pageFragments.get(position) == listFragment) {
            buttonId = R.id.rb_name;
        } else if (pageFragments.get(position) == numberFragment) {
            buttonId = R.id.rb_number;
        }  else {
            buttonId = R.id.rb_seat;
        }
        radioGroup.check(buttonId);

        UserPrefsCache.saveUserSelectIndex(getActivity(), getCurrentUserId(), position);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = (ViewPager) findViewInRoot(R.id.vp);
        radioGroup = (RadioGroup) findViewInRoot(R.id.rg);
        radioGroup.setOnCheckedChangeListener(this);

        // Pages are added in list, number, seat order.
        pageFragments =new ArrayList<>(3);
        pageReady=new ArrayList<>(3);
        if(getOption().showGroups) {
            Bundle args;
            listFragment = new UserListSelectFragment();
                args = new Bundle();
                args.putBoolean("user_voice_input",voiceInput);
                listFragment.setArguments(args);
                resetListState();
            pageFragments.add(listFragment);
            radioGroup.findViewById(R.id.rb_name).setVisibility(View.VISIBLE);

        }
        if(getOption().showMembers && canSelectByName()) {
            numberFragment = new NumberSelectFragment();
            showNumberLoading();
            radioGroup.findViewById(R.id.rb_number).setVisibility(View.VISIBLE);
            pageFragments.add(numberFragment);

        }

        if(getOption().showFriends && canSelectByName()) {
            seatFragment = new SeatSelectFragment();
            radioGroup.findViewById(R.id.rb_seat).setVisibility(View.VISIBLE);
            pageFragments.add(seatFragment);


        }
        // The button row shows only when more than one page exists.
        radioGroup.setVisibility((pageFragments.size()>1?View.VISIBLE:View.GONE));
        for(BaseSelectFragment fragment:pageFragments){
            // Each page gets this fragment as its handler and the shared option before it is
            // attached.
            fragment.onSingleSelected(this);
            fragment.setSelectOption(getOption());
            fragment.setSelectHandler(this);
            fragment.setCreatedListener(new BaseSelectFragment.OnCreatedListener() {
                @Override
                public void onCreated() {
                    pageReady.add(true);
                    // once every page exists, show the cached list and then reload it from the server
                    if(pageReady.size()==pageFragments.size()){
                        String key = GroupManager.buildGroupFileKey(getCurrentUserId(), "get_user_list", getOption().groupId, null);
                        // The cache key combines the user id, "get_user_list" and the group id, so
                        // cached lists are kept per user and group.
                        GroupRelationData data = Utility.readCacheFile(getActivity(), getCurrentUserId(), key, GroupRelationData.class);
                        if(data!=null && data.getCode()==1){
                            applyRelationData(data);
                        }
                        ensureHandler();
                        // The reply reaches handleResponse, which applies it over the cached data.
                        new GroupManager(getActivity()).getUserList(getOption().groupId,new WeakRefResponseListener(UserSelectTabFragment.this));
                    }
                }
            });
        }

        pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), pageFragments);
        viewPager.addOnPageChangeListener(this);
        // A limit of 2 keeps all of at most three pages alive, so each page is created, which the
        // load above waits for, and each can take data from applyRelationData.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        int index = UserPrefsCache.loadUserSelectIndex(getActivity(), getCurrentUserId());
        // ViewPager clamps a saved index that lies beyond the last page.
        viewPager.setCurrentItem(index);
    }

    /**
     * Hands out the prebuilt page instances by position; a null list gives zero pages.
     */
    public class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final ArrayList<BaseSelectFragment> fragments;

        public TabPagerAdapter(FragmentManager fm, ArrayList<BaseSelectFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments != null ? fragments.get(position) : null;
        }
    }
}
