/*
 * Models the message reply: a single message or a page of messages, plus banners, templates,
 * relations, FAQ entries, media and paging fields such as count, current page, next-page flag,
 * cursor and totals. parseJson builds it with GsonUtil's Gson, logs any failure through FileLogger
 * under the MessageResp tag, and then returns null. Paging values are boxed, so any key the server
 * leaves out reads as null.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.logic.IMManager.MessageKeyed;
import cn.soldalix.groups.utils.FileLogger;
import cn.soldalix.groups.utils.GsonUtil;
import cn.soldalix.groups.utils.StringUtils;

import java.util.List;

/**
 *消息返回
 */

public class MessageResp extends BaseResp {

    /**
     * Tag under which parse failures are logged.
     */
    private static final String TAG = "MessageResp";
    private List<Message> messages;
    public List<String> msgIds;
    private List<GroupCard> banners;
    private Long ts;

    private Message message;

    private Integer count;
    private Integer currentPage;
    private Integer hasNextPage;
    private Integer isCompletion;
    private String mergeLogo;
    private String userType;
    public MessageRecord template;
    public List<MessageRecord> templates;

    public List<GroupRelationInfo> relations;
    public FileInfo file;
    /**
     * hasMoreMsg and hasMoreUser are Integer flags like hasNextPage and are null when absent.
     */
    public Integer hasMoreMsg;
    public Integer hasMoreUser;

    public List<FaqItem> faqs;

    private Integer pageIndex;
    private String extension;

    public List<Media> medias;

    /**
     * Adapts an FAQ entry to MessageKeyed and keys it by its title. Each text getter passes its
     * field through StringUtils.emptyIfNull before returning it.
     */
    public static class FaqItem implements MessageKeyed {
        public Long id;
        public String tag;
        public String title;
        public String description;
        public String url;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return StringUtils.emptyIfNull(title);
        }

        @Override
        public String getDescription() {
            return StringUtils.emptyIfNull(description);
        }

        @Override
        public String getUrl() {
            return StringUtils.emptyIfNull(url);
        }
    }

    public class FileInfo {
        public String id;
    }

    /**
     * A parse error is logged with its stack trace and turned into null, so callers must
     * null-check before reading any field.
     */
    public static MessageResp parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, MessageResp.class);
        } catch (Exception e) {
            FileLogger.errorWithThrowable(TAG, "fromJson error", e);
            return null;
        }
    }

    public List<GroupCard> getBanners() {
        return banners;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public Integer getCount() {
        return count;
    }

    public Integer getCurrentPage() {
        return currentPage;
    }

    /**
     * A boxed Integer flag; unboxing it when the key was absent throws NullPointerException.
     */
    public Integer getHasNextPage() {
        return hasNextPage;
    }

    public Integer getIsCompletion() {
        return isCompletion;
    }

    public String getMergeLogo() {
        return mergeLogo;
    }

    /**
     * Returns the same field as getMessageItem: the single message set by setMessage or parsed
     * from the reply.
     */
    public Message getMessage() {
        return message;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public Message getMessageItem() {
        return message;
    }


    public Long getTs() {
        return ts;
    }

    public String getUserType() {
        return userType;
    }

    // Values the callers read and write by these names.
    private Integer listMode;
    private Integer loadFlag;
    private Integer offset;
    private Integer pageCursor;
    private Integer totalPage;
    private Integer totalPages;
    private String type;

    public Integer getListMode() {
        return listMode;
    }

    public Integer getLoadFlag() {
        return loadFlag;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getPageCursor() {
        return pageCursor;
    }

    public Integer getPageIndex() {
        return pageIndex;
    }

    public Integer getTotalPage() {
        return totalPage;
    }

    public Integer getTotalPages() {
        return totalPages;
    }

    public String getType() {
        return type;
    }
}
