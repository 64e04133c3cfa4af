package cn.soldalix.groups.logic.loader.message;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;

import cn.soldalix.groups.logic.MessageLoaderListeners;
import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.loader.ListLoader;
import cn.soldalix.groups.logic.model.MessageItem;

/**
 * Loads the messages of a message table (a group's messages, or the search results of
 * MsgCacheSearch) for one user as MessageItems, newest first unless ascending. With groupByDay
 * (and not a flat list) a day header row (view type -13) goes before the first message of each
 * day. It reloads when the table changes, while auto refresh is on.
 */
public class MessageListLoader extends ListLoader<MessageItem> {

    /** The view type of a day header row. */
    public static final int VIEW_TYPE_DAY = -13;

    /** The columns read, in the order bindItem reads them. */
    private static final String[] PROJECTION = {"msgId", "fuId", "fun", "fua", "content", "cTime", "ls", "type",
            "title", "et", "ex", "tName", "readed", "rc", "lc", "gName", "gNo", "cId", "cName", "revC", "status",
            "fcId"};

    private final String groupId;
    private final String groupNumber;
    private final String userId;
    private final boolean groupByDay;
    private final boolean ascending;
    private boolean showAll;
    private final boolean unreadOnly;
    private final Uri contentUri;
    private boolean loadTop;
    private boolean flatList;
    private boolean autoRefresh = true;
    private int pageSize;
    private String[] excludedTypes;
    private String typeCode;
    private String[] filterTypes;
    private String filter;
    private boolean useCache = true;
    /** The time the card list is anchored at; -1 shows the newest page. */
    private long anchorTime = -1L;
    private MessageLoaderListeners.DataListener dataListener;
    private MessageLoaderListeners.GroupListener groupListener;
    private MessageLoaderListeners.UserListener userListener;

    public MessageListLoader(Context context, String groupId, String groupNumber, String userId, boolean groupByDay,
                             boolean ascending, boolean showAll, boolean unreadOnly, Uri contentUri) {
        super(context);
        this.groupId = groupId;
        this.groupNumber = groupNumber;
        this.userId = userId;
        this.groupByDay = groupByDay;
        this.ascending = ascending;
        this.showAll = showAll;
        this.unreadOnly = unreadOnly;
        this.contentUri = contentUri;
        setUpdateThrottle(500);
    }

    /**
     * The card list of one group (CardMessageListFragment): the group's message table, newest
     * first, a page of 20 until an anchor is set. The include flags name what else the screen shows
     * (replies, notices, praises, comments, system messages); those rows live in their own tables
     * and this loader does not read them.
     */
    public MessageListLoader(Context context, String groupId, String groupNumber, String userId,
                             boolean includeReplies, boolean includeNotices, boolean includePraises,
                             boolean includeComments, boolean includeSystemMessages) {
        this(context, groupId, groupNumber, userId, false, false, false, false,
                groupNumber == null ? null : MessageManager.getGroupMessageUri(groupNumber));
        this.pageSize = 20;
    }

    /** Top (pinned, isP "1") messages come first. */
    public void setLoadTop(boolean loadTop) {
        this.loadTop = loadTop;
    }

    /** No day headers, whatever groupByDay says. */
    public void setFlatList(boolean flatList) {
        this.flatList = flatList;
    }

    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /** At most this many messages; 0 for all. */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /** Out of group mode the table's messages of every group show (as showAll). */
    public void setGroupMode(boolean groupMode) {
        this.showAll = !groupMode;
    }

