package cn.soldalix.groups.ui.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.soldalix.groups.R;
import cn.soldalix.groups.logic.IMManager;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.ui.Chat;
import cn.soldalix.groups.ui.base.BaseFragment;
import cn.soldalix.groups.ui.view.SearchBar;
import cn.soldalix.groups.utils.FragmentName;

/**
 * The user's chats (IM sessions), newest first. Tapping one opens it.
 */
@FragmentName("IMSessionListFragment")
public class IMSessionListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        View.OnClickListener, AdapterView.OnItemClickListener {

    /** The search bar, for the screens that search the sessions. */
    protected SearchBar searchBar;
    /** Whether a search is shown instead of all sessions. */
    protected boolean searching;

    protected ListView listView;
    private final SessionAdapter adapter = new SessionAdapter();
    private ArrayList<SessionLoader.SessionItem> sessions;

    /** The layout; it holds a list with id "list". */
    protected int finishActivity() {
        return R.layout.im_list_layout;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(finishActivity(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ListView) view.findViewById(R.id.list);
        addSearchBar();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.title_left_img_btn).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initLoaders();
    }

    /** Puts a search bar above the sessions; the screens with a search bar of their own leave it out. */
    protected void addSearchBar() {
        if (searchBar != null && listView != null) {
            listView.addHeaderView(searchBar, null, false);
        }
    }

    protected void initLoaders() {
        getLoaderManager().initLoader(R.id.loader_id_sessions, null, this);
    }

    /** The sessions loaded last, or null. */
    public ArrayList<SessionLoader.SessionItem> getSessions() {
        return sessions;
    }

    /** Changes the loaded sessions before they are shown; all are kept here. */
    protected void filterSessions(ArrayList<SessionLoader.SessionItem> sessions) {
    }

    protected void showSessions(ArrayList<SessionLoader.SessionItem> data) {
        adapter.items = data == null ? new ArrayList<SessionLoader.SessionItem>() : data;
        adapter.notifyDataSetChanged();
    }

    public void onSearchCleared(SearchBar searchBar) {
        searching = false;
        showSessions(sessions);
    }

