/*
 * Shows the anchor's speaker lists in one RecyclerView under a two-tab TabLayout. One tab holds
 * the current speakers and the other the pending applications, and both lists are read from a
 * MemberManager. onSingleSelected must supply that MemberManager, and setApplyMode should be set,
 * before the view is created, because initViews and refreshTabs read them directly. Tabs are told
 * apart by tags that refreshTabs sets along with count-bearing titles, and currentListKey records
 * which list the adapter holds so that refreshTabs reloads the same one. The speak and cancel
 * buttons on each row are forwarded to the OnSpeakActionListener.
 */
package cn.soldalix.architecture.live;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TabLayout.Tab;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.soldalix.architecture.live.adapter.AnchorSpeakUserAdapter;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.transport.data.LiveRoomResp;
import cn.soldalix.groups.trtc_live.util.MemberManager;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.utils.AppResources;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.UIAction;

import com.chad.library.adapter.base.BaseQuickAdapter;

/**
 * 发言者名单
 *
 */
@FragmentName("SpeakTabFragment")
public class SpeakTabFragment extends TitleBarFragment implements TabLayout.BaseOnTabSelectedListener, BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemChildClickListener {


    protected TabLayout tabLayout;
    protected RecyclerView recyclerView;
    protected AnchorSpeakUserAdapter speakerAdapter;
    /**
     * After refreshTabs this tab carries the tag "live_apply_list_speakers" and the pending count.
     */
    private Tab listSpeakersTab;
    /**
     * After refreshTabs this tab carries the tag "live_list_speakers" and the speaker count.
     */
    private Tab applyListTab;
    /**
     * When true, the view opens on the pending list instead of the speaker list.
     */
    private boolean applyMode;
    private OnSpeakActionListener listener;

    private void initViews(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.speak_list_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        speakerAdapter = new AnchorSpeakUserAdapter();
        recyclerView.setAdapter(speakerAdapter);
        speakerAdapter.setOnItemClickListener(this);
        speakerAdapter.setOnItemChildClickListener(this);
        tabLayout.setVisibility(View.INVISIBLE);
        applyListTab = tabLayout.newTab();
        listSpeakersTab = tabLayout.newTab();
        tabLayout.addTab(applyListTab);
        tabLayout.addTab(listSpeakersTab);
        // This first refreshTabs sets the tab titles and tags that onTabSelected relies on.
        // currentListKey is still null here, so the adapter is loaded by the branch below instead.
        refreshTabs();
        UIAction.adjustTabLayout(tabLayout);
        tabLayout.addOnTabSelectedListener(this);
        // In apply mode the tab tagged for pending applications is selected and the pending list
        // is shown; otherwise the first tab stays selected with the current speakers.
        if (applyMode) {
            listSpeakersTab.select();
            speakerAdapter.setNewData(speakerData.getPendingList());
            currentListKey = "live_apply_list_speakers";
        } else {
            speakerAdapter.setNewData(speakerData.getSpeakList());
            currentListKey = "live_list_speakers";
        }
    }

    public static SpeakTabFragment newInstance() {
        Bundle args = new Bundle();
        SpeakTabFragment fragment = new SpeakTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Source of both lists; it is null until onSingleSelected, and initViews and refreshTabs
     * dereference it without a check.
     */
    private MemberManager speakerData;

    public void setListener(OnSpeakActionListener listener) {
        this.listener = listener;
    }

    public void onSingleSelected(@NonNull MemberManager speakerData) {
        this.speakerData = speakerData;
    }

    @Override
    protected boolean isNormalActivity()
    {
        return false;
    }

    public void setApplyMode(boolean applyMode) {
        this.applyMode = applyMode;
    }

    /**
     * Holds "live_list_speakers" or "live_apply_list_speakers" once initViews runs, and is null
     * before that.
     */
    private String currentListKey;

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // The participant comes from the clicked view's tag. Status 1 asks to speak and 2 asks to
        // cancel; any other status, or a null listener, does nothing.
        LiveRoomResp.LiveParticipant userResp = (LiveRoomResp.LiveParticipant) view.getTag();
        if (userResp.speakBtnStatus == 1) {
            if (listener != null) {
                listener.onSpeak(userResp);
            }
        } else if (userResp.speakBtnStatus == 2) {
            if (listener != null) {
                listener.onCancelSpeak(userResp);
            }
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

    }

    @Override
    public void onTabReselected(Tab tab) {

    }

    @Override
    public void onTabSelected(Tab tab) {
        // The tags compared here are the ones set in refreshTabs, so a tab is matched by its tag
        // and not by its position.
        if ("live_list_speakers".equals(tab.getTag())) {
            speakerAdapter.setNewData(speakerData.getSpeakList());
            currentListKey = "live_list_speakers";
        } else if ("live_apply_list_speakers".equals(tab.getTag())) {
            speakerAdapter.setNewData(speakerData.getPendingList());
            currentListKey = "live_apply_list_speakers";
        }
    }

    @Override
    public void onTabUnselected(Tab tab) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }

    @Override
    protected int popFragment() {
        return R.layout.live_tab_speak_fragment;
    }

    public void refreshTabs() {
        if (!isAdded()) {
            return;
        }
        // refreshTabs returns early when the fragment is not added. Zero counts show as blank, so
        // 0 speakers fill the title format with "" while 4 pending fill it with 4.
        int allSize = speakerData.getSpeakList().size();
        applyListTab.setText(AppResources.getFormattedString(R.string.live_list_speakers,
                new Object[]{allSize == 0 ? "" : allSize})).setTag("live_list_speakers");
        int pendingSize = speakerData.getPendingList().size();
        listSpeakersTab.setText(AppResources.getFormattedString(R.string.live_apply_list_speakers,
                new Object[]{pendingSize != 0 ? pendingSize : ""})).setTag("live_apply_list_speakers");
        // Reloads whichever list currentListKey names, so the visible list picks up changes in the
        // MemberManager.
        if ("live_list_speakers".equals(currentListKey)) {
            speakerAdapter.setNewData(speakerData.getSpeakList());
        } else if ("live_apply_list_speakers".equals(currentListKey)) {
            speakerAdapter.setNewData(speakerData.getPendingList());
        }
    }


    public interface OnSpeakActionListener {
        /**
         * 上台发言。 Speak on the stage.
         */
        void onSpeak(LiveRoomResp.LiveParticipant userMember);

        /**
         * 取消上台发言。 Cancel speeching on the stage
         */
        void onCancelSpeak(LiveRoomResp.LiveParticipant userMember);
    }

}