    /** Message types left out. */
    public void setExcludedTypes(String[] excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    /** The list's app code; for 1002, 1181 and 1208 only top-level messages (no parent) are kept. */
    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    /** Only these message types; when set, the excluded types are not applied. */
    public void setFilterTypes(String[] filterTypes) {
        this.filterTypes = filterTypes;
    }

    /** Only messages whose content holds this text; null or empty for all. */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /** Without the local cache nothing stored shows until a server page sets an anchor. */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Shows every stored message from time on (no page limit), as a server page reached it; a
     * negative time goes back to the newest page. msgId, the page's last message, is not needed
     * for the query.
     */
    public void setAnchor(String msgId, long time) {
        this.anchorTime = time;
    }

    public void setDataListener(MessageLoaderListeners.DataListener dataListener) {
        this.dataListener = dataListener;
    }

    public void setGroupListener(MessageLoaderListeners.GroupListener groupListener) {
        this.groupListener = groupListener;
    }

    public void setUserListener(MessageLoaderListeners.UserListener userListener) {
        this.userListener = userListener;
    }

    @Override
    protected ForceLoadContentObserver createObserver() {
        ForceLoadContentObserver observer = new ForceLoadContentObserver();
        if (autoRefresh && contentUri != null) {
            getContext().getContentResolver().registerContentObserver(contentUri, true, observer);
        }
        return observer;
    }

    @Override
    public ArrayList<MessageItem> loadInBackground() {
        if (contentUri == null) {
            return null;
        }
        StringBuilder selection = new StringBuilder("userId=? AND status NOT IN ('d')");
        ArrayList<String> args = new ArrayList<String>();
        args.add(userId);
        // showAll covers every group of the table; otherwise only the group's own messages.
        if (!showAll && groupNumber != null) {
            selection.append(" AND gNo=?");
            args.add(groupNumber);
        }
        if (unreadOnly) {
            selection.append(" AND readed=?");
            args.add("0");
        }
        if ("1002".equals(typeCode) || "1181".equals(typeCode) || "1208".equals(typeCode)) {
            selection.append(" AND (pMsgId=0 OR pMsgId IS NULL)");
        }
        if (!useCache && anchorTime < 0) {
            return new ArrayList<MessageItem>();
        }
        if (anchorTime >= 0) {
            selection.append(" AND cTime>=?");
            args.add(String.valueOf(anchorTime));
        }
        if (filter != null && filter.length() > 0) {
            selection.append(" AND content LIKE ?");
            args.add("%" + filter + "%");
        }
        if (filterTypes != null && filterTypes.length > 0) {
            selection.append(" AND type");
            ContentQueries.appendInClause(filterTypes.length, selection);
            for (String type : filterTypes) {
                args.add(type);
            }
        } else if (excludedTypes != null && excludedTypes.length > 0) {
            selection.append(" AND type NOT");
            ContentQueries.appendInClause(excludedTypes.length, selection);
            for (String type : excludedTypes) {
                args.add(type);
            }
        }
        String order = (loadTop ? "isP DESC, " : "") + "cTime " + (ascending ? "ASC" : "DESC");
        if (pageSize > 0 && anchorTime < 0) {
            order += " LIMIT " + pageSize;
        }
        ArrayList<MessageItem> messages = new ArrayList<MessageItem>();
        LinkedHashSet<String> groupNumbers = new LinkedHashSet<String>();
        LinkedHashSet<String> userIds = new LinkedHashSet<String>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(contentUri, PROJECTION, selection.toString(),
                    args.toArray(new String[args.size()]), order);
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                MessageItem item = bindItem(cursor);
                messages.add(item);
                if (item.getGroupNumber() != null) {
                    groupNumbers.add(item.getGroupNumber());
                }
                if (item.getUserId() != null) {
                    userIds.add(item.getUserId());
                }
            }
        } finally {
            ContentQueries.closeQuietly(cursor);
        }
        for (MessageItem item : messages) {
            item.setAttachments(ContentQueries.Attachment.queryByMsgId(getContext(),
                    cn.soldalix.groups.logic.content.ClassTreeContract.AttaUris.attaUri, item.getMessageId(), userId));
        }
        if (dataListener != null) {
            dataListener.onMessagesLoaded(messages);
        }
        if (groupListener != null) {
            groupListener.onGroupsLoaded(new ArrayList<String>(groupNumbers));
        }
        if (userListener != null) {
            userListener.onUsersLoaded(new ArrayList<String>(userIds));
        }
        return groupByDay && !flatList ? addDayHeaders(messages) : messages;
    }

    private MessageItem bindItem(Cursor cursor) {
        MessageItem item = new MessageItem();
        item.setMessageId(cursor.getString(0));
        item.setFromUserId(cursor.getString(1));
        item.setFromUserName(cursor.getString(2));
        item.setFromUserAvatar(cursor.getString(3));
        item.setContent(cursor.getString(4));
        item.setCreateTime(cursor.getLong(5));
        item.setLocalStatus(cursor.getInt(6));
        item.setType(cursor.getString(7));
        item.setTitle(cursor.getString(8));
        item.setExtraType(cursor.getString(9));
        item.setExtension(cursor.getString(10));
        item.setTeacherName(cursor.getString(11));
        item.setReaded(cursor.getInt(12));
        item.setReplyCount(cursor.getInt(13));
        item.setLikeCount(cursor.getInt(14));
        item.setGroupName(cursor.getString(15));
        item.setGroupNumber(cursor.getString(16));
        item.setCategoryId(cursor.getString(17));
        item.setCategoryName(cursor.getString(18));
        item.setReviewCount(cursor.getInt(19));
        item.setStatus(cursor.getString(20));
        item.setFromCategoryId(cursor.getString(21));
        item.setGroupId(groupId);
        return item;
    }

    /** A header row (view type -13, the day's time) before the first message of each day. */
    private static ArrayList<MessageItem> addDayHeaders(ArrayList<MessageItem> messages) {
        ArrayList<MessageItem> rows = new ArrayList<MessageItem>(messages.size() + 8);
        Calendar calendar = Calendar.getInstance();
        int lastDay = -1;
        int lastYear = -1;
        for (MessageItem item : messages) {
            calendar.setTimeInMillis(item.getTime());
            int day = calendar.get(Calendar.DAY_OF_YEAR);
            int year = calendar.get(Calendar.YEAR);
            if (day != lastDay || year != lastYear) {
                MessageItem header = new MessageItem();
                header.setViewType(VIEW_TYPE_DAY);
                header.setCreateTime(item.getTime());
                header.setGroupNumber(item.getGroupNumber());
                rows.add(header);
                lastDay = day;
                lastYear = year;
            }
            rows.add(item);
        }
        return rows;
    }
}
