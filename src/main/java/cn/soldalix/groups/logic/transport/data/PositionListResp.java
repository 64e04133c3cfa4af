package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.List;

public class PositionListResp extends BaseResp {
    public List<PositionListResp.PositionItem> positions;

    public static class PositionItem implements Serializable, MultiItemEntity {
        public String addFlag;
        public String categoryType;
        public List<PositionListResp.PositionItem> categorys;
        public int dragType;
        public boolean editAble;
        public Long id;
        public boolean isUpdate;
        public int itemType;
        public String name;
        public String title;

        @Override
        public int getItemType() {
            return itemType;
        }

    }
}
