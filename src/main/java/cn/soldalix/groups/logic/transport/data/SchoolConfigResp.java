/*
 * School configuration response with two public lists of ConfigItem, configs and options, and a
 * private list of ConfigValue read through getDatas.
 */
package cn.soldalix.groups.logic.transport.data;

import java.util.List;

/**
 * 学校配置信息返回参数实体类<br>
 * <p>
 */
@SuppressWarnings("ALL")
public class SchoolConfigResp extends BaseResp {

    public List<ConfigItem> configs;
    public List<ConfigItem> options;

    public List<ConfigValue> getDatas() {
        return datas;
    }

    private List<ConfigValue> datas;


    public static class ConfigItem{
        public Long id;   //id
        public String code; //多选
        public String isSelect;  //1 :选中 0:可选 -1:不显示 3:灰色显示
        public String name;
        public String schoolId;
        public String status;
        public Long optionId;
        public String type;
    }

    /**
     * Non-static inner class, so building one in code needs an enclosing SchoolConfigResp.
     */
    public class ConfigValue{
        private String value;
        public String getValue() {
            return value;
        }
    }
}
