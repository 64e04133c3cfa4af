package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.List;

public class PositionListResp extends BaseResp {
    public List<PositionListResp.PositionItem> positions;

    public static class PositionItem implements Serializable {
        public String addFlag;
        public String categoryType;
        public List<PositionListResp.PositionItem> categorys;
        public int dragType;
        public boolean editAble;
        public Long id;
        public boolean isUpdate;
        public Integer itemType;
        public String name;
        public String title;

        public Integer getItemType() {
            return itemType;
        }

    }
}
