/*
 * Holds a permission check reply: the BaseResp fields plus a boolean data flag.
 */
package cn.soldalix.groups.logic.api;

import cn.soldalix.groups.logic.transport.data.BaseResp;

public class CheckEditPermissionsEntity extends BaseResp {
    public boolean data;
}
