/*
 * Loads message rows from a content provider in the background and turns each row into a
 * MessageDetail, reading columns by position in the order of projection. While reading, it sorts
 * message ids into lists by their type value. After the cursor is closed, those lists drive a
 * series of MessageQueries fill calls that add related data to the same list. On the first start
 * it registers content observers, so a later change under any of the five watched URIs triggers a
 * reload; a reset unregisters them and drops the list. The nested loaders reuse this flow but
 * replace the selection, its arguments, the sort order or the main URI, so their placeholders and
 * argument arrays must stay in step, and setters only take effect on the next load.
 */
package cn.soldalix.groups.logic.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import cn.soldalix.groups.logic.MessageManager;
import cn.soldalix.groups.logic.MessageQueries;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.model.MessageDetail;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtils;

import java.util.ArrayList;

public class MessageListLoader2 extends RollbackableLoader<ArrayList<MessageDetail>> {

    // Column order must match the reads in loadInBackground()
    public static final String[] projection = {"msgId", "fuId", "fun", "fua", "content", "cTime", "ls", "type",
            "title", "et", "ex", "tName", "readed", "rc", "lc", "gName", "gNo", "cId", "cName", "revC", "nScore",
            "bh", "fcId", "smId", "mType", "mJson", "status", "isP", "iss", "pMsgId", "clientId", "isTop", "re",
            "mainDisplay", "parentType", "rcm", "cardType", "action", "isInterface", "tag", "groupId", "groupLogo",
            "is_example"};

    /**
     * The list last delivered, or null; null makes onStartLoading force a load, and onReset clears
     * and drops it.
     */
    private ArrayList<MessageDetail> messages;

    protected String groupNo;
    /**
     * Queried by queryCursor and observed for changes; most nested loaders return their own URI
     * from getMainUri instead of reading this field, while ForcedMessageListLoader replaces the
     * field itself.
     */
    protected Uri mainUri;
    /**
     * The secondary, tertiary and alternate URIs are read through their getters by the fill calls
     * in loadInBackground and are also observed for changes.
     */
    private Uri secondaryUri;
    private Uri tertiaryUri;
    private Uri altUri;
    private String userId;
    /**
     * With loadExtras, these flags decide which fill calls run after the main query; the reply and
     * notice flags computed per batch can turn some of the same calls on regardless.
     */
    private boolean syncRemote;
    private boolean syncGroup;
    private boolean syncDm;
    private boolean interfaceMode;

    /**
     * Created and registered on the first start and unregistered and cleared on reset, so null
     * means no observers are registered.
     */
    private ForceLoadContentObserver forceLoadObserver;
    /**
     * The three pools are set from whatever object the screen hands over and stay null when it
     * doesn't implement the matching interface; this one goes to fillRecentReplies and
     * fillSysReplies, the next two to fillAttachments and fillPraises.
     */
    private MessageQueries.ReplyPool errorCallback;
    private MessageQueries.AttachmentPool resultCallback;
    private MessageQueries.ReceiverPool progressCallback;
    /**
     * Handed unchanged to fillRecentReplies.
     */
    private ArrayList<String> pendingIds;
    /**
     * Applied only by the base buildSelection; the nested loaders that build their own selection
     * leave it out.
     */
    private String extraFilter;
    /**
     * -1 means no lower bound on cTime; any larger value adds cTime>=? to the query and removes
     * the 20-row limit from the sort order.
     */
    private long minTime = -1;

    /**
     * True makes the leading condition gNo=? and false makes it userId=?, and buildSelectionArgs
     * switches its first argument with it.
     */
    protected boolean groupMode = true;
    private boolean loadExtras;

    /**
     * In the base selection, a non-empty types restricts the query to those values and
     * excludedTypes is then ignored; excludedTypes applies only when types is null or empty.
     */
    protected String[] types;
    protected String[] excludedTypes;

    /**
     * The main URI comes from MessageManager keyed on groupNo and the other three on userId;
     * setUpdateThrottle(200) limits how often reloads triggered by content changes can run.
     */
    public MessageListLoader2(Context context, String specification, String userId, String groupNo,
                              boolean syncRemote, boolean syncGroup, boolean syncDm, boolean interfaceMode, boolean loadExtras) {
        super(context);
        this.userId = userId;
        this.groupNo = groupNo;
        this.syncRemote = syncRemote;
        this.syncGroup = syncGroup;
        this.syncDm = syncDm;
        this.interfaceMode = interfaceMode;
        this.loadExtras = loadExtras;
        this.mainUri = MessageManager.getGroupMessageUri(groupNo);
        this.secondaryUri = MessageManager.getContactUri(userId);
        this.tertiaryUri = MessageManager.getMessageUri(userId);
        this.altUri = MessageManager.getMessageListUri(userId);
        setUpdateThrottle(200);
    }

