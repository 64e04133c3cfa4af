package cn.soldalix.groups.logic.transport.data;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * 升学辅导 获取测试项目及分类返回参数实体类
 */
public class ItemListResp extends BaseResp {

    /**
     * 测试分类可展示在界面的item
     */
    public static class ItemGroup implements MultiItemEntity {
        public String name;
        public String code; // [体育项目分类]   1=测试项目 ;2=体质测试
        public int id;
        public Integer itemType;  //1 分组 ==>> 项目  2 具体项目

        /**
         * MultiItemEntity needs a primitive int, so a null itemType maps to 0 instead of throwing
         * on unboxing.
         */
        @Override
        public int getItemType() {
            return itemType == null ? 0 : itemType;
        }

        public List<ValueItem> childenCategorys;
    }

    /**
     * 具体某一个测试项目选择好展示为result的item
     */
    public static class ValueItem implements MultiItemEntity {
        public String code; // [体育项目具体项目] 四舍五入2 直接显示  2个小数 记录分值就行 如3.3.
        public String name;
        public String type;  // [体育项目具体项目]  1. 为升学项目 取code 2. 升序值− 取code 3. 其他项目为1  -- 处理分值显示
        public int id;

        public Integer itemType;

        /**
         * A boxed Float, so an unset value is null rather than 0.
         */
        public Float value;   // 显示的分值   服务端需要

        /**
         * Same mapping as ItemGroup: a null itemType reports 0.
         */
        @Override
        public int getItemType() {
            return itemType == null ? 0 : itemType;
        }

    }
    public List<ItemGroup> data;

}
