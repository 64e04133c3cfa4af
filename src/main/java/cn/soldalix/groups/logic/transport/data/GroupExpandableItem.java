/*
 * Wraps one group as a top-level row of an expandable list and chooses its row layout from the
 * group's type code. It also converts itself to and from JSON with GsonUtil's Gson.
 */
package cn.soldalix.groups.logic.transport.data;

import cn.soldalix.groups.utils.GsonUtil;
import com.chad.library.adapter.base.entity.AbstractExpandableItem;
import com.chad.library.adapter.base.entity.MultiItemEntity;

public class GroupExpandableItem extends AbstractExpandableItem<GroupExpandableItem> implements MultiItemEntity {
    public static final int TYPE_SPACE = 0;
    public static final int TYPE_ROLE = 1;
    public static final int TYPE_PRAXIS_GROUP = 2;

    public PraxisGroupInfo groupInfo;

    @Override
    public int getItemType() {
        // groupInfo must be set before this runs. Type "5" gives TYPE_PRAXIS_GROUP (2), "1" gives
        // TYPE_ROLE (1), and any other value, null included, gives TYPE_SPACE (0), because equals
        // is called on the literal.
        String type = groupInfo.getType();
        if ("5".equals(type)) {
            return TYPE_PRAXIS_GROUP;
        } else if ("1".equals(type)) {
            return TYPE_ROLE;
        } else {
            return TYPE_SPACE;
        }
    }

    @Override
    public int getLevel() {
        return 0;
    }

    public GroupExpandableItem(PraxisGroupInfo group) {
        this.groupInfo = group;
    }

    /**
     * Returns null instead of throwing on bad JSON.
     */
    public static GroupExpandableItem parseJson(String json) {
        try {
            return GsonUtil.getGson().fromJson(json, GroupExpandableItem.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJsonString() {
        try {
            return GsonUtil.getGson().toJson(this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