    /**
     * Target of fillAttachments and one of the observed URIs.
     */
    protected Uri getMessageUri() {
        return ClassTreeContract.AttaUris.attaUri;
    }

    /**
     * Without a time bound the order string also carries LIMIT 20, so only the first 20 rows in
     * this order are read; with minTime set, every row from that time on is read. For example,
     * minTime -1 gives "isTop DESC,cTime DESC,msgId DESC LIMIT 20".
     */
    protected String getSortOrder(long minTime) {
        return minTime > -1 ? "isTop DESC,cTime DESC,msgId DESC" :
                "isTop DESC,cTime DESC,msgId DESC LIMIT 20";
    }

    // Screens pass themselves; one that keeps a pool of spare items hands it on to the fill
    // queries, any other leaves the pool unset and the queries make new items.
    public void setResultCallback(Object resultCallback) {
        this.resultCallback = resultCallback instanceof MessageQueries.AttachmentPool ? (MessageQueries.AttachmentPool) resultCallback : null;
    }

    /**
     * Same rule as setResultCallback: kept only if it implements ReceiverPool, which fillPraises
     * receives.
     */
    public void setProgressCallback(Object progressCallback) {
        this.progressCallback = progressCallback instanceof MessageQueries.ReceiverPool ? (MessageQueries.ReceiverPool) progressCallback : null;
    }

    /**
     * Kept only if it implements ReplyPool; fillRecentReplies and fillSysReplies receive it.
     */
    public void setErrorCallback(Object errorCallback) {
        this.errorCallback = errorCallback instanceof MessageQueries.ReplyPool ? (MessageQueries.ReplyPool) errorCallback : null;
    }

    /**
     * Only the time is stored; passing -1 returns to the limited, unbounded query. It affects
     * queryCursor and getSortOrder on the next load.
     */
    public void setMinTime(String msgId, long minTime) {
        this.minTime = minTime;
    }

