/*
 * Read-only card for one group, holding its id, title, logo and link, filled from JSON by field
 * name.
 */
package cn.soldalix.groups.logic.transport.data;

public class GroupCard {
    private String groupId;
    private String title;
    private String logo;
    /** The page a banner card opens. */
    private String link;

    public String getGroupId() {
        return groupId;
    }

    public String getLogo() {
        return logo;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }
}
