/*
 * Searches the current user's groups locally. A GroupAppListLoader loads the group tree,
 * onLoadFinished flattens the children of each top-level entry into allGroups, and search copies
 * the entries whose names contain the typed key into the adapter. search runs from the search bar
 * callbacks, the right title button, the IME search or done action and the hardware search key,
 * and keyword remembers the last key applied so repeats are skipped. When loading finishes while a
 * filter is active, the filter is run again on the new data. Tapping a result opens
 * OEMMainActivity with the group serialized to JSON.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.loader.GroupAppListLoader;
import cn.soldalix.groups.logic.loader.GroupListLoader;
import cn.soldalix.groups.ui.adapter.BaseRVHolderWrapper;
import cn.soldalix.groups.ui.base.BaseListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.ImageLoader;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.StringUtils;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.oem.acvtivity.OEMMainActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

@FragmentName("SeachAllGroupFragment")
public class SearchAllGroupsFragment extends BaseListFragment<GroupListLoader.GroupEntry>
        implements LoaderManager.LoaderCallbacks, SearchBar.OnUserSearchListener, SearchBar.SearchListener {
    /**
     * Created on the first onCreateLoader call and reused afterwards, so a restarted loader keeps
     * the same instance.
     */
    private GroupAppListLoader groupLoader;
    /**
     * Flat list of the child entries of each loaded top-level group. It is null until the first
     * load finishes, so a search before then only clears the list.
     */
    private ArrayList<GroupListLoader.GroupEntry> allGroups;
    /**
     * Last key applied as a filter. search skips a key equal to it, and null makes the next search
     * run.
     */
    private String keyword;
    private EditText textView;

    /**
     * Filters allGroups into the adapter's own data list, so adding to gl changes what the adapter
     * shows once notifyDataSetChanged runs.
     */
    private void search() {
        String key = textView.getText().toString().trim();
        if (StringUtils.isEmpty(key)) {
            showShortToast(R.string.input_key_word);
            return;
        }
        // The key equals the last filter, so the shown results already match and nothing is
        // redone. onSearchCleared and onLoadFinished reset keyword to null to get past this check.
        if (StringUtils.isSame(key, keyword)) {
            return;
        }
        this.keyword = key;
        if (StringUtils.isEmpty(keyword)) {
            showShortToast(R.string.input_key_word);
            return;
        }
        // Old results are dropped before the new matches are added, so each search replaces the
        // list rather than extending it.
        if (StringUtils.isNotEmpty(keyword)) {
            adapter.getData().clear();
        }
        List<GroupListLoader.GroupEntry> gl = adapter.getData();
        if (Utility.isNotEmpty(allGroups)) {
            for (GroupListLoader.GroupEntry g : allGroups) {
                String name = g.getName();
                if (StringUtils.isNotEmpty(name)) {
                    // Case-sensitive substring match: key "Math" matches "Math Club" and "Applied
                    // Math" but not "math club".
                    if (name.contains(key)) {
                        gl.add(g);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }

    }

    public static Intent newIntent(Context context) {
        return NormalActivityIntents.createIntent(context, SearchAllGroupsFragment.class);
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_home_group;
    }

    @Override
    public void convertItem(BaseRVHolderWrapper holder, GroupListLoader.GroupEntry item) {
        super.convertItem(holder, item);
        int defaultCoverRes = UIAction.getDefaultCoverRes(item.getType());
        ImageLoader.displayCover(getActivity(), item.getLogo(), (ImageView) holder.getView(R.id.avatar), defaultCoverRes);
        holder.setText(R.id.name, StringUtils.nullToEmpty(item.getName()));
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // Resetting keyword lets the same text, typed again, pass the duplicate check in search.
        keyword = null;
        adapter.getData().clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        // The passed text is ignored. search reads textView itself, trims it and applies its own
        // empty and duplicate checks.
        search();
    }

    @Override
    public void onUserSearch(SearchBar searchBar, String text) {
        search();
    }

    @Override
    protected void onRightTextClicked(View v, int action) {
        super.onRightTextClicked(v, action);
        search();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager loaderManager = getLoaderManager();
        // Starts the groups loader with this fragment as its callbacks. onCreateLoader builds the
        // loader and onLoadFinished receives its list.
        loaderManager.initLoader(R.id.groups_loader, null, this);
        updateEmptyView();
        hideEmptyView();
        // The hardware search key runs search on key-down. Returning false leaves the event for
        // other handlers.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
                    search();
                }
                return false;
            }
        });
        // textView is already assigned here because onViewCreated runs before onActivityCreated.
        showKeyboard(textView);

    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Only the groups loader id is handled; any other id gets no loader.
        if (id != R.id.groups_loader) {
            return null;
        }
        // Group type codes the loader is asked for. The same list is set whether the loader is new
        // or reused.
        String[] types = {"1", "2", "5", "11","10","9","15","17","19","22","23","21"};
        if (groupLoader == null) {
            groupLoader = new GroupAppListLoader(getAppContext(), getCurrentUserId(), types,null);
            groupLoader.setMine(false);
        } else {
            groupLoader.setTypes(types);
            groupLoader.setMine(false);
            groupLoader.onContentChanged();
        }
        return groupLoader;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        super.onItemClick(adapter, view, position);
        GroupListLoader.GroupEntry group = (GroupListLoader.GroupEntry) adapter.getItem(position);
        // Children are dropped so the JSON holds only this group. This also changes the entry
        // object held in allGroups.
        group.setChildren((ArrayList<GroupListLoader.GroupEntry>) null);
        Intent intent = OEMMainActivity.newIntent(getActivity(), true);
        intent.putExtra("json", GsonUtil.getGson().toJson(group));
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Rebuilds allGroups from the loaded top-level entries. Only their children are kept, and
        // a top-level entry with no children adds nothing.
        if (loader.getId() == R.id.groups_loader) {
            ArrayList<GroupListLoader.GroupEntry> groups = (ArrayList<GroupListLoader.GroupEntry>) data;
            allGroups = new ArrayList<>();
            for (GroupListLoader.GroupEntry group : groups) {
                ArrayList<GroupListLoader.GroupEntry> children = group.getChildren();
                if (Utility.isNotEmpty(children)) {
                    allGroups.addAll(children);
                }
            }
            // If a filter was active, keyword is cleared so search does not skip it as a
            // duplicate, and the current text is filtered against the fresh list. Example: a key
            // "A" typed before loading finished left an empty list, and this rerun fills it.
            if (StringUtils.isNotEmpty(keyword)) {
                keyword = null;
                search();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh mutable list is needed because search clears and adds to adapter.getData()
        // directly.
        adapter.setNewData(new ArrayList<GroupListLoader.GroupEntry>());
        UIAction.setLeftImageButton(view, R.drawable.ic_back, this);
        UIAction.setRightTitleButton(view, R.string.search, this);
        textView = (EditText) view.findViewById(R.id.text);
        SearchBar searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setUserSearchListener(this);
        searchBar.setOnSearchListener(this);
        textView.setHint(R.string.input_key_word);
        // The IME search or done action runs search. Returning false keeps the editor's default
        // handling.
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                }
                return false;
            }
        });
    }

    @Override
    protected int popFragment() {
        return R.layout.pref_rv_with_search_title;
    }
}
