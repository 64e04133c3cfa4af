/*
 * Wraps the course endpoints of CourseServer and keeps local state in step with what they return.
 * Each public request method builds a Request tagged with a numeric id and a data object, creates
 * a retrofit Call, and hands both to the inherited engine along with this manager and the caller's
 * listener. onResponse then switches on that id. Most branches write a successful reply (code 1)
 * to a per-user cache file named by buildCourseFileName; others save course messages, attachments,
 * replies or group data through ContentProvider batches, or send local broadcasts. A static lock
 * keeps the group and reply saves done from onResponse from overlapping.
 */
package cn.soldalix.groups.logic;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import cn.soldalix.groups.logic.api.CourseServer;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.content.ContentQueries;
import cn.soldalix.groups.logic.content.MGProvider;
import cn.soldalix.groups.logic.transport.data.CategoryResp;
import cn.soldalix.groups.logic.transport.data.CoursePushInfo;
import cn.soldalix.groups.logic.transport.data.CourseResp2;
import cn.soldalix.groups.logic.transport.data.CourseSubscribeResp;
import cn.soldalix.groups.logic.transport.data.GroupBaseInfo;
import cn.soldalix.groups.logic.transport.data.GroupInfo;
import cn.soldalix.groups.logic.transport.data.GroupResp;
import cn.soldalix.groups.logic.transport.data.Media;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.data.ReplyListResp;
import cn.soldalix.groups.logic.transport.data.TemplateData;
import cn.soldalix.groups.logic.transport.data.TemplatePageResp;
import cn.soldalix.groups.logic.transport.http.base.Request;
import cn.soldalix.groups.logic.transport.http.base.Response;
import cn.soldalix.groups.logic.transport.http.base.WeakRefResponseListener;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.StringUtil;
import cn.soldalix.groups.utils.TimeFormatUtil;
import cn.soldalix.groups.utils.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit2.Call;

/**
 * Passes itself as the response listener on every enqueue, so the request id chosen in each method
 * decides which onResponse branch, if any, runs for its reply; ids with no branch get no local
 * handling here.
 */
public class CourseManager extends BaseLogic implements Response.ResponseListener {

    /**
     * Action of the local broadcast sent when a reply with request id 2831 succeeds; it is public,
     * static and not final, so its value is read at the moment the broadcast is built.
     */
    public static String courseSubscriberSuccessAction = "cn.soldalix.classtree.action.COURSE_SUBSCRIBER_SUCCESS";
    /**
     * Holds the values a request method needs again when its reply arrives: it is stored as the
     * Request data and cast back in onResponse to pick the cache owner and file name and to check
     * whether caching is on. Being a non-static inner class, each instance is tied to a
     * CourseManager.
     */
    public class CourseRequestParams{
        /**
         * 登录用户ID
         */
        private String userId;

        /**
         * Class or group id; becomes the g_ part of the cache file name, and for request 321 the
         * group_number extra of the broadcast.
         */
        private String groupId;

        /**
         * 缓存文件名中的类型
         */
        private String cacheType;

        /**
         * Course or item id; becomes the p_ part of the cache file name in several branches, while
         * for ids 2830, 2834 and 2835 a non-blank value makes onResponse skip caching altogether.
         */
        private String courseId;

        /**
         * 是否缓存响应数据
         */
        private boolean cacheEnabled = true;

        public String getGroupId(){
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        /**
         * 设置是否缓存响应数据
         */
        public void setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
        }

        public String getCourseId() {
            return courseId;
        }

        public void setCourseId(String courseId) {
            this.courseId = courseId;
        }

        public String getCacheType() {
            return cacheType;
        }

        public void setCacheType(String cacheType) {
            this.cacheType = cacheType;
        }

        /**
         * 登录用户ID
         */
        public String getUserId(){
            return userId;
        }

        /**
         * 设置登录用户ID
         */
        public void setUserId(String userId){
            this.userId = userId;
        }

        /**
         * 是否缓存响应数据
         */
        public boolean isCacheEnabled() {
            return cacheEnabled;
        }
    }



    /**
     * Static, so it is shared by every CourseManager instance; onResponse holds it while
     * GroupManager.saveGroupResp runs for ids 2816 and 2817 and while MessageManager.saveReplies
     * runs for 2822 and 2823, so two replies handled at once do not interleave those writes.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Retrofit service built once in the constructor; every request method calls it for the Call
     * it enqueues.
     */
    private CourseServer courseServer;

    public CourseManager(Context context) {
        super(context);
        // createServer supplies the implementation of the CourseServer interface; every request
        // method dereferences courseServer, so this must have run first.
        courseServer = createServer(CourseServer.class);
    }

    /**
     * Builds a tag from the last two characters of the trimmed key, e.g. " 1234 " gives
     * CourseMessage34 and "7" gives CourseMessage7; null or a key that trims to empty gives null,
     * so callers must handle a null tag.
     */
    public static String buildCourseMessageTag(String skey) {
        // The key is trimmed in place inside the condition, so both the length checks and the
        // substring work on the trimmed text.
        if (skey != null && (skey = skey.trim()).length() >= 1){
            if (skey.length() < 2) {
                return String.format("%1$s%2$s", "CourseMessage", skey);
            }
            return String.format("%1$s%2$s", "CourseMessage", skey.substring(skey.length() - 2));
        }
        return null;
    }

    /**
     * Joins the parts after the course_file_ prefix, each behind its letter marker and with no
     * separator, so ("42", "list", "9", "3") gives course_file_u_42t_listg_9p_3. Parts for which
     * StringUtil.isBlank holds are dropped, so calls that differ only in blank parts map to the
     * same name; onResponse relies on this to key cache files by user, type, group and course.
     */
    public static String buildCourseFileName(String userId,String appType, String classId, String courserId) {
    StringBuilder b = new StringBuilder();
        b.append("course_file_");
    if (!StringUtil.isBlank(userId)) {
        b.append("u_").append(userId);
    }
    if (!StringUtil.isBlank(appType)) {
        b.append("t_").append(appType);
    }
    if (!StringUtil.isBlank(classId)) {
        b.append("g_").append(classId);
    }

    if (!StringUtil.isBlank(courserId)) {
        b.append("p_").append(courserId);
    }
    return b.toString();
}

