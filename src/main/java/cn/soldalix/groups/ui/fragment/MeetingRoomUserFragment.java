/*
 * Lists the users for one meeting category as rows, each titled with a name and valued with a
 * start-to-end time range. onCreate reads the category id and title from the arguments and closes
 * the screen when the id is empty. onActivityCreated shows loading and asks MeetingManager for the
 * users, and the reply comes back through a weak-reference listener to handleResponse.
 * handleResponse fills the adapter that BaseListFragment2 provides.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.MeetingManager;
import cn.soldalix.groups.logic.transport.data.AddressData;
import cn.soldalix.groups.logic.transport.data.AddressRoomResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.UIAction;

import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
@FragmentName("MeetingRoomUserFragment")
public class MeetingRoomUserFragment extends BaseListFragment2<AddressData> {

    /**
     * The category id is the only query parameter for the user request.
     */
    private String categoryId;
    private String title;
    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showLoading();
        MeetingManager meeting = new MeetingManager(getActivity().getApplicationContext());
        // The weak-reference listener lets the fragment be collected while the request is pending,
        // which is why handleResponse checks isAdded.
        meeting.getMeetingUsers(categoryId, new WeakRefResponseListener(this));
    }

    @Override
    protected String getItemValue(AddressData item) {
        final Context appContext = getActivity();
        // A time that does not parse becomes an empty string on its side of the range, instead of
        // failing the row.
        Date startTime = TimeFormatUtil.parseDate(appContext, item.getStartTime());
        Date endTime = TimeFormatUtil.parseDate(appContext, item.getEndTime());
        return appContext.getString(R.string.week_interval_fmt,
                startTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(appContext, startTime.getTime()),
                endTime == null ? "" : TimeFormatUtil.formatRelativeDateTime(appContext, endTime.getTime()));
    }

    @Override
    protected String getItemTitle(AddressData item) {
        return item.getName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        this.categoryId=bundle.getString("category_id");
        this.title=bundle.getString("title");
        // Without a category there is nothing to load, so the screen closes at once.
        if (StringUtils.isEmpty(categoryId)) {
            finishCurrent();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setTitleText(this,title);
    }

    @Override
    protected void handleResponse(Response response) {
        // A reply arriving after the fragment left its activity is dropped, because getActivity
        // and the adapter would no longer be usable.
        if (!isAdded()) {
            return;
        }

        int r = response.getRequestInfo().getRequestId();

        switch (r) {
            case 4097:
                AddressRoomResp result = (AddressRoomResp) response.getData();
                // A missing body or any code other than 1 shows the server message and leaves the
                // list as it was.
                if (result == null || result.getCode() != 1) {
                        UIAction.showResponseMessage(this, getActivity(), response, 0);
                    return;
                }
                List<AddressData> data= result.getList();
                PrefItemAdapter2<AddressData> adapter = getAdapter();
                // The list is replaced with the reply's items, and the view is told to redraw.
                adapter.setItems(data);
                adapter.notifyDataSetChanged();
                break;

            default:
                // Replies to other request ids are left to the base list fragment.
                super.handleResponse(response);
                break;
        }

    }


}
