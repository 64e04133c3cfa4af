/*
 * Lists the people attached to one published message and opens message searches for their
 * feedback. onCreate copies the message and group identifiers from the arguments.
 * onActivityCreated then asks CrmManager for the feedback of msgId, and handleResponse loads the
 * people from the reply with request id 3875 into the adapter. The title button searches all
 * replies under the message, while tapping a row narrows that search to the person's user id; both
 * use message type "129001", the type RenmeBexFeelBackFragment gives the feedback it saves.
 */
package app.renmebex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.transport.data.CriticalMissionResp;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.SearchMessage;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.TitleBarFragment;
import cn.soldalix.groups.ui.base.WithAvatarListFragment;
import cn.soldalix.groups.ui.fragment.SearchMessageFragment;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 重点工作详情
 *
 */
@FragmentName("RenmeBexDetailFromUserFragment")
public class RenmeBexDetailFragment extends WithAvatarListFragment<RenmeBexDetailFragment.DetailItem> {

    /**
     * Filled from the arguments in onCreate; msgId is both the id whose feedback is fetched and
     * the parent id for every search started here.
     */
    public String msgId;
    public String groupId;
    public String groupType;
    public String groupName;
    public String groupNumber;

    public RenmeBexDetailFragment() {

    }

    /**
     * Row model for the list; each getter feeds the key, value or icon view of one row.
     */
    public interface DetailItem {
        String getKey();

        String getValue();

        String getIcon();
    }

    /**
     * Builds a title-bar intent carrying the message and group identifiers that onCreate reads
     * back; the caller starts it.
     */
    public static final Intent newIntent(Context context, String msgId, String groupId, String groupNumber, String groupType, String groupName) {
        Intent intent = TitleBarFragment.newNormalIntent(context, RenmeBexDetailFragment.class);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_number", groupNumber);
        intent.putExtra("group_type", groupType);
        intent.putExtra("group_name", groupName);
        return intent;
    }

    @Override
    protected boolean isErrorHandlingEnabled() {
        return true;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, DetailItem item) {
        super.convertItem(holder, item);

        // A null key or value is shown as empty text; the icon string goes to ImageLoader
        // unchanged.
        holder.setText(R.id.key, StringUtils.nullToEmpty(item.getKey()));
        holder.setText(R.id.value, StringUtils.nullToEmpty(item.getValue()));

        ImageView icon = (ImageView) holder.getView(R.id.icon);
        ImageLoader.displayAvatar(getActivity(), item.getIcon(), icon);

    }

    @Override
    protected void handleResponse(Response response) {

        // Replies to any other request id are left to the base class.
        if (response.getRequestInfo().getRequestId()!= 3875) {
            super.handleResponse(response);
            return;
        }

        CriticalMissionResp data = (CriticalMissionResp) response.getData();

        List<CriticalMissionResp.CriticalMissionPerson> persons = data.criticalMissionPersons;
        // A null or empty list leaves the adapter as it was. The copy into an ArrayList of
        // DetailItem compiles only because CriticalMissionPerson implements DetailItem, which the
        // cast in onItemClick relies on.
        if (Utility.isNotEmpty(persons)) {
            adapter.setNewData(new ArrayList<DetailItem>(persons));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments being set, as newIntent's extras provide; any absent extra
        // leaves its field null.
        Bundle arguments = getArguments();
        msgId = arguments.getString("msg_id");
        groupId = arguments.getString("group_id");
        groupNumber = arguments.getString("group_number");
        groupType = arguments.getString("group_type");
        groupName = arguments.getString("group_name");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The handler is ensured before the request goes out with a listener built on this
        // fragment.
        ensureHandler();

        CrmManager crmManager = new CrmManager(getAppContext());
        crmManager.getRenmeBexFeedbacks(msgId, new WeakRefResponseListener(this));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        UIAction.setRightTitleButton(view, R.string.from_feel_back, this);
        UIAction.setTitleRes(this, R.string.action_message_detail);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_right_btn) {
            // Search scoped to this message as parent, feedback type and category 7, with no
            // source filter, so replies from all people are listed.
            SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
            options.setParentId(msgId);
            options.setTitle(getString(R.string.action_message_detail));
            options.setMessageType("129001");
            options.setCategory(7);
            // The search-changed broadcast is sent before the search screen starts.
            Utility.sendSearchChangedBroadcast(getAppContext());
            Intent intent = SearchMessage.createIntentWithOptions(getActivity(), options);
            intent.putExtra("from_where", "1");
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        // Casts the tapped row back to the person type that handleResponse placed in the adapter;
        // its userId becomes the source filter of the search.
        CriticalMissionResp.CriticalMissionPerson criticalMissionPerson = (CriticalMissionResp.CriticalMissionPerson) this.adapter.getItem(position);

        SearchMessageFragment.SearchOptions options = new SearchMessageFragment.SearchOptions(groupId, groupNumber, groupType, groupName);
        options.setParentId(msgId);
        options.setSourceId(String.valueOf(criticalMissionPerson.userId));
        options.setTitle(getString(R.string.action_message_detail));
        options.setMessageType("129001");
        options.setCategory(7);
        Utility.sendSearchChangedBroadcast(getAppContext());
        Intent intent = SearchMessage.createIntentWithOptions(getActivity(), options);
        intent.putExtra("from_where", "1");
        startActivity(intent);
    }

}
