/*
 * Paged bill response: details holds months, and each month holds records for a multi-type list
 * adapter.
 */
package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

public class BillData extends BaseResp {
    public Integer pageNum;
    public List<BillMonth> details;

    public static class BillMonth {
        public String month;
        public List<BillRecord> records;

        /**
         * MultiItemEntity lets a multi-type list adapter pick a layout per record through
         * getItemType.
         */
        public static class BillRecord implements MultiItemEntity {
            public String tradeTime;
            public String card;
            public String amount;
            public String remark;
            public String balance;
            public Integer itemType;

            @Override
            public int getItemType() {
                // An absent itemType falls back to view type 0 instead of throwing on unboxing
                // null.
                return itemType == null ? 0 : itemType;
            }
        }
    }
}
