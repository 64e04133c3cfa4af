/*
 * Bundles a device MAC address and school and user IDs with a list of jump rope history records.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

import cn.soldalix.hardware.jumping_rope.JumpRopeData;

public class JumpRopeSync extends BaseResp {
    public String macAddress;
    public List<JumpRopeData> ropeSkippingHistories;
    public String schoolId;
    public String userId;
}
