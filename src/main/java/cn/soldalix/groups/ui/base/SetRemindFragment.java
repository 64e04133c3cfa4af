/*
 * Lists remind-period categories and submits the one the user picks as a remind setting. After the
 * activity is created, a hint header is added and the category list is requested; the 1280
 * response fills the adapter. A tap stores the chosen category and sends a RemindPayload carrying
 * the message type, the parent id as school id, the category value as period and, when given, the
 * book id. The 352 response returns the category name, either as a local broadcast followed by
 * finishing when opened from search, or as the activity result.
 */
package cn.soldalix.groups.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.soldalix.architecture.comm.KvRecycleViewFragment;
import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CategoryRequestManager;
import cn.soldalix.groups.logic.GroupManager;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.RemindPayload;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.MGReceiver;
import cn.soldalix.groups.utils.ArgumentInjector;
import cn.soldalix.groups.utils.NormalActivityIntents;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.soldalix.SimpleAutowire;

@FragmentName("SetRemindFragment")
public class SetRemindFragment extends KvRecycleViewFragment<CategoryResp.Category> {

    /**
     * Filled by SimpleAutowire from the "message_type" argument; createIntent injects messageType
     * and parentId in that order.
     */
    @SimpleAutowire("message_type")
    String messageType;
    @SimpleAutowire("parent_id")
    String parentId;

    /**
     * Stays null unless "book_id" is present in the arguments.
     */
    private Long bookId;
    private CategoryResp.Category selectedCategory;

    /**
     * True when the arguments contain "search_tag_gradename", whatever its value.
     */
    private boolean fromSearch;

    /**
     * Builds the launch intent for this fragment and injects the two arguments into it.
     */
    public static Intent createIntent(Context context, String messageType, String parentId) {
        Intent intent = NormalActivityIntents.createIntent(context, SetRemindFragment.class);
        ArgumentInjector.injectIntent(intent, SetRemindFragment.class, messageType, parentId);
        return intent;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, CategoryResp.Category item) {
        super.convertItem(holder, item);
        // Each row shows the category name in its key view.
        holder.setText(R.id.key, item.getName());
        holder.setGone(R.id.arrow, false);
        holder.setGone(R.id.value, false);
    }

    @Override
    public void onResponse(Response response) {
        // Requests are told apart by id; any id not handled here goes to the parent class.
        switch (response.getRequestInfo().getRequestId()) {
            case 1280:
                dismissProgress();
                CategoryResp r = (CategoryResp) response.getData();
                // Replaces the list with the returned categories.
                adapter.setNewData(r.getCategorys());
                break;
            case 352:
                dismissProgress();
                // selectedCategory is set in onItemClick before the submit request is sent, so it
                // is set by the time the 352 response comes back for that tap.
                String text = selectedCategory.getName();
                Intent intent = createResultIntent();
                intent.putExtra("text", text);
                // From search, the text goes out as a local broadcast and the screen closes;
                // otherwise it comes back in the result intent under "text".
                if (fromSearch) {
                    MGReceiver.sendStringBroadcast("action_set_remind_data", text);
                    finishCurrent();
                } else {
                    setResultAndFinish(intent);
                }
                break;
            default:
                super.onResponse(response);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.pref_space, null);
        view.setText(R.string.app_remind_hint);
        adapter.addHeaderView(view);

        setupLinearLayoutManager();

        // The category list comes back through the weak listener and is handled by the 1280 branch
        // of onResponse.
        new CategoryRequestManager(getActivity().getApplication()).getCategoryListDefault(getCurrentUserId(),
                0L, "229", getWeakListener());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // bookId stays null when "book_id" is absent, so no id is sent with the setting.
        bookId = arguments.containsKey("book_id") ? Long.valueOf(arguments.getLong("book_id")) : null;
        fromSearch = arguments.containsKey("search_tag_gradename");
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);

        // The loading indicator is dismissed by the 352 branch of onResponse.
        showLoadingRes(R.string.please_wait);
        selectedCategory = (CategoryResp.Category) adapter.getItem(position);
        RemindPayload payload = new RemindPayload();
        payload.remindSets = new RemindPayload.RemindSet();
        RemindPayload.RemindSet remindSet = payload.remindSets;
        // The id is set only when a book id was supplied in the arguments.
        if (bookId != null) {
            remindSet.id = bookId;
        }
        remindSet.appType = messageType;
        remindSet.schoolId = parentId;
        // The chosen category's value becomes the remind period.
        remindSet.period = selectedCategory.getValue();
        new GroupManager(getActivity().getApplication()).submitRemindSetting(payload, getWeakListener());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The format-hint toast is shown each time the view is created.
        showShortToast2(R.string.app_remind_fmt);
    }
}
