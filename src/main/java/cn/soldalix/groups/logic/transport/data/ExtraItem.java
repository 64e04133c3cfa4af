/*
 * Public-field record of one extra value attached to a user.
 */
package cn.soldalix.groups.logic.transport.data;

public class ExtraItem {
    public Long userId;
    public Long type;
    public String value;
    public String url;
    public String name;
}
