/*
 * Manages a group's custom metadata entries, stored with meta type m_custom, as a list that
 * reloads itself. ClientActivityLoader queries them off the main thread and, through a content
 * observer on the metadata URI, reloads when that data changes; onLoadFinished pushes each result
 * into the base adapter. Tapping a row or the add footer opens an edit screen, with or without the
 * entry's id. A long press opens a delete/cancel menu. Choosing delete sends the entry through
 * CrmManager with status d, and the reply is handled in handleResponse.
 */
package cn.soldalix.groups.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.CrmManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.transport.data.BaseResp;
import cn.soldalix.groups.logic.transport.data.ClientResp;
import cn.soldalix.groups.logic.transport.data.MetaData;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.ui.EditSingleText;
import cn.soldalix.groups.ui.NormalActivity;
import cn.soldalix.groups.ui.adapter.KeyValueAdapter;
import cn.soldalix.groups.ui.view.OptionPicker;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;

import java.util.ArrayList;

@FragmentName("ClientActivityManagerFragment")
public class ClientActivityManagerFragment extends BaseListFragment<ContentQueries.MessageExt> implements AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<ArrayList<ContentQueries.MessageExt>>, OptionPicker.OnOptionSelectedListener {

    /**
     * Required argument: onCreate closes the screen when it is empty, and it is sent with every
     * edit and delete.
     */
    private String groupNumber;

    /**
     * Built once in showItemMenu, then dismissed and dropped in onDestroyView.
     */
    private OptionPicker actionDialog;

    /**
     * Row the menu acts on. It is set on each long press, even while the menu is already open.
     */
    private ContentQueries.MessageExt selectedItem;

    private ClientActivityLoader loader;

    private void showItemMenu(ContentQueries.MessageExt item) {
        selectedItem = item;
        // A menu already on screen is kept, and the new selection still takes effect because
        // selectedItem was set first.
        if (actionDialog != null && actionDialog.isShowing()) {
            return;
        }
        if (actionDialog == null) {
            actionDialog = new OptionPicker(getActivity());
            actionDialog.setOnOptionSelectedListener(this);
            // onOptionSelected checks these ids, and only id 0 acts.
            actionDialog.addItem(0, R.string.delete);
            actionDialog.addItem(1, R.string.cancel);
        }
        actionDialog.show();
    }

