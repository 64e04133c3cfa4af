/*
 * Lists the positions loaded for a group and returns the clicked VScreen item as the screen's
 * result. The group number comes from the arguments. onActivityCreated looks the group up in the
 * local content store for the current user and asks BookManager for its positions, and
 * handleResponse fills the inherited adapter. The screen finishes when there is no group number or
 * no matching group.
 */
package cn.soldalix.groups.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AdapterView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.BookManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.transport.data.BookData;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.adapter.PrefItemAdapter2;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.TextHelper;
import cn.soldalix.groups.utils.UIAction;

import java.util.List;

@FragmentName("VBookPositionListFragment")
public class VBookPositionListFragment extends BaseListFragment2<BookData.VScreen> {

    private String groupNumber;

    @Override
    protected String getItemTitle(BookData.VScreen item) {
        // Each row shows the item's name only; getItemValue returns null, so no value text is
        // given.
        return item.getName();
    }

    @Override
    protected String getItemValue(BookData.VScreen item) {
        return null;
    }


    @Override
    protected int getItemLayoutRes() {
        return R.layout.pref_item;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        // Needs arguments carrying "group_number"; an empty value finishes the screen.
        groupNumber = data.getString("group_number");
        if(TextHelper.isEmpty(groupNumber)){
            finishCurrent();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookup uses the group number and the current user. The request below sends the
        // group's PId, not its number.
        ContentQueries.GroupInfo2 groupInfo2 = ContentQueries.GroupInfo2.findByNumber(getActivity(),
                ClassTreeContract.GUris.gUri, groupNumber, getCurrentUserId());
        if(groupInfo2 == null) {
            finishCurrent();
            return ;
        }
        ensureHandler();
        BookManager bookManager = new BookManager(getActivity());
        bookManager.loadVscreenPositionList(groupInfo2.getPId(), new WeakRefResponseListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent, view, position, id);
        BookData.VScreen vScreen = (BookData.VScreen)parent.getItemAtPosition(position);
        // The clicked item goes to setResultJson after the base class has handled the click.
        setResultJson(vScreen);
    }

    @Override
    protected int getTitleResId() {
        return R.string.v_book_position;
    }


    @Override
    protected void handleResponse(Response response) {

        // Dropped when detached, since the message display and the adapter update both need the
        // activity.
        if (!isAdded()) {
            return;
        }
        Request request = response.getRequestInfo();
        int action = request.getRequestId();
        // On success the adapter's items are replaced by the response's list. A failure shows the
        // server message and leaves the list unchanged.
        if (action == 7948) {
            BookData bookData = (BookData) response.getData();
            if (bookData != null && bookData.getCode() == 1) {
                List<BookData.VScreen> vScreenList = bookData.getVscreens();
                PrefItemAdapter2<BookData.VScreen> vScreenPrefItemAdapter2 = getAdapter();
                vScreenPrefItemAdapter2.setItems(vScreenList);
                vScreenPrefItemAdapter2.notifyDataSetChanged();
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        } else {
            super.handleResponse(response);
        }
    }
}