    /**
     * Sends the intent through the app-local broadcast manager, so only receivers registered with
     * LocalBroadcastManager in this process get it.
     */
    private static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager lb = LocalBroadcastManager.getInstance(context);
        lb.sendBroadcast(intent);
    }
    /**
     * 保存附件信息
     *
     * @param context 应用程序上下文
     * @param uri 附件 URI
     * @param operations ContentProvider 更新操作
     * @param attachments 附件信息
     * @param subjectInfo 主题消息
     * @param deleteAttachmentIdList 删除的附件列表
     */
    public static void saveAttachments(Context context, Uri uri,
                                       ArrayList<ContentProviderOperation> operations, List<Media> attachments,
                                       CourseSubscribeResp.SubjectInfo subjectInfo, ArrayList<String> deleteAttachmentIdList, String myId,
                                       ContentValues values) {
        // A null delete list is replaced with a fresh one, so deletions can still be tracked
        // within this call when the caller, as saveCourseMessages does, passes null; the caller
        // then never sees that list.
        if (deleteAttachmentIdList == null) {
            deleteAttachmentIdList = new ArrayList<String>();
        }
        // Without a uri the plain attachment table is used; saveCourseMessages passes cattaUri
        // instead.
        if (uri == null) {
            uri = ClassTreeContract.AttaUris.attaUri;
        }

        // Nothing is added to operations when there are no attachments; the defaults set above are
        // then simply dropped.
        if (attachments == null || attachments.isEmpty()) {
            return;
        }

        // First pass collects each distinct id of the non-null, non-deleted attachments, so the
        // provider is asked about all of them in one query. Items with a null id or status d are
        // left out here.
        ArrayList<String> attachmentIds = new ArrayList<String>();
        for (Media a : attachments) {
            if (a == null) continue;
            Long aid = a.getId();
            if (aid == null) {
                continue;
            }
            if ("d".equals(a.getStatus())) {
                continue;
            }
            String aId = String.valueOf(aid);
            if (!attachmentIds.contains(aId)) {
                attachmentIds.add(aId);
            }
        }
        ArrayList<String> existIds = null;
        // Queried only when there is at least one id; otherwise existIds stays null, which makes
        // every later item an insert. The id list is cleared right after the query because only
        // existIds is needed from here on.
        if (!attachmentIds.isEmpty()) {
            String[] StringIds = new String[attachmentIds.size()];
            attachmentIds.toArray(StringIds);
            existIds = ContentQueries.Attachment.queryAttachIds(context, uri, StringIds, myId);
            attachmentIds.clear();
        }

        // One Attachment record is reused for every item; fillAttachmentValues and setMsgId
        // overwrite its per-item fields on each pass, while the payload set below stays myId for
        // all of them.
        ContentQueries.Attachment attachment = new ContentQueries.Attachment();
        attachment.setPayload(myId);

        for (Media a : attachments) {
            if (a == null) continue;
            Long itemId = a.getId();
            if (itemId == null) {
                continue;
            }
            String id = String.valueOf(itemId);
            // A status of d turns into a delete of the row with this aId for this user. The id is
            // remembered in deleteAttachmentIdList so that a later item with the same id is
            // inserted rather than updated.
            if ("d".equals(a.getStatus())) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("aId=? AND userId=?", new String[]{ id, myId }).build());
                if (!deleteAttachmentIdList.contains(id)) {
                    deleteAttachmentIdList.add(id);
                }
                continue;
            }

            // The message id comes from subjectInfo when it has one, else from the attachment
            // itself; if neither has one the item is logged and skipped, since its row could not
            // be tied to a message.
            Long msgId = null;
            if (subjectInfo != null && subjectInfo.getMsgId() != null) {
                    msgId = subjectInfo.getMsgId();
            } else {
                msgId = a.getMsgId();
                if (msgId == null) {
                    FileLogger.warn("CourseManager", "saveAttachments[id: " + id + "] but empty msgId");
                    continue;
                }
            }
            attachment.setMsgId(String.valueOf(msgId));
            // Update only when the row already exists for this user and no earlier item in this
            // batch deleted it. Example: items [id 5 status d, id 5 status 1] with 5 already
            // stored give a delete first. The second item then has canUpdate false because 5 is in
            // the delete list, so it is inserted, and afterwards 5 is taken off that list.
            boolean canUpdate = existIds != null
                    && existIds.contains(id)
                    && !deleteAttachmentIdList.contains(id);
            fillAttachmentValues(context, a, attachment);

            // The caller's ContentValues is reused and cleared for each item, so its earlier
            // contents are lost; a null one is created once and kept for the remaining items.
            if (values == null) {
                values = new ContentValues();
            } else {
                values.clear();
            }
            if (canUpdate) {
                // The attachment id is set to null before the values are filled; the row is
                // matched through the aId selection instead.
                attachment.setAttachmentId((String) null);
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newUpdate(uri)
                        .withValues(values)
                        .withSelection("aId=? AND userId=?", new String[]{ id, myId }).build());
            } else {
                // New rows get status 1 when the attachment carries no status of its own.
                if (attachment.getStatus() == null) {
                    attachment.setStatus("1");
                }
                attachment.fillValues(values);
                operations.add(ContentProviderOperation.newInsert(uri)
                        .withValues(values)
                        .build());
                // The inserted id is added to existIds, so a later item in the same list with this
                // id becomes an update of the row this batch inserts.
                if (existIds == null) {
                    existIds = new ArrayList<String>();
                }
                if (!existIds.contains(id)) {
                    existIds.add(id);
                }
            }
            // Once a non-deleted item with this id has been written, the id leaves the delete
            // list, so a further item with the same id can be an update again.
            deleteAttachmentIdList.remove(id);
        }
        if (existIds != null) {
            existIds.clear();
        }
    }

    /**
     * 填充附属信息，缺失的时间和数值记为 -888
     *
     * @param attachment 附件信息
     * @param saveAttach 待存储的附属信息
     */
    public static void fillAttachmentValues(Context context, Media attachment, ContentQueries.Attachment saveAttach) {
        // Every field is copied as is, nulls included, so values left by the previous item in
        // saveAttachments' reused record are overwritten. A null id would become the text null,
        // which saveAttachments avoids by skipping such items.
        saveAttach.setAttachmentId(String.valueOf(attachment.getId()));
        saveAttach.setName(attachment.getFileName());
        saveAttach.setType(attachment.getFileType());
        saveAttach.setFileId(attachment.getFileId());
        saveAttach.setRemoteUri(attachment.getUrl());
        saveAttach.setStatus(attachment.getStatus());
        saveAttach.setLocalPath(attachment.getLocalPath());
        saveAttach.setExtension(attachment.getExtension());
        Date date;
        String createTime = attachment.getCreateTime();
        // A time that is missing, or that parseGmtTime cannot turn into a Date, is stored as -888;
        // a parsed one is stored as epoch milliseconds from Date.getTime. The modify time below
        // follows the same rule.
        if (createTime != null && (date = TimeFormatUtil.parseGmtTime(context, createTime)) != null) {
            saveAttach.setCreateTime(date.getTime());
        } else {
            saveAttach.setCreateTime(-888);
        }
        String modifyTime = attachment.getModifyTime();
        if (modifyTime != null && (date = TimeFormatUtil.parseGmtTime(context, modifyTime)) != null) {
            saveAttach.setModifyTime(date.getTime());
        } else {
            saveAttach.setModifyTime(-888);
        }

        // Size and duration also fall back to -888 when the server leaves them out.
        if (attachment.getSize() != null) {
            saveAttach.setSize(attachment.getSize());
        } else {
            saveAttach.setSize(-888);
        }
        if (attachment.getDuration() != null) {
            saveAttach.setDuration(attachment.getDuration());
        } else {
            saveAttach.setDuration(-888);
        }
    }

    /**
     * 填充课程消息的信息
     *
     * @param context 应用程序上下文
     * @param subjectInfo 消息内容
     * @param saveCourse 填充后的消息数据
     */
    private void fillCourseMessageValues(Context context, CourseSubscribeResp.SubjectInfo subjectInfo, ContentQueries.MessageRecord saveCourse) {
        // Unlike fillAttachmentValues, most ids and text fields are set only when present, so a
        // null field leaves whatever saveCourse already holds; content, sender name and score are
        // copied even when null.
        if (subjectInfo.getMsgId() != null) {
            saveCourse.setMsgId(String.valueOf(subjectInfo.getMsgId()));
        }
        if (subjectInfo.getCourseId() != null) {
            saveCourse.setCourseId(String.valueOf(subjectInfo.getCourseId()));
        }
        if (subjectInfo.getTitle() != null) {
            saveCourse.setTitle(subjectInfo.getTitle());
        }
        if (!StringUtil.isBlank(subjectInfo.getType())) {
            // Integer.parseInt throws NumberFormatException for a non-numeric type, and nothing
            // here or in saveCourseMessages catches it; a blank type keeps the type the caller set
            // before this call.
            saveCourse.setType(Integer.parseInt(subjectInfo.getType()));
        }
        saveCourse.setContent(subjectInfo.getContent());
        if (subjectInfo.getStatus() != null) {
            saveCourse.setStatus(subjectInfo.getStatus());
        }
        Date date;
        String createTime = subjectInfo.getCreateTime();
        // Times use the same -888 marker as attachments when they are missing or cannot be parsed.
        if (createTime != null && (date = TimeFormatUtil.parseGmtTime(context, createTime)) != null) {
            saveCourse.setCreateTime(date.getTime());
        } else {
            saveCourse.setCreateTime(-888);
        }
        String modifyTime = subjectInfo.getModifyTime();
        if (modifyTime != null && (date = TimeFormatUtil.parseGmtTime(context, modifyTime)) != null) {
            saveCourse.setModifyTime(date.getTime());
        } else {
            saveCourse.setModifyTime(-888);
        }

        if (subjectInfo.getSenderId() != null) {
            saveCourse.setSenderId(String.valueOf(subjectInfo.getSenderId()));
        }

        saveCourse.setSenderName(subjectInfo.getSenderName());

        // Counters and states use -1 rather than -888 when the server omits them; the same holds
        // for the praise, read, play, collect and study counts and for the collect and praise
        // states below.
        if (subjectInfo.getReplyCount() != null) {
            saveCourse.setReplyCount(subjectInfo.getReplyCount());
        } else {
            saveCourse.setReplyCount(-1);
        }

        if (subjectInfo.getPraiseCount() != null) {
            saveCourse.setPraiseCount(subjectInfo.getPraiseCount());
        } else {
            saveCourse.setPraiseCount(-1);
        }

        if (subjectInfo.getReadCount() != null) {
            saveCourse.setReadCount(subjectInfo.getReadCount());
        } else {
            saveCourse.setReadCount(-1);
        }
        if (subjectInfo.getPlayCount() != null) {
            saveCourse.setPlayCount(subjectInfo.getPlayCount());
        } else {
            saveCourse.setPlayCount(-1);
        }

        saveCourse.setScore(subjectInfo.getScore());
        if (subjectInfo.getParentId() != null) {
            saveCourse.setParentId(String.valueOf(subjectInfo.getParentId()));
        }

        if (subjectInfo.getVideoId() != null) {
            saveCourse.setVideoId(String.valueOf(subjectInfo.getVideoId()));
        }

        if (subjectInfo.getCatalogId() != null) {
            saveCourse.setCatalogId(String.valueOf(subjectInfo.getCatalogId()));
        }

        if (subjectInfo.getCategoryId() != null) {
            saveCourse.setCategoryId(String.valueOf(subjectInfo.getCategoryId()));
        }

        if (subjectInfo.getCollectCount() != null) {
            saveCourse.setCollectCount(subjectInfo.getCollectCount());
        } else {
            saveCourse.setCollectCount(-1);
        }

        if (subjectInfo.getStudyCount() != null) {
            saveCourse.setStudyCount(subjectInfo.getStudyCount());
        } else {
            saveCourse.setStudyCount(-1);
        }

        if (subjectInfo.getCollectState() != null) {
            saveCourse.setCollectState(subjectInfo.getCollectState());
        } else {
            saveCourse.setCollectState(-1);
        }

        if (subjectInfo.getPraiseState() != null) {
            saveCourse.setPraiseState(subjectInfo.getPraiseState());
        } else {
            saveCourse.setPraiseState(-1);
        }

        if (!StringUtil.isBlank(subjectInfo.getType())) {
            saveCourse.setType(Integer.parseInt(subjectInfo.getType()));
        } else {
            if(saveCourse.getType() == -1){
                saveCourse.setType(-1);
            }

        }
    }

    /**
     * 保存课程消息的方法
     *
     * @param context 应用程序上下文
     * @param articleType 文章类型
     * @param currentPage 当前页，为 0 时删除本次未返回的消息
     * @param messages 消息内容
     * @param insertOnly 是否只插入数据
     */
    private boolean saveCourseMessages(Context context, String myId, String classId,
                                       int articleType, int currentPage, List<CourseSubscribeResp.SubjectInfo> messages, boolean insertOnly) {

        // A null or empty list changes nothing, not even the page-0 cleanup below, and reports
        // failure.
        if (messages == null || messages.isEmpty()) {
            FileLogger.warn("CourseManager", "message is null");
            return false;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Rows go to the course table path for this id; classId here is the course id that
        // onResponse passes in.
        Uri uri = buildCourseUri(classId);
        SystemClock.uptimeMillis();
        ArrayList<String> existMessageIds = null;
        // Default row selection; the merge branch below widens it with the type when a type is
        // given.
        String where = "msgId=? AND userId=?";
        // Insert-only mode, used for request 2819, replaces rows instead of merging: it deletes
        // the stored rows for the message id and re-inserts the non-deleted messages, with no
        // existence query.
        if (insertOnly) {
            // The id is taken from the first message only, and every update and delete below
            // selects by it.
            String messageId = String.valueOf(messages.get(0).getMsgId());
            ContentValues values = null;
            // For type 2, each message's values with type -1 and status 1 are first written onto
            // the stored rows of that id. Rows of that id still typed 2 are then deleted, and the
            // inserts below add the new typed rows. All of these run in this order within one
            // batch.
            if (2 == articleType) {
                for (CourseSubscribeResp.SubjectInfo s : messages) {
                    if (values == null) {
                        values = new ContentValues();
                    }
                    values.clear();
                    ContentQueries.MessageRecord saveCourse = new ContentQueries.MessageRecord();
                    saveCourse.setUserId(myId);
                    saveCourse.setType(articleType);
                    fillCourseMessageValues(context, s, saveCourse);
                    saveCourse.setType(-1);
                    saveCourse.setStatus("1");
                    saveCourse.fillValues(values);
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(values)
                            .withSelection(where + " ", new String[]{messageId, myId})
                            .build());
                }
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND userId=? AND type=?",
                                new String[]{ messageId, myId, String.valueOf(articleType)})
                        .build());
            } else {
                // For any other type, every stored row of the message id for this user is deleted,
                // whatever its type.
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("msgId=? AND userId=?",
                                new String[]{ messageId, myId }).build());
            }
            // Re-inserts each message not marked d with the requested type; deleted messages are
            // simply not added back.
            for (CourseSubscribeResp.SubjectInfo s : messages) {
                if (values == null) {
                    values = new ContentValues();
                }
                values.clear();
                if (!"d".equals(s.getStatus())) {
                    ContentQueries.MessageRecord saveCourse = new ContentQueries.MessageRecord();
                    saveCourse.setUserId(myId);
                    saveCourse.setType(articleType);
                    fillCourseMessageValues(context,  s, saveCourse);
                    saveCourse.fillValues(values);
                    operations.add(ContentProviderOperation.newInsert(uri)
                            .withValues(values)
                            .build());
                }
            }

        } else {
            // Merge mode collects the distinct ids of messages that are not deleted and asks the
            // provider which of them already exist, filtered by type unless articleType is -1, so
            // each message can become an update or an insert.
            ArrayList<String> mids = new ArrayList<String>();
            for (CourseSubscribeResp.SubjectInfo m : messages) {
                Long itemId = m.getMsgId();
                if (itemId == null) continue;
                if ("d".equals(m.getStatus())) continue;
                String mId = String.valueOf(itemId);
                if (mids.contains(mId)) continue;
                mids.add(mId);
            }
            if (!mids.isEmpty()) {
                String[] StringMids = new String[mids.size()];
                mids.toArray(StringMids);
                if (articleType != -1) {
                    existMessageIds = ContentQueries.MessageRecord.queryMsgIdsByType(getContext(),
                            buildCourseUri(classId), StringMids, myId, articleType);
                } else {
                    existMessageIds = ContentQueries.MessageRecord.queryMsgIds(getContext(),
                            buildCourseUri(classId), StringMids, myId);
                }
            }
            // With a type, the selection also matches the type column, and the argument arrays
            // below grow to three entries to match.
            if (articleType != -1) {
                where = "msgId=? AND userId=?  AND type=?";
            }
            ContentValues values = null;
            for (CourseSubscribeResp.SubjectInfo m : messages) {
                if (m == null) continue;
                Long messageId = m.getMsgId();
                if (messageId == null) continue;
                String[] args;
                String id = String.valueOf(messageId);
                if (articleType != -1) {
                    args = new String[] {id, myId, String.valueOf(articleType)};
                } else {
                    args = new String[] {id, myId};
                }
                // A message marked d becomes a delete of its row under the same selection, so
                // deletions honour the type filter too.
                if ("d".equals(m.getStatus())) {
                    operations.add(ContentProviderOperation.newDelete(uri)
                            .withSelection(where, args).build());
                    continue;
                }
                if (values == null) {
                    values = new ContentValues();
                }
                values.clear();
                ContentQueries.MessageRecord saveCourse = new ContentQueries.MessageRecord();
                saveCourse.setUserId(myId);
                saveCourse.setType(articleType);
                fillCourseMessageValues(context,  m, saveCourse);
                saveCourse.fillValues(values);
                // Ids found by the query above are updated through the selection; all others are
                // inserted.
                operations.add((existMessageIds != null && existMessageIds.contains(id) ? ContentProviderOperation
                        .newUpdate(uri)
                        .withSelection(where, args)
                        : ContentProviderOperation
                        .newInsert(uri))
                        .withValues(values).build());
                //保存附件
                List<Media> attachments = m.getMedias();
                // Attachments go into the same batch under cattaUri, tied to this message's id.
                // They share the values object, which saveAttachments clears before each use.
                if (attachments != null && !attachments.isEmpty()) {
                    saveAttachments(context, ClassTreeContract.AttaUris.cattaUri, operations,
                            attachments, m, null, myId, values);
                }
            }

            // On page 0, stored rows of this type, user and course whose id is not in this reply
            // are deleted. Example: type 3 with ids 5 and 7 gives a selection with one placeholder
            // per id and arguments [3, myId, classId, 5, 7], so a stored row 9 of type 3 is
            // removed. Later pages never delete, and a reply made only of deleted messages skips
            // this step because mids is empty.
            if (currentPage == 0 && !mids.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append("type=? AND userId=? AND cId=?");
                sb.append(" AND msgId NOT IN");
                ContentQueries.appendPlaceholders(mids.size(), sb);
                ArrayList<String> deleteBargs = new ArrayList<String>();
                deleteBargs.add(String.valueOf(articleType));
                deleteBargs.add(myId);
                deleteBargs.add(classId);
                deleteBargs.addAll(mids);

                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection(sb.toString(), deleteBargs.toArray(new String[deleteBargs.size()]))
                        .build());

            }

        }

        // All operations go to the provider authority in one applyBatch call. True is returned
        // only when the result count matches the operation count and MGProvider.isBatchSuccessful
        // accepts the results; exceptions are logged and give false.
        try {
            SystemClock.uptimeMillis();
            ContentProviderResult[] results = getContext().getContentResolver().applyBatch(
                    "cn.soldalix.classtree", operations);

            if (results != null && results.length == operations.size() && MGProvider.isBatchSuccessful(results)) {
                return true;
            }
            FileLogger.warn("CourseManager", "saveCourseMessages failed.");
        } catch (Exception e) {
            FileLogger.errorWithThrowable("CourseManager", "saveCourseMessages error", e);
        } finally {
            // The lists are emptied whatever the outcome, since they are not used after this call.
            operations.clear();
            if (existMessageIds != null) {
                existMessageIds.clear();
            }
        }
        return false;
    }

    /**
     * 构建课程信息的uri
     *
     * @param courseId 课程班级
     * @return 课程表 uri
     */
    public static Uri buildCourseUri(String courseId) {
        // Appends the id as the last path segment of the course content uri; saveCourseMessages
        // uses it both for the writes and for the existence queries.
        return Uri.withAppendedPath(ClassTreeContract.CmUris.cmCnoUri, courseId);
    }
    /**
     * 课程列表查询
     *
     * @param userId 登录的用户id
     * @param courseId 课程id
     * @param courseType 课程作业类型
     * @param offset 当前页
     */
    public Call<CourseSubscribeResp> queryCourseList(String userId, String courseId, int courseType, int offset,String appType, Response.ResponseListener listener) {
        // The ExtensionInfo stored as request data carries the user, course, type and page that
        // onResponse hands to saveCourseMessages for id 2818, so requesting page 0 also removes
        // stored messages missing from the reply.
        Request request = new Request();
        request.setRequestId(2818);
        CourseSubscribeResp.ExtensionInfo info = new CourseSubscribeResp.ExtensionInfo();
        info.setFromUserId(userId);
        // Long.parseLong throws NumberFormatException for a null or non-numeric course id before
        // anything is enqueued; collectCourse, scoreCourse and lookCourse parse the same way.
        info.setCourseId(Long.parseLong(courseId));
        info.setType(courseType);
        info.setExtensionType(appType);
        info.setPage(offset);
        request.setData(info);
        // The endpoint takes a list, so the single info is wrapped in one.
        ArrayList<CourseSubscribeResp.ExtensionInfo> subscribes = new ArrayList<CourseSubscribeResp.ExtensionInfo>();
        subscribes.add(info);
        Call<CourseSubscribeResp> call = courseServer.getCourseList(subscribes);
        // The engine receives both this manager, whose onResponse saves the messages, and the
        // caller's listener; the returned Call lets the caller cancel the request.
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 搜索课程
     */
    public Call<GroupResp> searchCourses(String userId, String courseId, String keyword, String appType,
                                         String gradeId, String subjectId, String versionId, String groupId,
                                         String cacheType, boolean enabled, boolean school, Integer currentPage,
                                         Response.ResponseListener listener) {
        // Search results (id 2834) are cached only when the course id is blank, enabled is true
        // and the reply succeeds; the params carry those values to onResponse.
        Request request = new Request();
        request.setRequestId(2834);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCourseId(courseId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enabled);
        request.setData(params);
        // Query entries are added only for non-blank values, so a search with every filter blank
        // sends an empty map.
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(courseId)) {
            map.put("id", courseId);
        }
        if (!StringUtil.isBlank(keyword)) {
            map.put("keyword", keyword);
        }
        if (!StringUtil.isBlank(gradeId)) {
            map.put("gradeId", gradeId);
        }
        if (!StringUtil.isBlank(subjectId)) {
            map.put("subjectId", subjectId);
        }
        if (!StringUtil.isBlank(versionId)) {
            map.put("versionId", versionId);
        }
        if (!StringUtil.isBlank(groupId)) {
            map.put("groupId", groupId);
        }
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }
        if (currentPage != null) {
            map.put("currentPage", String.valueOf(currentPage));
        }
        // school picks the school search endpoint. Both return GroupResp under the same request
        // id, so onResponse caches either one the same way.
        Call<GroupResp> call = school ? courseServer.getSchoolSearchCourseResults(map)
                : courseServer.getSearchCourseResults(map);
        engine.enqueue(call, getContext(), request, this, listener);
        return call;
    }

    /**
     * 删除评论
     */
    public void deleteReply(Reply subscibe,String userId,Uri uri,
                     Response.ResponseListener listener) {
        // Marks the caller's reply object with status d before sending it through the same reply
        // endpoint that reply uses. The ReplyInfo data lets onResponse (id 2822) save the returned
        // replies and cancel the pending state for the reply's message.
        Request request = new Request();
        request.setRequestId(2822);
        MessageManager.ReplyInfo info = new MessageManager.ReplyInfo();
        info.setReply(subscibe);
        info.setUserId(userId);
        info.setUri(uri);
        subscibe.setStatus("d");
        request.setData(info);
        ArrayList<Reply> subscribes = new ArrayList<Reply>();
        subscribes.add(subscibe);
        engine.enqueue(courseServer.reply(subscribes), getContext(), request, this, listener);
    }

    public void getDiscoverTags(Response.ResponseListener listener) {
        // The reply (id 2847) is cached under the user currently in UserInfo with the fixed type
        // course_tag_list, not under a user passed in here.
        Request request = new Request(2847);
        engine.enqueue(courseServer.getDisCoverTags(), getContext(), request, this, listener);
    }

    /**
     * 查询评论列表
     */
    public void queryReplies(String msgId, long offset, String userId, Uri uri, Response.ResponseListener listener) {
        // No reply object is put in the ReplyInfo here; for id 2823 onResponse needs only the user
        // and uri, and it calls cancelPendingLs only for 2822.
        Request request = new Request();
        request.setRequestId(2823);

        MessageManager.ReplyInfo info = new MessageManager.ReplyInfo();
        info.setUserId(userId);
        info.setUri(uri);
        request.setData(info);

        engine.enqueue(this.courseServer.queryReply(msgId, offset), getContext(), request, this, listener);
    }

    /**
     * 一周重点课程推送状态
     */
    public void setSchoolReadCoursePushWeek(String activityId, CoursePushInfo subscribes, Response.ResponseListener listener) {
        // The activity id is kept as request data; onResponse has no branch for 2842, so nothing
        // is stored locally.
        Request request = new Request();
        request.setData(activityId);
        request.setRequestId(2842);
        engine.enqueue(courseServer.setSchoolReadCoursePushWeek(subscribes),
                getContext(), request, this, listener);
    }

    /**
     * 课程审核
     */
    public void approveCourseCreate(String userId, CourseSubscribeResp value,Response.ResponseListener listener){
        // Id 296 has no branch in onResponse, so the user id kept as data is not read back here.
        Request request = new Request();
        request.setRequestId(296);
        request.setData(userId);
        engine.enqueue(courseServer.approveCourseCreate(value), getContext(), request, this, listener);
    }

    public void addMyCourse(String userId, CourseResp2 value,Response.ResponseListener listener){
        // On success onResponse (id 2827) reads the user id back from the request data and passes
        // it to GroupManager.saveGroupResp.
        Request request = new Request();
        request.setRequestId(2827);
        request.setData(userId);
        engine.enqueue(courseServer.addMyCourse(value), getContext(), request, this, listener);
    }

    /**
     * 查找课程是不是已经订阅
     *
     * @param courseId 课程Id
     */
    public void checkCourseDetail(String courseId, Response.ResponseListener listener) {
        // Nothing is attached as data and id 1343 gets no local handling.
        Request request = new Request();
        request.setRequestId(1343);
        engine.enqueue(courseServer.checkCourseDetail(courseId), getContext(), request, this, listener);
    }

    /**
     * 退出课程
     */
    public void leaveCourse(String userId, Long courseId, Response.ResponseListener listener) {
        // Leaving goes through the joinCourse endpoint with the course marked status d. The reply
        // (id 2817) is handled exactly like a join, including the group broadcast and the locked
        // group save.
        Request request = new Request();
        request.setRequestId(2817);
        request.setData(userId);
        CourseSubscribeResp.CourseVersionStatus status = new CourseSubscribeResp.CourseVersionStatus();
        status.setId(courseId);
        status.setStatus("d");
        ArrayList<CourseSubscribeResp.CourseVersionStatus> subscribes = new ArrayList<CourseSubscribeResp.CourseVersionStatus>();
        subscribes.add(status);
        engine.enqueue(courseServer.joinCourse(subscribes), getContext(), request, this, listener);
    }

    /**
     * 作业打分
     *
     * @param userId 登录的用户id
     * @param courseId 课程id
     * @param sourceId 内容id
     * @param value      分数
     *
     * */
    public void scoreCourse(String userId, String courseId, int courseType, String sourceId, float value,Response.ResponseListener listener) {
        // Type and page are sent as -1 in the request data, so onResponse (id 2821) merges any
        // returned messages without a type filter and without the page-0 cleanup.
        Request request = new Request();
        request.setRequestId(2821);
        CourseSubscribeResp.ExtensionInfo info = new CourseSubscribeResp.ExtensionInfo();
        info.setFromUserId(userId);
        info.setCourseId(Long.parseLong(courseId));
        info.setType(-1);
        info.setPage(-1);
        request.setData(info);
        CourseSubscribeResp.HomeworkData hdata = new CourseSubscribeResp.HomeworkData();
        hdata.setUserId(userId);
        hdata.setId(sourceId);
        // The score travels as the text form of the float, e.g. 4.5f becomes 4.5.
        hdata.setScore(String.valueOf(value));
        ArrayList<CourseSubscribeResp.HomeworkData> subscribes = new ArrayList<CourseSubscribeResp.HomeworkData>();
        subscribes.add(hdata);
        engine.enqueue(courseServer.scoreCourse(subscribes), getContext(), request, this,listener);
    }

    /**
     * 收藏课程
     */
    public void collectCourse(String userId, String courseId, int courseType, String sourceId, int collectStatus,
                              Response.ResponseListener listener) {
        // For id 2819 onResponse saves in insert-only mode, replacing the stored rows of the
        // returned message id with new ones under courseType; page -1 keeps the page-0 cleanup
        // out.
        Request request = new Request();
        request.setRequestId(2819);
        CourseSubscribeResp.ExtensionInfo info = new CourseSubscribeResp.ExtensionInfo();
        info.setFromUserId(userId);
        info.setCourseId(Long.parseLong(courseId));
        info.setType(courseType);
        info.setPage(-1);
        request.setData(info);
        CourseSubscribeResp.HomeworkData hdata = new CourseSubscribeResp.HomeworkData();
        hdata.setUserId(userId);
        hdata.setId(sourceId);
        hdata.setIsCollect(collectStatus);
        hdata.setType(courseType);
        ArrayList<CourseSubscribeResp.HomeworkData> subscribes = new ArrayList<CourseSubscribeResp.HomeworkData>();
        subscribes.add(hdata);
        engine.enqueue(courseServer.collectCourse(subscribes), getContext(), request, this, listener);
    }

    public void getCourseReadingData(String userId, String courseId, String classId, long offset, String cacheType,
                                     boolean enable, Response.ResponseListener listener) {
        // Shares id 2837 with getSchoolCourseReadingPushData; on success the CoursePushInfo is
        // cached under user, cacheType, class and course id.
        Request request = new Request();
        request.setRequestId(2837);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCourseId(courseId);
        params.setCacheType(cacheType);
        params.setGroupId(classId);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(classId)) {
            map.put("classId", classId);
        }
        // ts is always sent, even when offset is 0.
        map.put("ts", String.valueOf(offset));
        engine.enqueue(courseServer.getCourseReadingData(courseId, map), getContext(), request, this, listener);
    }

    /**
     * 订阅管理 删除我创建的课程（以及未审核状态下的课程）
     * */
    public void deleteCourseNotApply(String userId, String courseId, String classId, Response.ResponseListener listener) {
        // On success (id 321) the class id held in the params is broadcast as group_number with
        // the exit-group action, whatever the cache flag.
        Request request = new Request();
        request.setRequestId(321);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setGroupId(classId);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        // Nothing is enqueued for a blank course id, so neither onResponse nor the listener is
        // called.
        if (!StringUtil.isBlank(courseId)) {
            map.put("courseId",courseId);
            engine.enqueue(courseServer.deleteCourseNotApply(courseId), getContext(), request, this, listener);
        }
    }

    /**
     * 查询作业批改模版列表
     *
     */
    public void queryTemplateLists(String userId,String cacheType,String classId,String appType,Integer currentPage, boolean enabled,  WeakRefResponseListener listener){
        // Id 1305: the cache name is built from userId, cacheType and classId; courseId is never
        // set here.
        Request request = new Request();
        request.setRequestId(1305);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enabled);
        params.setGroupId(classId);
        request.setData(params);

        Map<String,String> map = new HashMap<String, String>();
       // Unlike most methods, these entries are skipped only for null, so an empty string is still
       // sent.
       if(userId!=null){
           map.put("userId",userId);
       }

        if(currentPage!=null){
            map.put("currentPage",String.valueOf(currentPage));
        }
        if(appType!=null){
            map.put("appType",appType);
        }
        engine.enqueue(courseServer.queryTemplateLists(classId, map), getContext(), request, this, listener);

    }

    public void getSchoolCourseReadingPushData(String userId, String groupId, String courseId, String rgcId,
                                               String appType, String cacheType, boolean enable,
                                               Response.ResponseListener listener) {
        // Uses id 2837 like getCourseReadingData, so its reply is also read as CoursePushInfo and
        // cached under user, cacheType, group and course id.
        Request request = new Request();
        request.setRequestId(2837);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCourseId(courseId);
        params.setCacheType(cacheType);
        params.setGroupId(groupId);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(groupId)) {
            map.put("groupId", groupId);
        }
        if (!StringUtil.isBlank(courseId)) {
            map.put("courseId", courseId);
        }
        if (!StringUtil.isBlank(rgcId)) {
            map.put("rgcId", rgcId);
        }
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }
        engine.enqueue(courseServer.getSchoolCourseReadingPushData(map), getContext(), request, this, listener);
    }

    public void getMyCourseList(String userId,String classId,String appType,String cacheType,boolean enable,long offset,Response.ResponseListener listener){

        // Id 2838: the GroupResp is cached only when its group list is non-empty, and under user
        // and cacheType alone, so different classIds share one cache file.
        Request request = new Request();
        request.setRequestId(2838);
        CourseRequestParams params  =  new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);

        Map<String,String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(classId)) {
            map.put("groupId", classId);
        }
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }
        map.put("ts",String.valueOf(offset));
        engine.enqueue(courseServer.getMyCourseList(map), getContext(), request, this, listener);
    }

    public void getAllCourseLists(String userId, String classId,  String appType, String cacheType,boolean enable,Response.ResponseListener listener) {
        // Id 2841 shares a branch with 2839 and is cached under user and cacheType alone when the
        // group list is non-empty.
        Request request = new Request();
        request.setRequestId(2841);
        CourseRequestParams params  =  new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);

        Map<String,String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }
        engine.enqueue(courseServer.getAllCourseLists(classId, map), getContext(), request, this, listener);
    }

    /**
     * 获取全部课程及课程目录
     *
     * @param userId
     *            登录的用户ID
     */
    public void getCourseGroupCatalog(String serial, String userId, String classId, String cacheType, boolean enable, boolean isGlobal, boolean isCount,
                    Response.ResponseListener listener) {
        // Uses the same id 2828 as getCourseCatalog, so both cache their CategoryResp under one
        // name built from user, cacheType and classId; the flags change the query but not the
        // cache name.
        Request request = new Request();
        request.setRequestId(2828);

        CourseRequestParams params = new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        // Any non-blank serial sends isSerial=1; the serial's own value is not forwarded.
        if (!StringUtil.isBlank(serial)) {
            map.put("isSerial", "1");
        }
        if (isGlobal) {
            map.put("isGlobal", "1");
                }
        if (isCount) {
            map.put("isCount", "1");
                }

        engine.enqueue(courseServer.getCourseGroupCataLog(classId, map), getContext(), request, this,listener);
    }

    /**
     * 获取课程目录
     *
     * @param userId
     *            登录的用户ID
     */
    public void getCourseCatalog(String userId, String classId, String cacheType, boolean enable,
                     Response.ResponseListener listener) {
        // Cached by onResponse under the same name that getCourseGroupCatalog uses for the same
        // user, cacheType and classId.
        Request request = new Request();
        request.setRequestId(2828);

        CourseRequestParams params = new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheEnabled(enable);
        params.setCacheType(cacheType);
        request.setData(params);
        engine.enqueue(courseServer.getCourseCataLog(classId), getContext(), request, this, listener);
    }

    public void getCourseCreateApplyDetail(String userId,String applyId,String cacheType,boolean  enabled ,  WeakRefResponseListener listener){
        // Id 295: the apply id is stored as the group id, so the cached reply's file name carries
        // it in the g_ part.
        Request request = new Request();
        request.setRequestId(295);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enabled);
        params.setGroupId(applyId);
        request.setData(params);
        engine.enqueue(courseServer.getCourseCreateApplyDetail(applyId), getContext(), request, this, listener);
    }

    public void getMyCourseRole(String userId,String cacheType,boolean enabled,Response.ResponseListener listener){
        // Id 2825 shares a branch with 2826, used by getSchoolOutline; both cache a CourseResp2
        // under user and cacheType only, so the two calls share one file when given the same
        // cacheType.
        Request request = new Request();
        request.setRequestId(2825);
        CourseRequestParams params  =  new CourseRequestParams();
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enabled);
        request.setData(params);
        engine.enqueue(courseServer.getMyCourseRole(), getContext(), request, this, listener);
    }

    /**
     * 查询作业批改模版详情
     * */
    public void queryTemplateDetail(String userId,String cacheType,boolean enabled,String id,String classId,Response.ResponseListener listener){
        // Id 1306 is shared with queryEvaluateDetail; the template id goes in as courseId, so the
        // cache name ends in its p_ part.
        Request request = new Request();
        request.setRequestId(1306);
        CourseRequestParams params = new CourseRequestParams();
        params.setCacheType(cacheType);
        params.setGroupId(classId);
        params.setCacheEnabled(enabled);
        params.setCourseId(id);
        params.setUserId(userId);
        request.setData(params);
        engine.enqueue(courseServer.queryTemplateDetial(id), getContext(), request, this, listener);

    }

    /**
     * 查询评价详情
     * */
    public void queryEvaluateDetail(String userId,String cacheType,boolean enabled,String id,String classId, WeakRefResponseListener listener){
        // Shares id 1306, so onResponse reads this reply as TemplateData too; no courseId is set
        // here, so the cache name uses only user, cacheType and class.
        Request request = new Request();
        request.setRequestId(1306);
        CourseRequestParams params = new CourseRequestParams();
        params.setCacheType(cacheType);
        params.setGroupId(classId);
        params.setCacheEnabled(enabled);
        params.setUserId(userId);
        request.setData(params);
        engine.enqueue(courseServer.queryEvaluateDetail(id), getContext(), request, this, listener);

    }

    /**
     * 申请加入课程
     *
     * @param userId
     *            登录的用户ID
     */
    public void joinCourse(String userId, ArrayList<CourseSubscribeResp.CourseVersionStatus> subscribes,
                   Response.ResponseListener listener) {
        // The user id kept as request data is what onResponse (id 2816) hands to
        // GroupManager.saveGroupResp.
        Request request = new Request();
        request.setRequestId(2816);

        request.setData(userId);

        engine.enqueue(courseServer.joinCourse(subscribes), getContext(), request, this, listener);
    }

    /**
     * 发现课程
     */
    public void findCourse(Map<String, String> courseParams, int requestId, Response.ResponseListener listener) {
        // The caller's requestId is stored only as data; the Request itself is tagged 1342, which
        // has no branch in onResponse.
        Request request = new Request();
        request.setData(requestId);
        request.setRequestId(1342);

        engine.enqueue(courseServer.findCourse(courseParams), getContext(), request, this, listener);
    }

    /**
     * 评论课程
     */
    public void reply(Reply reply, String myId, Uri uri,
                  Response.ResponseListener listener) {
        // Same id 2822 as deleteReply: onResponse saves the returned replies under the lock, then
        // calls cancelPendingLs for the reply's message id whether or not the call succeeded.
        Request request = new Request();
        request.setRequestId(2822);
        MessageManager.ReplyInfo info = new MessageManager.ReplyInfo();
        info.setReply(reply);
        info.setUserId(myId);
        info.setUri(uri);
        request.setData(info);

        ArrayList<Reply> data = new ArrayList<Reply>();
        data.add(reply);
        engine.enqueue(courseServer.reply(data), getContext(), request, this, listener);
    }

    /**
     * 特定班级推送状态
     */
    public void setClassIsAcceptSchoolReadPush(String activityId, CoursePushInfo subscribes, Response.ResponseListener listener) {
        // Id 2843 gets no local handling; the activity id is only kept as data.
        Request request = new Request();
        request.setData(activityId);
        request.setRequestId(2843);
        engine.enqueue(courseServer.setClassIsAcceptSchoolReadPush(subscribes),
                getContext(), request, this, listener);
    }

    /**
     * 学校绑定课程
     * @param userId 学校Id
     * @param value  绑定课程的数据
     */
    public void schoolBindCourse(String userId, CourseSubscribeResp value,Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(2840);
        request.setData(userId);
        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        request.setData(params);
        engine.enqueue(courseServer.schoolBindCourse(value), getContext(), request, this, listener);

    }

    /**
     * 查询课程详情
     */
    public void getCourseAboutInfo(String courseId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1345);
        engine.enqueue(courseServer.getCourseAboutInfo(courseId), getContext(), request, this, listener);
    }

    /**
     * 查看课程
     */
    public void lookCourse(String userId, String courseId, int courseType, String sourceId, int lookStatus,
                           Response.ResponseListener listener) {
        // Id 2820 merges the returned messages with type -1 and page -1, like scoreCourse;
        // lookStatus goes only into the HomeworkData.
        Request request = new Request();
        request.setRequestId(2820);
        CourseSubscribeResp.ExtensionInfo info = new CourseSubscribeResp.ExtensionInfo();
        info.setFromUserId(userId);
        info.setCourseId(Long.parseLong(courseId));
        info.setType(-1);
        info.setPage(-1);
        request.setData(info);
        CourseSubscribeResp.HomeworkData hdata = new CourseSubscribeResp.HomeworkData();
        hdata.setUserId(userId);
        hdata.setId(sourceId);
        hdata.setIsLook(lookStatus);
        ArrayList<CourseSubscribeResp.HomeworkData> subscribes = new ArrayList<CourseSubscribeResp.HomeworkData>();
        subscribes.add(hdata);
        engine.enqueue(courseServer.lookCourse(subscribes), getContext(), request, this, listener);
    }

    public void getClassUnpushCoursesLists(String userId, String classId, String appType, String cacheType,
                                           boolean enable, Response.ResponseListener listener) {
        // Shares id 2839 with getSchoolBindCourses; the GroupResp is cached under user and
        // cacheType when it has groups.
        Request request = new Request();
        request.setRequestId(2839);
        request.setData(userId);
        CourseRequestParams params = new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }
        engine.enqueue(courseServer.getClassUnpushCoursesLists(classId, map), getContext(), request, this, listener);
    }

    public void getCourseSubscriberRang(String userId, String parentId, String cacheType, boolean enable,
                   Response.ResponseListener listener) {
        // Id 2833 caches the CategoryResp with parentId as the p_ part of the name.
        Request request = new Request();
        request.setRequestId(2833);

        CourseRequestParams params = new CourseRequestParams();
        params.setUserId(userId);
        params.setCourseId(parentId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(parentId)) {
            map.put("parentId", parentId);
        }
        engine.enqueue(courseServer.getCourseSubscriberRang(map), getContext(), request, this, listener);
    }

    /**
     * 学校（制定周重点课程大纲）
     *
     */
    public void getSchoolOutline(String userId,String cacheType ,boolean enabled,Response.ResponseListener listener){
        Request request = new Request();
        request.setRequestId(2826);
        CourseRequestParams params  =  new CourseRequestParams();
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enabled);
        request.setData(params);
        engine.enqueue(courseServer.getSchoolOutline(), getContext(), request, this, listener);

    }

    /**
     * 一周重点课程推送状态
     */
    public void pushSchoolReadCourseWeek(String activityId, CoursePushInfo subscribes, Response.ResponseListener listener) {
        // Sends through the same endpoint and id as setSchoolReadCoursePushWeek.
        Request request = new Request();
        request.setData(activityId);
        request.setRequestId(2842);
        engine.enqueue(courseServer.setSchoolReadCoursePushWeek(subscribes),
                getContext(), request, this, listener);
    }

    /**
     * 课程目录
     *
     * @param courseId 课程Id
     */
    public void getCourseDirectory(String courseId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1344);
        engine.enqueue(courseServer.getCourseDirectory(courseId), getContext(), request, this, listener);
    }

    /**
     * 学校绑定的课程
     *
     * @param userId
     *            登录的用户ID
     */
    public void getSchoolBindCourses(String userId, String classId,  String appType, String cacheType, boolean enable,
                    Response.ResponseListener listener) {
        // Shares id 2839 with getClassUnpushCoursesLists, so for one user and cacheType both
        // replies land in the same cache file.
        Request request = new Request();
        request.setRequestId(2839);

        CourseRequestParams params = new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);
        Map<String, String> map = new HashMap<String, String>();
        if (!StringUtil.isBlank(appType)) {
            map.put("appType", appType);
        }

        engine.enqueue(courseServer.getSchoolBindCourses(classId, map), getContext(), request, this,listener);

    }

    public void getCourseTagInfos(String userId, String classId, String cacheType, boolean enable,
                     Response.ResponseListener listener) {
        // Id 2836 is cached under user, cacheType and classId, by the same branch as 2828 and
        // 2833.
        Request request = new Request();
        request.setRequestId(2836);

        CourseRequestParams params = new CourseRequestParams();
        params.setGroupId(classId);
        params.setUserId(userId);
        params.setCacheType(cacheType);
        params.setCacheEnabled(enable);
        request.setData(params);
        engine.enqueue(courseServer.getCourseTagInfos(classId), getContext(), request, this, listener);
    }

    public void getCourseTags(String courserId, Response.ResponseListener listener) {
        // Uses the Request constructor that takes the id; no data is attached, and 2846 gets no
        // local handling.
        Request request = new Request(2846);
        engine.enqueue(courseServer.getCourseTags(courserId), getContext(), request, this, listener);
    }

    /**
     * 获取视频详情
     */
    public void getVideoDetail(String videoId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1348);
        engine.enqueue(courseServer.getVideoDetail(videoId), getContext(), request, this, listener);
    }

    /**
     * 提交阅读记录
     */
    public void postReadHistory(String courseId, Response.ResponseListener listener) {
        Request request = new Request();
        request.setRequestId(1346);
        engine.enqueue(courseServer.postReadHistory(courseId), getContext(), request, this, listener);
    }

    /**
     * Called for each reply whose Request named this manager, with the branch picked by request
     * id. Every branch returns early when the reply is missing or its code is not 1, and most
     * caching branches also return when the params turned caching off, so a failure leaves the
     * local cache and database as they were.
     */
    @Override
    public void onResponse(Response response) {
        Request req = response.getRequestInfo();
        int rc = req.getRequestId();
        switch (req.getRequestId()) {
            case 295: {
                // Caches the apply detail under user, cacheType and the apply id held as group id;
                // the empty course id leaves out the p_ part.
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                CourseSubscribeResp stdData = (CourseSubscribeResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String cacheType = params.getCacheType();
                String ownerId = params.getUserId();
                String fileName = buildCourseFileName(ownerId, cacheType, params.getGroupId(), "");
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            case 321: {
                // 321 does not check the cache flag; on success it only broadcasts the group id
                // taken from the params.
                GroupResp stdData = (GroupResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                Intent intent = new Intent("cn.soldalix.classtree.action.EXIT_GROUP");
                intent.putExtra("group_number", ((CourseRequestParams) req.getData()).getGroupId());
                sendLocalBroadcast(getContext(), intent);
            }
            break;
            // 2839 and 2841 share one file name built from user and cacheType only; a reply with
            // no groups is not cached, so an older file stays in place.
            case 2839:
            case 2841: {
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<GroupInfo> subjects = data.getGroups();
                if (subjects == null || subjects.isEmpty()) {
                    return;
                }
                String ownerId = params.getUserId();
                String fileName = buildCourseFileName(ownerId, params.getCacheType(), null, null);
                Utility.saveContentToCache(getContext(), ownerId, fileName, data);
            }
            break;
            case 2847: {
                // The tag list is cached for the user currently in UserInfo, e.g. user 42 gives
                // course_file_u_42t_course_tag_list.
                CategoryResp stdData = (CategoryResp) response.getData();
                if (stdData != null && stdData.getCode() == 1) {
                    String ownerId = UserInfo.getInstance().getUserId();
                    String fileName = buildCourseFileName(ownerId, "course_tag_list", "", "");
                    Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
                }
            }
            break;
            // Template list replies go to a file keyed by the user, cacheType, group and course id
            // in the params.
            case 1305: {
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                TemplatePageResp stdData = (TemplatePageResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String cacheType = params.getCacheType();
                String ownerId = params.getUserId();
                String courseId = params.getCourseId();
                String fileName = buildCourseFileName(ownerId, cacheType, params.getGroupId(), courseId);
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            // Both template and evaluation details arrive here and are read as TemplateData.
            case 1306: {
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                TemplateData stdData = (TemplateData) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String cacheType = params.getCacheType();
                String ownerId = params.getUserId();
                String courseId = params.getCourseId();
                String fileName = buildCourseFileName(ownerId, cacheType, params.getGroupId(), courseId);
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            // Caches only when the course id is blank, so the name comes from user and cacheType,
            // with the p_ part dropped.
            case 2830: {
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                GroupResp stdData = (GroupResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String ownerId = params.getUserId();
                String courseId = params.getCourseId();
                String cacheType = params.getCacheType();
                if (!StringUtil.isBlank(courseId)) {
                    return;
                }
                String fileName = buildCourseFileName(ownerId, cacheType, null, courseId);
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            // Success is announced with a local broadcast of courseSubscriberSuccessAction;
            // nothing is cached.
            case 2831: {
                CategoryResp baseResp = (CategoryResp) response.getData();
                if (baseResp == null || baseResp.getCode() != 1) {
                    return;
                }
                Intent intent = new Intent(courseSubscriberSuccessAction);
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
                localBroadcastManager.sendBroadcast(intent);
            }
            break;
            // Join (2816) and leave (2817) replies both broadcast the add-group action, carrying
            // the first group's id as group_id only when that group has type 1 and an id, and then
            // save the groups.
            case 2816:
            case 2817: {

                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                if (rc == 2817 || rc == 2816) {
                    List<GroupInfo> groups = data.getGroups();
                    Intent intent = new Intent("cn.soldalix.classtree.action.ADD_GROUP");
                    if (groups != null && !groups.isEmpty()) {
                        GroupInfo info = groups.get(0);
                        if ("1".equals(info.getType()) && info.getId() != null) {
                            intent.putExtra("group_id", String.valueOf(info.getId()));
                        }
                    }
                    sendLocalBroadcast(getContext(), intent);
                }
                // The request data here is the user id set by joinCourse or leaveCourse.
                String requestMessageId = (String) response.getRequestInfo().getData();
                boolean updateResult = false;
                // saveGroupResp runs under the shared lock; group change listeners are told only
                // when it reports a successful save, and only after the lock is released.
                try {
                    lock.lock();
                    updateResult = GroupManager.saveGroupResp(getContext(), data, requestMessageId, false, false, 0);
                } finally {
                    lock.unlock();
                }
                if (updateResult) {
                    GroupManager.notifyGroupChanges(getContext(), data);
                }
            }
            break;
            case 2818:
            case 2819:
            case 2820:
            case 2821: {
                // Course message replies: the ExtensionInfo stored by the request method supplies
                // user, course, type and page. For example, queryCourseList with page 0 merges and
                // removes stale rows, collectCourse (2819) replaces rows in insert-only mode, and
                // lookCourse and scoreCourse merge with type -1.
                CourseSubscribeResp data = (CourseSubscribeResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                CourseSubscribeResp.ExtensionInfo extensionInfo = (CourseSubscribeResp.ExtensionInfo)req.getData();
                if(extensionInfo==null)
                    return;
                String userId =extensionInfo.getFromUserId();
                String courseId =String.valueOf(extensionInfo.getCourseId());
                int offset =extensionInfo.getPage();
                int courseType =extensionInfo.getType();

                if (StringUtil.isBlank(courseId)) {
                    return;
                }
                // A null or empty subject list makes saveCourseMessages log a warning and write
                // nothing.
                List<CourseSubscribeResp.SubjectInfo> messages = data.getSubjects();
                // 收藏的结果只做替换保存
                saveCourseMessages(getContext(), userId, courseId, courseType, offset, messages, (rc == 2819));
            }
                break;

            case 2822:
            case 2823: {

                // Returned replies are saved under the lock for the user and uri held in the
                // ReplyInfo.
                ReplyListResp data = (ReplyListResp) response.getData();
                MessageManager.ReplyInfo info = (MessageManager.ReplyInfo)req.getData();
                String objectId = info.getUserId();
                if (data != null && data.getCode() == 1) {
                    List<Reply> replys = data.getReplys();
                    if (replys != null && !replys.isEmpty()) {
                        try {
                            lock.lock();
                            MessageManager.saveReplies(getContext(), replys, objectId,
                                   info.getUri(), true);
                        } finally {
                            lock.unlock();
                        }
                    }
                }
                // For 2822 the pending state of the reply's message is cancelled even when the
                // call failed, since this runs outside the success check; both reply and
                // deleteReply, which use this id, set info.getReply().
                if(rc == 2822){
                    ContentQueries.ReplyRecord.cancelPendingLs(getContext(),
                            info.getUri(), String.valueOf(info.getReply().getMsgId()), objectId,
                            true);
                }
            }
            break;
            case 2824: {

                // 2824 caches only a successful reply with a non-empty course list, under user and
                // cacheType.
                CourseRequestParams params = (CourseRequestParams) req.getData();

                if(!params.isCacheEnabled())
                    return;

                CourseSubscribeResp data = (CourseSubscribeResp) response.getData();

                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<CourseSubscribeResp.CourseInfo> subjects = data.getCourses();
                if (subjects == null || subjects.isEmpty()) {
                    return;
                }

                String ownerId = params.getUserId();
                String fileName = buildCourseFileName(ownerId, params.getCacheType(), null, null);

                Utility.saveContentToCache(getContext(), ownerId, fileName, data);
            }
            break;
            case 2825:
            case 2826: {

                // 2825 and 2826 cache a CourseResp2 under user and cacheType only.
                CourseRequestParams params = (CourseRequestParams) req.getData();

                if(!params.isCacheEnabled())
                    return;

                CourseResp2 stdData = (CourseResp2) response.getData();

                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }

                String ownerId = params.getUserId();
                String fileName = buildCourseFileName(ownerId, params.getCacheType(), null, null);

                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);

            }
            break;
            case 2827: {
                // 2827 saves the returned groups for the user id held as request data; no
                // broadcast or change notification follows.
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                String requestMessageId = (String) req.getData();
                GroupManager.saveGroupResp(getContext(), data, requestMessageId, false, false, 0);
            }
            break;
            case 2828:
            case 2833:
            case 2836: {

                // Catalog, subscriber range and tag info replies share one rule: they are cached
                // under user, cacheType, group id and course id when caching is on and the code is
                // 1.
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                CategoryResp stdData = (CategoryResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String ownerId = params.getUserId();
                String groupId = params.getGroupId();
                String fileName = buildCourseFileName(ownerId, params.getCacheType(), groupId, params.getCourseId());
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            case 2834: {
                // Search replies are cached only for searches without a course id; a search by id
                // is never cached.
                GroupResp stdData = (GroupResp) response.getData();
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String ownerId = params.getUserId();
                String cacheType = params.getCacheType();
                String courseId = params.getCourseId();
                if (!StringUtil.isBlank(courseId)) {
                    return;
                }
                String fileName = buildCourseFileName(ownerId, cacheType, null, courseId);
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            case 2835: {
                // Like 2830, but only the first page is cached, under user and cacheType.
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                GroupResp stdData = (GroupResp) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String ownerId = params.getUserId();
                String courseId = params.getCourseId();
                String cacheType = params.getCacheType();
                if (!StringUtil.isBlank(courseId)) {
                    return;
                }
                // 只缓存第一页
                if (req.getPage() == 1) {
                    String fileName = buildCourseFileName(ownerId, cacheType, null, null);
                    Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
                }
            }
            break;
            case 2837: {
                // Reading data from either request method for 2837 is cached under user,
                // cacheType, group and course id.
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                CoursePushInfo stdData = (CoursePushInfo) response.getData();
                if (stdData == null || stdData.getCode() != 1) {
                    return;
                }
                String cacheType = params.getCacheType();
                String ownerId = params.getUserId();
                String courseId = params.getCourseId();
                String fileName = buildCourseFileName(ownerId, cacheType, params.getGroupId(), courseId);
                Utility.saveContentToCache(getContext(), ownerId, fileName, stdData);
            }
            break;
            case 2838: {
                // 2838 caches a non-empty group list under user and cacheType only, ignoring the
                // group id in the params.
                CourseRequestParams params = (CourseRequestParams) req.getData();
                if(!params.isCacheEnabled()){
                    return;
                }
                GroupResp data = (GroupResp) response.getData();
                if (data == null || data.getCode() != 1) {
                    return;
                }
                List<GroupInfo> subjects = data.getGroups();
                if (subjects == null || subjects.isEmpty()) {
                    return;
                }

                String ownerId = params.getUserId();
                String fileName = buildCourseFileName(ownerId, params.getCacheType(), null, null);

                Utility.saveContentToCache(getContext(), ownerId, fileName, data);
            }
            break;
            // Other ids, such as 2842, 2843 or 1342, need no local work here.
            default:
                break;
        }
    }
}
