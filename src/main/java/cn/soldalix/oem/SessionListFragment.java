/*
 * Extends the IM session list so that home items from MainActivity that have no session yet appear
 * as placeholder sessions. After the base class filters the loaded sessions, filterSessions copies
 * the home items and collects the entries already matched by a session id or by type "5" or "23".
 * It then removes those entries from the copy and appends one placeholder per remaining entry. The
 * left title button requests the camera permission, and the search container sends the current
 * sessions as JSON to the search screen.
 */
package cn.soldalix.oem;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.scan.SmartScanTabFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.Constants;
import cn.soldalix.groups.logic.UserInfo;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.PermissionManager;
import cn.soldalix.groups.utils.PreferenceUtils;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.acvtivity.MainActivity;

import java.util.ArrayList;
import java.util.List;

@FragmentName("YDIMSessionListFragment")
public class SessionListFragment extends IMSessionListFragment {

    /**
     * Returns a copy of contactList and adds to matchedContact the entries treated as already
     * having a session. The copy keeps the activity's own list intact when buildSessionItems
     * removes entries from it. If sessions is empty, nothing is matched, so every entry, including
     * types "5" and "23", later gets a placeholder.
     */
    private List<GroupListLoader.GroupEntry> filterMatchedContacts(ArrayList<IMSessionListFragment.SessionLoader.SessionItem> sessions, List<GroupListLoader.GroupEntry> contactList, List<GroupListLoader.GroupEntry> matchedContact) {
        ArrayList<GroupListLoader.GroupEntry> recentContacts = new ArrayList<GroupListLoader.GroupEntry>(contactList);
        // 只过滤掉当前已经有的会话
        if (Utility.isNotEmpty(sessions)) {
            boolean isContained;
            for (GroupListLoader.GroupEntry contactItem : recentContacts) {
                // Entries of type "5" or "23" keep this true and count as matched without any
                // lookup. Other types match only when some session id equals their number.
                isContained = true;
                String number = contactItem.getNumber();
                if (!"5".equals(contactItem.getType())) {
                    if (!"23".equals(contactItem.getType())) {
                        isContained = false;
                        // For example, with sessions A and B and contacts A (type 1), C (type 1)
                        // and D (type 5), A and D are matched and only C is left for a
                        // placeholder.
                        for (IMSessionListFragment.SessionLoader.SessionItem session : sessions) {
                            if (StringUtils.isEqual(number, session.getSessionId())) {
                                isContained = true;
                                break;
                            }
                        }
                    }
                }
                if (isContained) {
                    matchedContact.add(contactItem);
                }
            }
        }
        return recentContacts;
    }

    /**
     * Changes both lists. contactList loses every entry equal to a matched one, and sessions gains
     * one placeholder per remaining entry, after the existing sessions.
     */
    private void buildSessionItems(ArrayList<IMSessionListFragment.SessionLoader.SessionItem> sessions, List<GroupListLoader.GroupEntry> matchedContact, List<GroupListLoader.GroupEntry> contactList) {
        if (Utility.isNotEmpty(matchedContact)) {
            contactList.removeAll(matchedContact);
        }
        if (Utility.isNotEmpty(contactList)) {
            for (GroupListLoader.GroupEntry val : contactList) {
                // Both the id and the group number are the entry's number, and the content is
                // chat_group_title_fmt filled with its name. The time is 0, while send status -15,
                // session type "1008" and the DISABLED flag are fixed values.
                IMSessionListFragment.SessionLoader.SessionItem sessionItem = new IMSessionListFragment.SessionLoader.SessionItem();
                sessionItem.setSessionId(val.getNumber());
                sessionItem.setName(val.getName());
                sessionItem.setAvatar(val.getLogo());
                sessionItem.setMsgType(null);
                String content = getString(R.string.chat_group_title_fmt, val.getName());
                sessionItem.setContent(content);
                sessionItem.setTime(0l);
                sessionItem.setGroupNumber(val.getNumber());
                sessionItem.setSendStatus(-15);
                sessionItem.setSessionType("1008");
                sessionItem.setFlag(Constants.ToggleState.DISABLED.intValue());
                sessions.add(sessionItem);
            }
        }
    }

    public static SessionListFragment newInstance() {
        Bundle args = new Bundle();
        SessionListFragment fragment = new SessionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void addSearchBar() {

    }

    @Override
    protected int finishActivity() {
        return R.layout.im_list_layout;
    }

    @Override
    protected void initLoaders() {
        super.initLoaders();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        String school = UserInfo.getInstance().getSchool();
        // School values "1" and "2" open SmartScanTabFragment. Any other value opens the normal
        // scan intent with scan_result set to true.
        if (PreferenceUtils.ObjectHelper.safeEquals(school, "1") || PreferenceUtils.ObjectHelper.safeEquals(school, "2")) {
            SmartScanTabFragment.start(getActivity(), null);
        } else {
            Intent i = NormalActivity.newScanIntent(getActivity());
            i.putExtra("scan_result", true);
            startActivity(i);
        }
    }

    @Override
    protected void filterSessions(ArrayList<IMSessionListFragment.SessionLoader.SessionItem> sessions) {
        // The base filtering runs first, so the placeholders are added after it and are not passed
        // through it.
        super.filterSessions(sessions);
        // The cast requires the host to be MainActivity, which supplies the home items.
        MainActivity activity = (MainActivity) getActivity();
        List<GroupListLoader.GroupEntry> contactList = activity.getHomeItems();
        if (Utility.isNotEmpty(contactList)) {
            ArrayList<GroupListLoader.GroupEntry> matchedContact = new ArrayList<>();
            List<GroupListLoader.GroupEntry> recentContacts = filterMatchedContacts(sessions, contactList, matchedContact);
            buildSessionItems(sessions, matchedContact, recentContacts);
        }
    }

    @Override
    protected boolean isNormalActivity() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        switch (vid) {
            case R.id.title_left_img_btn:
                PermissionManager manager = PermissionManager.getInstance();
                // Finish-on-cancel is turned off on the PermissionManager instance before
                // requesting CAMERA, and a denial arrives in onPermissionsDenied.
                manager.setFinishOnCancel(false);
                manager.requestPermissionsFragment(this, "android.permission.CAMERA");
                break;
            case R.id.container:
                ArrayList<IMSessionListFragment.SessionLoader.SessionItem> sessions = getSessions();
                // initData stays null when there are no sessions, so the search screen gets no
                // initial data rather than an empty JSON array.
                String initData = null;
                if (Utility.isNotEmpty(sessions)) {
                    initData = GsonUtil.getGson().toJson(sessions);
                }
                startActivity(SearchIMSessionFragment.newIntent(getActivity(), initData));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The add button and the search container both send their clicks to onClick, where the
        // container opens the session search.
        UIAction.setRightImageButton(view, R.drawable.ic_home_page_add, this);
        view.findViewById(R.id.container).setOnClickListener(this);
        View btnContainer = view.findViewById(R.id.img_btn_container);
        btnContainer.setVisibility(View.VISIBLE);
        TextView hintTextView = (TextView) view.findViewById(R.id.hint);
        // The hint is search_message_hint with the private-message string inserted.
        hintTextView.setText(getStringWithArg(R.string.search_message_hint, R.string.main_left_menu_act_private_msg));
    }
}
