package cn.soldalix.groups.logic;

import android.content.Context;
import android.net.Uri;
import cn.soldalix.groups.http.IRetrofitEngineProxy;
import cn.soldalix.groups.logic.content.ClassTreeContract;
import cn.soldalix.groups.logic.transport.data.Message;
import cn.soldalix.groups.logic.transport.data.Reply;
import cn.soldalix.groups.logic.transport.http.base.Response;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The context, the proxy and the instance are static, so they are shared by every MessageManager
 * object.
 */
public class MessageManager extends BaseLogic implements Response.ResponseListener {

    private static MessageManager instance;

    private static Context context;

    private static IRetrofitEngineProxy retrofitEngineProxy;

    /**
     * Static, so one lock is shared by every MessageManager. Being reentrant, it can be taken
     * again by the thread that already holds it without blocking.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * Built once when the class loads, from ClassTreeContract.baseUri as it stands at that moment.
     */
    private static final Uri singleUri = Uri.parse(ClassTreeContract.baseUri + "/m/single");

    // Throws any throwable without the compiler asking for it to be declared.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the throwable is rethrown as is,
        // checked or not. The RuntimeException return type is never produced; it lets a caller
        // write "throw sneakyThrow(e)" so the compiler treats that path as ended.
        throw (T) thrown;
    }

    /**
     * A non-static inner class, so creating one needs an enclosing MessageManager, as in
     * manager.new MutableFlag(). The no-argument constructor leaves the flag false.
     */
    public class MutableFlag {
        private boolean flag;

        public MutableFlag() {
        }

        public MutableFlag(boolean flag) {
            this.flag = flag;
        }

        public void setEnabled(boolean enabled) {
            this.flag = enabled;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    /**
     * The flag is fixed when the object is built; there is no setter.
     */
    public class FlagHolder {

        private boolean flag;

        public FlagHolder(boolean flag) {
            this.flag = flag;
        }

        public boolean isEnabled() {
            return flag;
        }
    }

    // The values passed here are not kept.
    public class BaseQuery {
        public void setName(String name) {
        }

        public void setTitle(String title) {
        }
    }

    public class IntegerQuery extends BaseQuery {
        /**
         * Starts null, so unboxing getValue() into an int before setValue is called throws
         * NullPointerException.
         */
        private Integer value;

        public IntegerQuery() {
            super();
        }

        public Integer getValue() {
            return value;
        }

        public void setValue(Integer value) {
            this.value = value;
        }
    }

    /**
     * A static nested class, so it can be created without a MessageManager. Both counts start at 0
     * and every reference field starts null until set.
     */
    public static class MessageParams {
        private int count;
        private int count2;
        private String key;
        private Uri uri;
        private Uri referenceUri;
        private Message message;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount2() {
            return count2;
        }

        public void setCount2(int count2) {
            this.count2 = count2;
        }

        public Uri getUri() {
            return uri;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReferenceUri(Uri referenceUri) {
            this.referenceUri = referenceUri;
        }

        /**
         * Returns the value given to setReferenceUri, not the one given to setUri.
         */
        public Uri getOtherUri() {
            return referenceUri;
        }

        public String getKey() {
            return key;
        }

        public Message getMessage() {
            return message;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        /**
         * This leaves the key field as it was, despite the parameter's name.
         */
        public void ignoreString(String key) {
        }

        public void ignoreInteger(Integer i) {
        }

    }

    /**
     * Static, so it needs no enclosing instance. groupId, uri and message are null until set.
     */
    public static class SimpleMessageParams {

        private String groupId;

        private int count;

        private Uri uri;

        private Message message;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public void setMessage(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static class ReplyParams {

        private String comment;

        private Uri uri;

        private Reply reply;

        public Reply getReply() {
            return reply;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setReply(Reply reply) {
            this.reply = reply;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public Uri getUri() {
            return uri;
        }

        public String getComment() {
            return comment;
        }
    }

    /**
     * An inner class, so creating one needs a MessageManager instance. The count starts at 0.
     */
    public class CountParams {

        private String groupId;

        private String title;

        private int count;

        private Uri uri;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        // The values passed here are not kept.
        public void setIds(String[] ids) {
        }

        public String getGroupId() {
            return groupId;
        }

        // The value passed here is not kept.
        public void setLabel(String label) {
        }

        public Uri getUri() {
            return uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public class UriParams {

        private String groupId;

        private String title;

        private Uri uri;

        /**
         * Starts true; only setEnabled changes it.
         */
        private boolean enabled = true;

        public String getTitle() {
            return title;
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public Uri getUri() {
            return uri;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }
    }

    public class CodeParams {

        private String groupId;
        private String key;
        /**
         * May be null until setCode is called.
         */
        private Integer code;
        /**
         * No method in this class assigns enabled, so isEnabled() returns false for every
         * CodeParams.
         */
        private boolean enabled;

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public boolean isEnabled() {
            return enabled;
        }

    }

    public class TextUriParams {

        private String title;
        private String subtitle;
        private String summary;
        private Uri uri;

        public String getTitle() {
            return title;
        }

        // The value passed here is not kept.
        public void setCount(int count) {
        }

        public void setUri(Uri uri) {
            this.uri = uri;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Uri getUri() {
            return uri;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getSummary() {
            return summary;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    public class TextParams {

        private String key;
        private String label;
        private String subject;
        private String extra;

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }

}
