/*
 * Lists asset models grouped by model name and category, each group holding inventory items that
 * carry stock, borrow, use and scrap counts, identifiers and status text.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

public class ModelListResp extends BaseResp {
    public List<ModelGroup> modelNames;

    public static class ModelGroup {

        public String modelName;

        public String categoryName;

        public List<InventoryItem> inventorys;


        public static class InventoryItem extends TypedItem {
            public Long categoryId;
            public Long id;
            // 库存数量
            public int totalNumber;
            // 借用数量
            public int borrowNumber;
            // 可借数量
            public int currentNumber;
            // 领用数量
            public int useNumber;
            // 报废数量
            public int scrapNumber;
            /**
             * The int counts above default to 0 when absent, while count is an Integer and stays
             * null.
             */
            public Integer count;
            public String groupId;
            public String createTime;
            public String modifyTime;
            public String asseParentName;
            public String modelName;
            public String asseName;
            public String status;

            /**
             * categoryParentId and schoolId are ints, while categoryId and id are Longs, so
             * comparing them needs widening or unboxing.
             */
            public int categoryParentId;
            public String serialNumber;
            public int schoolId;

            public String asseType;
        }
    }
}
