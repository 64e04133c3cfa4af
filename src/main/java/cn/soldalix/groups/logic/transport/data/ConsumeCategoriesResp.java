package cn.soldalix.groups.logic.transport.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConsumeCategoriesResp extends BaseResp {
    private ArrayList<Category> categories;

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public static class Category implements Serializable {
        private ArrayList<ConsumeCategoriesResp.MetaData> metaDatas;
        private String name;

        public ArrayList<ConsumeCategoriesResp.MetaData> getMetaDatas() {
            return metaDatas;
        }

        public String getName() {
            return name;
        }

    }

    public static class MetaData implements Serializable {
        private String key;
        private String metaType;
        private String obj;

        public String getKey() {
            return key;
        }

        public String getMetaType() {
            return metaType;
        }

        public String getObj() {
            return obj;
        }

    }
}