    /** Shows the sessions whose name holds the text. */
    public void onSearchTextChanged(SearchBar searchBar, String text) {
        searching = true;
        ArrayList<SessionLoader.SessionItem> matched = new ArrayList<SessionLoader.SessionItem>();
        if (sessions != null) {
            String lower = text.toLowerCase();
            for (SessionLoader.SessionItem item : sessions) {
                if (item.getName() != null && item.getName().toLowerCase().contains(lower)) {
                    matched.add(item);
                }
            }
        }
        showSessions(matched);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_left_img_btn) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (!(item instanceof SessionLoader.SessionItem)) {
            return;
        }
        SessionLoader.SessionItem session = (SessionLoader.SessionItem) item;
        // Group chats are kept under the group's number.
        boolean groupChat = session.getGroupNumber() != null && session.getGroupNumber().equals(session.getSessionId());
        startActivity(Chat.newIntent(getActivity(), session.getSessionId(), groupChat ? "2" : "1", session.getName(),
                session.getAvatar(), session.getGroupNumber(), null, false));
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == R.id.loader_id_sessions) {
            return new SessionLoader(getActivity(), getCurrentUserId());
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == R.id.loader_id_sessions) {
            @SuppressWarnings("unchecked")
            ArrayList<SessionLoader.SessionItem> list = (ArrayList<SessionLoader.SessionItem>) data;
            if (list == null) {
                list = new ArrayList<SessionLoader.SessionItem>();
            }
            filterSessions(list);
            sessions = list;
            if (!searching) {
                showSessions(list);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        sessions = null;
        showSessions(null);
    }

    private class SessionAdapter extends BaseAdapter {
        ArrayList<SessionLoader.SessionItem> items = new ArrayList<SessionLoader.SessionItem>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            SessionLoader.SessionItem item = items.get(position);
            String name = item.getName();
            if (item.getUnread() > 0) {
                name = name + " (" + item.getUnread() + ")";
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.getContent());
            return view;
        }
    }

    /**
     * Loads the user's IM sessions with their newest message, newest first.
     */
    public static class SessionLoader extends ListLoader<SessionLoader.SessionItem> {

        private static final String[] COLUMNS = {
                "wuId", "wuName", "wuAvatar", "type", "title", "mTime", "gNo"
        };

        private final String userId;

        public SessionLoader(Context context, String userId) {
            super(context);
            this.userId = userId;
        }

        @Override
        protected ForceLoadContentObserver createObserver() {
            ForceLoadContentObserver observer = new ForceLoadContentObserver();
            ContentResolver resolver = getContext().getContentResolver();
            resolver.registerContentObserver(ClassTreeContract.IsUris.isUri, true, observer);
            resolver.registerContentObserver(ClassTreeContract.ImUris.imUri, true, observer);
            return observer;
        }

        @Override
        public ArrayList<SessionItem> loadInBackground() {
            ArrayList<SessionItem> list = new ArrayList<SessionItem>();
            Cursor cursor = getContext().getContentResolver().query(ClassTreeContract.IsUris.isUri, COLUMNS,
                    "userId=? AND (status IS NULL OR status!='d')", new String[] {userId}, "mTime DESC");
            try {
                if (ContentQueries.count(cursor) > 0) {
                    while (cursor.moveToNext()) {
                        SessionItem item = new SessionItem();
                        item.setSessionId(cursor.getString(0));
                        // a session written from a message sent here (the online hint) keeps the peer's name as title
                        item.setName(cursor.isNull(1) ? cursor.getString(4) : cursor.getString(1));
                        item.setAvatar(cursor.getString(2));
                        item.setSessionType(cursor.getString(3));
                        item.setTime(cursor.getLong(5));
                        item.setGroupNumber(cursor.getString(6));
                        // the latest line and the unread count come from the chat's own messages
                        Uri chat = IMManager.getUriForType(item.getSessionType(), item.getSessionId());
                        String[] args = {item.getSessionId(), userId};
                        item.setContent(ContentQueries.readFirstString(getContext().getContentResolver().query(chat,
                                new String[] {"content"}, "cId=? AND userId=? AND status NOT IN ('d')", args, "rTime DESC")));
                        IMManager.UnreadQuery.UnreadInfo unread = IMManager.UnreadQuery.queryFirstLast(getContext(),
                                chat, item.getSessionId(), userId);
                        item.setUnread(unread == null ? 0 : unread.getCount());
                        list.add(item);
                    }
                }
            } finally {
                ContentQueries.closeQuietly(cursor);
            }
            return list;
        }

        /**
         * One chat: with a user, or a group's chat.
         */
        public static class SessionItem {
            private String sessionId;
            private String name;
            private String avatar;
            private String msgType;
            private String content;
            private long time;
            private String groupNumber;
            private int sendStatus;
            private String sessionType;
            private int flag;
            private int unread;

            public String getSessionId() {
                return sessionId;
            }

            public void setSessionId(String sessionId) {
                this.sessionId = sessionId;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAvatar() {
                return avatar;
            }

            public void setAvatar(String avatar) {
                this.avatar = avatar;
            }

            public String getMsgType() {
                return msgType;
            }

            public void setMsgType(String msgType) {
                this.msgType = msgType;
            }

            public String getContent() {
                return content;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public long getTime() {
                return time;
            }

            public void setTime(long time) {
                this.time = time;
            }

            public String getGroupNumber() {
                return groupNumber;
            }

            public void setGroupNumber(String groupNumber) {
                this.groupNumber = groupNumber;
            }

            public int getSendStatus() {
                return sendStatus;
            }

            public void setSendStatus(int sendStatus) {
                this.sendStatus = sendStatus;
            }

            public String getSessionType() {
                return sessionType;
            }

            public void setSessionType(String sessionType) {
                this.sessionType = sessionType;
            }

            public int getFlag() {
                return flag;
            }

            public void setFlag(int flag) {
                this.flag = flag;
            }

            public int getUnread() {
                return unread;
            }

            public void setUnread(int unread) {
                this.unread = unread;
            }
        }
    }
}
