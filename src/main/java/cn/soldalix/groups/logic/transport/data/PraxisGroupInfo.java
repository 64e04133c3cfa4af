/*
 * Group info with a user id; its child groups are returned typed as this class.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class PraxisGroupInfo extends GroupInfo {

    private Long userId;

    public List<PraxisGroupInfo> getChildren() {
        return children;
    }

    public Long getUserId() {
        return userId;
    }

}