    @Override
    public void deliverResult(ArrayList<MessageDetail> data) {
        // The Loader has been reset; ignore the result and invalidate the data.
        if (isReset()) {
            if (data != null) {
                data.clear();
            }
            return;
        }

        // Kept even when not started, so a later onStartLoading can skip the reload and onReset
        // can clear it.
        this.messages = data;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client. The superclass method does this for us.
            super.deliverResult(data);
        }
    }

    public void setLoadAll(boolean loadAll) {
    }

    /**
     * Sets the list of types to exclude.
     *
     * @param excludedTypes The list of types to exclude.
     */
    public void setExcludedTypes(String[] excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    /**
     * Placeholders appear in this order: the leading gNo or userId one, one per type value, then
     * userId=? and the DMIds subquery's userId=?. buildSelectionArgs fills them in that same
     * order, so both methods change together.
     */
    protected String buildSelection() {
        StringBuilder builder = new StringBuilder();
        builder.append(groupMode ? "gNo=?" : "userId=?");
        if (types != null && types.length > 0) {
            builder.append(" AND ").append("type");
            ContentQueries.appendInClause(types.length, builder);
        } else if (excludedTypes != null && excludedTypes.length > 0) {
            builder.append(" AND (").append("type");
            // A single excluded value uses a plain != so no IN list is needed.
            if (excludedTypes.length == 1) {
                builder.append("!=?");
            } else {
                builder.append(" NOT");
                ContentQueries.appendInClause(excludedTypes.length, builder);
            }
            builder.append(" OR ").append("type");
            builder.append(" IS NULL");
            builder.append(")");
        }
        // Same NULL reasoning: rows without mainDisplay are kept and only an explicit 0 is
        // dropped.
        builder.append(" AND (").append("mainDisplay != 0");
        builder.append(" OR ").append("mainDisplay IS NULL").append(")");
        builder.append(" AND ").append("userId=?");
        builder.append(" AND ").append("status").append(" NOT IN ('d','h')");
        builder.append(" AND ").append("msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)");
        // Appended last, after every placeholder; it must not add placeholders of its own, because
        // no argument is supplied for them.
        if (extraFilter != null && extraFilter.length() > 0) {
            builder.append(" AND (").append(extraFilter).append(")");
        }
        return builder.toString();
    }

    /**
     * A further condition the screen adds to the selection as is; it takes no arguments. Null
     * adds nothing.
     */
    public void setExtraFilter(String extraFilter) {
        this.extraFilter = extraFilter;
    }

    public void setPendingIds(ArrayList<String> pendingIds) {
        this.pendingIds = pendingIds;
    }

    public void setGroupMode(boolean groupMode) {
        this.groupMode = groupMode;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    public void setMessages(ArrayList<MessageDetail> messages) {
        this.messages = messages;
    }

    /**
     * The array is one leading value, the type values, then two trailing values, matching the
     * placeholder order of buildSelection. For example, excludedTypes {"a","b"} with no types
     * gives five values: the leading one, a, b, then groupNo twice.
     */
    protected String[] buildSelectionArgs() {
        if (types != null && types.length > 0 ||
                (excludedTypes != null && excludedTypes.length > 0)) {
            String[] args;
            if (types != null && types.length > 0) {
                args = new String[types.length + 3];
                args[0] = groupMode ? userId : groupNo;
                System.arraycopy(types, 0, args, 1, types.length);
                args[args.length - 2] = groupNo;
                args[args.length - 1] = groupNo;
            } else {
                args = new String[excludedTypes.length + 3];
                args[0] = groupMode ? userId : groupNo;
                System.arraycopy(excludedTypes, 0, args, 1, excludedTypes.length);
                args[args.length - 2] = groupNo;
                args[args.length - 1] = groupNo;
            }
            return args;
        } else {
            // With no type filter, only the three fixed placeholders remain.
            return new String[]{groupMode ? userId : groupNo, groupNo, groupNo};
        }
    }

    protected String getUserId() {
        return userId;
    }

    /**
     * Subclasses override this to query another URI; both queryCursor and onStartLoading go
     * through it.
     */
    protected Uri getMainUri() {
        return mainUri;
    }

    protected Uri getSecondaryUri() {
        return secondaryUri;
    }

    protected Uri getTertiaryUri() {
        return tertiaryUri;
    }

    protected Uri getAltUri() {
        return altUri;
    }

    protected String getGroupNo() {
        return groupNo;
    }

    /**
     * With a time bound the extra condition goes at the very end of the selection, so its value is
     * added as the last argument. For example, minTime 1000 with three base arguments yields four,
     * the last being "1000", and the sort order has no LIMIT.
     */
    protected Cursor queryCursor() {
        if (minTime > -1) {
            String selection = buildSelection() + " AND cTime>=?";
            String[] selectionArgs = buildSelectionArgs();
            String[] newSelectionArgs = new String[selectionArgs.length + 1];
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 0, selectionArgs.length);
            newSelectionArgs[newSelectionArgs.length - 1] = String.valueOf(minTime);

            return getContext().getContentResolver().query(getMainUri(), projection,
                    selection, newSelectionArgs, getSortOrder(minTime));
        } else {
            return getContext().getContentResolver().query(getMainUri(), projection,
                    buildSelection(), buildSelectionArgs(), getSortOrder(minTime));
        }
    }

    @Override
    public ArrayList<MessageDetail> loadInBackground() {
        SystemClock.uptimeMillis();

        ArrayList<MessageDetail> messages = new ArrayList<MessageDetail>();
        Cursor c = queryCursor();
        // queryIds feeds the general fill calls; the other four lists collect ids per type for the
        // type-specific fills.
        ArrayList<String> queryIds = null;
        ArrayList<String> queryIds1040 = null;
        ArrayList<String> queryIds1034 = null;
        ArrayList<String> queryIds1031 = null;
        ArrayList<String> queryIds1077 = null;
        // With no rows all lists stay null, every fill block below is skipped and an empty list is
        // returned.
        int count = ContentQueries.count(c);
        boolean needLoadAllNotice = false;
        boolean needLoadReply = false;
        if (count > 0) {
            queryIds = new ArrayList<String>();
            queryIds1034 = new ArrayList<String>();
            queryIds1031 = new ArrayList<String>();
            queryIds1040 = new ArrayList<String>();
            queryIds1077 = new ArrayList<String>();
            while (c.moveToNext()) {
                // A failing row is logged and skipped; the remaining rows are still read.
                try {
                    MessageDetail message = new MessageDetail();
                    // Added before any column is read, so a row that throws part way stays in the
                    // list with only the fields read so far.
                    messages.add(message);
                    // index walks projection in order, and each read advances it by one.
                    int index = 0;
                    String msgId = c.getString(index++);
                    message.setMsgId(msgId);
                    message.setFuId(c.getString(index++));
                    message.setFun(c.getString(index++));
                    message.setFua(c.getString(index++));
                    message.setContent(c.getString(index++));
                    message.setCTime(c.getLong(index++));
                    message.setLs(c.getInt(index++));
                    String type = c.getString(index++);
                    message.setType(type);
                    message.setTitle(c.getString(index++));
                    message.setEt(c.getString(index++));
                    message.setEx(c.getString(index++));
                    message.setBusinessName(c.getString(index++));
                    message.setReaded(c.getInt(index++));
                    message.setRc(c.getInt(index++));
                    message.setLc(c.getInt(index++));
                    message.setGName(c.getString(index++));
                    message.setGNo(c.getString(index++));
                    message.setCId(c.getString(index++));
                    message.setCName(c.getString(index++));
                    message.setRevC(c.getInt(index++));
                    message.setNScore(c.getString(index++));
                    message.setBh(c.getString(index++));
                    message.setFcId(c.getString(index++));
                    message.setSmId(c.getString(index++));
                    message.setMType(c.getString(index++));
                    message.setMJson(c.getString(index++));
                    message.setStatus(c.getString(index++));
                    message.setIsP(c.getString(index++));
                    message.setIss(c.getInt(index++));
                    message.setPMsgId(c.getString(index++));
                    message.setClientId(c.getString(index++));
                    message.setIsTop(c.getInt(index++));
                    message.setRemark(c.getString(index++));
                    message.setMainDisplay(c.getString(index++));
                    message.setParentType(c.getString(index++));
                    message.setRcm(c.getString(index++));
                    message.setCardType(c.getString(index++));
                    message.setAction(c.getString(index++));
                    message.setIsInterface(c.getInt(index++));
                    message.setTag(c.getString(index++));
                    message.setGroupId(c.getString(index++));
                    message.setGroupLogo(c.getString(index++));
                    message.setIsExample(c.getInt(index++));

                    // Ids are routed by type: this type and the 1077 group below go to their own
                    // list and also to queryIds, while the next two types go to their own list
                    // only.
                    if ("1040".equals(type)) {
                        queryIds1040.add(msgId);
                    } else if ("1034".equals(type)) {
                        // Only loaded through the type specific query below
                        queryIds1034.add(msgId);
                        continue;
                    } else if ("1031".equals(type)) {
                        // Only loaded through the type specific query below
                        queryIds1031.add(msgId);
                        continue;
                    } else if ("1077".equals(type) || "1039".equals(type) || "1055".equals(type) ||
                            "1265".equals(type) || "1169".equals(type)) {
                        queryIds1077.add(msgId);
                    } else if (("1048".equals(type) || "1238".equals(type) || "1225".equals(type) || "1224".equals(type))) {
                        // These types get no list of their own but make the reply and approval
                        // fills run for the whole batch.
                        needLoadReply = true;
                    } else if (("1302".equals(type) || "130201".equals(type) || "130501".equals(type) || "1051".equals(type))) {
                        // These also turn on the system reply fill.
                        needLoadReply = true;
                        needLoadAllNotice = true;
                    }
                    // Reached by every type except 1034 and 1031, including types matched by no
                    // branch.
                    queryIds.add(msgId);
                } catch (Exception e) {
                    FileLogger.error("MessageListLoader", "load message from db error cause:" + e.getMessage());
                }
            }
        }
        // Closed before the fill calls, which run their own queries.
        ContentQueries.closeQuietly(c);

        // Each fill call gets the same id array and the whole message list; which calls run
        // depends on the constructor flags or on the types seen above, so one matching row turns a
        // fill on for all ids.
        if (queryIds != null && !queryIds.isEmpty()) {
          String[] msgIds = new String[queryIds.size()];
          msgIds = queryIds.toArray(msgIds);

          final Context cxt = getContext();

          if (syncGroup) {
              MessageQueries.fillPraises(cxt, getTertiaryUri(), msgIds, groupNo, false, messages, progressCallback);
          }

          if (syncRemote || needLoadReply) {
              MessageQueries.fillRecentReplies(cxt, getSecondaryUri(), msgIds, groupNo, messages, false, errorCallback, true, pendingIds);
          }

          if (syncDm || needLoadReply) {
            // No item pool is passed here, unlike the other pooled fills.
            MessageQueries.fillApprovals(cxt, getAltUri(), msgIds, groupNo, messages, (MessageQueries.StatusItemPool) null);
          }

          if (interfaceMode || needLoadAllNotice) {
              MessageQueries.fillSysReplies(cxt, getSecondaryUri(), msgIds, groupNo, messages, errorCallback);
          }

          if (loadExtras) {
              MessageQueries.fillLocations(cxt, ClassTreeContract.MpUris.contentUri, msgIds, groupNo, messages);
          }

          // Attachments are filled for every non-empty batch regardless of flags.
          MessageQueries.fillAttachments(cxt, getMessageUri(), msgIds, groupNo, messages, resultCallback);

          queryIds.clear();
        }

        // Ids of type 1034 skipped the general fills and are filled only here, from the main URI.
        if (queryIds1034 != null && !queryIds1034.isEmpty()) {
          String[] msgIds = new String[queryIds1034.size()];
          msgIds = queryIds1034.toArray(msgIds);

          MessageQueries.fillVotes(getContext(), getMainUri(), msgIds, groupNo, messages);
        }

        if (queryIds1031 != null && !queryIds1031.isEmpty()) {
          String[] msgIds = new String[queryIds1031.size()];
          msgIds = queryIds1031.toArray(msgIds);
          MessageQueries.fillInteractions(getContext(), getMainUri(), msgIds, groupNo, messages);
        }

        // Type 1040 ids, after the general fills, also get schedules, notice comments and read
        // status, each from its own URI.
        if (queryIds1040 != null && !queryIds1040.isEmpty()) {
          String[] msgIds = new String[queryIds1040.size()];
          msgIds = queryIds1040.toArray(msgIds);
          MessageQueries.fillSchedules(getContext(), ClassTreeContract.AdUris.contentUri, msgIds, groupNo, messages);
          MessageQueries.fillNoticeComments(getContext(), getMainUri(), msgIds, groupNo, messages);
          MessageQueries.fillReadStatus(getContext(), getAltUri(), msgIds, groupNo, messages);
        }

        // The 1077 group additionally gets timestamps from MtiUris.contentUri.
        if (queryIds1077 != null && !queryIds1077.isEmpty()) {
          String[] msgIds = new String[queryIds1077.size()];
          msgIds = queryIds1077.toArray(msgIds);
          MessageQueries.fillTimestamps(getContext(), ClassTreeContract.MtiUris.contentUri, msgIds, groupNo, messages);
        }

        return messages;
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Unregistering and nulling the observer lets the next onStartLoading register fresh
        // observers.
        if (forceLoadObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(forceLoadObserver);
            forceLoadObserver = null;
        }

        stopLoading();
        if (messages != null) {
            // The list is cleared as well as dropped, so anything still holding the delivered list
            // sees it empty.
            messages.clear();
        }
        messages = null;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Registered once after creation or a reset; notifyForDescendants is true, so changes to
        // any URI under the five roots count.
        if (forceLoadObserver == null) {
            forceLoadObserver = new ForceLoadContentObserver();
            final ContentResolver cr = getContext().getContentResolver();
            cr.registerContentObserver(getMessageUri(), true, forceLoadObserver);
            cr.registerContentObserver(getMainUri(), true, forceLoadObserver);
            cr.registerContentObserver(getTertiaryUri(), true, forceLoadObserver);
            cr.registerContentObserver(getSecondaryUri(), true, forceLoadObserver);
            cr.registerContentObserver(getAltUri(), true, forceLoadObserver);
        }

        // takeContentChanged also clears the pending change flag, so a change seen while stopped
        // causes one reload here.
        if (takeContentChanged() || messages == null) {
            // If the data has changed since the last time it was loaded or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Shares FilteredMessageListLoader's URI, sort order, arguments and query path but selects
     * only reply rows by pMsgId, without the mainDisplay condition or extraFilter.
     */
    public static class ReplyMessageListLoader extends FilteredMessageListLoader {

        public ReplyMessageListLoader(Context context, String specification, String userId,
                                      String groupNo, boolean syncRemote,
                                      boolean syncGroup, boolean syncDm,
                                      boolean interfaceMode, Uri uri) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, uri);
        }

        @Override
        protected String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append(groupMode ? "gNo=?" : "userId=?");
            if (types != null && types.length > 0) {
                builder.append(" AND ").append("type");
                ContentQueries.appendInClause(types.length, builder);
            } else if (excludedTypes != null && excludedTypes.length > 0) {
                builder.append(" AND (").append("type");
                if (excludedTypes.length == 1) {
                    builder.append("!=?");
                } else {
                    builder.append(" NOT");
                    ContentQueries.appendInClause(excludedTypes.length, builder);
                }
                builder.append(" OR ").append("type");
                builder.append(" IS NULL");
                builder.append(")");
            }
            // A NULL pMsgId also fails this comparison, so only rows with a set, nonzero pMsgId
            // pass.
            builder.append(" AND ").append("pMsgId != 0");
            builder.append(" AND ").append("userId=?");
            builder.append(" AND ").append("status").append(" NOT IN ('d','h')");
            builder.append(" AND ").append("msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)");

            return builder.toString();
        }
    }

    /**
     * Ignores groupMode, types, excludedTypes and extraFilter: the selection has one placeholder,
     * bound to getGroupNo(). It queries through the base queryCursor, so a set minTime adds
     * cTime>=? as a second argument.
     */
    public static class LastCountMessageListLoader extends MessageListLoader2 {

        private boolean lastCountOrder;
        private Uri uri;

        public LastCountMessageListLoader(Context context, String specification, String userId,
                                          String groupNo, boolean syncRemote,
                                          boolean syncGroup, boolean syncDm,
                                          boolean interfaceMode, Uri uri) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, true);
            this.uri = uri;
        }

        @Override
        protected String getSortOrder(long minTime) {
            // Off by default, giving the base order; the 20-row limit follows minTime the same way
            // in both orders.
            if (!lastCountOrder) {
                return super.getSortOrder(minTime);
            }

            return minTime > -1 ? "lc DESC,cTime DESC,msgId DESC" :
                    "lc DESC, cTime DESC,msgId DESC LIMIT 20";
        }

        @Override
        protected String buildSelection() {
            StringBuilder builder = new StringBuilder();
            builder.append("userId=?");
            builder.append(" AND ").append("status").append(" NOT IN ('d','h')");
            return builder.toString();
        }

        public void setLastCountOrder(boolean lastCountOrder) {
            this.lastCountOrder = lastCountOrder;
        }

        @Override
        protected String[] buildSelectionArgs() {
            return new String[]{getGroupNo()};
        }

        @Override
        protected Uri getMainUri() {
            return uri;
        }
    }

    /**
     * Reads all matching rows with no limit and no ordering of its own: getSortOrder returns null
     * and queryCursor ignores minTime.
     */
    public static class GroupMessageListLoader extends MessageListLoader2 {

        private Uri uri;

        public GroupMessageListLoader(Context context, String specification,
                                      String userId, String groupNo,
                                      boolean syncRemote, boolean syncGroup,
                                      boolean syncDm, boolean interfaceMode,
                                      Uri uri) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, true);
            this.uri = uri;
        }

        @Override
        protected String getSortOrder(long minTime) {
            return null;
        }

        @Override
        protected String buildSelection() {
            return "gNo=? AND userId=? AND status NOT IN ('d','h')";
        }

        @Override
        protected String[] buildSelectionArgs() {
            // Two arguments for the two placeholders, in order.
            return new String[]{getUserId(), getGroupNo()};
        }

        @Override
        protected Uri getMainUri() {
            return uri;
        }

        @Override
        protected Cursor queryCursor() {
            return getContext().getContentResolver().query(getMainUri(), projection,
                    buildSelection(), buildSelectionArgs(), null);
        }
    }

    /**
     * Queries a single message URI built from msgId instead of the group URI, with groupMode off
     * so the selection leads with userId=?; it uses the base selection and arguments but no sort
     * order, so neither the LIMIT nor minTime applies.
     */
    public static class ForcedMessageListLoader extends MessageListLoader2 {

        public ForcedMessageListLoader(Context context, String specification,
                                       String userId, String groupNo, boolean syncRemote,
                                       boolean syncGroup, boolean syncDm, boolean interfaceMode,
                                       boolean loadExtras, Long msgId) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, loadExtras);
            // String.valueOf on a null Long yields the text "null", which is what buildMessageUri
            // then receives.
            mainUri = MessageManager.buildMessageUri(String.valueOf(msgId));
            this.groupMode = false;
        }

        public void setUri(Uri uri) {
            // Observers registered at the first start use the URI current at that time, so call
            // this before starting to have the new URI watched as well as queried.
            this.mainUri = uri;
        }

        @Override
        protected Cursor queryCursor() {
            return getContext().getContentResolver().query(getMainUri(), projection,
                    buildSelection(), buildSelectionArgs(), null);
        }
    }

    /**
     * Narrows the query to one fuId, optionally with a content LIKE match on keyword; types is
     * ignored and only excludedTypes adds a clause.
     */
    public static class FuMessageListLoader extends MessageListLoader2 {

        private String keyword;
        private String fuId;
        private Uri uri;

        public FuMessageListLoader(Context context, String specification,
                                   String userId, String groupNo, boolean syncRemote,
                                   boolean syncGroup, boolean syncDm, boolean interfaceMode,
                                   String fuId, Uri uri) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, true);
            this.fuId = fuId;
            this.uri = uri;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        @Override
        protected String buildSelection() {
            StringBuilder selection = new StringBuilder();
            // When StringUtils.isEmpty(keyword) holds, the LIKE condition and its argument are
            // both left out.
            String s = StringUtils.isEmpty(keyword) ? "gNo=? AND fuId=? AND userId=? AND status NOT IN ('d','h') AND msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)"
                    : "gNo=? AND fuId=? AND content LIKE ? AND userId=? AND status NOT IN ('d','h') AND msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)";
            selection.append(s);
            // The excluded type clause comes after the fixed part here, so its values go at the
            // end of the arguments.
            if (excludedTypes != null && excludedTypes.length > 0) {
                selection.append(" AND (").append("type");
                if (excludedTypes.length == 1) {
                    selection.append("!=?");
                } else {
                    selection.append(" NOT");
                    ContentQueries.appendInClause(excludedTypes.length, selection);
                }
                selection.append(" OR ").append("type");
                selection.append(" IS NULL");
                selection.append(")");
            }

            return selection.toString();
        }

        @Override
        protected String[] buildSelectionArgs() {
            // Example: with keyword set and excludedTypes {"a","b"} there are seven arguments: the
            // user id, fuId, the LIKE pattern, groupNo twice, then a and b.
            if (excludedTypes != null && excludedTypes.length > 0) {
                if (StringUtils.isEmpty(keyword)) {
                    String[] selectionArgs = new String[4 + excludedTypes.length];
                    selectionArgs[0] = getUserId();
                    selectionArgs[1] = fuId;
                    selectionArgs[2] = getGroupNo();
                    selectionArgs[3] = getGroupNo();
                    System.arraycopy(excludedTypes, 0, selectionArgs, 4, excludedTypes.length);
                    return selectionArgs;
                } else {
                    String[] selectionArgs = new String[5 + excludedTypes.length];
                    selectionArgs[0] = getUserId();
                    selectionArgs[1] = fuId;
                    selectionArgs[2] = ContentQueries.likePattern(keyword);
                    selectionArgs[3] = getGroupNo();
                    selectionArgs[4] = getGroupNo();
                    System.arraycopy(excludedTypes, 0, selectionArgs, 5, excludedTypes.length);
                    return selectionArgs;
                }
            } else {
                if (StringUtils.isEmpty(keyword)) {
                    return new String[]{getUserId(), fuId, getGroupNo(), getGroupNo()};
                } else {
                    return new String[]{getUserId(), fuId, ContentQueries.likePattern(keyword), getGroupNo(), getGroupNo()};
                }
            }
        }

        @Override
        protected Uri getMainUri() {
            return uri;
        }
    }

    /**
     * typeCode picks one of three selections, with any other code and an empty code using the base
     * one; getMainUri returns the constructor URI, and lastCountOrder switches both the sort order
     * and the query path.
     */
    public static class FilteredMessageListLoader extends MessageListLoader2 {
        private String typeCode;
        private boolean lastCountOrder;
        private Uri uri;

        public FilteredMessageListLoader(Context context, String specification, String userId,
                                         String groupNo, boolean syncRemote,
                                         boolean syncGroup, boolean syncDm,
                                         boolean interfaceMode, Uri uri) {
            super(context, specification, userId, groupNo, syncRemote, syncGroup, syncDm, interfaceMode, true);
            this.uri = uri;
        }

        @Override
        protected String getSortOrder(long minTime) {
            if (!lastCountOrder) {
                return super.getSortOrder(minTime);
            }

            return minTime > -1 ? "lc DESC,cTime DESC,msgId DESC" :
                    "lc DESC, cTime DESC,msgId DESC LIMIT 20";
        }

        public void setTypeCode(String typeCode) {
            this.typeCode = typeCode;
        }

        @Override
        protected String buildSelection() {
            if (!StringUtils.isEmpty(typeCode)) {
                // These codes keep the base placeholder layout but filter on top-level rows,
                // pMsgId 0 or NULL, instead of mainDisplay, and leave out extraFilter; because the
                // count matches the base, the inherited arguments fit.
                if ("1002".equals(typeCode) || "1181".equals(typeCode) || "1208".equals(typeCode)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(groupMode ? "gNo=?" : "userId=?");
                    if (types != null && types.length > 0) {
                        builder.append(" AND ").append("type");
                        ContentQueries.appendInClause(types.length, builder);
                    } else if (excludedTypes != null && excludedTypes.length > 0) {
                        builder.append(" AND (").append("type");
                        if (excludedTypes.length == 1) {
                            builder.append("!=?");
                        } else {
                            builder.append(" NOT");
                            ContentQueries.appendInClause(excludedTypes.length, builder);
                        }
                        builder.append(" OR ").append("type");
                        builder.append(" IS NULL");
                        builder.append(")");
                    }
                    builder.append(" AND (");
                    builder.append("pMsgId =0");
                    builder.append(" OR ");
                    builder.append("pMsgId IS NULL").append(")");
                    builder.append(" AND ").append("userId=?");
                    builder.append(" AND ").append("status").append(" NOT IN ('d','h')");
                    builder.append(" AND ").append("msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)");
                    return builder.toString();
                } else if ("125501".equals(typeCode)) {
                    // This code drops the leading gNo or userId condition, so its arguments have
                    // no leading value.
                    StringBuilder builder = new StringBuilder();

                    if (types != null && types.length > 0) {
                        builder.append("type");
                        ContentQueries.appendInClause(types.length, builder);
                    } else if (excludedTypes != null && excludedTypes.length > 0) {
                        builder.append("  (").append("type");
                        if (excludedTypes.length == 1) {
                            builder.append("!=?");
                        } else {
                            builder.append(" NOT");
                            ContentQueries.appendInClause(excludedTypes.length, builder);
                        }
                        builder.append(" OR ").append("type");
                        builder.append(" IS NULL");
                        builder.append(")");
                    }
                    // If no type clause was written the builder is still empty, and the
                    // mainDisplay clause starts the selection without AND.
                    builder.append(builder.length() > 0 ? " AND (" : "(").append("mainDisplay != 0");
                    builder.append(" OR ").append("mainDisplay IS NULL").append(")");
                    builder.append(" AND ").append("userId=?");
                    builder.append(" AND ").append("status").append(" NOT IN ('d','h')");
                    builder.append(" AND ").append("msgId NOT IN (SELECT msgId FROM DMIds WHERE userId=?)");
                    return builder.toString();
                } else {
                    return super.buildSelection();
                }
            } else {
                return super.buildSelection();
            }
        }

        public void setLastCountOrder(boolean lastCountOrder) {
            this.lastCountOrder = lastCountOrder;
        }

        @Override
        protected String[] buildSelectionArgs() {
            // Only typeCode 125501 gets its own arguments; every other code, including an empty
            // one, uses the base ones.
            if (!StringUtils.isNotEmpty(typeCode) || !"125501".equals(typeCode)) {
                return super.buildSelectionArgs();
            }

            String[] args;

            // Type values come first, then the two trailing values. Example: no types and
            // excludedTypes {"a"} gives {"a", groupNo, groupNo}.
            if (types != null && types.length > 0 ||
                    (excludedTypes != null && excludedTypes.length > 0)) {
                if (types != null && types.length > 0) {
                    args = new String[types.length + 2];
                    System.arraycopy(types, 0, args, 0, types.length);
                    args[args.length - 2] = groupNo;
                    args[args.length - 1] = groupNo;
                } else if (excludedTypes != null && excludedTypes.length > 0) {
                    args = new String[excludedTypes.length + 2];
                    System.arraycopy(excludedTypes, 0, args, 0, excludedTypes.length);
                    args[args.length - 2] = groupNo;
                    args[args.length - 1] = groupNo;
                } else {
                    args = new String[]{groupNo, groupNo};
                }
            } else {
                args = new String[]{groupNo, groupNo};
            }
            return args;
        }

        @Override
        protected Uri getMainUri() {
            return uri;
        }

        @Override
        protected Cursor queryCursor() {
            Cursor c;
            // With lastCountOrder the query uses getSortOrder(-1) and the selection without cTime,
            // so minTime is ignored and at most 20 rows come back; otherwise the base method
            // applies minTime as usual.
            if (lastCountOrder) {
                c = getContext().getContentResolver().query(getMainUri(), projection,
                        buildSelection(), buildSelectionArgs(), getSortOrder(-1));
            } else {
                c = super.queryCursor();
            }
            return c;
        }
    }
}