    /**
     * 添加列表尾部的"添加活动名"项
     */
    protected void addAddItemFooter() {
        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.pref_item, listView, false);
        TextView text = (TextView) footerView.findViewById(R.id.key);
        text.setText(R.string.crm_client_info_activity_add);
        // A click on the footer's item view reaches onClick, which opens the edit screen for a new
        // entry.
        footerView.findViewById(R.id.item).setOnClickListener(this);
        UIAction.setBackgroundKeepPadding(footerView, R.drawable.bg_pref_item_divider_none);
        listView.addFooterView(footerView);
    }

    @Override
    protected CharSequence getItemText(ContentQueries.MessageExt item) {
        return item.getKey();
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ContentQueries.MessageExt>> loader, ArrayList<ContentQueries.MessageExt> data) {
        // Each load replaces the whole list.
        KeyValueAdapter<ContentQueries.MessageExt> adapter = getAdapter();
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onOptionSelected(OptionPicker dialog, OptionPicker.OptionItem item) {
        // Only delete from this fragment's own menu acts; cancel, or any other picker, does
        // nothing here.
        if (dialog == actionDialog && item.getId() == 0) {
            if (selectedItem == null) {
                return;
            }
            // 生成参数
            MetaData metaData = new MetaData();
            // 主键
            if (!StringUtils.isEmpty(selectedItem.getMId())) {
                // The key comes from the entry's mId, which must parse as a long. With no mId the
                // id stays unset.
                metaData.setId(Long.parseLong(selectedItem.getMId()));
            }
            // 类型
            metaData.setMetaType("m_custom");
            // 群组号
            metaData.setExtension(groupNumber);
            // 状态
            metaData.setStatus("d");

            // A one-element batch holding the entry flagged d, of type m_custom, for this group.
            ArrayList<MetaData> metas = new ArrayList<>(1);
            metas.add(metaData);

            ensureHandler();

            // This progress is dismissed by the 3843 branch of handleResponse.
            showLoadingWithId(R.string.submitting_data, false);
            new CrmManager(getActivity().getApplicationContext())
                    .updateMetaDatas(metas, groupNumber, getCurrentUserId(), new WeakRefResponseListener(this));
        }
    }

    @Override
    protected void handleResponse(Response response) {
        // Replies arriving after the fragment is detached are dropped.
        if (!isAdded()) {
            return;
        }
        int requestId = response.getRequestInfo().getRequestId();
        if (requestId != 3843) {
            super.handleResponse(response);
        } else {
            dismissProgress();
            BaseResp resp = (ClientResp) response.getData();
            // Code 1 needs no message. A missing body or any other code shows the response
            // message.
            if (resp != null && resp.getCode() == 1) {
                // NOP
            } else {
                UIAction.showResponseMessage(this, getActivity(), response, 0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        addAddItemFooter();
        listView.setOnItemLongClickListener(this);
        super.onActivityCreated(savedInstanceState);
        // Loader id 1 matches the case in onCreateLoader and the id destroyed in onDestroyView.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item) {
            // 添加
            Intent intent = NormalActivity.createClientActivityEditIntent(getActivity(), groupNumber, null);
            // New entries open with a null id and no starting text, whereas onItemClick passes the
            // row's id and key.
            EditSingleText.putTextExtras(intent,
                    getString(R.string.crm_client_info_activity_add),
                    null,
                    getString(R.string.crm_client_info_activity_name),
                    R.string.crm_client_info_action_name_empty,
                    getString(R.string.crm_client_info_action_name_empty),
                    1, true, 16);
            startActivity(intent);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        groupNumber = args.getString("group_number");
        if (StringUtils.isEmpty(groupNumber)) {
            finishCurrent();
        }
    }

    @Override
    public Loader<ArrayList<ContentQueries.MessageExt>> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1: {
                // A repeat call for id 1 reuses the loader and marks its content changed so it
                // reloads; any other id gets null.
                if (loader == null) {
                    loader = new ClientActivityLoader(getActivity(), groupNumber, getCurrentUserId());
                } else {
                    loader.onContentChanged();
                }
                return loader;
            }
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loader 1 is dropped with the view, and the next onActivityCreated creates or refreshes
        // it again.
        getLoaderManager().destroyLoader(1);

        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            // Positions below the header count are headers and open nothing.
            if (position - count < 0) {
                // Clicked on header
                return;
            }
        }

        ContentQueries.MessageExt item = (ContentQueries.MessageExt) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }

        Intent intent = NormalActivity.createClientActivityEditIntent(getActivity(), groupNumber, item.getMId());
        EditSingleText.putTextExtras(intent,
                getString(R.string.crm_client_info_activity_add),
                item.getKey(),
                getString(R.string.crm_client_info_activity_name),
                R.string.crm_client_info_action_name_empty,
                getString(R.string.crm_client_info_action_name_empty),
                1, true, 16);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Returns false for header rows and null items so default handling continues, and true
        // once the menu opens, consuming the press.
        if (parent instanceof ListView) {
            int count = ((ListView) parent).getHeaderViewsCount();
            if (position - count < 0) {
                // Clicked on header
                return false;
            }
        }

        ContentQueries.MessageExt item = (ContentQueries.MessageExt) parent.getItemAtPosition(position);
        if (item == null) {
            return false;
        }
        showItemMenu(item);
        return true;
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ContentQueries.MessageExt>> loader) {
    }

    @Override
    protected int getTitleResId() {
        return R.string.crm_client_info_manager_title;
    }

    /**
     * Loads the m_custom entries of one group owned by one user.
     */
    public static class ClientActivityLoader extends ListLoader<ContentQueries.MessageExt> {

        private String groupNumber;

        private String ownerId;

        public ClientActivityLoader(Context context, String groupNumber, String ownerId) {
            super(context);
            this.groupNumber = groupNumber;
            this.ownerId = ownerId;
            // Reloads triggered by content changes come at most once per 200 ms.
            setUpdateThrottle(200);
        }

        @Override
        protected Loader<ArrayList<ContentQueries.MessageExt>>.ForceLoadContentObserver createObserver() {
            Loader.ForceLoadContentObserver observer = new Loader.ForceLoadContentObserver();
            // notifyForDescendants is true, so a change under any child of the metadata URI also
            // forces a reload.
            getContext().getContentResolver().registerContentObserver(ClassTreeContract.MdUris.contentUri, true, observer);
            return observer;
        }

        @Override
        public ArrayList<ContentQueries.MessageExt> loadInBackground() {
            // Runs on the loader's background thread.
            return ContentQueries.MessageExt.queryByArgs(getContext(), groupNumber, new String[]{"m_custom"}, ownerId);
        }
    }
}
