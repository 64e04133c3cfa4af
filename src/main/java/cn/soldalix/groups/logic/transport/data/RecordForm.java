/*
 * Wraps one record's message id, description, user id and category id, all as strings, under a
 * record field.
 */
package cn.soldalix.groups.logic.transport.data;

public class RecordForm {
    public RecordDetail record;
    public static class RecordDetail {
        public String msgId;
        public String description;
        public String userId;
        public String categoryId;
    }
}
