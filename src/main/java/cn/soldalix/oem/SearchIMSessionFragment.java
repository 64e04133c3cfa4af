/*
 * Reuses the IM session list screen to search a fixed set of sessions passed in as a JSON array.
 * When the sessions loader finishes, the JSON argument is parsed into sessions2 and the loaded
 * data is not handed to the base class. Typing filters sessions2 by name, ignoring case, and shows
 * the matches. The right title button, the IME search or done action and the hardware search key
 * run the same filter on the current text, and clearing shows an empty list. showSessions shows or
 * hides the empty view before delegating to the base class.
 */
package cn.soldalix.oem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import cn.soldalix.groups.R;
import cn.soldalix.groups.ui.fragment.IMSessionListFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;
import cn.soldalix.groups.utils.KeyboardUtils;
import cn.soldalix.groups.utils.NormalActivityIntents;
import cn.soldalix.groups.utils.UIAction;
import cn.soldalix.groups.utils.Utility;
import cn.soldalix.groups.utils.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索IM单聊和群聊
 */
@FragmentName("SearchAllIMSessionFragment")
public class SearchIMSessionFragment extends IMSessionListFragment implements SearchBar.OnSearchListener {

    /**
     * Sessions parsed from the JSON argument, and the only list filterSessions searches. It stays
     * null when the argument is empty.
     */
    private List<SessionLoader.SessionItem> sessions2;
    /**
     * JSON array of session items, read from the "json" argument in onCreate.
     */
    private String jsonArgument;

    public static Intent newIntent(Context context, String json) {
        Intent intent = NormalActivityIntents.createIntent(context, SearchIMSessionFragment.class);
        intent.putExtra("json", json);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Arguments must be present here. newIntent stores the JSON under the same key.
        jsonArgument = arguments.getString("json");
    }

    @Override
    public synchronized void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case R.id.loader_id_sessions:
                // For the sessions loader, the loaded data is not passed to super; the searchable
                // list comes from the JSON argument instead.
                if (cn.soldalix.groups.utils.StringUtils.isNotEmpty(jsonArgument)) {
                    sessions2 = Utility.parseArrayList(jsonArgument, SessionLoader.SessionItem.class);
                }
                break;
            default:
                super.onLoadFinished(loader, data);
                break;
        }
    }

    /**
     * Has no body. The search bar is taken from the layout in onViewCreated instead.
     */
    @Override
    protected void addSearchBar() {

    }

    @Override
    protected void showSessions(ArrayList<SessionLoader.SessionItem> data) {
        // Null or empty data shows R.id.empty_view and anything else hides it, before the base
        // class displays the list.
        if (!Utility.isNotEmpty(data)) {
            ViewUtil.setVisibleIfHidden(getView().findViewById(R.id.empty_view));
        } else {
            ViewUtil.hideIfVisible(getView().findViewById(R.id.empty_view));
        }
        super.showSessions(data);
    }

    private void triggerSearch() {
        // Empty text shows an empty list. Otherwise the text is filtered the same way as a typed
        // change.
        String text = searchBar.getEditText().getText().toString();
        if (!cn.soldalix.groups.utils.StringUtils.isEmpty(text)) {
            filterSessions(text);
        } else {
            showSessions((ArrayList)null);
        }
    }

    @Override
    public void onSearchCleared(SearchBar searchBar) {
        // searching is an inherited flag: false once cleared, true while text is being filtered.
        searching = false;
        showSessions((ArrayList)null);
    }

    @Override
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        searching = true;
        filterSessions(text);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.title_right_btn:
                triggerSearch();
                break;
        }
    }

    private void filterSessions(CharSequence s) {
        // filtered stays null when nothing matches, which showSessions treats as empty. Matching
        // ignores case: "team" finds "Project TEAM".
        ArrayList<SessionLoader.SessionItem> filtered = null;
        List<SessionLoader.SessionItem> original = sessions2;
        if (Utility.isNotEmpty(original)) {
            s = s.toString().toLowerCase();
            for (SessionLoader.SessionItem item : original) {
                String name = item.getName();
                if (name != null) {
                    if (name.toLowerCase().contains(s)) {
                        if (filtered == null) {
                            filtered = new ArrayList<SessionLoader.SessionItem>();
                        }
                        filtered.add(item);
                    }
                }
            }
        }
        // The list's own empty view is detached, so only the visibility set in showSessions
        // decides whether empty_view shows.
        if (listView.getEmptyView() != null) {
            listView.setEmptyView(null);
        }
        showSessions(filtered);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIAction.hideView(view, R.id.title_right_img_btn);
        // The right image button is hidden and replaced by a text search button, which onClick
        // handles.
        UIAction.setRightTitleButton(view, R.string.search, this);
        searchBar = (SearchBar) view.findViewById(R.id.search_bar);
        searchBar.setOnSearchListener(this);

        // Posted with a 100 ms delay so the keyboard request runs after the view is attached.
        searchBar.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(getActivity(), searchBar.getEditText());
            }
        }, 100);
        searchBar.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    triggerSearch();
                }
                return false;
            }
        });
        // The hardware search key on key-up runs the same search. Returning false leaves the event
        // unconsumed.
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    triggerSearch();
                }
                return false;
            }
        });


    }

    @Override
    protected int finishActivity() {
        return R.layout.pref_list_with_search;
    }
}
