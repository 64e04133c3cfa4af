// Stand-in for the pen SDK's BleUuids (com.midera.tqlpencomm), which no registry serves. The pen's
// characteristic UUIDs are not in the tree (the code's own UUID strings are hidden), so these are
// distinct placeholders that no real characteristic carries.
package com.midera.tqlpencomm;

import java.util.UUID;

public class BleUuids {
    public static final UUID ONLINE = new UUID(0L, 1L);
    public static final UUID NOTIFY = new UUID(0L, 2L);
    public static final UUID OFFLINE = new UUID(0L, 3L);
}
